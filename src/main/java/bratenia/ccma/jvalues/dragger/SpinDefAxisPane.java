package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SpinDefPopupMenu;
import bratenia.ccma.simulator.overlay.LineCacheListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.undo.spin.AdjustCentersCommand;
import bratenia.ccma.i.simulation.undo.spin.AdjustScalingCommand;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ContextMenu;

/**
 * Axis markers spanning the lines of the selected spin definitions. Dragging them adjusts the
 * centers or shifts the selected spin definitions.
 */
final class SpinDefAxisPane extends AbstractRuler {
    /** Parent simulator */
    private final Simulator simulator;

    /** Selection line, looked up lazily from the view */
    private SpinDefSelectionLine selectionLine = null;

    private StateListener simulationListener;
    private LineCacheListener spinDefsListener;

    /**
     * Create a new marker widget for the selected spin definitions.
     * 
     * @param simulator The parent simulator instance
     */
    SpinDefAxisPane(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;

        // Markers follow the lines of the selected spin definitions.
        this.setLineId(SimulationOverlay.LineKind.SEL_LINE_ID);
        this.setId("spindef-axis-triangles");
        this.setContextMenu(new SpinDefPopupMenu(simulator));

        this.addListeners();
    }

    @Override
    public void dispose() {
        this.removeListeners();
        // Dropped on dispose so the cached lookup does not keep the selection line reachable.
        this.selectionLine = null;
        this.setContextMenu((ContextMenu) null);

        super.dispose();
    }

    /**
     * Register the listeners that refresh the markers.
     */
    private void addListeners() {
        this.simulationListener = o -> this.requestRefresh();

        SimulationOverlay model = this.simulator.getModel();
        model.addListener(this.simulationListener, SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                SimulationOverlay.ChangeKind.SELECTED_SPINSYS,
                SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ,
                SimulationOverlay.ChangeKind.ADDING_MODE_SS);

        this.spinDefsListener = new LineCacheListener() {
            @Override
            public void onInvalidatedAll() {
                SpinDefAxisPane.this.requestRefresh();
            }

            @Override
            public void onLineInvalidated(final int index) {
                // Only invalidation of the selected spin system's lines needs a refresh.
                if (SpinDefAxisPane.this.simulator.getModel().getSelectedSpinSystemIndex() == index) {
                    SpinDefAxisPane.this.requestRefresh();
                }
            }
        };
        model.getSpinLinesCache().addListener(this.spinDefsListener);
    }

    /**
     * Remove the listeners that we had added in the constructor.
     */
    private void removeListeners() {
        SimulationOverlay model = this.simulator.getModel();
        model.removeListener(this.simulationListener);
        model.getSpinLinesCache().removeListener(this.spinDefsListener);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        SimulationOverlay model = this.simulator.getModel();
        this.setSuppressed(model.getSpinSystem() == null, "no-simulation-loaded");
        // Hidden when nothing is selected or no spin system is selected, and always in adding
        // mode.
        this.setSuppressed(
                model.getSelectedSpinDefs().isEmpty() || model.getSelectedSpinSystemIndex() < 0,
                "no-spindefs-selected");
        this.setSuppressed(model.isAddingMode(), "adding-mode-enabled");
    }

    @Override
    protected Object computeDragValue(final Marker marker, final double lastValue,
            final double newValue, final Object data) {
        // Horizontal markers move centers; vertical markers scale the selected spin system.
        if (marker.getOrientation() == Orientation.HORIZONTAL) {
            return this.dragHorizontally(lastValue, newValue, data);
        }
        else {
            return this.dragVertically(lastValue, newValue, data);
        }
    }

    /**
     * Handles a drag of the horizontal marker by adjusting the centers of the selected spin
     * definitions.
     * 
     * @param lastValue The value where the drag started
     * @param newValue The current drag value
     * @param data Drag data
     * @return always {@code true}
     */
    private Object dragHorizontally(final double lastValue, final double newValue,
            final Object data) {
        SimulationOverlay model = this.simulator.getModel();
        Spectrum2 config = model.getSpectrum();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        int sysIndex = model.getSelectedSpinSystemIndex();
        if ((config != null) && (spinSys != null) && (sysIndex >= 0)
                && (model.getSelectedSpinDefs().size() > 0)) {

            AdjustCentersCommand adjustAction = AdjustCentersCommand.create(this.simulator,
                    new Point2D(lastValue, 0), new Point2D(newValue, 0), data == null);
            this.simulator.execute(adjustAction);
        }
        // Returns true whether or not a command ran.
        return true;
    }

    /**
     * Handles a drag of the vertical marker by scaling the selected spin system by the ratio of
     * the dragged heights.
     * 
     * @param lastValue The value where the drag started
     * @param newValue The current drag value
     * @param data Drag data
     * @return always {@code true}
     */
    private Object dragVertically(final double lastValue, final double newValue, final Object data) {
        SimulationOverlay model = this.simulator.getModel();
        Spectrum2 config = model.getSpectrum();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        int sysIndex = model.getSelectedSpinSystemIndex();
        if ((config != null) && (spinSys != null) && (sysIndex >= 0)
                && (model.getSelectedSpinDefs().size() > 0)) {
            // The spin system is scaled by the ratio of the heights, e.g. dragging from 0.8 to 0.4 halves it.
            AdjustScalingCommand adjustAction = AdjustScalingCommand.create(this.simulator,
                    new Point2D(0, lastValue), new Point2D(0, newValue), data == null);
            this.simulator.execute(adjustAction);
        }
        return true;
    }

    @Override
    protected void updateContent() {
        SimulationOverlay model = this.simulator.getModel();
        Spectrum2 config = model.getSpectrum();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        int sysIndex = model.getSelectedSpinSystemIndex();
        Set<Integer> defIndices = model.getSelectedSpinDefs();

        // If there are spin definitions selected, then fill in the display.
        if ((config != null) && (spinSys != null) && !defIndices.isEmpty() && (sysIndex >= 0)) {
            Spectrum spinLines = model.getSpinLinesCache().getLines(sysIndex);
            int[] protIndices = spinSys.getProtonIndices(sysIndex, defIndices);
            assert protIndices.length > 0;

            // Start at opposite infinities so the first transition sets both ends.
            double leftX = Double.POSITIVE_INFINITY;
            double rightX = Double.NEGATIVE_INFINITY;
            double leftW = Double.NEGATIVE_INFINITY;
            double rightW = Double.NEGATIVE_INFINITY;
            for (int defIndex : protIndices) {
                int transitions = spinLines.getTransitionCount(defIndex);
                for (int index = 0; index < transitions; index++) {
                    // Sift out the end values.
                    double rawX = spinLines.getEnergy(defIndex, index);
                    double rawW = spinLines.getWidth(defIndex);

                    // Update the end values for x.
                    if (rawX < leftX) {
                        leftX = rawX;
                        // The width is recorded with the extreme line so the padding fits the
                        // outermost lines.
                        leftW = rawW;
                    }
                    if (rawX > rightX) {
                        rightX = rawX;
                        rightW = rawW;
                    }
                }
            }

            LineView lineView = this.getSelectionLine().viewFor((DoubleRange) null);
            // leftX > rightX means no transitions were found, so the extremes were never set.
            if ((lineView == null) || (leftX > rightX))
            // No view of the selection line or no line positions: no markers.
            {
                this.getMarkers(Orientation.HORIZONTAL).clear();
                this.getMarkers(Orientation.VERTICAL).clear();
            }
            else
            // The selection line view and the line positions are present.
            {
                // Widen the extents by one and a half line widths on each side.
                double maxW = Math.max(leftW, rightW);
                assert !Double.isInfinite(maxW);
                // Padding is one and a half of the wider end width, e.g. width 0.02 pads 0.03 on
                // each side.
                double adjust = 3 * maxW / 2;
                double adjLeftX = leftX - adjust;
                double adjRightX = rightX + adjust;

                // The height comes from the extents of the selection line's view.
                double[] minmax = new double[2];
                double[] rangeY = new double[2];
                lineView.getExtremes(adjLeftX, adjRightX, minmax, rangeY);
                // Height is the larger of the two values the view reports over the padded span.
                double height = Math.max(rangeY[0], rangeY[1]);

                // Compute the bounding box of the marker line.
                List<Rectangle2D> extents = Lists.newArrayList();
                extents.add(new Rectangle2D(adjLeftX, 0, adjRightX - adjLeftX, height));

                // Add the one rectangle to each axis so that we have one horizontal and one
                // vertical.
                this.getMarkers(Orientation.HORIZONTAL).setAll(extents);
                // The same rectangle backs both the horizontal and the vertical marker.
                this.getMarkers(Orientation.VERTICAL).setAll(extents);
            }
        }
        else {
            this.getMarkers(Orientation.HORIZONTAL).clear();
            this.getMarkers(Orientation.VERTICAL).clear();
        }

        // Marker lists are updated before the superclass lays out the content.
        super.updateContent();
    }

    @Override
    protected void onMarkerAdded(final Marker marker, final int index) {
        super.onMarkerLayout(marker, index);
        // Markers added here are always highlighted.
        marker.setHighlighted(true);
    }

    /**
     * @return the spin definition selection line
     */
    private SpinDefSelectionLine getSelectionLine() {
        if (this.selectionLine == null) {
            // Looked up by id on first use, which needs the selection line already in the view.
            this.selectionLine = (SpinDefSelectionLine) this.getView().lookup("#spindef-selection-line");
            assert this.selectionLine != null;
        }
        return this.selectionLine;
    }
}
