/*
 * Holds the simulator's editing state on top of a subtraction pair: the spin-system collection, a
 * nested selection (spin system, then spin definitions, then splits or couplings), display flags
 * and the magnet frequency. Every setter runs its body through FxThread.runNowOrWait, changes
 * state only when the value differs, and then calls notifyStateChanged with a ChangeKind. Setting
 * one selection level first clears the levels below it. The constructor builds a line tracker, a
 * lines cache and a preferences binding, and dispose tears them down. A selection checker on the
 * tracker throws when an edit leaves the selection invalid.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Simulator-specific Overlay: includes SpinLine computation and more selection.
 */
public final class SimulationOverlay extends SubtractionPair {

  /**
   * These values are the action objects passed to notifyStateChanged. SimulationLineTracker reacts
   * to SIMULATION, SpinLinesCache to SIMULATION and SIM_MAGNET_FREQ, and SettingsBinding saves
   * SHOW_COUPLINGS and SHOW_NAVIGATOR_SS to preferences.
   */
  public enum ChangeKind {
    SIMULATION,
    SELECTED_SPINSYS,
    SELECTED_SPINDEFS,
    SELECTED_COUPLINGS,
    SELECTED_SPLITS,
    ADDING_MODE_SS,
    SHOW_NAVIGATOR_SS,
    SHOW_COUPLINGS,
    SIM_MAGNET_FREQ
  }

  public enum LineKind {
    SIM_LINE_ID,
    SEL_LINE_ID
  }

  /**
   * Typed null, used as the initial value of spinSystem and as the value reset restores.
   */
  private static final BoundedSpinSystemCollection nullss = null;
  private static final SortedSet<Integer> emptyInt = ImmutableSortedSet.of();
  private static final SortedSet<SpinPair> emptyJS = ImmutableSortedSet.of();
  /**
   * 90 when the activation is benchtop-restricted, otherwise 800. It is evaluated once, when the
   * class is loaded.
   */
  private static final double DEFAULT_FREQ = Activation.getInstance().isBenchtopRestricted() ? 90 : 800;

  private BoundedSpinSystemCollection spinSystem = nullss;
  /**
   * -1 means no spin system is selected. Any other value must pass spinSystem.isValidSpinSystem.
   */
  private int selectedSpinSystemIndex = -1;
  /**
   * Kept sorted so that first() gives the single definition when exactly one is selected, which
   * splits and couplings require. Getters return immutable copies, so callers can't change these
   * sets.
   */
  private final SortedSet<Integer> selectedSpinDefs = new TreeSet<>(emptyInt);
  private final SortedSet<Integer> selectedSplits = new TreeSet<>(emptyInt);
  private final SortedSet<SpinPair> selectedCouplings = new TreeSet<>(emptyJS);

  private boolean addingMode = false;
  private boolean showNavigator = true;
  private boolean showCouplings = true;

  private double simMagnetFrequency = DEFAULT_FREQ;

  private final SimulationLineTracker lineTracker;
  private final SpinLinesCache spinLinesCache;
  private final SettingsBinding settingsBinding;
  private final SelectionChecker selectionChecker = new SelectionChecker();

  /**
   * The line tracker must exist before SpinLinesCache, because the cache's constructor calls
   * getLineTracker().addPair. SettingsBinding applies the stored preferences in its constructor,
   * and registerListeners subscribes it only afterwards, so loading them doesn't write them back.
   */
  public SimulationOverlay()
  {
    super(false, "simulator.color.overlaylines");
    lineTracker = new SimulationLineTracker(this);
    spinLinesCache = new SpinLinesCache(this);
    settingsBinding = new SettingsBinding();
    registerListeners();
  }

  @Override
  public void dispose()
  {
    // Selections are cleared directly, without notifications. Both listeners are then removed,
    // through unregisterListeners and spinLinesCache.clear, before lineTracker.onDispose, which
    // asserts that no listeners remain.
    selectedCouplings.clear();
    selectedSplits.clear();
    selectedSpinDefs.clear();
    unregisterListeners();
    spinLinesCache.clear();
    lineTracker.onDispose();
    super.dispose();
  }

  /**
   * Resets to initial state.
   */
  @Override
  public void reset()
  {
    setSelectedCouplings( new TreeSet<>( emptyJS ) );
    setSelectedSplits( new TreeSet<>( emptyInt ) );
    setSelectedSpinDefs( new TreeSet<>( emptyInt ) );
    // setSpinSystem(null) already sets the index to -1, so the next call finds no change and sends
    // no notification.
    setSpinSystem( nullss );
    setSelectedSpinSystem( -1 );
    setSimMagnetFrequency( DEFAULT_FREQ );
    super.reset(); // Revert generic base Overlay to initial state
  }

  private void registerListeners()
  {
    settingsBinding.subscribe();
    SimulationLineTracker lt = getLineTracker();
    // Registered through the tracker, so the checker follows every swap of the spin-system
    // collection.
    lt.addPair( selectionChecker );
  }

  private void unregisterListeners()
  {
    settingsBinding.unsubscribe();
    SimulationLineTracker lt = getLineTracker();
    lt.removePair( selectionChecker );
  }

  @Override
  public SpectrumController getGraphModel()
  {
    return getLineTracker();
  }

  public SimulationLineTracker getLineTracker()
  {
    return lineTracker;
  }

  public SpinLinesCache getSpinLinesCache()
  {
    return spinLinesCache;
  }

  public BoundedSpinSystemCollection getSpinSystem()
  {
    return spinSystem;
  }

  /**
   * A standalone simulation has no data set to be compared with.
   */
  public boolean isStandalone()
  {
    // Standalone exactly when the overlay store holds no entries.
    return getOverlayStore().size() == 0;
  }

  public void setSpinSystem( final BoundedSpinSystemCollection ss )
  {
    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      // Reference comparison: passing the same collection again does nothing, even if its contents
      // changed.
      if (spinSystem != ss)
      {
        // Clear selections
        setSelectedCouplings( null );
        setSelectedSplits( (Set<Integer>) null );
        setSelectedSpinDefs( (Set<Integer>) null );

        // The index is forced to -1 before the swap so that the later setSelectedSpinSystem(0) is
        // a real change. For example, if the old index was 0, skipping this would make that call a
        // no-op, and neither SELECTED_SPINSYS nor the default selection of spin definitions would
        // happen for the new collection.
        setSelectedSpinSystem( -1 );
        spinSystem = ss;

        // Select first spin system if any available
        if ((ss != null) && (ss.getSpinSystemCount() > 0))
          setSelectedSpinSystem( 0 );
        else
          setSelectedSpinSystem( -1 );

        // SIMULATION fires after all the selection notifications. It makes the tracker move its
        // listeners and the lines cache drop every entry.
        notifyStateChanged( ChangeKind.SIMULATION );
      }
    }} );
  }

  public int getSelectedSpinSystemIndex()
  {
    return selectedSpinSystemIndex;
  }

  public void setSelectedSpinSystem( final int index )
  {
    // Only the lower bound is checked before the thread hop. For example, -2 fails here at once,
    // while an index too high fails inside, against spinSystem.
    if (index < -1)
      throw new IllegalArgumentException();

    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      if (selectedSpinSystemIndex != index)
      {
        // Clear selections
        setSelectedSplits( (Set<Integer>) null );
        setSelectedCouplings( null );
        setSelectedSpinDefs( (Set<Integer>) null );

        boolean valid = ((spinSystem != null) && spinSystem.isValidSpinSystem( index ))
                     || (index == -1);

        if (!valid)
          throw new IllegalArgumentException();

        selectedSpinSystemIndex = index;

        // SELECTED_SPINSYS fires while no spin definitions are selected yet. The definitions are
        // filled in afterwards, with their own notification.
        notifyStateChanged( ChangeKind.SELECTED_SPINSYS );

        // Select all spin groups
        BoundedSpinSystemCollection ss = getSpinSystem();
        if ((selectedSpinSystemIndex != -1) && (ss != null))
        {
          // Every definition of the new system is selected. For example, a system with 3
          // definitions gets {0, 1, 2}.
          int nsg = ss.getSpinDefinitionCount( getSelectedSpinSystemIndex() );
          Set<Integer> groups = new TreeSet<>();
          for (int i = 0; i < nsg; i += 1)
            groups.add( Integer.valueOf( i ) );
          setSelectedSpinDefs( groups );
        }
      }
    }} );
  }

  public SortedSet<Integer> getSelectedSpinDefs()
  {
    return ImmutableSortedSet.copyOf( selectedSpinDefs );
  }

  public void setSelectedSpinDefs( final Set<Integer> spinDefs )
  {
    // null means clear the selection.
    final Set<Integer> validGroups = (spinDefs == null) ? Collections.<Integer>emptySet() : spinDefs;

    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      // Set equality. Passing an equal set leaves splits and couplings untouched and sends no
      // notification.
      if (!selectedSpinDefs.equals( validGroups ))
      {
        // Clear selections
        setSelectedCouplings( null );
        setSelectedSplits( (Set<Integer>) null );

        // Set new selection
        selectedSpinDefs.clear();
        for (int spinDef : validGroups)
        {
          // Each entry is checked against the selected spin system. An invalid entry throws
          // partway through, keeping only the entries added before it, and sends no
          // SELECTED_SPINDEFS.
          if ((spinSystem != null) && spinSystem.isValidSpinDefinition( getSelectedSpinSystemIndex(), spinDef ))
            selectedSpinDefs.add( Integer.valueOf( spinDef ) );
          else
            throw new IllegalArgumentException();
        }

        notifyStateChanged( ChangeKind.SELECTED_SPINDEFS );
      }
    }} );
  }

  public void selectSpinDef( int spinDef )
  {
    // A negative index clears the selection. Otherwise exactly that one definition is selected.
    if (spinDef < 0)
      setSelectedSpinDefs( (Set<Integer>) null );
    else
    {
      Set<Integer> set = Sets.newTreeSet();
      set.add( Integer.valueOf( spinDef ) );
      setSelectedSpinDefs( set );
    }
  }

  public SortedSet<Integer> getSelectedSplits()
  {
    return ImmutableSortedSet.copyOf( selectedSplits );
  }

  public void setSelectedSplits( final Set<Integer> splits )
  {
    final Set<Integer> validSplits = (splits == null) ? Collections.<Integer> emptySet() : splits;

    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      if (!selectedSplits.equals( validSplits ))
      {
        // Set new selection
        selectedSplits.clear();
        for (int split : validSplits)
        {
          // Splits are only allowed when exactly one spin definition is selected, and are
          // validated against it. With zero or two definitions, any non-empty split set throws.
          if ((spinSystem != null) && (selectedSpinDefs.size() == 1)
          && spinSystem.isValidSplit( selectedSpinSystemIndex, selectedSpinDefs.first(), split ))
            selectedSplits.add( Integer.valueOf( split ) );
          else
            throw new IllegalArgumentException();
        }
  
        notifyStateChanged( ChangeKind.SELECTED_SPLITS );
      }
    }} );
  }

  public SortedSet<SpinPair> getSelectedCouplings()
  {
    return ImmutableSortedSet.copyOf( selectedCouplings );
  }

  public void setSelectedCouplings( final Set<SpinPair> coupling )
  {
    final Set<SpinPair> validCoupling = (coupling == null) ? Collections.<SpinPair>emptySet() : coupling;

    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      if (!selectedCouplings.equals( validCoupling ))
      {
        // Set new selection
        selectedCouplings.clear();
        for (SpinPair jsPair : validCoupling)
        {
          // A pair must include the single selected definition, and both of its ends must be valid
          // in the selected system. For example, with {2} selected, {1, 2} is accepted if
          // definitions 1 and 2 exist, while {0, 1} throws.
          if ((spinSystem != null) && (selectedSpinDefs.size() == 1)
          && jsPair.contains( selectedSpinDefs.first() )
          && jsPair.isActiveIn( getSpinSystem(), getSelectedSpinSystemIndex() ))
            selectedCouplings.add( jsPair );
          else
            throw new IllegalArgumentException();
        }
  
        notifyStateChanged( ChangeKind.SELECTED_COUPLINGS );
      }
    }} );
  }

  /**
   * Adding a Spin system, or subtracting from one?
   */
  public boolean isAddingMode()
  {
    return addingMode;
  }

  public void setAddingMode( final boolean mode )
  {
    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      if (addingMode != mode)
      {
        addingMode = mode;

        // Region mode is enabled exactly when the overlay is not in adding mode.
        setRegionModeEnabled( !addingMode );

        notifyStateChanged( ChangeKind.ADDING_MODE_SS );
      }
    }} );
  }

  public boolean isShowNavigator()
  {
    return showNavigator;
  }

  public void setShowNavigator( final boolean show )
  {
    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      if (showNavigator != show)
      {
        showNavigator = show;
        notifyStateChanged( ChangeKind.SHOW_NAVIGATOR_SS );
      }
    }} );
  }

  public boolean isShowCouplings()
  {
    return showCouplings;
  }

  public void setShowCouplings( final boolean show )
  {
    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      if (showCouplings != show)
      {
        showCouplings = show;
        notifyStateChanged( ChangeKind.SHOW_COUPLINGS );
      }
    }} );
  }

  public final double getSimMagnetFrequency()
  {
    return simMagnetFrequency;
  }

  public final void setSimMagnetFrequency( final double mhz )
  {
    // NaN and infinities are rejected before the range check. The checks run on the calling
    // thread, so a bad value throws there.
    boolean valid = !Double.isNaN( mhz ) && !Double.isInfinite( mhz );
    valid = valid && Ranges.RANGE_15_2000.contains( mhz );
    if (!valid)
      throw new IllegalArgumentException( "invalid/out of range frequency" );

    FxThread.runNowOrWait( new Runnable(){ @Override public void run()
    {
      // Exact double comparison: only a bit-different value fires SIM_MAGNET_FREQ.
      if (simMagnetFrequency != mhz)
      {
        simMagnetFrequency = mhz;
        notifyStateChanged( ChangeKind.SIM_MAGNET_FREQ );
      }
    }} );
  }

  /**
   * Sets state based on user preferences.
   */
  private class SettingsBinding implements StateListener
  {
    /**
     * Loads the simulator's preferences into the owner when it is constructed. Once subscribed, it
     * writes each listed change back under the same key.
     */
    final SimulationOverlay owner = SimulationOverlay.this;

    public SettingsBinding()
    {
      // Settings which are user-selected preferences follow.

      Unit xscale = Unit.parse( Prefs.getString( "simulator.xscale" ) );
      // Falls back to PPM when Unit.parse yields null for the stored string.
      owner.setXScale( (xscale == null) ? Unit.PPM : xscale );

      UnitSystem yscale = UnitSystem.parse( Prefs.getString( "simulator.yscale" ) );
      owner.setYScale( (yscale == null) ? UnitSystem.SI : yscale );

      owner.setShowCouplings( Prefs.getBoolean( "simulator.show.jeditor" ) );
      owner.setShowNavigator( Prefs.getBoolean( "simulator.show.navigator" ) );

      owner.setLeftSidebarVisible( Prefs.getBoolean( "simulator.show.sidebar.left" ) );
      owner.setRightSidebarVisible( Prefs.getBoolean( "simulator.show.sidebar.right" ) );

      owner.setShowOverview( Prefs.getBoolean( "simulator.show.overview" ) );

      owner.setShowGridlines( Prefs.getBoolean( "simulator.show.gridlines" ) );

      // Region mode always starts off, whatever the preferences say.
      owner.setRegionMode( false ); // disabled by default
    }

    public void subscribe()
    {
      // Subscribes to exactly the kinds that stateChanged handles. Any other action reaching it is
      // ignored.
      owner.addStateListener( this,
        GraphSettings.ChangeKind.XSCALE,
        GraphSettings.ChangeKind.YSCALE,
        ChangeKind.SHOW_COUPLINGS,
        ChangeKind.SHOW_NAVIGATOR_SS,
        SidebarAction.SHOW_LEFT_SIDEBAR,
        SidebarAction.SHOW_RIGHT_SIDEBAR,
        GraphSettings.ChangeKind.SHOW_OVERVIEW,
        GraphSettings.ChangeKind.SHOW_GRIDLINES
      );
    }

    public void unsubscribe()
    {
      owner.removeStateListener( this );
    }

    @Override
    public void stateChanged( Object action )
    {
      if (GraphSettings.ChangeKind.XSCALE.equals( action ))
      {
        Unit xscale = owner.getXScale();
        // A null scale is not written, so the previously stored key stays.
        if (xscale != null)
          Prefs.setValue( "simulator.xscale", xscale.getKey() );
      }
      else if (GraphSettings.ChangeKind.YSCALE.equals( action ))
      {
        UnitSystem yscale = owner.getYScale();
        if (yscale != null)
          Prefs.setValue( "simulator.yscale", yscale.getKey() );
      }
      else if (ChangeKind.SHOW_COUPLINGS.equals( action ))
        Prefs.setBoolean( "simulator.show.jeditor", owner.isShowCouplings() );
      else if (ChangeKind.SHOW_NAVIGATOR_SS.equals( action ))
        Prefs.setBoolean( "simulator.show.navigator", owner.isShowNavigator() );
      else if (SidebarAction.SHOW_LEFT_SIDEBAR.equals( action ))
        Prefs.setBoolean( "simulator.show.sidebar.left", owner.isLeftSidebarVisible() );
      else if (SidebarAction.SHOW_RIGHT_SIDEBAR.equals( action ))
        Prefs.setBoolean( "simulator.show.sidebar.right", owner.isRightSidebarVisible() );
      else if (GraphSettings.ChangeKind.SHOW_OVERVIEW.equals( action ))
        Prefs.setBoolean( "simulator.show.overview", owner.isShowOverview() );
      else if (GraphSettings.ChangeKind.SHOW_GRIDLINES.equals( action ))
        Prefs.setBoolean( "simulator.show.gridlines", owner.isShowGridlines() );
    }
  }

  /**
   * Checks for selection consistency: throws an error if selections are
   * inconsistent with the simulation data.
   */
  private class SelectionChecker extends SpinSystemAdapter
  {
    /**
     * Registered on the line tracker by registerListeners. Each overridden spin-system event
     * re-checks the whole selection against the current data.
     */
    final SimulationOverlay owner = SimulationOverlay.this;

    private SelectionChecker()
    {
      super();
    }

    @Override
    public void couplingChanged( int spinsys, int group, int newcplg )
    {
      checkSelectionConsistency();
    }

    @Override
    public void couplingRemoved( int spinsys, int group, int oldcplg )
    {
      checkSelectionConsistency();
    }

    @Override
    public void spinDefChanged( int spinsys, int group )
    {
      checkSelectionConsistency();
    }

    @Override
    public void spinDefAdded( int spinsys, int group )
    {
      checkSelectionConsistency();
    }

    @Override
    public void splitChanged( int spinsys, int group, int split)
    {
      checkSelectionConsistency();
    }

    @Override
    public void splitAdded( int spinsys, int group, int split)
    {
      checkSelectionConsistency();
    }

    @Override
    public void spinSystemAdded( int count )
    {
      checkSelectionConsistency();
    }

    @Override
    public void spinSystemRemoved( int spinsys )
    {
      checkSelectionConsistency();
    }

    /**
     * Throws an error if selections are inconsistent with the simulation data.
     */
    private void checkSelectionConsistency()
    {
      // Checks are combined with &=, so every check runs. Any failure throws IllegalStateException
      // from inside the listener callback.
      boolean valid = true;

      // Validate selections against simulation data
      BoundedSpinSystemCollection ss = owner.getSpinSystem();
      if (ss != null)
      {
        int spinsys = owner.getSelectedSpinSystemIndex();
        // With index -1 the system check is skipped. The loops below then see no selected
        // definitions, splits or couplings, because selecting -1 clears them.
        if (spinsys != -1)
          valid &= ss.isValidSpinSystem( spinsys );

        Set<Integer> selGroups = owner.getSelectedSpinDefs();
        for (int group : selGroups)
          valid &= ss.isValidSpinDefinition( spinsys, group );

        Set<Integer> selSplits = owner.getSelectedSplits();
        for (int split : selSplits)
          valid &= ss.isValidSplit( spinsys, owner.getSelectedSpinDefs().first(), split );

        Set<SpinPair> selCplgs = owner.getSelectedCouplings();
        for (SpinPair pair : selCplgs)
          valid &= pair.isActiveIn( ss, spinsys );
      }

      if (!valid)
        throw new IllegalStateException( "selection sanity check" );
    }
  }
}
