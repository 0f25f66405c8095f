/*
 * Keeps one registry of spin-system listeners and attaches it to whichever collection the overlay
 * currently holds. Callers add or remove listeners here once. On each SIMULATION change the
 * registry is unmerged from the old collection's listeners and merged into the new one's, so
 * callers never re-register when the model is swapped.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.utils.fxthread.ListenerRegistry;

/**
 * Tracks a single Spin System.
 */
public final class SimulationLineTracker extends SpectrumController {

  private final SimulationOverlay simulator;
  private BoundedSpinSystemCollection spinSystem;
  private final ListenerRegistry<SpinSystemListener> lines = new ListenerRegistry<>();

  public SimulationLineTracker(SimulationOverlay simOly)
  {
    super(simOly);
    simulator = simOly;
    observeKey(SimulationOverlay.ChangeKind.SIMULATION);
  }

  @Override
  public synchronized void onDispose()
  {
    // All pairs must be removed before disposal, as SimulationOverlay.dispose does through
    // unregisterListeners and SpinLinesCache.clear before calling this.
    lines.assertNoListeners();
    spinSystem = null;
    super.onDispose();
  }

  @Override
  protected boolean accepts( Object action )
  {
    boolean accepted = super.accepts( action );
    if (SimulationOverlay.ChangeKind.SIMULATION.equals( action ))
    {
      refreshSpinSystem();
      // SIMULATION is always accepted, even if the base class rejects it, so the refresh above is
      // never skipped.
      accepted = true;
    }
    return accepted;
  }

  public void addPair( SpinSystemListener line )
  {
    addPair( line, false );
  }

  void addPair( SpinSystemListener line, boolean persistent )
  {
    lines.addListener( persistent, line );

    // Before the first SIMULATION change there is no collection, and only the registry holds the
    // listener.
    if (spinSystem != null)
      spinSystem.notifyListeners( line, persistent );
  }

  public void removePair( SpinSystemListener line )
  {
    lines.removeListener( line );

    if (spinSystem != null)
      spinSystem.notifyListeners( line );
  }

  /**
   * Switches the tracked Spin System to the current simulator settings.
   */
  private void refreshSpinSystem()
  {
    BoundedSpinSystemCollection ss = simulator.getSpinSystem();

    // Detaching from the old collection before spinSystem is overwritten matters: once the field
    // is replaced, nothing refers to the old collection to unmerge from.
    if (spinSystem != null)
      spinSystem.getListeners().unmergeFrom( lines );
    if (ss != null)
      ss.getListeners().mergeFrom( lines );

    spinSystem = ss;
  }
}
