/*
 * Lets the user drag a translucent rectangle over the graph canvas with the primary button and, on
 * release, turns that rectangle into fractions of the content bounds and asks the canvas's zoom
 * controller to zoom to it. Mouse handlers on the canvas set the shared anchor and resize the
 * rectangle; any zoom change or overzoom event clears the anchor and parks a zero-size box at
 * -1000,-1000. The rectangle's stroke and fill follow the color value, which a preference listener
 * keeps in step. Listeners are added in the constructor and are removed only by dispose.
 */
package bratenia.ccma.graph.animation;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.view.graph.sketch.SketchBox;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.utils.ColorUtils;
import bratenia.utils.Geometry;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/**
 * Box for selecting a zoom region by dragging.
 */
public final class ZoomBox extends RefreshingGraphNode implements SketchBox
{

    /**
     * Sole child of this node; commitZoom reads its bounds in parent, so its geometry is the
     * selection.
     */
    private final Rectangle box;
    /**
     * Drag start in canvas coordinates; non-null only while a selection is in progress, which
     * isSelecting reports.
     */
    private Point2D anchor = null;
    private EventHandler<MouseEvent> mouseHandler;
    private EventHandler<ZoomBase.OverzoomEvent> overzoomHandler;
    private InvalidationListener viewListener;
    private PreferenceListener preferenceListener;

    ////////////////////////////////////////////////////////////////////////////////
    // ZoomBox public Constructors
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of ZoomBox.
     * 
     * @param graph
     *            the graph context
     */
    public ZoomBox(ChartContext graph)
    {
        super(graph, false);
        // isSelecting finds this node through a lookup on this id.
        setId("zooming-box");
        this.box = new Rectangle();
        this.box.setStrokeWidth(1.0);
        // With an outside stroke of width 1, the bounds in parent grow by one pixel on each side.
        this.box.setStrokeType(StrokeType.OUTSIDE);
        this.box.strokeProperty().bind(this.colorValueProperty());
        // Fill is the same color at 10% opacity and is recomputed whenever the color value
        // changes.
        this.box.fillProperty().bind(new ObjectBinding<Paint>()
        {
            {
                super.bind(colorValueProperty());
            }

            protected Paint computeColor()
            {
                return ColorUtils.withOpacity(ZoomBox.this.getColorValue(), 0.1f);
            }

            @Override
            protected Paint computeValue()
            {
                return computeColor();
            }
        });
        getChildren().setAll(this.box);
        // Start parked and empty, so nothing shows until a press.
        placeBox(null);
        addZoomListeners();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Verb Methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * @see bratenia.ccma.graph.node.RefreshingGraphNode#dispose()
     */
    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ZoomBox private Methods
    ////////////////////////////////////////////////////////////////////////////////

    private void addZoomListeners()
    {
        // Local references used by the lambdas below.
        GraphCanvas canvas = getView();
        GraphSettings settings = getEventBus();
        
        mouseHandler = event -> {
            // Only a plain primary-button gesture outside region mode drives the box; other events
            // are left unconsumed for other handlers.
            boolean ready = (event.getButton() == MouseButton.PRIMARY) && !event.isShiftDown() && !settings.isRegionMode();
            if (ready)
            {
                event.consume();
                MouseEvent canvasEvent = this.retarget(event);
                Point2D p = new Point2D(canvasEvent.getX(), canvasEvent.getY());
                Rectangle2D bounds = getPaneBounds(getPane());
                // When pane bounds are known, the point is clamped into them so the box cannot
                // extend past the pane.
                if (bounds != null)
                {
                    p = Geometry.clamp(p, bounds);
                }
                // A press, or the first event of a drag, fixes the anchor. It is reset to null on
                // release, zoom change or overzoom.
                if (this.anchor == null || canvasEvent.getEventType() == MouseEvent.MOUSE_PRESSED)
                {
                    this.anchor = p;
                }
                if (canvasEvent.getEventType() == MouseEvent.MOUSE_PRESSED)
                {
                    this.placeBox(this.anchor);
                }
                else if (canvasEvent.getEventType() == MouseEvent.MOUSE_DRAGGED)
                {
                    // Inset the box by one pixel on each side.
                    double minX = Math.min(p.getX(), this.anchor.getX()) + 1;
                    double maxX = Math.max(p.getX(), this.anchor.getX()) - 1;
                    double minY = Math.min(p.getY(), this.anchor.getY()) + 1;
                    double maxY = Math.max(p.getY(), this.anchor.getY()) - 1;
                    // The one-pixel inset cancels the outside stroke, so the bounds in parent span
                    // exactly from anchor to pointer.
                    this.setBoxBounds(minX, minY, maxX - minX, maxY - minY);
                }
                else if (canvasEvent.getEventType() == MouseEvent.MOUSE_RELEASED)
                {
                    // Commit before parking, because commitZoom reads the box's current size and
                    // bounds.
                    this.commitZoom();
                    this.placeBox(null);
                    this.anchor = null;
                }
            }
        };
        canvas.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_PRESSED, mouseHandler);
        canvas.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, mouseHandler);
        canvas.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED, mouseHandler);

        viewListener = observable -> {
            placeBox(null);
            anchor = null;
        };
        // Any zoom change, including one made by commitZoom, discards an unfinished selection.
        canvas.getZoomModel().zoomProperty().addListener(viewListener);

        overzoomHandler = event -> {
            placeBox(null);
            anchor = null;
        };
        canvas.addEventHandler(ZoomBase.OverzoomEvent.OVERZOOM_TYPE,
                overzoomHandler);

        // Watch for changes to prefs
        preferenceListener = key -> {
                if ("platform.graphs.color.zoombox".equals(key))
                {
                    setColorValue(Prefs.getColor("platform.graphs.color.zoombox"));
                }
            };
            
        Prefs.addListenerFor(preferenceListener, "platform.graphs.color.zoombox");
        // One direct call applies the current preference color at construction instead of waiting
        // for a change.
        preferenceListener.preferenceChanged("platform.graphs.color.zoombox");
    }

    private void removeListeners()
    {
        GraphCanvas canvas = getView();
        canvas.removeEventHandler(javafx.scene.input.MouseEvent.MOUSE_PRESSED, mouseHandler);
        canvas.removeEventHandler(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, mouseHandler);
        canvas.removeEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED, mouseHandler);
        canvas.getZoomModel().zoomProperty().removeListener(viewListener);
        canvas.removeEventHandler(ZoomBase.OverzoomEvent.OVERZOOM_TYPE,
                overzoomHandler);
        Prefs.removeListener(preferenceListener);
    }

    private void placeBox(Point2D p)
    {
        // A null point parks the box at -1000,-1000 with zero size; zero area makes isTooSmall
        // true, so setBoxBounds suppresses it.
        setBoxBounds((p == null) ? -1000.0 : p.getX(), (p == null) ? -1000.0 : p.getY(), 0.0, 0.0);
    }

    private void setBoxBounds(double minX, double minY, double width, double height)
    {
        this.box.setX(minX);
        this.box.setY(minY);
        this.box.setWidth(width);
        this.box.setHeight(height);
        // Suppression is recomputed on every resize, so a tiny drag stays hidden until it reaches
        // the area threshold.
        this.setSuppressed(this.isTooSmall(), "too-small");
    }

    private void commitZoom()
    {
        ZoomController cache = getView().getZoomModel();
        PhSample sample = cache.getZoom();
        // Bounds in parent include the outside stroke, matching the drag span.
        Rectangle2D screenBounds = Geometry.toRectangle2D(this.box.getBoundsInParent());
        // If the zoom is going to be too small to see, it's not worth attempting.
        if (!this.isTooSmall())
        {
            Rectangle2D graphBounds = getView().getContentBounds();
            // Fractions are relative to the content bounds; e.g. content minX 100, width 400 and
            // box minX 200, width 100 give startX 0.25 and endX 0.5, and y is measured the same
            // way from the content's top edge.
            double startX = (screenBounds.getMinX() - graphBounds.getMinX()) / graphBounds.getWidth();
            double startY = (screenBounds.getMinY() - graphBounds.getMinY()) / graphBounds.getHeight();
            double endX = startX + (screenBounds.getWidth() / graphBounds.getWidth());
            double endY = startY + (screenBounds.getHeight() / graphBounds.getHeight());
            // With a current zoom sample the new range is derived from it; without one a fresh
            // sample is built from the four fractions.
            cache.zoomTo(sample == null ? new PhSample(startX, endX, startY, endY)
                    : sample.derive(startX, endX, startY, endY), ZoomController.ZoomMode.SINGLE, true);
        }
    }

    private boolean isTooSmall()
    {
        // Area threshold of 25 square pixels: a 5x5 box passes, 4x6 (24) does not; after the inset
        // a 7x7 pointer span gives 5x5.
        return (this.box.getHeight() * this.box.getWidth()) < 25;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Static Methods
    ////////////////////////////////////////////////////////////////////////////////

    public static boolean isSelecting(GraphCanvas canvas)
    {
        // False when the canvas is null or holds no node with this id; otherwise true only while
        // that box has an anchor.
        Node zoomingBox = canvas == null ? null : canvas.lookup("#zooming-box");
        return (zoomingBox == null) ? false : ((ZoomBox) zoomingBox).anchor != null;
    }

}
