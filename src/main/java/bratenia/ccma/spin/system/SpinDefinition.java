/*
 * Holds one spin definition: a proton count, a center in ppm, a width, and an ordered list of
 * splits. The splits are kept as two parallel linked lists, one of factors and one of coupling
 * values in Hz. The setters and addSplit validate their arguments before changing anything, so a
 * rejected call leaves the object as it was. The copy constructor gives undo/redo a copy whose
 * lists are independent of the source.
 */
package bratenia.ccma.spin.system;

import com.google.common.collect.Lists;

import java.util.LinkedList;

/**
 * Stores nuclear spin definition parameters.
 * 
 */
final class SpinDefinition  // package visible only
{
    private int protons;
    private double centerPpm;
    private double widthSw;

    // split factor and jvalue @ same index
    private final LinkedList< Integer > splitFactors = Lists.newLinkedList(); 
    /**
     * addSplit and removeSplit always change both lists at the same index, keeping their sizes
     * equal, as getSplitCount asserts.
     */
    private final LinkedList< Double > splitHz = Lists.newLinkedList();
    
     /**
     * Returns non-initialized SpinDef. You MUST set its parameters for object to be valid!
     */
    SpinDefinition()
    {
        // empty
    }

    /**
     * Performs a deep copy and returns the new, true clone.
     * 
     * NOTE: Intended for use by clients doing undo/redo.
     */
    SpinDefinition( final SpinDefinition other )
    {
        this.protons = other.protons;
        this.centerPpm = other.centerPpm;
        this.widthSw = other.widthSw;
        // Boxed Integer and Double values are immutable, so copying the list contents is enough
        // for the new lists to be independent of the source.
        this.splitFactors.addAll( other.splitFactors );
        this.splitHz.addAll( other.splitHz );
    }

    int getProtons()
    {
        return protons;
    }

    void setProtons( final int numProtons )
    {
        // Accepts 1..10 inclusive. The field starts at 0, which is outside that range until a
        // value is set.
        if ( ( numProtons < 1 ) || ( numProtons > 10 ) )
        {
            throw new IllegalArgumentException( "invalid numProtons" );
        }

        if ( this.protons != numProtons )
        {
            this.protons = numProtons;
        }
    }

    double getCenterPpm()
    {
        return centerPpm;
    }

    void setCenterPpm( final double newCenterPpm )
    {
        // NaN and infinities are rejected; any finite value, including a negative one, is
        // accepted.
        if ( Double.isNaN( newCenterPpm ) || Double.isInfinite( newCenterPpm ) )
        {
            throw new IllegalArgumentException( "invalid centerPpm" );
        }

        if ( this.centerPpm != newCenterPpm )
        {
            this.centerPpm = newCenterPpm;
        }
    }

    double getWidthSw()
    {
        return widthSw;
    }

    void setWidthSw( final double newWidthSw )
    { 
        // NaN is checked separately because every comparison with NaN is false, so the range test
        // below would let it through.
        if ( Double.isNaN( newWidthSw ) )
        {
            throw new IllegalArgumentException( "invalid widthSw" );
        }

        // The range is 0.01..1000.0 inclusive; the unset default of 0.0 falls below it.
        if ( ( newWidthSw < 0.01 ) || ( newWidthSw > 1000.0 ) )
        {
            throw new IllegalArgumentException( "out of range widthSw" );
        }

        if ( this.widthSw != newWidthSw )
        {
            this.widthSw = newWidthSw;
        }
    }

    int getSplitCount()
    {
        assert splitFactors.size() == splitHz.size();
        return  splitFactors.size();
    }

    void addSplit( final int insertionIndex, final int splitFactor, final double jValueHz )
    {
        // insertionIndex may equal the current size, which appends. All three checks run before
        // either list changes.
        if ( ( insertionIndex < 0 ) || ( insertionIndex > splitFactors.size() ) )
        {
            throw new IllegalArgumentException( "splitindex out of range" );
        }

        if ( ( splitFactor < 1 ) || ( splitFactor > 10 ) )
        {
            throw new IllegalArgumentException( "illegal factor" );
        }

        // Only a lower bound of -200 Hz is checked, so zero and positive values pass.
        if ( Double.isNaN( jValueHz ) ||
             ( jValueHz < -200.0 ) )
        {
            throw new IllegalArgumentException( "illegal jvalueHz" );
        }

        splitFactors.add( insertionIndex, splitFactor );
        splitHz.add( insertionIndex, jValueHz );
        assert splitFactors.size() == splitHz.size();
    }

    void removeSplit( final int splitIndex )
    {
        // LinkedList.remove throws IndexOutOfBoundsException on a bad index. The first removal
        // throws before the second runs, so the two lists stay paired.
        splitFactors.remove( splitIndex );
        splitHz.remove( splitIndex );
    }

    int getSplitFactor( final int splitIndex )
    {
        return splitFactors.get( splitIndex ).intValue();
    }

    double getSplitHz( final int splitIndex )
    {
        return splitHz.get( splitIndex ).doubleValue();
    }

    void setSplitHz( final int splitIndex, final double newJValueHz )
    {
        if ( Double.isNaN( newJValueHz ) ||
             ( newJValueHz < -200.0 ) )
        {
            throw new IllegalArgumentException( "invalid newJValueHz" );
        }
        // A bad splitIndex makes set throw after validation. The factor list is not touched here.
        splitHz.set( splitIndex, newJValueHz );
    }

    // --------------------------------------------
    // Object method overrides
    
    @Override
    public String toString()
    {
        return "[SpinDefinition: " + getProtons() + " protons, "+ getSplitCount() + " splits]";
    }
}
