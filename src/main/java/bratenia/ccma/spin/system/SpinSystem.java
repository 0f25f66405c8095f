/*
 * Holds one spin system: an intensity, an ordered list of spin definitions, and a set of couplings
 * between pairs of them. Definitions and couplings are matched by object identity, since neither
 * SpinDefinition nor Coupling overrides equals; the helpers convert between positions in the list
 * and the objects. Protons are numbered across the system by walking the definitions in order, so
 * each definition's protons come after those of all earlier definitions. findSpinDefinitionIndex
 * and getProtonIndices both rely on that numbering.
 */
package bratenia.ccma.spin.system;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Stores a spin system: an intensity, its spin definitions and the couplings between them.
 * 
 */
final class SpinSystem  // package visible only
{
    private double intensity = 1.0;
    private final List< SpinDefinition > spinDefinitions = Lists.newArrayList();
    /**
     * The HashSet hashes Coupling objects by identity, so lookups by pair go through the linear
     * scan in findCoupling. addCoupling itself guards against a second coupling for the same pair.
     */
    private final Set< Coupling > couplings = Sets.newHashSet();
    
    SpinSystem()
    {
        // empty
    }

    /**
     * Performs a deep copy and returns the new, true clone.
     * 
     * NOTE: Intended for use by clients doing undo/redo.
     */
    SpinSystem( final SpinSystem other )
    {
        this();

        this.setIntensity( other.getIntensity() );
        
        for ( SpinDefinition sdOther : other.spinDefinitions )
        {
            final SpinDefinition sdNew = new SpinDefinition( sdOther );
            spinDefinitions.add( sdNew );
        }

        for ( Coupling toReplicate : other.couplings )
        {
            final SpinDefinition sdo1 = toReplicate.first;
            final SpinDefinition sdo2 = toReplicate.second;

            // Each coupling points at the source's definitions, so each end is found by its
            // position in the source list and mapped to the definition at the same position in the
            // copy. This works only because the definitions were copied in the same order just
            // above.
            final int sdIndex1 = other.spinDefinitions.indexOf( sdo1 );
            final int sdIndex2 = other.spinDefinitions.indexOf( sdo2 );

            // look up in newly replicated spin system
            addCoupling( spinDefinitions.get( sdIndex1 ), spinDefinitions.get( sdIndex2 ), toReplicate.couplingHz );
        }
    }

    

    double getIntensity()
    {
        return intensity;
    }

    void setIntensity( final double newIntensity )
    { 
        if ( Double.isNaN( newIntensity ) ||
             Double.isInfinite( newIntensity ) ||
             ( newIntensity < 0.0 ) )
        {
            throw new IllegalArgumentException();
        }
        
        if ( this.intensity != newIntensity )
        {
            this.intensity = newIntensity;
        }
    }


    int getSpinDefinitionCount()
    {
        return spinDefinitions.size();
    }

    int getTotalProtons()
    {
        int total = 0;
        for ( SpinDefinition spinDef : spinDefinitions )
        {
            total += spinDef.getProtons();
        }
        return total;
    }

    void addSpinDefinition( final SpinDefinition newDef, final int insertionIndex )
    {
        if ( newDef == null )
        {
            throw new IllegalArgumentException();
        }

        final int defCount = spinDefinitions.size();
        if ( ( insertionIndex < 0 ) || ( insertionIndex > defCount ) )
        {
            throw new IndexOutOfBoundsException( "bad index " + insertionIndex );
        }
        
        // contains compares by identity, so the same instance cannot be added twice, though a copy
        // with equal values can.
        if ( spinDefinitions.contains( newDef ) )
        {
            throw new IllegalArgumentException( "already exists" );
        }

        spinDefinitions.add( insertionIndex, newDef );
    }

    void removeSpinDefinition( final SpinDefinition oldDef )
    {
        if ( oldDef == null )
        {
            throw new IllegalArgumentException();
        }

        // A definition must be uncoupled before removal; otherwise couplings would keep pointing
        // at a definition that is no longer in the list.
        if ( getCoupledIndices( oldDef ).length != 0 )
        {
            throw new IllegalArgumentException( "still has couplings" );
        }

        if ( !spinDefinitions.contains( oldDef ) )
        {
            throw new IllegalArgumentException( "no such definition" );
        }

        spinDefinitions.remove( oldDef );
    }

    SpinDefinition getSpinDefinition( final int sdIndex )
    {
        if ( ( sdIndex < 0 ) || ( sdIndex >= spinDefinitions.size() ) )
        {
            throw new IllegalArgumentException( "bad index " + sdIndex );
        }
        return spinDefinitions.get( sdIndex );
    }


    void addCoupling( final SpinDefinition sd1, final SpinDefinition sd2, final double couplingHz )
    {
        if ( ( sd1 == null ) || ( sd2 == null ) )
        {
            throw new IllegalArgumentException();
        }

        // findCoupling matches either orientation, so (a, b) and (b, a) count as the same pair.
        // Self-coupling and out-of-range values are rejected by the Coupling constructor.
        if ( findCoupling( sd1, sd2 ) != null )
        {
            throw new IllegalArgumentException( "coupling alreadyexists" );
        }

        final Coupling newCoupling = new Coupling( sd1, sd2, couplingHz );
        couplings.add( newCoupling );
    }

    void removeCoupling( final SpinDefinition sd1, final SpinDefinition sd2 )
    {
        if ( ( sd1 == null ) || ( sd2 == null ) )
        {
            throw new IllegalArgumentException();
        }

        final Coupling oldCoupling = findCoupling( sd1, sd2 );
        if ( oldCoupling == null )
        {
            throw new IllegalArgumentException( "no such coupling" );
        }

        couplings.remove( oldCoupling );
    }

    double getCoupling( final SpinDefinition sd1, final SpinDefinition sd2 )
    {
        final Coupling value = findCoupling( sd1, sd2 );
        // An uncoupled pair reads as 0.0 Hz, the same as an explicit zero coupling.
        return ( value == null ) ? 0.0 : value.couplingHz;
    }

    void setCoupling( final SpinDefinition sd1, final SpinDefinition sd2, final double newCouplingHz )
    {
        // The fields of Coupling are final, so changing a value means replacing the object. If no
        // coupling exists yet, one is created.
        final Coupling current = findCoupling( sd1, sd2 );
        if ( current != null )
        {
            this.couplings.remove( current );
        }

        final Coupling newCoupling = new Coupling( sd1, sd2, newCouplingHz );
        this.couplings.add( newCoupling );
    }

    int[] getCoupledIndices( final SpinDefinition sd1 )
    {
        if ( sd1 == null )
        {
            throw new IllegalArgumentException( "received null argument" );
        }

        // scan for couplings involving us
        final List< SpinDefinition > matches = Lists.newArrayList();
        // For each coupling that touches sd1, the loop keeps the definition at the other end.
        for ( Coupling c : couplings )
        {
            if ( c.involves( sd1 ) )
            {
                SpinDefinition sd = c.first;
                if ( sd == sd1 )
                {
                    sd = c.second;
                }

                matches.add( sd );
            }
        }

        // For convenience return sorted int[] of indices
        final int[] result;

        // Example: with definitions A, B, C and couplings A-C and A-B, the matches map to indices
        // 2 and 1 in set order, then sort to [1, 2].
        if ( matches.size() > 0 )
        {
            result = new int[ matches.size() ];
            int i = 0;
            for ( SpinDefinition sd : matches )
            {
                result[ i ] = spinDefinitions.indexOf( sd );
                ++i;
            }
            Arrays.sort( result );
        }
        else
        {
            result = new int[ 0 ];
        }

        return result;
    }
    
    /**
     * Returns the first coupling that links the pair in either orientation, or null. The null
     * check here covers getCoupling and setCoupling, which do not check for null themselves.
     */
    private Coupling findCoupling( final SpinDefinition sd1, final SpinDefinition sd2 )
    {
        if ( ( sd1 == null ) || ( sd2 == null ) )
        {
            throw new IllegalArgumentException();
        }

        for ( Coupling c : couplings )
        {
            if ( c.connects( sd1, sd2 ) )
            {
                return c;
            }
        }
        return null;
    }

    
    // ------------------------------------------------------------
    // Coupling private helper class
    
    private static final class Coupling
    {
        private final SpinDefinition first;
        private final SpinDefinition second;
        private final double couplingHz;

        private
        Coupling( final SpinDefinition sd1,
                  final SpinDefinition sd2,
                  final double newJValueHz )
        {
            if ( ( sd1 == null ) || ( sd2 == null ) )
            {
                throw new IllegalArgumentException( "received null argument" );
            }

            if ( Double.isNaN( newJValueHz ) ||
                 ( newJValueHz < -200.0 ) )
            {
                throw new IllegalArgumentException( "invalid couplingHz" );
            }

            // This is an identity comparison, so two distinct definitions with equal values may
            // still be coupled.
            if ( sd1 == sd2 )
            {
                throw new IllegalArgumentException( "no self coupling" );
            }

            this.first = sd1;
            this.second = sd2;
            this.couplingHz = newJValueHz;
        }
        
        private boolean
        involves( final SpinDefinition sd )
        {
            return ( ( first == sd ) || ( second == sd ) );
        }

        private boolean connects( final SpinDefinition sd1, final SpinDefinition sd2 )
        {
            // The match ignores order, so the pair is found whichever end was stored first.
            return ( ( first == sd1 ) && ( second == sd2 ) ) || ( ( second == sd1 ) && ( first == sd2 ) );
        }
    }

    
    // ------------------------------------------------------------
    // package visible helpers for Collections 
    
    // Returns the index of the spin definition that holds the given proton, or -1 if none does.
    int
    findSpinDefinitionIndex( final int protonIndex )
    {
        // startIndex is the first proton number of definition i. Example: proton counts 2 and 3
        // give the ranges [0,2) and [2,5). Proton 3 returns 1, while proton 5 or any negative
        // value returns -1.
        int startIndex = 0;
        int resultIndex = -1;
        for ( int i = 0; ( i < spinDefinitions.size() ) && ( resultIndex == -1 ); ++i )
        {
            final int protonCount = spinDefinitions.get( i ).getProtons();
            if ( ( protonIndex >= startIndex ) && ( protonIndex < startIndex + protonCount ) )
            {
                resultIndex = i;
            }
            startIndex += protonCount;
        }
        return resultIndex;
    }

    
    /**
     * Returns all 'protons' found in the given spin definitions.
     * 
     * @param spinDefIndices    indices of spin definitions; null is treated as empty
     * @return  0 or more
     */
    int[] getProtonIndices( int... spinDefIndices )
    {
        if ( spinDefIndices == null )
        {
            spinDefIndices = new int[ 0 ];
        }

        // Builds a prefix sum: startIndices[i] is the number of protons in all definitions before
        // i.
        final int[] startIndices = new int[ spinDefinitions.size() ];
        int prevStart = 0;
        for ( int i = 0; i < spinDefinitions.size(); ++i )
        {
            startIndices[ i ] = prevStart;
            final SpinDefinition sd = getSpinDefinition( i );
            prevStart += sd.getProtons();
        }

        int colSize = 0;
        for ( int i : spinDefIndices )
        {
            final SpinDefinition sdi = getSpinDefinition( i );
            colSize += sdi.getProtons();
        }

        int[] result = new int[ colSize ];
        int col = 0;
        // Example: counts 2, 3, 1 give starts 0, 2, 5. Requesting [2, 0] sizes the result as 1 + 2
        // = 3 and fills it with [5, 0, 1], in request order. Repeated indices repeat their
        // protons, and a bad index makes getSpinDefinition throw.
        for ( int i : spinDefIndices )
        {
            final SpinDefinition sdi = getSpinDefinition( i );
            for ( int p = 0; p < sdi.getProtons(); ++p )
            {
                result[ col ] = startIndices[ i ] + p;
                ++col;
            }
        }
        assert col == colSize;
        return result;
    }
    

    
    // --------------------------------------------
    // Object method overrides
    
    @Override
    public String toString()
    {
        return "[SpinSystem: " + getSpinDefinitionCount() + " spindefs]";
    }

}
