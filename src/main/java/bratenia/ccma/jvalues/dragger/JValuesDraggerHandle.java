/*
 * Draws one row's handle: a vertical tick at the origin, a horizontal line whose pixel length
 * matches the size of a coupling or split in Hz, a right-pointing arrowhead at its end, a Hz label
 * past the arrow, and an invisible rectangle that receives the drag. The value is read from the
 * dragger's values list at this handle's fixed index, then turned into a pixel length with the
 * dragger's cached spectrum and the canvas scale. Every shape is bound to that length and to
 * whether the line end falls inside the plot area, so nothing is updated by hand. The dragger's
 * drag method finds the row through getIndex.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.widget.Widget;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * UI component that allows the user to change a single spin system measurement.
 *
 */
class JValuesDraggerHandle extends Group {
    // Configuration information
    private static final int lineHeight = UiScale.scaleRounded(1.0);
    private static final int labelGap = UiScale.scaleRounded(0.5);
    private static final int handlePadding = UiScale.scaleRounded(0.5);
    private static final NumberFormat valueFormat = SimulatorConstants.ppmRange.getNumberFormat();

    // The position inside the collection of measurements
    private final int index;

    // The controls that make up the handle
    private final Text label = new Text();
    private final Path arrow = new Path();
    private final Line horizontalLine = new Line();
    /**
     * Spans the full line height at x = 0, marking where the line starts.
     */
    private final Line verticalLine = new Line(0, 0, 0, lineHeight);
    /**
     * Invisible mouse target; its user data is this handle, which is how drag finds the row
     * being dragged.
     */
    private final Rectangle hitArea = new Rectangle();

    // Bound properties
    private final DoubleProperty value = new SimpleDoubleProperty();
    /**
     * Line length in pixels from the handle's origin to its end.
     */
    private final IntegerProperty position = new SimpleIntegerProperty();
    /**
     * True when the line end lies inside the canvas plot area; the shapes hide otherwise and the
     * label shows a fixed message.
     */
    private final BooleanProperty showing = new SimpleBooleanProperty();

    /**
     * @param index The position inside the value collection
     * @param dragger The dragger
     */
    public JValuesDraggerHandle(int index, JValuesDragger dragger) {
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(dragger != null);

        this.index = index;

        bindValues(dragger);
        return;
    }

    /**
     * Binds the internal properties to the dragger
     */
    private void bindValues(JValuesDragger dragger) {
        final SimulationOverlay overlay = dragger.getSpectrumModel();
        final GraphCanvas canvas = dragger.getView();
        final ObservableList<Object> values = dragger.getValues();

        // Yields null once values has shrunk below this handle's index, so the value binding falls
        // back to 0.
        ObjectBinding<Object> valueAtIndex = new ObjectBinding<Object>() {
            {   super.bind(values);
            }

            @Override
            protected Object computeValue() {
                return (index < values.size()) ? values.get(index) : null;
            }
        };

        // Resolves the entry to Hz against the current selection: a coupling with the selected
        // spin def, a split of it, or 0 when the entry does not fit.
        value.bind(new DoubleBinding() {
            {   super.bind(valueAtIndex);
            }

            @Override
            protected double computeValue() {
                BoundedSpinSystemCollection spins = overlay.getSpinSystem();
                Object object = valueAtIndex.get();

                SortedSet<Integer> spinDefs =  overlay.getSelectedSpinDefs();
                // With no spin def selected, -1 goes to the validity checks, which decide the
                // outcome.
                int spinDef = (spinDefs.isEmpty()) ? -1 :  spinDefs.first();
                int spinSys = overlay.getSelectedSpinSystemIndex();
                boolean validSS = spins.isValidSpinDefinition(spinSys, spinDef);

                if (object instanceof SpinPair && validSS && ((SpinPair) object).contains(spinDef)) {
                    int other = ((SpinPair) object).getOther(spinDef);
                    return spins.getCoupling(spinSys, spinDef, other);
                }
                else if (object instanceof Integer && spins.isValidSplit(spinSys, spinDef, (Integer) object)) {
                    return spins.getSplitHz(spinSys, spinDef, (Integer) object);
                }
                else {
                    return 0;
                }
            }
        });

        ReadOnlyObjectProperty<Spectrum2> spectrum = dragger.spectrumProperty();

        position.bind(new IntegerBinding() {
            {
                // Recomputed when the value, the plot or visible bounds, or the spectrum change.
                super.bind(value, canvas.plotBoundsProperty(), canvas.visibleBoundsProperty(), dragger.spectrumProperty());
            }

            @Override
            protected int computeValue() {
                Spectrum2 spec = spectrum.get();

                double value = (spec == null) ? 0
                             : spec.convertWidth(Unit.HZ, Unit.PTS, JValuesDraggerHandle.this.value.get());

                // Example: 7 Hz converting to 14 points at 0.5 points per pixel gives 28 pixels.
                // The absolute value draws a negative value with the same length, still to the
                // right, and a missing spectrum gives 0.
                return (int) Math.abs(Math.round(value / canvas.getPointsPerPixel()));
            }
        });

        showing.bind(new BooleanBinding() {
            {
                super.bind(position, parentProperty(), sceneProperty());
            }

            @Override
            protected boolean computeValue() {
                // Maps the line end from this group's coordinates through the scene into canvas
                // coordinates; parent and scene are dependencies so the result is recomputed once
                // the handle is attached.
                Point2D p1 = JValuesDraggerHandle.this.localToScene(position.get(), 0);
                Point2D p2 = canvas.sceneToLocal(p1);

                return (canvas.getPlotArea().contains(p2));
            }
        });

        bindLines(dragger);
        bindArrow(dragger);
        bindLabel(dragger);
        bindHitArea(dragger);

        getChildren().addAll(verticalLine, horizontalLine, arrow, label, hitArea);
        return;
    }

    /**
     * Binds the horizontal and vertical that form the drag lines
     */
    private void bindLines(JValuesDragger dragger) {
        assert (dragger != null);

        // Integer division puts the line at mid-height, for example y = 1 when lineHeight is 3.
        horizontalLine.setStartY(lineHeight / 2);
        horizontalLine.setEndY(lineHeight / 2);
        horizontalLine.setStartX(0);
        horizontalLine.endXProperty().bind(position);
        horizontalLine.setMouseTransparent(true);
        horizontalLine.strokeProperty().bind(dragger.colorProperty());
        horizontalLine.visibleProperty().bind(showing);

        verticalLine.setMouseTransparent(true);
        verticalLine.strokeProperty().bind(dragger.colorProperty());
        verticalLine.visibleProperty().bind(showing);
        return;
    }

    /**
     * Binds the path that strings the arrow drawn at the end of the drag bar
     */
    private void bindArrow(JValuesDragger dragger) {
        // With lineHeight 4 and a position of 28, the tip sits at (32, 2) and the base runs from
        // (28, 0) to (28, 4), so the arrow starts where the line ends and points right.
        int height = lineHeight;
        int halfHeight = (int) Math.round(height / 2.0);
        IntegerBinding left = position.add(height);

        MoveTo moveTo = new MoveTo();
        moveTo.xProperty().bind(left);
        moveTo.setY(halfHeight);

        LineTo lineTo1 = new LineTo();
        lineTo1.xProperty().bind(left.subtract(height));
        lineTo1.setY(0);

        LineTo lineTo2 = new LineTo();
        lineTo2.xProperty().bind(left.subtract(height));
        lineTo2.setY(height);

        arrow.getElements().setAll(moveTo, lineTo1, lineTo2, new ClosePath());
        arrow.fillProperty().bind(dragger.colorProperty());
        arrow.setStroke(null);
        arrow.setMouseTransparent(true);
        arrow.visibleProperty().bind(showing);
        return;
    }

    /**
     * Binds the text label associated with the drag bar
     */
    private void bindLabel(JValuesDragger dragger) {
        // VISUAL bounds and a TOP origin let the binding below center the glyphs at (lineHeight -
        // text height) / 2, which goes negative when the text is taller than the line.
        label.setBoundsType(TextBoundsType.VISUAL);
        label.setTextOrigin(VPos.TOP);

        /* Center the label vertically to the handle. TOP position is fixed. */
        label.layoutYProperty().bind(Bindings.subtract(lineHeight, Bindings.selectInteger(label.boundsInLocalProperty(), "height"))
                                     .divide(2));

        // While showing, the label starts lineHeight + labelGap past the line end, that is
        // labelGap beyond the arrow tip.
        label.layoutXProperty().bind(
            Bindings.when(showing).then(position.add(lineHeight + labelGap)).otherwise(0));

        label.textProperty().bind(new StringBinding() {
            {   super.bind(value, showing);
            }

            @Override
            protected String computeValue() {
                double current = value.get();
                // A hidden handle shows a fixed message instead of a number that has no place on
                // screen.
                return showing.get() ?
                       SimulatorMessages.printf(SimulatorMessages.jvaluesDraggerHzValueText$, valueFormat.format(current)) :
                       SimulatorMessages.jvaluesDraggerUndisplayableLabelText$;
            }
        });

        label.setMouseTransparent(true);
        label.fillProperty().bind(dragger.colorProperty());
        return;
    }

    /**
     * Binds the rectangle forming the target region for a mouse action
     */
    private void bindHitArea(JValuesDragger dragger) {
        int padding = handlePadding;
        ReadOnlyObjectProperty<Bounds> bounds = arrow.boundsInParentProperty();

        // The box is widened back to the handle's origin. With padding 2, position 28 and arrow
        // bounds from x 28 with width 4, it runs from x = -2 with width 4 + 4 + 28 = 36, covering
        // the whole line plus the arrow.
        hitArea.xProperty().bind(Bindings.selectDouble(bounds, "minX").subtract(padding).subtract(position));
        hitArea.yProperty().bind(Bindings.selectDouble(bounds, "minY").subtract(padding / 2));
        hitArea.widthProperty().bind(Bindings.selectDouble(bounds, "width").add(padding * 2).add(position));
        hitArea.heightProperty().bind(Bindings.selectDouble(bounds, "height").add(padding));
        hitArea.setMouseTransparent(false);
        hitArea.setCursor(Widget.HAND_CURSOR);
        hitArea.fillProperty().bind(dragger.colorProperty());
        // Opacity 0 hides the rectangle, yet it still takes mouse events because it is not
        // mouse-transparent, and as the last child it sits above the other shapes.
        hitArea.setOpacity(0);

        hitArea.setUserData(this);
        return;
    }

    /**
     * @return The index into the value collection for this handle.
     */
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "[" + JValuesDraggerHandle.class.getSimpleName() + ": " + getIndex() + "]";
    }

} // End JValuesDraggerHandle class.
