package bratenia.ccma.spin.system;

import java.math.BigInteger;

/**
 * Size measures of a spin system, used to keep simulations within the preference limits.
 * Values are BigInteger because they grow exponentially with the couplings and splits.
 */
final class SpinDefinitionSums  // package visible only
{
    private SpinDefinitionSums()
    {
        // static helpers only
    }

    /**
     * Predicted maximum number of peaks: each spin definition gives a first-order multiplet with
     * (n + 1) lines for every coupled definition of n protons and (f + 1) lines for every split of
     * factor f; the multiplet line counts of all definitions are summed.
     *
     * @param ss  spin system to measure
     * @return  0 or more
     */
    static BigInteger cardinality( final SpinSystem ss )
    {
        BigInteger sum = BigInteger.ZERO;
        for ( int i = 0, count = ss.getSpinDefinitionCount(); i < count; ++i )
        {
            final SpinDefinition sd = ss.getSpinDefinition( i );
            // An uncoupled definition without splits counts as one line.
            BigInteger lines = BigInteger.ONE;
            for ( int coupled : ss.getCoupledIndices( sd ) )
            {
                final int protons = ss.getSpinDefinition( coupled ).getProtons();
                // Coupled to definitions of 2 and 3 protons, with one split of factor 1, a
                // definition gives 3 * 4 * 2 = 24 lines.
                lines = lines.multiply( BigInteger.valueOf( protons + 1 ) );
            }
            for ( int split = 0; split < sd.getSplitCount(); ++split )
            {
                lines = lines.multiply( BigInteger.valueOf( sd.getSplitFactor( split ) + 1 ) );
            }
            sum = sum.add( lines );
        }
        return sum;
    }

    /**
     * Computational cost of a simulation: every proton enumerates 2^d transitions, d being the
     * number of protons it is coupled to plus the sum of its split factors; the counts of all
     * protons are summed.
     *
     * @param ss  spin system to measure
     * @return  0 or more
     */
    static BigInteger complexity( final SpinSystem ss )
    {
        BigInteger sum = BigInteger.ZERO;
        for ( int i = 0, count = ss.getSpinDefinitionCount(); i < count; ++i )
        {
            final SpinDefinition sd = ss.getSpinDefinition( i );
            // Same example: d = 2 + 3 + 1 = 6, which gives 2^6 = 64 transitions per proton, or 128
            // for a definition of 2 protons.
            int dimension = 0;
            for ( int coupled : ss.getCoupledIndices( sd ) )
            {
                dimension += ss.getSpinDefinition( coupled ).getProtons();
            }
            for ( int split = 0; split < sd.getSplitCount(); ++split )
            {
                dimension += sd.getSplitFactor( split );
            }
            // Shifting a BigInteger keeps large dimensions from overflowing.
            final BigInteger perProton = BigInteger.ONE.shiftLeft( dimension );
            sum = sum.add( perProton.multiply( BigInteger.valueOf( sd.getProtons() ) ) );
        }
        return sum;
    }
}
