/*
 * Marks the line width of the single selected spin definition on the graph and lets a drag change
 * it. Changes to the simulation, the selected system, the selected definitions or the magnet
 * frequency all request a refresh. updateContent places the marker from the definition's center
 * and width, converted to points, and from the height of the selected system's line. computeAt
 * turns each drag step into a width command for the simulator and returns the width, so the next
 * step builds on it. Both methods check the selection again, because it can change between events.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.common.graph.canvas.path.SpectrumPath;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.actions.undo.spin.AdjustWidthsCommand;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;

import java.util.SortedSet;

import javafx.geometry.Rectangle2D;

/**
 * Width triangles of the selected spin definition: they span its line width around its center,
 * and dragging one of them changes the width (Hz) of the spin definition.
 */
final class ContextMenuPointer extends PointerMarker {

    private final Simulator simulator;

    private final StateListener selectionListener;

    ContextMenuPointer(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;
        setLineId(SimulationOverlay.LineKind.SEL_LINE_ID);
        setId("spindef-width-triangles");
        // The listener is kept in a field so that dispose can remove this same instance.
        selectionListener = event -> requestRefresh();
        simulator.getModel().addStateListener(selectionListener, SimulationOverlay.ChangeKind.SIMULATION,
                SimulationOverlay.ChangeKind.SELECTED_SPINSYS, SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ);
    }

    @Override
    public void dispose() {
        simulator.getModel().removeStateListener(selectionListener);
        super.dispose();
    }

    /** @return the index of the only selected spin definition, or -1 if not exactly one is selected */
    private int selectedSpinDef() {
        final SimulationOverlay model = simulator.getModel();
        final SortedSet<Integer> selection = model.getSelectedSpinDefs();
        // Yields -1 when there is no spin system, no selected system, or zero or several selected
        // definitions. For example, a selection of {3} gives 3 and a selection of {2, 5} gives -1.
        return (model.getSpinSystem() == null || model.getSelectedSpinSystemIndex() < 0 || selection.size() != 1)
                ? -1 : selection.first();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // The suppression is decided here, when the listeners are registered, from the selection
        // at that moment.
        setSuppressed(selectedSpinDef() < 0, "no-single-spindef-selected");
    }

    @Override
    protected void updateContent() {
        final int spinDef = selectedSpinDef();
        final SimulationOverlay model = simulator.getModel();
        final Spectrum2 spectrum = model.getSpectrum();
        if (spinDef >= 0 && spectrum != null) {
            final BoundedSpinSystemCollection systems = model.getSpinSystem();
            final int system = model.getSelectedSpinSystemIndex();
            final double center = spectrum.convert(Unit.PPM, Unit.PTS, systems.getCenterPpm(system, spinDef));
            // The width is a delta, so convertDelta is used; abs keeps it positive whatever the
            // axis direction, and halving gives the span on each side of the center. For example,
            // a width of 8 points gives a halfWidth of 4, so the marker spans center-4 to
            // center+4.
            final double halfWidth = Math.abs(spectrum.convertDelta(Unit.HZ, Unit.PTS, systems.getWidthSw(system, spinDef))) / 2.0;
            final double[] line = SpectrumPath.addSystemLine(model, system, null);
            // The height is the system line's value at the sample nearest the center. A center of
            // 101.6 reads index 102; it falls back to 0 when there is no line or the index lies
            // outside it.
            final int at = (int) Math.round(center);
            final double height = (line != null && at >= 0 && at < line.length) ? line[at] : 0.0;

            final GraphCanvas view = getView();
            final double baseLeft = view.toBaseCoordinate(center - halfWidth, true);
            final double baseRight = view.toBaseCoordinate(center + halfWidth, true);
            // Each side is widened by 2 * LINE_WIDTH in base coordinates so the triangles at both
            // ends stay inside the bounds.
            final double left = view.toVisibleCoordinate(baseLeft - 2 * LINE_WIDTH, true);
            final double right = view.toVisibleCoordinate(baseRight + 2 * LINE_WIDTH, true);
            setBounds(new Rectangle2D(left, 0, right - left, height));
        }
        // Runs even without a selection, so the base class still refreshes the marker.
        super.updateContent();
    }

    /**
     * Changes the width so that the dragged triangle follows the pointer; the other side moves by
     * the same amount. The width stays within 0.01 to 1000 Hz, the widths a spin definition takes.
     *
     * @return the width set, from which the next move of the drag goes on
     */
    @Override
    protected Object computeAt(final double fromX, final double toX, final boolean left, final Object startWidth) {
        final int spinDef = selectedSpinDef();
        final SimulationOverlay model = simulator.getModel();
        final Spectrum2 spectrum = model.getSpectrum();
        if (spinDef < 0 || spectrum == null) {
            // The drag goes on with its current value and sends no command.
            return startWidth;
        }
        final int system = model.getSelectedSpinSystemIndex();
        // On the first move startWidth is not a Double, so the stored width is read instead.
        final double start = (startWidth instanceof Double) ? (Double) startWidth
                : model.getSpinSystem().getWidthSw(system, spinDef);
        final GraphCanvas view = getView();
        // The pointer displacement in visible coordinates is converted to Hz before the width is
        // changed.
        final double moved = view.toVisibleCoordinate(toX, true) - view.toVisibleCoordinate(fromX, true);
        final double movedHz = spectrum.convertDelta(Unit.PTS, Unit.HZ, moved);
        // Both sides move, so the width changes by twice the displacement, with the sign flipped
        // on the left triangle. For example, a start of 2.0 Hz and movedHz of 0.5 gives 3.0 Hz on
        // the right and 1.0 Hz on the left.
        final double width = Ranges.RANGE_0_01_1000.clamp(left ? start - 2.0 * movedHz : start + 2.0 * movedHz);
        // The last argument is true only on the first move of a drag, when startWidth is still
        // null.
        simulator.execute(AdjustWidthsCommand.createSingle(simulator, system, spinDef, width, startWidth == null));
        return width;
    }
}
