/*
 * Adds size limits, index validation and spectrum computation on top of the index-based spin
 * system store it extends. Cardinality and complexity are summed per spin system in BigInteger and
 * clamped to Long.MAX_VALUE, and isWithinLimits compares both totals against preference values.
 * The queries lock this object, the same monitor the inherited accessors use, so their nested
 * calls re-enter the lock instead of blocking.
 */
package bratenia.ccma.spin.system;

import com.google.common.base.Preconditions;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.spectrum.ControlCode;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.spectrum.SpectrumBuilder;

import java.math.BigInteger;
import java.util.Collection;

public class BoundedSpinSystemCollection extends SpinSystemCollection
{
    public BoundedSpinSystemCollection()
    {
        super();
    }

    /**
     * Delegates to the base copy constructor, which deep-copies every spin system into a new list
     * with a new, empty listener registry.
     */
    public BoundedSpinSystemCollection( final BoundedSpinSystemCollection model )
    {
        super( model );
    }

    /**
     * A non-negative ssIndex sums only that spin system, and an out-of-range one makes
     * getSpinSystem throw. Any negative value sums all spin systems, which is how isWithinLimits
     * calls it with -1. Summing in BigInteger keeps the total over many systems from wrapping
     * before the clamp below.
     */
    public final long getCardinality( final int ssIndex )
    {
        synchronized ( this )
        {
            BigInteger newCardinality = BigInteger.ZERO;
    
            if ( ssIndex >= 0 )
            {
                newCardinality = newCardinality.add( SpinDefinitionSums.cardinality( getSpinSystem( ssIndex ) ) );
            }
            else
            {
                for ( int i = 0; i < getSpinSystemCount(); ++i )
                {
                    newCardinality = newCardinality.add( SpinDefinitionSums.cardinality( getSpinSystem( i ) ) );
                }
            }
            // 'cardinality' in fact means 'predicted maximum peaks' and thus cannot be negative.
            // It is represented as a long, but if we overflow then fall back to reporting "max positive long"
            // instead of a wrapped-around value.
    
            final BigInteger maxLong = new BigInteger( String.valueOf( Long.MAX_VALUE ) );
            final long result;
            // Example: two systems of 6e18 each sum to 1.2e19, above Long.MAX_VALUE, so the else
            // branch reports Long.MAX_VALUE. A sum exactly equal to the maximum also lands there,
            // with the same value.
            if ( newCardinality.compareTo( maxLong ) < 0 )
            {
                result = newCardinality.longValue();
            }
            else
            {
                result = maxLong.longValue();
            }
            assert ( result >= 0L ) && ( result <= Long.MAX_VALUE );
            return result;
        }
    }

    /**
     * @return  0 .. Long.MAX_VALUE
     */
    public final long getComplexity( final int ssIndex )
    {
        synchronized ( this )
        {
            BigInteger newComplexity = BigInteger.ZERO;
    
            // Same index convention as getCardinality: a negative ssIndex means the sum over every
            // spin system.
            if ( ssIndex >= 0 )
            {
                newComplexity = newComplexity.add( SpinDefinitionSums.complexity( getSpinSystem( ssIndex ) ) );
            }
            else
            {
                for ( int i = 0; i < getSpinSystemCount(); ++i )
                {
                    newComplexity = newComplexity.add( SpinDefinitionSums.complexity( getSpinSystem( i ) ) );
                }
            }

            // could be very large, but never negative; clamped to max long as above.
            final BigInteger maxLong = new BigInteger( String.valueOf( Long.MAX_VALUE ) );
            final long result;
            if ( newComplexity.compareTo( maxLong ) < 0 )
            {
                result = newComplexity.longValue();
            }
            else
            {
                result = maxLong.longValue();
            }
            assert ( result >= 0 ) && ( result <= Long.MAX_VALUE );
            return result;
        }
    }

    /**
     * Both totals are taken over all spin systems, and the int limits widen to long for an
     * inclusive comparison. A total equal to its limit passes, while a clamped Long.MAX_VALUE
     * always exceeds any int limit.
     */
    public final boolean isWithinLimits()
    {
        synchronized ( this )
        {
            final long cardinality = getCardinality( -1 );
            final int maxCardinality = Prefs.getInt( "simulator.maximum.cardinality" );
            final long complexity = getComplexity( -1 );
            final int maxComplexity = Prefs.getInt( "simulator.maximum.complexity" );

            return ( cardinality <= maxCardinality ) && ( complexity <= maxComplexity );
                
        }
    }

    
    public final boolean isValidSpinSystem( final int ssIndex )
    {
        synchronized ( this )
        {
            return ( ssIndex >= 0 ) && ( ssIndex < getSpinSystemCount() );
        }
    }

    public final boolean isValidSpinDefinition( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            // The short-circuit order matters. The spin system index is checked first, so
            // getSpinDefinitionCount never sees a bad index: -1 would return the total over all
            // systems, and other bad values would throw.
            return isValidSpinSystem( ssIndex ) && ( sdIndex >= 0 ) && ( sdIndex < getSpinDefinitionCount( ssIndex ) );
        }
    }
    
    public final boolean isValidSplit( final int ssIndex, final int sdIndex, final int splitIndex )
    {
        synchronized ( this )
        {
            // getSplitCount runs only after both indices are known to be valid, because it throws
            // on a bad spin system or definition index.
            return isValidSpinDefinition( ssIndex, sdIndex ) && ( splitIndex >= 0 ) && ( splitIndex < getSplitCount( ssIndex, sdIndex ) );
        }
    }

    /**
     * A null nominal is rejected before any locking. Only the SpinSystemView is built under the
     * lock; SpectrumBuilder.build runs outside it, so other threads are not blocked during the
     * build.
     */
    public final Spectrum computeSpectrum( final int ssIndex, final Spectrum2 nominal )
    {
        if ( nominal == null )
        {
            throw new IllegalArgumentException();
        }

        final SpinSystemView ssView;
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            ssView = new SpinSystemView( ss );
        }
        return SpectrumBuilder.build( ssView, nominal, ControlCode.DC1 );
    }

        
    /**
     * Returns all 'protons' found in the given spin definitions.  This currently works by
     * enumerating all protons in the spinsystem, and then selecting out the ones
     * requested.
     * 
     * @param ssIndex            index of spin system
     * @param spinDefIndices     indices of spin definitions
     * @return  0 or more
     */
    public final int[] getProtonIndices( final int ssIndex, final int... spinDefIndices )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            return ss.getProtonIndices( spinDefIndices );
        }
    }

    /**
     * Copies the collection into an int[] in iteration order and delegates to the varargs
     * overload. A null collection fails checkNotNull, and a null element fails when it is unboxed.
     */
    public final int[] getProtonIndices( final int ssIndex, final Collection< Integer > spinDefIndices )
    {
        synchronized ( this )
        {
            Preconditions.checkNotNull( spinDefIndices );
            final int[] indices = new int[ spinDefIndices.size() ];
            int i = 0;
            for ( int index : spinDefIndices )
            {
                indices[ i ] = index;
                i++;
            }
            return getProtonIndices( ssIndex, indices );
        }
    }

    
}
