/*
 * Overlays a draggable, resizable zoom rectangle on the chart overview and keeps it in step with
 * the canvas zoom model. Drags reach the drag override, which stamps lastDragTime and hands off to
 * the DragHandler stored as user data on the background, the box or one of eight Corner and Edge
 * handles, each of which rewrites zoomBounds. A listener on zoomBounds and the canvas pressed
 * state turns those pixel bounds into a fractional PhSample and calls zoomTo while the canvas is
 * not pressed. Another listener, on the zoom property and the canvas bounds, moves the box back to
 * the model's range unless a drag happened recently.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.legend2.LegendSelectionBinding;
import bratenia.utils.ColorUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.ThreadUtils;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

public class ZoomMover extends LegendSelectionBinding {
    private static final double STROKE_WIDTH = UiScale.scale(1. / 24.);
    /**
     * Half the side of each handle square; handles are placed at a box edge minus this value so
     * they straddle that edge.
     */
    static final double HANDLE_RADIUS = UiScale.scale(5. / 12.);
    /**
     * Smallest drawn width and height of the box, so a collapsed selection stays visible even
     * though zoomBounds itself may be smaller.
     */
    private static final double MIN_SIZE = UiScale.scale(1. / 3.);

    private final ChartContext chart;
    private final GraphOverview canvas;

    /**
     * Turned on for 500 ms after a zoom change so the box shows even when it covers the full
     * range.
     */
    private BooleanProperty highlighted = new SimpleBooleanProperty(false);
    /**
     * The box in overview pixel coordinates; package-visible so the Corner and Edge handlers can
     * write it directly.
     */
    ObjectProperty<Bounds> zoomBounds;
    /**
     * Time of the last handled drag call in milliseconds; 0 means none, which lets stateListener
     * resync the box right away.
     */
    private long lastDragTime = 0;

    /**
     * Kept in fields so unregisterListeners can remove exactly the instances that
     * registerListeners added.
     */
    private PreferenceListener colorListener = null;
    private MouseHandler clickHandler = null;
    private InvalidationListener stateListener = null;
    private InvalidationListener boundsListener = null;

    public ZoomMover(final ChartContext chart) {
        super(chart, true);
        setId("zoom-mover");
        this.chart = chart;
        this.canvas = this.chart.getOverview();
        assert canvas != null;

        // Any set with a negative width or height stores the mirrored box instead, e.g.
        // (60,50,-10,-10) is stored as (50,40,10,10); the Corner and Edge handlers rely on this
        // rather than ordering their points.
        zoomBounds = new UniqueObjectProperty(rangeToBounds(this.chart.getCanvas().getZoomModel().getZoom())) {
            public void setNormalized(Bounds bounds) {
                if (bounds.getWidth() < 0 || bounds.getHeight() < 0) {
                    double x = bounds.getMinX();
                    double y = bounds.getMinY();
                    double w = bounds.getWidth();
                    double h = bounds.getHeight();

                    if (bounds.getWidth() < 0) {
                        x += bounds.getWidth();
                        w *= -1;
                    }

                    if (bounds.getHeight() < 0) {
                        y += bounds.getHeight();
                        h *= -1;
                    }

                    bounds = new BoundingBox(x, y, w, h);
                }

                super.set(bounds);
            }

            @Override
            public void set(Object v) {
                setNormalized((Bounds)v);
            }
        };

        buildChildren();
        registerListeners();
    }

    /**
     * Detaches every listener and handler added in registerListeners before deferring to the
     * superclass.
     */
    @Override public void dispose() {
        unregisterListeners();
        super.dispose();
    }

    private void registerListeners() {
        final ZoomController controller = chart.getCanvas().getZoomModel();

        // Update color
        colorListener = k -> {
            if ("platform.graphs.color.zoombox".equals(k)) {
                setColorValue(Prefs.getColor("platform.graphs.color.zoombox"));
            }
        };

        // Invoked once by hand so the box gets the current color now, not only after the next
        // preference change.
        colorListener.preferenceChanged("platform.graphs.color.zoombox"); // to set the color
        Prefs.addListenerFor(colorListener, "platform.graphs.color.zoombox");

        // Reset the zoom on double-click or on a click outside the zoom box
        clickHandler = event -> {
            // Only an unmoved primary click counts, so the release at the end of a drag is
            // ignored; a double-click anywhere, or a single click outside the box, resets to
            // PhSample.FULL.
            if (event.getButton() == MouseButton.PRIMARY && event.isStillSincePress() && (event.getClickCount() >= 2 || !zoomBounds.get().contains(event.getX(), event.getY()))) {
                // Zeroing the time makes the 1500 ms test in stateListener pass, so the box snaps
                // to the full range the controller reports.
                lastDragTime = 0; // Force the the zoom mover to recompute its bounds
                controller.zoomTo(PhSample.FULL, ZoomController.ZoomMode.SINGLE, false);
            }
        };

        chart.getOverview().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);

        // Reflect the zoom state in the zoom box and briefly highlight it
        stateListener = observable -> {
            final PhSample currentStateRange = controller.getZoom();

            // Recompute the bounds if there hasn't been a recent drag
            if (System.currentTimeMillis() - lastDragTime > 1500 && !chart.getOverview().isDragging()) {
                zoomBounds.set(rangeToBounds(currentStateRange));
            }

            // && binds first: the box is highlighted while animating to the full range, or
            // whenever the zoom is not full, and the flag is cleared when the background task
            // returns after sleeping 500 ms.
            if (currentStateRange.isFullRange() && controller.isAnimating() || !controller.isFullZoom()) {
                highlighted.set(true);

                (new BackgroundTask<Object>() {
                    @Override public Object compute() {
                        ThreadUtils.sleep(500);
                        return null;
                    }

                    @Override public void onResult(Object v) {
                        highlighted.set(false);
                    }
                }).start();
            }
        };

        // Both a new zoom range and a resized canvas call for recomputing the pixel box, because
        // rangeToBounds scales by the canvas size.
        controller.zoomProperty().addListener(stateListener);
        canvas.boundsProperty().addListener(stateListener);

        // Commit the change when either the bounds change or the canvas is released
        boundsListener = observable -> {
            Bounds bounds = zoomBounds.get();

            // Nothing is committed while the canvas is pressed; the pressed-state listener fires
            // again on release, so the box left by the drag is committed then. Null or empty
            // bounds are skipped.
            if (bounds != null && !bounds.isEmpty() && !canvas.isPressed()) {
                controller.zoomTo(boundsToRange(bounds), ZoomController.ZoomMode.SINGLE, true);
            }
        };

        zoomBounds.addListener(boundsListener);
        canvas.pressedProperty().addListener(boundsListener);
    }

    /**
     * Mirrors registerListeners one removal per addition, using the instances kept in the listener
     * fields.
     */
    private void unregisterListeners() {
        Prefs.removeListener(colorListener);
        chart.getOverview().removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        chart.getCanvas().getZoomModel().zoomProperty().removeListener(stateListener);
        canvas.boundsProperty().removeListener(stateListener);
        zoomBounds.removeListener(boundsListener);
        canvas.pressedProperty().removeListener(boundsListener);
    }

    /** Create the initial controls that appear before the user drags */
    private void buildChildren() {
        // Order sets stacking: later children draw above and are hit first, so the handles sit
        // over the box and the box sits over the background.
        List<Node> children = getChildren();

        // Install the box background
        children.add(createBackground());

        // Add the zoom box
        children.add(createZoomBox());

        // Add the resize handles
        children.addAll(createResizeHandles());
    }

    /** Create the background rectangle used to start the drag gesture */
    private Node createBackground() {
        // Invisible layer the size of the overview; a drag that starts outside the box and its
        // handles lands here and draws a new box.
        Rectangle background = new Rectangle();

        background.setOpacity(0.0);
        background.setCursor(Cursor.CROSSHAIR);

        background.widthProperty().bind(chart.getOverview().widthProperty());
        background.heightProperty().bind(chart.getOverview().heightProperty());

        background.setUserData((DragHandler) (start, end, previous) -> {
            // The first call has no state, so the press point becomes the anchor; returning it
            // keeps that anchor for the rest of the gesture.
            Point2D startPoint = (previous == null ? start : (Point2D)previous);

            setBoundsFromPoints(startPoint, end);
            return startPoint;
        });

        return background;
    }

    /** Create the zoom box */
    private Node createZoomBox() {
        Rectangle zoomBox = new Rectangle();

        zoomBox.setCursor(Cursor.MOVE);
        zoomBox.setStrokeWidth(STROKE_WIDTH);
        // The outline uses the preference color, and the fill is that same color at 0.1 alpha,
        // recomputed whenever the color changes.
        zoomBox.strokeProperty().bind(colorValueProperty());
        zoomBox.fillProperty().bind(new ObjectBinding<Paint>() {
            {
                super.bind(colorValueProperty());
            }

            @Override protected Paint computeValue() {
                return ColorUtils.withAlpha(getColorValue(), 0.1f);
            }
        });

        zoomBox.xProperty().bind(Bindings.selectDouble(zoomBounds, "minX"));
        zoomBox.yProperty().bind(Bindings.selectDouble(zoomBounds, "minY"));
        // Drawn size is at least MIN_SIZE, so a zero-area selection still shows as a small box.
        zoomBox.widthProperty().bind(Bindings.max(MIN_SIZE, Bindings.selectDouble(zoomBounds, "width")));
        zoomBox.heightProperty().bind(Bindings.max(MIN_SIZE, Bindings.selectDouble(zoomBounds, "height")));

        zoomBox.visibleProperty().bind(new BooleanBinding() {
            {
                super.bind(highlighted, zoomBounds);
            }

            @Override protected boolean computeValue() {
                // Hidden when the box equals the full-range box unless the highlight is on, as it
                // is right after a reset to full.
                return !zoomBounds.get().equals(rangeToBounds(PhSample.FULL)) || highlighted.get();
            }
        });

        // Moving keeps no anchor, so null is returned as the state.
        zoomBox.setUserData((DragHandler) (start, end, previous) -> {
            moveBox(start, end);
            return null;
        });

        return zoomBox;
    }

    /** Create the 8 resize boxes around the zoom rectangle */
    private List<Node> createResizeHandles() {
        final List<Node> handles = new LinkedList<>();
        final ObjectProperty<Bounds> boundsProp = zoomBounds;
        final ReadOnlyObjectProperty<PhSample> range = chart.getCanvas().getZoomModel().zoomProperty();
        // True while the zoom range is full; each handle binds mouseTransparent to it, so resize
        // handles cannot be grabbed until some zoom exists.
        final BooleanBinding fullRange = new BooleanBinding() {
            {
                super.bind(range);
            }

            @Override protected boolean computeValue() {
                return range.get().isFullRange();
            }
        };

        final DoubleBinding minX = Bindings.selectDouble(boundsProp, "minX");
        final DoubleBinding maxX = Bindings.selectDouble(boundsProp, "maxX");
        final DoubleBinding minY = Bindings.selectDouble(boundsProp, "minY");
        final DoubleBinding maxY = Bindings.selectDouble(boundsProp, "maxY");
        final DoubleBinding width = Bindings.selectDouble(boundsProp, "width");
        final DoubleBinding height = Bindings.selectDouble(boundsProp, "height");

        // ======= Corners =======

        Rectangle handle = new Corner(this, fullRange, boundsProp) {
            @Override public Point2D cornerPoint(Bounds range) { return new Point2D(range.getMaxX(), range.getMaxY()); }
        };

        handle.setCursor(Cursor.NW_RESIZE);
        handle.xProperty().bind(minX.subtract(HANDLE_RADIUS));
        handle.yProperty().bind(minY.subtract(HANDLE_RADIUS));
        handles.add(handle);

        // Top-right handle at (maxX,minY) anchors the bottom-left corner; the next two, at
        // bottom-left and bottom-right, anchor top-right and top-left.
        handle = new Corner(this, fullRange, boundsProp) {
            @Override public Point2D cornerPoint(Bounds range) { return new Point2D(range.getMinX(), range.getMaxY()); }
        };

        handle.setCursor(Cursor.NE_RESIZE);
        handle.xProperty().bind(maxX.subtract(HANDLE_RADIUS));
        handle.yProperty().bind(minY.subtract(HANDLE_RADIUS));
        handles.add(handle);

        handle = new Corner(this, fullRange, boundsProp) {
            @Override public Point2D cornerPoint(Bounds range) { return new Point2D(range.getMaxX(), range.getMinY()); }
        };

        handle.setCursor(Cursor.SW_RESIZE);
        handle.xProperty().bind(minX.subtract(HANDLE_RADIUS));
        handle.yProperty().bind(maxY.subtract(HANDLE_RADIUS));
        handles.add(handle);

        handle = new Corner(this, fullRange, boundsProp) {
            @Override public Point2D cornerPoint(Bounds range) { return new Point2D(range.getMinX(), range.getMinY()); }
        };

        handle.setCursor(Cursor.SE_RESIZE);
        handle.xProperty().bind(maxX.subtract(HANDLE_RADIUS));
        handle.yProperty().bind(maxY.subtract(HANDLE_RADIUS));
        handles.add(handle);

        // ======= Edges =======

        handle = new Edge(this, true, fullRange, boundsProp) {
            @Override public Double edgePosition(Bounds range) { return range.getMaxY(); }
        };

        handle.setCursor(Cursor.N_RESIZE);
        handle.xProperty().bind(minX.add(HANDLE_RADIUS));
        handle.yProperty().bind(minY.subtract(HANDLE_RADIUS));
        handle.widthProperty().bind(width.subtract(HANDLE_RADIUS * 2.0));
        handle.setHeight(HANDLE_RADIUS * 2.0);
        handles.add(handle);

        handle = new Edge(this, true, fullRange, boundsProp) {
            @Override public Double edgePosition(Bounds range) { return range.getMinY(); }
        };

        // Bottom edge keeps minY fixed and is inset the same way as the top edge.
        handle.setCursor(Cursor.S_RESIZE);
        handle.xProperty().bind(minX.add(HANDLE_RADIUS));
        handle.yProperty().bind(maxY.subtract(HANDLE_RADIUS));
        handle.widthProperty().bind(width.subtract(HANDLE_RADIUS * 2.0));
        handle.setHeight(HANDLE_RADIUS * 2.0);
        handles.add(handle);

        handle = new Edge(this, false, fullRange, boundsProp) {
            @Override public Double edgePosition(Bounds range) { return range.getMaxX(); }
        };

        // Vertical edges: the left one keeps maxX fixed, the right one keeps minX fixed, and their
        // heights are inset like the widths above.
        handle.setCursor(Cursor.W_RESIZE);
        handle.xProperty().bind(minX.subtract(HANDLE_RADIUS));
        handle.yProperty().bind(minY.add(HANDLE_RADIUS));
        handle.heightProperty().bind(height.subtract(HANDLE_RADIUS * 2.0));
        handle.setWidth(HANDLE_RADIUS * 2.0);
        handles.add(handle);

        handle = new Edge(this, false, fullRange, boundsProp) {
            @Override public Double edgePosition(Bounds range) { return range.getMinX(); }
        };

        handle.setCursor(Cursor.E_RESIZE);
        handle.xProperty().bind(maxX.subtract(HANDLE_RADIUS));
        handle.yProperty().bind(minY.add(HANDLE_RADIUS));
        handle.heightProperty().bind(height.subtract(HANDLE_RADIUS * 2.0));
        handle.setWidth(HANDLE_RADIUS * 2.0);
        handles.add(handle);

        return handles;
    }

    /**
     * Builds a box from two points in either order: start (50,40) and end (20,30) give w=-30, so
     * x=20 and w=30, and h=-10, so y=30 and h=10, i.e. (20,30,30,10). A null point throws
     * IllegalArgumentException.
     */
    private void setBoundsFromPoints(Point2D start, Point2D end) {
        Preconditions.checkArgument(start != null);
        Preconditions.checkArgument(end != null);

        double x = start.getX();
        double y = start.getY();
        double w = end.getX() - x;
        double h = end.getY() - y;

        if (w < 0) { w *= -1; x -= w; }
        if (h < 0) { h *= -1; y -= h; }

        zoomBounds.set(new BoundingBox(x, y, w, h));
    }

    private void moveBox(Point2D start, Point2D end) {
        Preconditions.checkArgument(start != null);
        Preconditions.checkArgument(end != null);

        Bounds bounds = zoomBounds.get();
        Bounds graphBounds = canvas.getBounds();
        double dx = end.getX() - start.getX();
        double dy = end.getY() - start.getY();

        // Limit the displacement so the box stays within the graph bounds
        if (bounds.getMaxX() + dx > graphBounds.getMaxX()) {
            dx = Math.max(0, graphBounds.getMaxX() - bounds.getMaxX());
        } else if (bounds.getMinX() + dx < graphBounds.getMinX()) {
            dx = Math.min(0, graphBounds.getMinX() - bounds.getMinX());
        }

        if (bounds.getMaxY() + dy > graphBounds.getMaxY()) {
            dy = Math.max(0, graphBounds.getMaxY() - bounds.getMaxY());
        } else if (bounds.getMinY() + dy < graphBounds.getMinY()) {
            dy = Math.min(0, graphBounds.getMinY() - bounds.getMinY());
        }

        // Width and height are kept, so only the origin shifts.
        zoomBounds.set(new BoundingBox(bounds.getMinX() + dx, bounds.getMinY() + dy,
            bounds.getWidth(), bounds.getHeight()));
    }

    /**
     * Convert the given normalized zoom range into the corresponding
     * coordinate bounds, using the canvas's current bounds.
     */
    private Bounds rangeToBounds(PhSample range) {
        // Fractions are scaled by the canvas width and height from an origin of 0; for width 200
        // and an x range of 0.25 to 0.75, minX is 50 and the width is 100.
        Bounds panelBounds = canvas.getBounds();
        double pw = panelBounds.getWidth();
        double ph = panelBounds.getHeight();

        double minX = pw * range.getXFrom();
        double w = pw * range.getXTo() - minX;

        double minY = ph * range.getYFrom();
        double h = ph * range.getYTo() - minY;

        return new BoundingBox(minX, minY, w, h);
    }

    /**
     * Convert the given zoom bounds (canvas coordinates) into the corresponding
     * normalized zoom range.
     */
    private PhSample boundsToRange(Bounds bounds) {
        // Inverse of rangeToBounds: on a 200-wide canvas, minX 50 and width 100 give 0.25 and
        // 0.75.
        Bounds canvasBounds = canvas.getBounds();
        double cw = canvasBounds.getWidth();
        double ch = canvasBounds.getHeight();

        double xMin = bounds.getMinX() / cw;
        double xMax = (bounds.getWidth() / cw) + xMin;

        double yMin = bounds.getMinY() / ch;
        double yMax = (bounds.getHeight() / ch) + yMin;

        return new PhSample(xMin, xMax, yMin, yMax);
    }

    @Override public Object drag(Node node, Point2D start, Point2D end, Object state) {
        Object data = node.getUserData();

        // Nodes without a DragHandler get null and leave lastDragTime untouched; a handler's
        // return value is what the handlers expect back as state on their next call.
        if (data instanceof DragHandler) {
            lastDragTime = System.currentTimeMillis();
            return ((DragHandler)data).dragged(start, end, state);
        }

        return null;
    }

    /**
     * Callback interface for a node drag operation.
     */
    interface DragHandler {
        /**
         * Invoked for each gesture according to the semantics from {@link LegendSelectionBinding#drag(javafx.scene.Node, javafx.geometry.Point2D, javafx.geometry.Point2D, Object)}.
         */
        Object dragged(Point2D start, Point2D end, Object state);
    }
}
