package bratenia.ccma.simulator;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlay.OverlayRefresher;
import bratenia.ccma.simulator.overlay.LineCacheListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;

/**
 * Refreshes the simulator views when the simulation model changes.
 */
final class SimulatorRefresher extends OverlayRefresher
{
    /** Listens to changes of the selected spin system, the selected spin definitions and the simulation. */
    private StateListener refreshListener;

    /** Listens to changes in lines. */
    private LineCacheListener selectionListener;

    /**
     * Constructor, which also adds listeners. Use {@link #dispose()} to remove them.
     *
     * @param simulator the simulator for which this refreshes its view components
     */
    public SimulatorRefresher(Simulator simulator)
    {
        super(simulator);

        // Listeners are added while constructing and must be removed by dispose(), or the model
        // keeps this refresher reachable.
        addListeners();
    }

    /**
     * Stops listening to model changes.
     *
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        removeListeners();

        super.dispose();
    }

    /**
     * Adds listeners for the model. Any reference to these listeners must be removed later.
     */
    private void addListeners()
    {
        SimulationOverlay model = (SimulationOverlay) getContext();

        // Model changes
        refreshListener = updated -> updateMirror(false);
        // Only changes of the selected spin system, the selected spin definitions and the
        // simulation refresh the views; other change kinds are ignored.
        model.addStateListener(refreshListener, SimulationOverlay.ChangeKind.SELECTED_SPINSYS, SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                SimulationOverlay.ChangeKind.SIMULATION);

        // Line changes.
        selectionListener = new LineCacheListener()
        {
            @Override
            public void onLineInvalidated(int index)
            {
                // Both callbacks ignore which line changed and refresh everything, so one invalid
                // line costs a full refresh.
                SimulatorRefresher.this.updateMirror(false);
            }

            @Override
            public void onInvalidatedAll()
            {
                SimulatorRefresher.this.updateMirror(false);
            }
        };
        // The line cache has its own listener list, separate from the model's change kinds.
        model.getSpinLinesCache().addListener(selectionListener);

    }

    /**
     * Removes the listeners added by {@link #addListeners()}.
     */
    private void removeListeners()
    {
        SimulationOverlay model = (SimulationOverlay) getContext();
        // Listeners are removed through the same references kept in the fields, so these fields
        // must not be replaced after addListeners().
        model.removeStateListener(refreshListener);
        model.getSpinLinesCache().removeListener(selectionListener);

    }
}
