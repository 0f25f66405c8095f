/*
 * Compares two numeric profiles over index ranges. distance copies or normalizes each range and
 * scores the pair with the chosen cost function. slidingDistances calls distance once per offset,
 * keeping profileA's window fixed while an equal-length window moves along profileB.
 */
package bratenia.utils.math;

public final class ProfileUtils {

    public static enum CostFunction {
        /** Chi-squared style cost function, as used by Belongie et al. */
        BELONGIE,
        /** Cosine distance */
        COSINE
    }
    

    // (x0, x1) are inclusive (from, to) indices.
    public static double distance(double[] profileA, int x0a, int x1a, boolean normA, 
                                  double[] profileB, int x0b, int x1b, boolean normB, 
                                  CostFunction costFuncion) {
        // -1 indicates the end of the profile
        if (x1a == -1) {
            x1a = profileA.length - 1;
        }
        if (x1b == -1) {
            x1b = profileB.length - 1;
        }

        // Both inclusive ranges must be the same length; otherwise UnsupportedOperationException
        // is thrown.
        final int lenA = x1a - x0a + 1;
        final int lenB = x1b - x0b + 1;

        if (lenA != lenB) {
            throw new UnsupportedOperationException();
        }

        double[] A = new double[lenA];
        double[] B = new double[lenB];

        if (normA) {
            A = ArrayMath.normalized(profileA, x0a, x1a);
        } else {
            System.arraycopy(profileA, x0a, A, 0, lenA);
        }

        if (normB) {
            B = ArrayMath.normalized(profileB, x0b, x1b);
        } else {
            System.arraycopy(profileB, x0b, B, 0, lenB);
        }

        double distance = 0.;

        // A null costFuncion throws NullPointerException at this switch, and any value other than
        // COSINE takes the Belongie branch.
        switch (costFuncion) {
            case COSINE:
                // Dot product divided by the norm of B
                for (int i = 0; i < lenA; i++) {
                    distance += B[i] * A[i];
                }

                distance /= Math.sqrt(ArrayMath.squaredNorm(B, -1, -1));

                break;

            case BELONGIE:
            default:
                for (int i = 0; i < lenA; i++) {
                    final double diff = B[i] - A[i];
                    final double sum = B[i] + A[i];

                    // When A[i] + B[i] is zero this divides by zero, which gives NaN if both
                    // values are 0.
                    distance += diff * diff / sum;
                }

                break;
        }

        return distance;
    }


    public static double[] slidingDistances(double[] profileA, int x0a, int x1a,
                                            double[] profileB, int x0b, int x1b,
                                            CostFunction costFuncion) {
        // -1 indicates the end of the profile
        if (x1a == -1) {
            x1a = profileA.length - 1;
        }
        if (x1b == -1) {
            x1b = profileB.length - 1;
        }

        final int winLen = x1a - x0a + 1;
        // Counts the offsets at which the window fits inside B's range. For example, a window 0..2
        // (length 3) over B 0..9 (length 10) gives 8 distances, and the i-th compares B[i..i+2].
        final int numDistances = (x1b - x0b + 1) - winLen + 1;
        
        if (numDistances < 1) {
            throw new UnsupportedOperationException();
        }
        
        final double[] distances = new double[numDistances];
        boolean doNorm = true;
        
        // For COSINE only profileA's window is left unnormalized; B's window is normalized in
        // every case.
        switch(costFuncion) {
            case COSINE:
                doNorm = false;
                break;
            default:
                break;
        }
        
        for (int i = 0; i < numDistances; i++) {
            distances[i] = distance(profileA, x0a, x1a, doNorm, profileB, x0b + i,
                                    x0b + i + winLen - 1, true, costFuncion);
        }
        
        return distances;
    }

     
}
