package bratenia.ccma.spin.system;

/**
 * Read-only snapshot of a {@link SpinSystem} in the per-proton form the spectrum simulation
 * works on: every proton of a spin definition becomes one spin with the definition's center and
 * width, coupled to every proton of the coupled definitions, and carrying each split of its
 * definition once per split factor.
 */
final class SpinSystemView extends bratenia.ccma.spectrum.SpinSystem  // package visible only
{
    /**
     * Copies what it needs, so the view stays valid when the spin system changes afterwards; the
     * caller must hold the collection's lock while this runs.
     */
    SpinSystemView( final SpinSystem ss )
    {
        final int defCount = ss.getSpinDefinitionCount();
        // Spins are added in definition order, so the protons of each definition get consecutive
        // indices.
        start( ss.getTotalProtons() );

        for ( int i = 0; i < defCount; ++i )
        {
            final SpinDefinition sd = ss.getSpinDefinition( i );
            final int[] coupled = ss.getCoupledIndices( sd );

            for ( int p = 0; p < sd.getProtons(); ++p )
            {
                addSpin( sd.getCenterPpm(), sd.getWidthSw() );

                // Couplings are set from each proton to the protons of the definitions before it,
                // so every pair is set once.
                for ( int other : coupled )
                {
                    // Because other < i, the protons of the other definition were already added,
                    // so their indices exist.
                    if ( other < i )
                    {
                        final double couplingHz = ss.getCoupling( sd, ss.getSpinDefinition( other ) );
                        for ( int spin : ss.getProtonIndices( other ) )
                        {
                            setCoupling( spin, couplingHz );
                        }
                    }
                }

                for ( int split = 0; split < sd.getSplitCount(); ++split )
                {
                    // A split of factor f is added f times; factor 2 adds the same Hz value twice.
                    for ( int f = 0; f < sd.getSplitFactor( split ); ++f )
                    {
                        addSplitting( sd.getSplitHz( split ) );
                    }
                }
            }
        }
        lock();
    }
}
