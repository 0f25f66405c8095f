package bratenia.ccma.spectrum;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;

/**
 * Simulates up to 16 protons using the Full Diagonalization method.
 */
final class SpinSimulator {

    //Constants
    private static final int POWERS_OF_TWO[] = new int[] { 1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7,
            1 << 8, 1 << 9, 1 << 10, 1 << 11, 1 << 12, 1 << 13, 1 << 14, 1 << 15 };
    // 16-bit masks with a single bit cleared
    private static final int CLEAR_BIT_MASKS[] = new int[] { 0xFFFE, 0xFFFD, 0xFFFB, 0xFFF7, 0xFFEF, 0xFFDF, 0xFFBF,
            0xFF7F, 0xFEFF, 0xFDFF, 0xFBFF, 0xF7FF, 0xEFFF, 0xDFFF, 0xBFFF, 0x7FFF };

    /**
     * Exact simulation: the Hamiltonian is split into blocks by quantum level (number of up
     * spins), each block is diagonalized, and transitions are taken between adjacent levels.
     */
    static final Spectrum simulate(SpinSystem system, Spectrum2 spec) {
        if (system == null || spec == null)
            throw new IllegalArgumentException();
        // Extra splittings are not part of the Hamiltonian built here, so systems that have them
        // must use SpectrumFactory.
        if (system.hasSplittings())
            throw new IllegalArgumentException("can't jdr simulate with j-splits");
        //Definitions
        final int numProtons = system.getSpinCount();
        // The limit matches the 16-entry bit tables; states are stored in an int array of length
        // 2^n.
        final int MAX_PROTONS = 16;
        if (numProtons > MAX_PROTONS)
            throw new IllegalArgumentException("too many protons to do spin simulation. max is: " + MAX_PROTONS);
        final Spectrum result = new Spectrum(system, spec);
        //Spin tables
        int[] spins = new int[(int) Math.pow(2, numProtons)];
        int[] mapping = new int[spins.length];
        int[] indirection = new int[numProtons + 1];
        int counts[] = new int[numProtons + 1];
        fillSpinTables(system, spins, mapping, indirection, counts);
        //The Hamiltonian at each state and his eigenvalues and eigenvectors
        double eigenvalues[] = null, eigenvalues2[];
        double eigenvectors[][] = null, eigenvectors2[][];
        EigenvalueDecomposition eigen;
        double[][] ham2D;
        //Iterate quantum levels 
        for (int quantumLevel = 0; quantumLevel <= numProtons; quantumLevel++) {
            ham2D = buildHamiltonian(system, spec, quantumLevel, spins, indirection, counts);
            eigen = new EigenvalueDecomposition(new Matrix(ham2D));
            // The previous level's eigen-data is kept, so each pass can pair level q-1 with level
            // q.
            eigenvalues2 = eigenvalues;
            eigenvectors2 = eigenvectors;
            eigenvalues = eigen.getRealEigenvalues();
            eigenvectors = eigen.getV().getArray();
            //Loop to find all the transitions for the quantum level above
            if (quantumLevel != 0) {
                accumulateTransitions(result, spec, quantumLevel, eigenvectors, eigenvectors2, eigenvalues,
                        eigenvalues2, spins, mapping, indirection);
            }
        }
        eigenvalues = null;
        eigenvalues2 = null;
        eigenvectors = null;
        eigenvectors2 = null;
        result.finish();
        return result;
    }

    // Fill the spin arrays
    // The spin array are grouped and ordered by quantum level (number of 1's -> up = 1, down = 0)
    // mapping -> given a spin, it gives its position in the spins array 
    // indirection -> start position to access to a quantum level in the spins array
    private static final void fillSpinTables(SpinSystem system, int[] spins, // OUT argument
            int[] mapping, // OUT argument
            int[] indirection, // OUT argument 
            int[] counts /* OUT argument: number of states per quantum level */) {
        final int numProtons = system.getSpinCount();
        if (numProtons < 0 || numProtons > 16)
            throw new IllegalArgumentException("bad spin count");
        // The output arrays are filled in place, so their lengths must match the spin count
        // exactly.
        if (!(spins.length == Math.pow(2, numProtons) && mapping.length == Math.pow(2, numProtons)
                && indirection.length == numProtons + 1 && counts.length == numProtons + 1))
            throw new IllegalArgumentException("bad output array lengths!");

        // binomial coefficients
        counts[0] = 1;
        int remaining = numProtons;
        for (int level = 1; level <= numProtons; level++) {
            // Multiplicative binomial: C(n,k) = C(n,k-1)*(n-k+1)/k. The division is always exact.
            // Example with n=4: 1, 4, 6, 4, 1.
            counts[level] = (counts[level - 1] * remaining) / level;
            remaining--;
        }
        indirection[0] = 0;
        for (int level = 0; level < numProtons; level++) {
            indirection[level + 1] = indirection[level] + counts[level];
        }

        final int tableSize = 1 << numProtons;
        for (int state = 0; state < tableSize; state++) {
            final int numBitSet = countBits(state, numProtons); // number of bits set to 1 (number of spins in up state)
            mapping[state] = indirection[numBitSet]; //Given a number from 0..tableSize-1, returns the mapped spin
            spins[indirection[numBitSet]] = state;
            // indirection is used as a running cursor while the table is filled, which leaves each
            // entry pointing past its level; the loop below rebuilds the start offsets.
            indirection[numBitSet]++;
        }
        indirection[0] = 0;
        for (int numberSpins = 0; numberSpins < numProtons; numberSpins++) {
            indirection[numberSpins + 1] = indirection[numberSpins] + counts[numberSpins]; // indirection[n] stores the start position to access to the spins with quantum level n.
        }
    }

    //Get the Hamiltonian at each state
    private static final double[][] buildHamiltonian(SpinSystem system, Spectrum2 spec, int quantumLevel, int[] spins, int[] indirection, int[] counts) {
        final int numProtons = system.getSpinCount();
        double k = spec.getSpectrometerFrequency();

        int dim = counts[quantumLevel];
        int start = indirection[quantumLevel];
        double[][] ham = new double[dim][dim];
        //Build the Hamiltonian
        double sum, coupling;
        int state, tempState;
        for (int this_state_idx = 0; this_state_idx < dim; this_state_idx++) {
            state = spins[start + this_state_idx];
            sum = 0;
            //Chemical shift contribution: a set bit (spin up) subtracts, a clear bit adds
            for (int i_spin = 0; i_spin < numProtons; i_spin++) {
                if ((state & POWERS_OF_TWO[i_spin]) != 0) {
                    sum -= system.getShift(i_spin) * k;
                } else {
                    sum += system.getShift(i_spin) * k;
                }
            }
            // Each spin contributes ±shift/2 in Hz.
            sum *= 0.5;
            //Diagonal elements
            for (int spinRow = 0; spinRow < numProtons; spinRow++) {
                for (int spinCol = spinRow + 1; spinCol < numProtons; spinCol++) {
                    int bitrow = state & POWERS_OF_TWO[spinRow];
                    int bitcol = state & POWERS_OF_TWO[spinCol];
                    // Parallel spins add J/4 and antiparallel spins subtract J/4.
                    if ((bitrow != 0 && bitcol != 0) || (bitrow == 0 && bitcol == 0)) {
                        sum += 0.25 * system.getCoupling(spinRow, spinCol);
                    } else {
                        sum -= 0.25 * system.getCoupling(spinRow, spinCol);
                    }
                }
            }
            ham[this_state_idx][this_state_idx] = sum;
            //Non-diagonal elements
            //Calculate the spin number and retrieve the spin number, using the integer representation of the spin-states
            for (int otherState = this_state_idx + 1; otherState < dim; otherState++) {
                tempState = spins[start + otherState];
                tempState ^= state;

                //Check if it's not null
                if (countBits(tempState, dim) == 2) {
                    //Found a think that isn't 0
                    //We know when we get into an if statement, there will be one '1' digit in i_spin, and one in i_spin2
                    int i_spin = 0, i_spin2 = 0, i = 0;
                    for (i = 0; i < dim; i++) {
                        if ((tempState & 1) != 0) {
                            i_spin = i++;
                            tempState >>= 1;
                            break;
                        }
                        tempState >>= 1;
                    }
                    for (; i < dim; i++) {
                        if ((tempState & 1) != 0) {
                            i_spin2 = i;
                            break;
                        }
                        tempState >>= 1;
                    }
                    coupling = 0.5 * system.getCoupling(i_spin, i_spin2);
                    ham[this_state_idx][otherState] = coupling;
                }
            }
            //Copy the value of the opposite side of the diagonal
            for (int i = this_state_idx + 1; i < dim; i++) {
                // The matrix is made symmetric so the real eigen-solver can be used.
                ham[i][this_state_idx] = ham[this_state_idx][i];
            }
        }
        return ham;
    }

    /**
     * For every eigenstate pair (i from level q-1, j from level q), sums the overlaps reached by
     * lowering one spin; the squared sum is the intensity. Each transition is credited to the spin
     * with the largest contribution.
     */
    private static final void accumulateTransitions(Spectrum spectrum, Spectrum2 spec, int quantumLevel, double[][] eigenvectors,
            double[][] eigenvectors2, double[] eigenvalues, double[] eigenvalues2, int[] spins, int[] mapping, int[] indirection) {
        if (quantumLevel < 1 || quantumLevel >= indirection.length)
            throw new IllegalArgumentException("requested bad quantum level");
        final int numProtons = indirection.length - 1;
        //Constants
        final double THRESHOLD = 5e-05; //Threshold for transitions to be considered
        int num_spins = numProtons;
        //We know there are counts[quantumLevel] spins in this quantum level
        int state, tempState;
        double ibit;
        double sumCoeff;
        double[] spinAmps;
        int largestAmpIndex;
        int end = indirection[quantumLevel];
        int precedent = indirection[quantumLevel - 1];
        for (int i = 0; i < eigenvectors2.length; i++) {
            for (int j = 0; j < eigenvectors.length; j++) {
                //peak position
                sumCoeff = 0.0;
                largestAmpIndex = 0;
                spinAmps = new double[num_spins]; //number of possible affected nuclei
                for (int jj = 0; jj < eigenvectors.length; jj++) //for every coefficient of this eigenvector from the larger matrix
                {
                    state = spins[end + jj];
                    ibit = eigenvectors[jj][j];
                    for (int i_spin = 0; i_spin < num_spins; i_spin++) //write into all the possible affected nuclei
                    {
                        // Clearing a set bit maps a level-q state onto a level q-1 state;
                        // subtracting precedent turns its mapping into a row index in the lower
                        // block.
                        tempState = state & CLEAR_BIT_MASKS[i_spin];
                        if (tempState != state) //then we found a position where a bit used to be
                        {
                            sumCoeff += eigenvectors2[mapping[tempState] - precedent][i] * ibit;
                            spinAmps[i_spin] += eigenvectors2[mapping[tempState] - precedent][i] * ibit;
                        }
                    }
                }
                //sumCoeff is now the transition matrix element
                double testAmplitude = sumCoeff * sumCoeff;
                // Squared amplitudes below 5e-5 are skipped as negligible transitions.
                if (testAmplitude < THRESHOLD)
                    continue;
                // Energy is the lower eigenvalue minus the upper one, in Hz, before conversion to
                // points.
                double energy = eigenvalues2[i] - eigenvalues[j];
                energy = spec.convert(Unit.HZ, Unit.PTS, energy);

                double largestSpinAmp = Double.NEGATIVE_INFINITY;
                for (int i_spin = 0; i_spin < spinAmps.length; i_spin++) {
                    double currentAmp = Math.abs(spinAmps[i_spin]);
                    if (currentAmp > largestSpinAmp) {
                        largestSpinAmp = currentAmp;
                        largestAmpIndex = i_spin;
                    }
                }

                //Add the transition
                spectrum.addTransition(largestAmpIndex, testAmplitude, energy);
            }
        }
    }

    // Return the number of non-null bits
    private static final int countBits(int number, int numberOfBits) {
        int k = 0;
        for (int counter = 0; counter < numberOfBits; counter++) {
            if ((number & 1) != 0) {
                k++;
            }
            number >>= 1;
        }
        return k;
    }
}
