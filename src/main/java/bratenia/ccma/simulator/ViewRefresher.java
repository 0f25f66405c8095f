package bratenia.ccma.simulator;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.overlay.LineCacheListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Refreshes the simulator's spectrum view when the simulated lines or the selection they are
 * drawn with change. Use {@link #dispose()} to stop it.
 */
final class ViewRefresher
{
    private final Simulator simulator;

    /** Listens to the selection and display options the lines are drawn with. */
    private StateListener selectionListener;

    /** Listens to recomputed lines. */
    private LineCacheListener linesListener;

    ViewRefresher(final Simulator simulator)
    {
        Preconditions.checkNotNull(simulator);
        this.simulator = simulator;
        addListeners();
    }

    /**
     * Removes the listeners added by the constructor.
     */
    public void dispose()
    {
        // The listeners are removed through the instances kept in the fields, so the ones added in
        // the constructor are the ones taken off.
        final SimulationOverlay model = simulator.getModel();
        model.removeStateListener(selectionListener);
        model.getSpinLinesCache().removeListener(linesListener);
    }

    private void addListeners()
    {
        final SimulationOverlay model = simulator.getModel();

        // Kept in a field because removal needs this same instance.
        selectionListener = change -> refresh();
        // Only these change kinds cause a refresh; other changes of the model leave the view as it
        // is.
        model.addStateListener(selectionListener,
                               SimulationOverlay.ChangeKind.SELECTED_SPINSYS,
                               SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                               SimulationOverlay.ChangeKind.SELECTED_COUPLINGS,
                               SimulationOverlay.ChangeKind.SELECTED_SPLITS,
                               SimulationOverlay.ChangeKind.SHOW_COUPLINGS,
                               SimulationOverlay.ChangeKind.SHOW_NAVIGATOR_SS);

        linesListener = new LineCacheListener()
        {
            @Override
            public void onLineInvalidated(int spinsys)
            {
                // Any invalidated line, whatever its spin system, refreshes the whole view.
                refresh();
            }

            @Override
            public void onInvalidatedAll()
            {
                refresh();
            }
        };
        model.getSpinLinesCache().addListener(linesListener);
    }

    /**
     * Lays the spectrum view out again, which redraws its lines.
     */
    private void refresh()
    {
        // The layout request is posted to the graphics thread, so a refresh may be triggered from
        // any thread.
        FxThread.runLater(() -> simulator.getSimulatorPane().requestLayout());
    }
}
