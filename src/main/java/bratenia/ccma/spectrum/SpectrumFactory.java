/*
 * Simulates a spectrum line by line from a spin system: for each spin, the nonzero couplings to
 * other spins and the spin's own splittings become the branches of a splitting tree. Each branch
 * moves a line by half its coupling, and each sign pattern gives one line. Lines that land on the
 * same energy are merged. The spectrum is filled through addTransition for each spin, and finish
 * is called once at the end, which normalizes the intensities.
 */
package bratenia.ccma.spectrum;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.log.Log;

final class SpectrumFactory {

    private SpectrumFactory() {
        throw new UnsupportedOperationException();
    }

    static Spectrum simulate(SpinSystem spinSystem, Spectrum2 spectrum) {
        if (spinSystem == null || spectrum == null)
            throw new IllegalArgumentException();
        Spectrum result = new Spectrum(spinSystem, spectrum);
        double k = spectrum.getSpectrometerFrequency();
        // The iterator yields spin indices 0 to count-1.
        for (final int spin : spinSystem) {
            final Peaks peaks = computeTransitions(new ClusterParams(spinSystem, spin, k));
            for (int i = 0; i < peaks.energies.length; i++) {
                // Peak energies come out in Hz, because reference and offsets are shifts times
                // spectrometer frequency, so they are converted to points before storage.
                double energy = spectrum.convert(Unit.HZ, Unit.PTS, peaks.energies[i]);
                // Unused or merged-away slots keep intensity 0 and are dropped here, since
                // addTransition ignores non-positive intensities.
                result.addTransition(spin, peaks.intensities[i], energy);
            }
        }
        result.finish();
        return result;
    }

    private static Peaks computeTransitions(ClusterParams clusterParams) {
        final int dimension = clusterParams.dimension;
        final int size = clusterParams.size;
        final double[] couplings = clusterParams.couplings;
        final double[] transitionMultipliers = clusterParams.transitionOffsets;
        // The arrays are capped at 5000 entries, however large size is.
        final Peaks result = new Peaks(Math.min(size, 5000));
        double[] energies = result.energies;
        double[] intensities = result.intensities;
        int numTransitions = 0;
        for (int i = 0; i < size; i++) {
            double energy = clusterParams.reference;
            double intensity = 100;
            for (int d = 0; d < dimension; d++) {
                // Bit d of i picks the lower or upper half of the d-th doublet; e.g. i=2 with
                // dimension 2 gives reference - J0/2 + J1/2.
                int sign = ((i >>> d) & 1) == 0 ? -1 : 1;
                energy += sign * (couplings[d] / 2.0);
                // Each split halves the intensity and then skews it. E.g. 100 with offset 20 Hz
                // and J 5 Hz gives 37.5 for the lower line and 62.5 for the upper.
                intensity = (intensity / 2.0) + halfCoupling(transitionMultipliers[d], couplings[d], intensity, sign < 0);
            }
            boolean merged = false;
            // For two equal couplings, i=1 and i=2 both land on the reference and merge into the
            // centre line of a triplet.
            for (int t = 0; t < numTransitions && !merged; t++)
                if (Math.abs(energies[t] - energy) < 0.0000001) { // check to see if the transitions coincide, in which case we merge them
                    intensities[t] += intensity;
                    merged = true;
                }
            if (!merged) {
                // On overflow the lines found so far are kept and the rest are skipped.
                if (numTransitions >= intensities.length) {
                    Log.logObject("ERROR: EXCEEDED MAX NUMBER OF TRANSITIONS");
                    // just return what we have
                    return result;
                }
                intensities[numTransitions] = intensity;
                energies[numTransitions] = energy;
                numTransitions++;
            }
        }
        return result;
    }

    private static final double halfCoupling(double transitionMultiplier, double couplingFrequency, double intensity, boolean lowerTransition) {
        double lowerShift = 0;
        double upperShift = 0;
        // Zero offset, as used for splittings, or zero coupling leaves the doublet symmetric.
        if (transitionMultiplier == 0 || couplingFrequency == 0)
            return 0;
        else if (transitionMultiplier < 0)
            if (couplingFrequency < Math.abs(transitionMultiplier)) {
                // With a positive coupling, the shift is intensity/2 times the smaller of coupling
                // and |offset| over the larger, and the line nearer the partner gains.
                lowerShift = intensity / 2.0 * (couplingFrequency / Math.abs(transitionMultiplier));
                upperShift = -intensity / 2.0 * (couplingFrequency / Math.abs(transitionMultiplier));
            }
            else {
                lowerShift = -intensity / 2.0 * (transitionMultiplier / couplingFrequency);
                upperShift = intensity / 2.0 * (transitionMultiplier / couplingFrequency);
            }
        else if (couplingFrequency < transitionMultiplier) {
            lowerShift = -intensity / 2.0 * (couplingFrequency / transitionMultiplier);
            upperShift = intensity / 2.0 * (couplingFrequency / transitionMultiplier);
        }
        else {
            lowerShift = -intensity / 2.0 * (transitionMultiplier / couplingFrequency);
            upperShift = intensity / 2.0 * (transitionMultiplier / couplingFrequency);
        }
        return (lowerTransition) ? lowerShift : upperShift;
    }

    private static class ClusterParams {

        public final double[] transitionOffsets;
        public final double[] couplings;
        public final double reference;
        public final int dimension;
        public final int size;

        public ClusterParams(SpinSystem spinSystem, int spin, double k) {
            if (spinSystem == null || spin < 0 || spin >= spinSystem.getSpinCount() || k <= 0)
                throw new IllegalArgumentException();
            final double[] splittings = spinSystem.getSplittings(spin);
            {
                int coupledSpins = 0;
                // This loop and the one below must walk spins in the same order and use the same
                // nonzero test, so index fills exactly dimension slots.
                for (final int spin2 : spinSystem) {
                    if (spinSystem.getCoupling(spin, spin2) != 0) {
                        assert spin2 != spin : "a cluster must have 0 coupling to itself!";
                        coupledSpins++;
                    }
                }
                // E.g. two coupled partners plus one splitting give dimension 3 and size 8.
                dimension = coupledSpins + splittings.length;
                size = (int) Math.pow(2, dimension);
            }
            {
                reference = spinSystem.getShift(spin) * k;
                transitionOffsets = new double[dimension];
                couplings = new double[dimension];
                int index = 0;
                for (final int spin2 : spinSystem) {
                    final double coupling = spinSystem.getCoupling(spin, spin2);
                    if (coupling != 0) {
                        // Offset in Hz of the partner from this spin; its sign decides which half
                        // of the doublet gains intensity.
                        final double offset = spinSystem.getShift(spin2) * k - reference;
                        transitionOffsets[index] = offset;
                        couplings[index] = coupling;
                        index++;
                    }
                }
                for (final double splitting : splittings) {
                    transitionOffsets[index] = 0;
                    couplings[index++] = splitting;
                }
            }
        }
    }

    /**
     * Parallel arrays, indexed by transition.
     */
    private static class Peaks {

        public final double[] energies;
        public final double[] intensities;

        public Peaks(int numberTransitions) {
            energies = new double[numberTransitions];
            intensities = new double[numberTransitions];
        }
    }

}
