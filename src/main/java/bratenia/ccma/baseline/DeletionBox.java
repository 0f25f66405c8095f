package bratenia.ccma.baseline;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.graph.animation.ZoomBase.OverzoomEvent;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.ColorUtils;
import bratenia.utils.Geometry;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/** The DeletionBox is the Graph Widget responsible for indicating the area being deleted
 * as well as commanding the update to the model of the owning {@link BaselineController}
 */
public final class DeletionBox extends RefreshingGraphNode {
    /** The Modulet responsible for this Graph Widget. */
    private final BaselineController owner;
    /** Rubber-band box that displays the area within delete mode.*/
    private final Rectangle box;

    /** Anchor Point when using Delete Mode (region deletion). */
    private Point2D anchor = null;

    /**
     * These four fields hold the exact handler instances registered on the canvas and prefs, so
     * removeListeners can remove the same objects later.
     */
    private EventHandler<MouseEvent> mouseHandler;
    private EventHandler<OverzoomEvent> zoomEventHandler;
    private InvalidationListener rangeListener;
    private PreferenceListener preferenceListener;

    /** Creates a new DeletionBox for the provided BaselineController. */
    public DeletionBox(BaselineController owner) {
        super(owner.getApp(), true);

        this.owner = owner;
        setId("deletion-box");
        // Z order 82 places the box above widgets with lower order values on the same pane.
        WidgetPane.setZOrder(this, 82);

        this.box = new Rectangle();
        box.setStrokeWidth(1.0);
        box.setStrokeType(StrokeType.OUTSIDE);
        box.strokeProperty().bind(colorProperty());
        // The fill follows the stroke color at 10% opacity, so a preference color change restyles
        // both at once.
        box.fillProperty().bind(new ObjectBinding<Paint>() {
            {
                super.bind(DeletionBox.this.colorProperty());
            }

            protected final Paint computeFill() {
                return ColorUtils.withOpacity(getColor(), 0.1f);
            }

            @Override protected final Paint computeValue() { return computeFill(); }
        });

        getChildren().setAll(box);
        // Parks the empty box off-screen at (-1000, -1000) with zero size, so it starts hidden and
        // suppressed.
        setAnchor(null);
        // Installs the mouse, zoom and preference listeners; dispose
        // removes them through removeListeners.
        addListeners();
    }

    /** {@inheritDoc} */
    @Override public void dispose() {
        removeListeners();
        super.dispose();
    }

    private final void addListeners() {
        final GraphCanvas canvas = getView();
        final GraphSettings settings = getEventBus();

        mouseHandler = event -> {
            // Only a shift plus primary-button gesture outside region mode is taken; other mouse
            // events pass through unconsumed.
            final boolean anchored = event.getButton() == MouseButton.PRIMARY && event.isShiftDown() &&
                    !settings.isRegionMode();
            if (anchored) {
                event.consume();
                MouseEvent adjustedEvent = retarget(event);
                Point2D p = new Point2D(adjustedEvent.getX(), adjustedEvent.getY());
                // The point is clamped to the pane bounds when they are known, so the box cannot
                // extend past the plot.
                final Rectangle2D hsBounds = getPaneBounds(getPane());
                if (hsBounds != null) {
                    p = Geometry.clampToBounds(p, hsBounds);
                }

                // A press, or the first accepted event, fixes the anchor, which persists until
                // release, a zoom range change or an overzoom clears it.
                if (anchor == null || adjustedEvent.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    anchor = p;
                }

                if (adjustedEvent.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    setAnchor(anchor);
                } else if (adjustedEvent.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                    // Insetting each edge by 1 keeps the one-pixel outside stroke within the
                    // dragged corners; e.g. anchor x=10 and pointer x=50 give x0=11 and x1=49.
                    final double x0 = Math.min(p.getX(), anchor.getX()) + 1;
                    final double x1 = Math.max(p.getX(), anchor.getX()) - 1;
                    final double y0 = Math.min(p.getY(), anchor.getY()) + 1;
                    final double y1 = Math.max(p.getY(), anchor.getY()) - 1;
                    setBounds(x0, y0, x1 - x0, y1 - y0);
                } else if (adjustedEvent.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    // On release, a box that is not too small has its points deleted, then the box
                    // is hidden and the anchor reset for the next gesture.
                    applyZoom();
                    setAnchor(null);
                    anchor = null;
                }
            }
        };

        canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);

        // Eliminate any current draw box when the zoom range changes.
        rangeListener = observable -> {
            setAnchor(null);
            anchor = null;
        };

        canvas.getZoomModel().rangeProperty().addListener(rangeListener);

        zoomEventHandler = (OverzoomEvent event) -> {
            setAnchor(null);
            anchor = null;
        };

        canvas.addEventHandler(OverzoomEvent.OVERZOOM_TYPE, zoomEventHandler);

        // Color listener
        this.preferenceListener = key -> {
            if ("platform.graphs.color.zoombox".equals(key)) {
                setColor(Prefs.getColor("platform.graphs.color.zoombox"));
            }
        };
        Prefs.addListenerFor(preferenceListener, "platform.graphs.color.zoombox");
        // Invoking the listener once applies the current preference color immediately rather than
        // waiting for the first change.
        preferenceListener.preferenceChanged("platform.graphs.color.zoombox");
    }

    /**
     * Removes every listener added at construction; called from dispose.
     */
    private final void removeListeners() {
        final GraphCanvas canvas = getView();
        canvas.removeEventHandler(MouseEvent.MOUSE_PRESSED,  mouseHandler);
        canvas.removeEventHandler(MouseEvent.MOUSE_DRAGGED,  mouseHandler);
        canvas.removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
        canvas.getZoomModel().rangeProperty().removeListener(rangeListener);
        canvas.removeEventHandler(OverzoomEvent.OVERZOOM_TYPE, zoomEventHandler);
        Prefs.removeListener(preferenceListener);
    }

    /** Sets the location of the box (e.g. anchor point corner). */
    private final void setAnchor(Point2D anchor) {
        // A null anchor moves the zero-size box to (-1000, -1000), outside the visible area.
        setBounds((anchor == null) ? -1000 : anchor.getX(),
                (anchor == null) ? -1000 : anchor.getY(), 0, 0);
    }

    /** Sets the bounds of the rubber-band rectangle, and adjusts visibility
     * according to its size.
     * @param x1 new rectangle left edge.
     * @param y1 new rectangle top edge.
     * @param w1 new rectangle width.
     * @param h1 new rectangle height. */
    private final void setBounds(double x1, double y1, double w1, double h1) {
        box.setX(x1);
        box.setY(y1);
        box.setWidth(w1);
        box.setHeight(h1);
        // Any box under 25 square pixels is suppressed, so a click or tiny drag shows nothing.
        setSuppressed(isTooSmall(), "too-small");
    }

    /** Sets the range of the zoom {@link PhSample} to the bounds of the displayed deletion box
     * and commands the deletion in the model of the owning {@link BaselineController}
     */
    private final void applyZoom() {
        final PhSample sample = getView().getZoomModel().getSample();
        final Rectangle2D bounds = Geometry.toRectangle2D(box.getBoundsInParent());

        if (!isTooSmall()) {
            final Rectangle2D graphBounds = getView().getPlotBounds();
            // x0, x1 and the y values are fractions of the plot area; e.g. a box from 150 to 250
            // on a plot from 100 spanning 400 gives x0=0.125 and x1=0.375.
            final double x0 = (bounds.getMinX() - graphBounds.getMinX()) / graphBounds.getWidth();
            final double y0 = (bounds.getMinY() - graphBounds.getMinY()) / graphBounds.getHeight();
            final double x1 = x0 + bounds.getWidth() / graphBounds.getWidth();

            // The zoom sample receives the fractional rectangle before the baseline is edited.
            getView().getZoomModel().zoomTo(sample.derive(x0, x1, y0, y0 + bounds.getHeight() / graphBounds.getHeight()),
                    ZoomController.ZoomMode.SINGLE, false);

            // x0 and x1 are fractions of the plot area, so map them onto the visible range
            final Rectangle2D ppmTimeBounds = getView().getVisibleBounds();
            final double xMinPpm = ppmTimeBounds.getMinX();
            final double xMaxPpm = ppmTimeBounds.getMaxX();
            DoubleRange displayPpmRange = new DoubleRange(xMinPpm,xMaxPpm);

            final double displayLenghtPpm = displayPpmRange.length();
            // x0 as a fraction from the start
            final double xMinSelectedPpm = displayLenghtPpm * x0 ;
            // x1 as a fraction from the start
            final double xMaxSelectedPpm = displayLenghtPpm *  x1;

            //new Ranges:
            final DoubleRange selectedRagePpm = new DoubleRange(xMinPpm + xMinSelectedPpm, xMinPpm  + xMaxSelectedPpm);
            Log.logObject("spectral displayed limits in Pts= " + displayPpmRange.toString());
            Log.logObject("deletionRange Pts= " + selectedRagePpm.toString());

            BaselineCorrection baseline = owner.getCurrentModel();
            List<Point2D> newPoints = Lists.newLinkedList();
            // Keeps only the baseline points whose x lies outside the selected range, preserving
            // their order.
            for (int i = 0; i < baseline.pointCount(); i++) {
                final double x = baseline.getPoint(i).getX();
                if (!selectedRagePpm.contains(x))  {
                    newPoints.add(new Point2D(x, baseline.getPoint(i).getY()));
                }
            }
            Point2D[] returnedArray = newPoints.toArray(new Point2D[newPoints.size()]);
            // A new baseline is applied only when more than two points remain; otherwise the
            // deletion is dropped and the baseline stays unchanged.
            if (returnedArray.length > 2) {
                BaselineConfig config = baseline.getInterpolation();
                if (returnedArray.length == 2) {
                    config = new BaselineConfig(BaselineType.LINEAR);
                }
                final BaselineCorrection correction = new BaselineCorrection(config, returnedArray);
                Log.logObject("number of break points in the new baseline= " + correction.pointCount());
                owner.setModelUndoable(correction, true);
            }
        }
    }

    /** Returns true if this box is too small to be useful.
     * @return {@code true} iff the area of the {@link Rectangle} drawn by this box
     * is less than {@code 25.0}
     */
    private final boolean isTooSmall() {
        // The threshold is area-based, so a long thin box (e.g. 100 by 0.2) still counts as too
        // small.
        return (box.getHeight() * box.getWidth()) < 25.0;
    }
}
