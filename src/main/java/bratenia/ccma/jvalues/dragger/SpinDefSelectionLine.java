package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.common.graph.canvas.path.SpectrumPath;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.range.DoubleRange;

/**
 * The line of the selected spin system of the simulation, drawn as the selection line; the spin
 * definition widgets of the graph read it to place themselves.
 */
final class SpinDefSelectionLine extends AbstractPathWidget {

    private final Simulator simulator;

    /**
     * Holds the line of the selected system. It is null until read and reset by each refresh
     * request.
     */
    private LineView cachedLine = null;

    private final StateListener selectionListener;

    SpinDefSelectionLine(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;
        setLineId(SimulationOverlay.LineKind.SEL_LINE_ID);
        setId("spindef-selection-line");
        selectionListener = event -> requestRefresh();
        // The selection of spin definitions is not listened to, because the line covers the whole
        // selected system.
        simulator.getModel().addStateListener(selectionListener, SimulationOverlay.ChangeKind.SIMULATION,
                SimulationOverlay.ChangeKind.SELECTED_SPINSYS, SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ);
    }

    @Override
    public void dispose() {
        simulator.getModel().removeStateListener(selectionListener);
        super.dispose();
    }

    @Override
    protected void requestRefresh() {
        // The cache is cleared before the refresh, so the refresh reads the new line.
        cachedLine = null;
        super.requestRefresh();
    }

    /** @return the line of the selected spin system, empty if none is selected */
    LineView viewFor(final DoubleRange range) {
        return getModel(range);
    }

    @Override
    public LineView getModel(final DoubleRange notUsed) {
        if (cachedLine == null) {
            final SimulationOverlay model = simulator.getModel();
            final int selected = model.getSelectedSpinSystemIndex();
            // A null array is wrapped as well, so a LineView is always returned and cached.
            final double[] line = (model.getSpinSystem() == null || selected < 0) ? null
                    : SpectrumPath.addSystemLine(model, selected, null);
            cachedLine = new ArrayProfile(line);
        }
        return cachedLine;
    }
}
