/*
 * Keeps the ordered list of spin systems and routes every read and change through spin system,
 * definition and split indices. Each accessor locks this object while it walks or changes the
 * tree. Mutators record whether anything changed, release the lock, and only then notify listeners
 * with the affected indices. Value setters skip both the change and the event when the new value
 * equals the current one; add and remove calls fire whenever they succeed. Memento methods hand
 * out deep copies typed as Object and take them back through the protected insert methods.
 */
package bratenia.ccma.spin.system;

import com.google.common.collect.Lists;

import bratenia.utils.fxthread.ListenerRegistry;

import java.util.List;

/**
 * Thread-safe container for a collection of SpinSystems, plus getter/setter methods for its primitive
 * attributes. The object tree is:
 *
 * SpinSystemCollection
 *   > SpinSystem
 *     > SpinDefinition
 *       > Split
 *     > Coupling
 *
 * Clients never get or set the actual SpinSystem objects; they work through indices instead.
 * For undo/redo there are memento methods that create and restore deep copies of spin systems
 * and spin definitions.
 *
 * This class also takes care of notifying listeners whenever its contents change. Clients don't need
 * to create any event objects; they simply communicate with listeners via direct method calls.
 */
public abstract class SpinSystemCollection
{
    // the collection
    private final List< SpinSystem > spinSystems = Lists.newArrayList();
    
    // the listeners & events
    private ListenerRegistry< SpinSystemListener > listeners = new ListenerRegistry< SpinSystemListener >();

    /**
     * Package-private, so only classes in this package can create a fresh collection. The field
     * initializer has already built the listener registry when addSpinSystem fires here, but no
     * listener is registered yet.
     */
    SpinSystemCollection()
    {
        // the collection by default starts off with a single spinsystem,
        // which cannot be removed.
        addSpinSystem( -1 );
    }
    
    /**
     * Starts from an empty list rather than the single default system and deep-copies each source
     * system in order. Listeners are not carried over; the copy gets a new, empty registry.
     */
    public SpinSystemCollection( SpinSystemCollection model )
    {
        for ( SpinSystem ss : model.spinSystems )
        {
            this.spinSystems.add( new SpinSystem( ss ) );
        }
    }

    /** Registers the given listener for notification of changes. */
    public final void notifyListeners( SpinSystemListener newListener, boolean includeHistory )
    {
        listeners.addListener( includeHistory, newListener );
    }
    
    /** Unregister the listener. */
    public final void notifyListeners( SpinSystemListener oldListener )
    {
        listeners.removeListener( oldListener );
    }

    // for clients that need control over firing events
    public final ListenerRegistry< SpinSystemListener > getListeners()
    {
        return listeners;
    }

    public final double getIntensity( final int ssIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getIntensity();
        }
    }

    public final void setIntensity( final int ssIndex, final double newIntensity )
    {
        boolean changed = false;
        
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            // A NaN argument never equals the current value, so it reaches
            // SpinSystem.setIntensity, which throws. Negative and infinite values throw there too.
            if ( ss.getIntensity() != newIntensity )
            {
                ss.setIntensity( newIntensity );
                changed = true;
            }
        }

        // The event fires after the lock is released, so other threads are not blocked while
        // listener code runs.
        if ( changed )
        {
            listeners.fireAll( l -> l.spinSystemChanged( ssIndex ) );
        }
    }

    public final int getSpinSystemCount()
    {
        synchronized ( this )
        {
            return spinSystems.size();
        }
    }

    public final void addSpinSystem( final int newSsIndex )
    {
        insertSpinSystem( newSsIndex, null );
    }

    /**
     * Clients can call this method to re-insert a spin system.
     * Should pass non-null only when re-inserting, as for undo.
     * 
     * @param newSsIndex    insertion index, or -1 to append
     * @param presetObject  null for new insert, non-null for undo/redo
     */
    protected final void insertSpinSystem( final int newSsIndex, SpinSystem presetObject )
    {
        final int insertionIndex;
        final SpinSystem newSs;
        synchronized ( this )
        {
            newSs = ( presetObject == null ) ? new SpinSystem() : presetObject;
            final int numSs = getSpinSystemCount();
            // Example: with two systems, -1 becomes 2 and appends, while any other value must be
            // in 0..2 inclusive. The event carries the resolved index, not -1.
            insertionIndex = ( newSsIndex == -1 ) ? numSs : newSsIndex;
            if ( ( insertionIndex < 0 ) || ( insertionIndex > numSs ) )
            {
                throw new IllegalArgumentException();
            }
            spinSystems.add( insertionIndex, newSs );
        }
        listeners.fireAll( l -> l.spinSystemAdded( insertionIndex ) );
    }

    public final void removeSpinSystem( final int ssIndex )
    {
        synchronized ( this )
        {
            // The size is checked before the index, so the last remaining system cannot be removed
            // even with a valid index.
            if ( spinSystems.size() <= 1 )
            {
                throw new IllegalStateException( "Can't remove only spinsystem" );
            }

            if ( ( ssIndex < 0 ) || ( ssIndex >= spinSystems.size() ) )
            {
                throw new IllegalArgumentException( "bad index " + ssIndex );
            }
            spinSystems.remove( ssIndex );
        }
        listeners.fireAll( l -> l.spinSystemRemoved( ssIndex ) );
    }

    public final void addSpinDefinition( final int ssIndex, final int insertionIndex, final int protons, final double centerPpm, final double widthSw )
    {
        synchronized ( this )
        {
            // All three setters validate before the definition is attached, so an invalid argument
            // throws without touching the spin system.
            final SpinDefinition spinDef = new SpinDefinition();
            spinDef.setProtons( protons );
            spinDef.setCenterPpm( centerPpm );
            spinDef.setWidthSw( widthSw );
            final SpinSystem ss = getSpinSystem( ssIndex );
            ss.addSpinDefinition( spinDef, insertionIndex );
        }
        listeners.fireAll( l -> l.spinDefAdded( ssIndex, insertionIndex ) );
    }

    
    /**
     * Clients can call this method to re-insert a spin definition after removal.  To create a deep-copy
     * memento of a definition (for example prior to removal, so it can be undone), call
     * createSpinDefinitionMemento().
     * 
     * @param ssIndex       index of spin system
     * @param sdIndex       index of spin definition
     * @param spinDefMemento  restored object
     */
    protected final void insertSpinDefinition( final int ssIndex, final int sdIndex, SpinDefinition spinDefMemento )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            // The object itself is inserted, so it must not already be in this system.
            // restoreSpinDefinition passes a fresh copy, which keeps the memento reusable.
            ss.addSpinDefinition( spinDefMemento, sdIndex );
        }
        listeners.fireAll( l -> l.spinDefAdded( ssIndex, sdIndex ) );
    }

    public final void removeSpinDefinition( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            final SpinDefinition sd = getSpinDefinition( ssIndex, sdIndex );
            // Throws if the definition still has couplings, so those must be removed first.
            ss.removeSpinDefinition( sd );
        }
        listeners.fireAll( l -> l.spinDefRemoved( ssIndex, sdIndex ) );
    }

    public final void addCoupling( final int ssIndex, final int sdIndex1, final int sdIndex2, final double couplingHz )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            final SpinDefinition sd1 = getSpinDefinition( ssIndex, sdIndex1 );
            final SpinDefinition sd2 = getSpinDefinition( ssIndex, sdIndex2 );
            // Coupling an index with itself throws in the Coupling constructor. A pair that is
            // already coupled, in either order, throws in SpinSystem.addCoupling.
            ss.addCoupling( sd1, sd2, couplingHz );
        }
        listeners.fireAll( l -> l.couplingAdded( ssIndex, sdIndex1, sdIndex2 ) );
    }

    public final void removeCoupling( final int ssIndex, final int sdIndex1, final int sdIndex2 )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            final SpinDefinition sd1 = getSpinDefinition( ssIndex, sdIndex1 );
            final SpinDefinition sd2 = getSpinDefinition( ssIndex, sdIndex2 );
            ss.removeCoupling( sd1, sd2 );
        }
        listeners.fireAll( l -> l.couplingRemoved( ssIndex, sdIndex1, sdIndex2 ) );
    }

    public final double getCoupling( final int ssIndex, final int sdIndex1, final int sdIndex2 )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            final SpinDefinition sd1 = getSpinDefinition( ssIndex, sdIndex1 );
            final SpinDefinition sd2 = getSpinDefinition( ssIndex, sdIndex2 );
            return ss.getCoupling( sd1, sd2 );
        }
    }

    public final void setCoupling( final int ssIndex, final int sdIndex1, final int sdIndex2, final double couplingHz )
    {
        boolean changed = false;

        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            final SpinDefinition sd1 = getSpinDefinition( ssIndex, sdIndex1 );
            final SpinDefinition sd2 = getSpinDefinition( ssIndex, sdIndex2 );
            // A missing coupling reads as 0.0, so setting 0.0 on an uncoupled pair changes nothing
            // and fires no event. Any other value creates the coupling.
            if ( couplingHz != ss.getCoupling( sd1, sd2 ) )
            {
                ss.setCoupling( sd1, sd2, couplingHz );
                changed = true;
            }
        }

        if ( changed )
        {
            listeners.fireAll( l -> l.couplingChanged( ssIndex, sdIndex1, sdIndex2 ) );
        }
    }

    public final int[] getCoupledIndices( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            final SpinDefinition sd = getSpinDefinition( ssIndex, sdIndex );
            final int[] result = ss.getCoupledIndices( sd );
            assert result != null;
            return result;
        }
    }

    /**
     * Returns count of all unique couplings in collection.
     * 
     * @return  number of unique couplings (each coupling is seen from both ends, hence halved)
     */
    public final int getCouplingCount()
    {
        synchronized ( this )
        {
            int sum = 0;
            for ( int i = 0, iCount = getSpinSystemCount(); i < iCount; ++i )
            {
                final SpinSystem ss = getSpinSystem( i );
                for ( int j = 0, jCount = ss.getSpinDefinitionCount(); j < jCount; ++j )
                {
                    final SpinDefinition sd = ss.getSpinDefinition( j );
                    final int[] coupledIndices = ss.getCoupledIndices( sd );
                    sum += coupledIndices.length;
                }
            }
            // Each coupling is counted once from each end. Example: couplings A-B and B-C give 1 +
            // 2 + 1 = 4, halved to 2.
            return sum / 2;
        }
    }

    public final int getProtons( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getSpinDefinition( sdIndex ).getProtons();
        }
    }

    public final void setProtons( final int ssIndex, final int sdIndex, final int numProtons )
    {
        boolean changed = false;
        
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinSystem( ssIndex ).getSpinDefinition( sdIndex );
            // The range 1..10 is enforced by SpinDefinition.setProtons, which throws inside the
            // lock before changed is set.
            if ( spinDef.getProtons() != numProtons )
            {
                spinDef.setProtons( numProtons );
                changed = true;
            }
        }

        if ( changed )
        {
            listeners.fireAll( l -> l.protonsChanged( ssIndex, sdIndex ) );
        }
    }

    /**
     * Returns the total number of splits over all spin definitions in the collection.
     * 
     * @return sum of split counts
     */
    public final int getTotalSplitCount()
    {
        // Two definitions with 2 and 3 splits give 5.
        synchronized ( this )
        {
            int sum = 0;
            for ( int i = 0, iCount = getSpinSystemCount(); i < iCount; ++i )
            {
                for ( int j = 0, jCount = getSpinDefinitionCount( i ); j < jCount; ++j )
                {
                    sum += getSplitCount( i, j );
                }
            }
            return sum;
        }
    }

    public final int getTotalProtons( final int ssIndex )
    {
        synchronized ( this )
        {
            // Only -1 means all systems; any other negative value reaches getSpinSystem and
            // throws.
            if ( ssIndex == -1 )
            {
                int total = 0;
                for ( SpinSystem ss : spinSystems )
                {
                    total += ss.getTotalProtons();
                }

                return total;
            }
            else
            {
                return getSpinSystem( ssIndex ).getTotalProtons();
            }
        }
    }
    
    public final double getCenterPpm( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getSpinDefinition( sdIndex ).getCenterPpm();
        }
    }

    public final void removeSplit( final int ssIndex, final int sdIndex, final int splitIndex )
    {
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinSystem( ssIndex ).getSpinDefinition( sdIndex );
            // There is no change check here. A bad splitIndex throws from the list removal before
            // any event fires.
            spinDef.removeSplit( splitIndex );
        }
        listeners.fireAll( l -> l.splitRemoved( ssIndex, sdIndex, splitIndex ) );
    }

    
    public final int getSpinDefinitionCount( final int ssIndex )
    {
        synchronized ( this )
        {
            // Only -1 sums over all systems, the same convention as getTotalProtons.
            if ( ssIndex == -1 )
            {
                int total = 0;
                for ( SpinSystem ss : spinSystems )
                {
                    total += ss.getSpinDefinitionCount();
                }
    
                return total;
            }
            else
            {
                return getSpinSystem( ssIndex ).getSpinDefinitionCount();
            }
        }
    }

    public final double getWidthSw( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getSpinDefinition( sdIndex ).getWidthSw();
        }
    }

    public final int getSplitFactor( final int ssIndex, final int sdIndex, final int splitIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getSpinDefinition( sdIndex ).getSplitFactor( splitIndex );
        }
    }

    public final void setCenterPpm( final int ssIndex, final int sdIndex, final double newCenterPpm )
    {
        boolean changed = false;
        
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinSystem( ssIndex ).getSpinDefinition( sdIndex );
            if ( spinDef.getCenterPpm() != newCenterPpm )
            {
                spinDef.setCenterPpm( newCenterPpm );
                changed = true;
            }
        }

        if ( changed )
        {
            listeners.fireAll( l -> l.centerPpmChanged( ssIndex, sdIndex ) );
        }
    }

    public final void setWidthSw( final int ssIndex, final int sdIndex, final double newWidthSw )
    {
        boolean changed = false;
        
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinSystem( ssIndex ).getSpinDefinition( sdIndex );
            if ( spinDef.getWidthSw() != newWidthSw )
            {
                spinDef.setWidthSw( newWidthSw );
                changed = true;
            }
        }

        if ( changed )
        {
            listeners.fireAll( l -> l.widthSwChanged( ssIndex, sdIndex ) );
        }
    }

    public final int getSplitCount( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getSpinDefinition( sdIndex ).getSplitCount();
        }
    }

    public final void addSplit( final int ssIndex, final int sdIndex, int newSplitIndex, final int newFactor, final double newJValueHz )
    {
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinSystem( ssIndex ).getSpinDefinition( sdIndex );
            // -1 appends after the last split, and the resolved index is what the event reports.
            if ( newSplitIndex == -1 )
            {
                newSplitIndex = spinDef.getSplitCount();
            }
            spinDef.addSplit( newSplitIndex, newFactor, newJValueHz );
        }
        // This copy is needed because a lambda can capture only effectively final locals, and
        // newSplitIndex may have been reassigned above.
        final int index2 = newSplitIndex;
        listeners.fireAll( l -> l.splitAdded( ssIndex, sdIndex, index2 ) );
    }

    public final double getSplitHz( final int ssIndex, final int sdIndex, final int splitIndex )
    {
        synchronized ( this )
        {
            return getSpinSystem( ssIndex ).getSpinDefinition( sdIndex ).getSplitHz( splitIndex );
        }
    }

    public final void setSplitHz( final int ssIndex, final int sdIndex, final int splitIndex, final double newHz )
    {
        boolean changed = false;
        
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinSystem( ssIndex ).getSpinDefinition( sdIndex );
            // A bad splitIndex throws from the getter before setSplitHz is reached.
            if ( spinDef.getSplitHz( splitIndex ) != newHz )
            {
                spinDef.setSplitHz( splitIndex, newHz );
                changed = true;
            }
        }

        if ( changed )
        {
            listeners.fireAll( l -> l.splitChanged( ssIndex, sdIndex, splitIndex ) );
        }
    }

    protected final SpinSystem getSpinSystem( final int ssIndex )
    {
        synchronized ( this )
        {
            // Throws IllegalArgumentException for both negative and too-large indices, not
            // IndexOutOfBoundsException.
            if ( ( ssIndex < 0 ) || ( spinSystems.size() <= ssIndex ) )
            {
                throw new IllegalArgumentException( ssIndex + " is a bad index" );
            }
            return spinSystems.get( ssIndex );
        }
    }

    protected final SpinDefinition getSpinDefinition( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            final SpinSystem ss = getSpinSystem( ssIndex );
            return ss.getSpinDefinition( sdIndex );
        }
    }

    /**
     * Returned as Object because SpinDefinition is package-private; callers outside the package
     * can only hold the memento and pass it back to restoreSpinDefinition.
     */
    public final Object createSpinDefinitionMemento( final int ssIndex, final int sdIndex )
    {
        synchronized ( this )
        {
            final SpinDefinition spinDef = getSpinDefinition( ssIndex, sdIndex );
            return new SpinDefinition( spinDef );
        }
    }

    public final void restoreSpinDefinition( final int ssIndex, final int sdIndex, final Object memento )
    {
        if ( memento instanceof SpinDefinition )
        {
            // Copies the memento again before inserting, so the same memento can be restored more
            // than once without sharing the inserted object.
            insertSpinDefinition( ssIndex, sdIndex, new SpinDefinition( ( SpinDefinition )memento ) );
        }
        else
        {
            throw new IllegalArgumentException( "invalid memento" );
        }
    }

    /**
     * Returned as Object for the same reason as the spin definition memento. The copy includes the
     * definitions and their remapped couplings.
     */
    public final Object createSpinSystemMemento( final int ssIndex )
    {
        synchronized ( this )
        {
            final SpinSystem spinSystem = getSpinSystem( ssIndex );
            return new SpinSystem( spinSystem );
        }
    }

    public final void restoreSpinSystem( final int ssIndex, final Object memento )
    {
        if ( memento instanceof SpinSystem )
        {
            // An ssIndex of -1 appends, as in insertSpinSystem. Copying again keeps the memento
            // separate from the live tree.
            insertSpinSystem( ssIndex, new SpinSystem( ( SpinSystem )memento ) );
        }
        else
        {
            throw new IllegalArgumentException( "invalid memento" );
        }
    }

}
