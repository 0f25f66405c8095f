/*
 * Draws a vertical line at the center of each selected spin definition of the selected system,
 * rebuilt on every refresh. Refreshes come from spectrum, screen-space and zoom changes, and from
 * model changes to the simulation, the selected system or the selected definitions. Mouse
 * transparency lets clicks pass through to the nodes below.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.graph.node.RefreshingGraphNode.RefreshTrigger;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;

import javafx.scene.shape.Line;

/**
 * Vertical guide lines through the centers of the selected spin definitions, across the whole
 * height of the graph, so their positions can be read against the spectrum.
 */
final class SpinDefAxisGuide extends RefreshingGraphNode {

    private final Simulator simulator;

    private final StateListener selectionListener;

    SpinDefAxisGuide(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;
        setMouseTransparent(true);
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
        // The listener is kept in a field so that dispose can remove this same instance.
        selectionListener = event -> requestRefresh();
        simulator.getModel().addStateListener(selectionListener, SimulationOverlay.ChangeKind.SIMULATION,
                SimulationOverlay.ChangeKind.SELECTED_SPINSYS, SimulationOverlay.ChangeKind.SELECTED_SPINDEFS);
    }

    @Override
    public void dispose() {
        simulator.getModel().removeStateListener(selectionListener);
        getChildren().clear();
        super.dispose();
    }

    @Override
    protected void updateContent() {
        // Clearing first removes earlier guides even when the method returns early below.
        getChildren().clear();
        final SimulationOverlay model = simulator.getModel();
        final BoundedSpinSystemCollection systems = model.getSpinSystem();
        final Spectrum2 spectrum = model.getSpectrum();
        final int system = model.getSelectedSpinSystemIndex();
        if (systems == null || spectrum == null || system < 0) {
            return;
        }
        final GraphCanvas view = getView();
        final double height = view.getHeight();
        for (int spinDef : model.getSelectedSpinDefs()) {
            // The center is converted from ppm to points, then to the base x coordinate of the
            // view.
            final double pts = spectrum.convert(Unit.PPM, Unit.PTS, systems.getCenterPpm(system, spinDef));
            final double x = view.toBaseCoordinate(pts, true);
            final Line guide = new Line(x, 0.0, x, height);
            guide.getStyleClass().add("spindef-axis-guide");
            getChildren().add(guide);
        }
    }
}
