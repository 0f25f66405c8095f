package bratenia.ccma.graph.animation;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.PlotBounds;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;

import com.google.common.base.Preconditions;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Base class for graph nodes with a zoomable visible region.  Maps coordinates between the
 * content bounds and the visible bounds derived from the zoom controller.
 */
public abstract class ZoomBase extends PlotBounds
{
    private final ChartContext graph;
    private final ZoomController zoomModel;
    private ReadOnlyObjectWrapper<Rectangle2D> visibleBounds;
    private ChangeListener<Boolean> parentCursorListener;
    private EventHandler<ScrollEvent> scrollHandler;
    private EventHandler<MouseEvent> clickHandler;

    /**
     * Event signalling an overzoom.
     */
    public static class OverzoomEvent extends Event
    {
        /**
         * Fired by the zoom code when a zoom would go past the allowed level; ZoomBox listens for
         * it on the canvas and cancels any drag in progress.
         */
        public static final EventType<OverzoomEvent> OVERZOOM_TYPE = new EventType<>("OVERZOOM");

        ////////////////////////////////////////////////////////////////////////////////
        // OverzoomEvent public Constructors
        ////////////////////////////////////////////////////////////////////////////////
        
        /**
         * Creates an instance of OverzoomEvent.
         * 
         * @param source
         *            the source
         * @param target
         *            the target
         */
        public OverzoomEvent(Object source, EventTarget target)
        {
            super(source, target, OVERZOOM_TYPE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ZoomBase public Constructors
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of ZoomBase.
     * 
     * @param graph
     *            the graph context, must not be null
     */
    public ZoomBase(ChartContext graph)
    {
        Preconditions.checkArgument(graph != null);
        this.graph = graph;
        // The controller takes this node, so it is created before any listener that reads
        // getZoomModel() is registered.
        this.zoomModel = new ZoomController(graph, this);
        registerListeners();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Verb Methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * @see bratenia.ccma.graph.canvas.PlotBounds#dispose()
     */
    @Override
    public void dispose()
    {
        // Listeners come off first, so no handler fires against a controller that has already been
        // disposed.
        unregisterListeners();
        zoomModel.dispose();
        // The visible-bounds property is created lazily, so it may never have been bound.
        if (visibleBounds != null)
        {
            visibleBounds.unbind();
        }
        super.dispose();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ZoomBase private Methods
    ////////////////////////////////////////////////////////////////////////////////

    private void registerListeners()
    {
        // Mirror this node's cursor onto the nearest enabled parent while the flag is set
        parentCursorListener = new ChangeListener<Boolean>()
        {
            // Holds the parent's own cursor while this node's cursor is borrowed, so it can be put
            // back once the flag clears.
            private Cursor previousCursor  = null;

            /**
             * {@inheritDoc}
             */
            @Override
            public void changed(ObservableValue<? extends Boolean> value, Boolean o, Boolean o1)
            {
                Boolean newVal = o1;
                Boolean oldVal = o;
                onDisabledChanged(value, oldVal, newVal);
            }

            public void onDisabledChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                    Boolean newValue)
            {
                // A disabled parent does not show its cursor, so the walk climbs to the first
                // enabled ancestor. If none exists, nothing changes.
                Parent nearestEnabledParent = getParent();
                while ((nearestEnabledParent != null) && nearestEnabledParent.isDisabled())
                {
                    nearestEnabledParent = nearestEnabledParent.getParent();
                }
                if (nearestEnabledParent != null)
                {
                    // A true value saves the parent cursor and copies ours onto it. A false value
                    // restores it, which relies on true and false alternating.
                    if (newValue)
                    {
                        previousCursor = nearestEnabledParent.getCursor();
                        nearestEnabledParent.setCursor(getCursor());
                    }
                    else
                    {
                        nearestEnabledParent.setCursor(previousCursor);
                        previousCursor = null;
                    }
                }
            }
        };
        zoomModel.zoomActiveProperty().addListener(parentCursorListener);

        // A middle click triggers an automatic zoom
        clickHandler = event -> {
            if (event.getButton() == MouseButton.MIDDLE)
            {
                // Without an event bus the click is left unconsumed, so other handlers still see
                // it.
                if (graph.getSettings() == null)
                {
                    return;
                }
                event.consume();
                AutoZoomAction autoZoom = new AutoZoomAction(graph, null);
                graph.execute(autoZoom);
            }
        };
        addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);

        // The scroll wheel zooms
        scrollHandler = event -> {
            // Consume so the scroll does not bubble up to the parent.
            event.consume();

            ZoomController zoomModel = getZoomModel();
            // A horizontal-only wheel reports deltaY as 0, so deltaX is used instead. Dividing by
            // the multiplier turns pixels back into wheel units.
            double delta = (event.getDeltaY() == 0.0) ? event.getDeltaX() / event.getMultiplierX()
                    : event.getDeltaY() / event.getMultiplierY();
            if (delta == 0.0)
            {
                return;
            }

            // Only the direction counts; the step size does not depend on the scroll amount.
            double percent = (delta < 0.0) ? 1.0 : -1.0;

            if (event.isShortcutDown())
            {
                zoomModel.zoomBy(percent * 0.2, ZoomController.ZoomMode.SERIAL, false);
            }
            else
            {
                // Plain vertical scrolling uses the normal step. Shift or any horizontal component
                // switches to the fine step of 0.1.
                boolean prioritizeX = !event.isShiftDown() && (event.getDeltaX() == 0.0);
                
                if (prioritizeX)
                {
                    zoomModel.zoomBy(percent * 0.2, ZoomController.ZoomMode.SERIAL, false);
                }
                else
                {
                    zoomModel.zoomBy(percent * 0.1, ZoomController.ZoomMode.SERIAL, false);
                }
            }
        };
        addEventHandler(ScrollEvent.SCROLL, scrollHandler);
    }

    private void unregisterListeners()
    {
        zoomModel.zoomActiveProperty().removeListener(parentCursorListener);
        removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        removeEventHandler(ScrollEvent.SCROLL, scrollHandler);
    }

    /**
     * Provides access to the graph.
     * 
     * @return graph
     */
    protected ChartContext getGraph()
    {
        return graph;
    }

    /**
     * Returns the zoom controller associated with this node.
     * 
     * @return The zoom controller.
     */
    public final ZoomController getZoomModel()
    {
        return zoomModel;
    }

    /**
     * The visible bounds for the two dimensional graph.
     * 
     * @return visibleBoundsProperty
     */
    public final ReadOnlyObjectProperty<Rectangle2D> visibleBoundsProperty()
    {
        if (visibleBounds == null)
        {
            // UniqueObjectWrapper is used in place of a plain wrapper; the binding below
            // recomputes whenever the clamped bounds or the zoom change.
            visibleBounds = new UniqueObjectWrapper<>();
            visibleBounds.bind(new ObjectBinding<Rectangle2D>()
            {
                {
                    ZoomController zoomController = getZoomModel();
                    super.bind(new Observable[] { clampedBoundsProperty(), zoomController.zoomProperty() });
                }

                protected Rectangle2D computeBounds()
                {
                    Rectangle2D cBounds = getClampedBounds();
                    double cMinX = cBounds.getMinX();
                    double cMaxX = cMinX + cBounds.getWidth();
                    double cMinY = cBounds.getMinY();
                    double cMaxY = cMinY + cBounds.getHeight();
                    double cWidth = cMaxX - cMinX;
                    double cHeight = cMaxY - cMinY;
                    assert cMinX <= cMaxX;
                    assert cMinY <= cMaxY;
                    PhSample sample = zoomModel.getZoom();
                    assert sample != null;
                    // The sample fractions scale the clamped bounds. For example, with cMinX 0, x
                    // extent 200 and x range 0.25 to 0.5, x runs from 50 to 100.
                    double minX = cMinX + cWidth * sample.getXFrom();
                    double maxX = cMinX + cWidth * sample.getXTo();
                    // y fractions are measured from the bottom edge (cMaxY), so getYFrom gives the larger
                    // screen y (maxY) and getYTo the smaller (minY).
                    double maxY = cMaxY - cHeight * sample.getYFrom();
                    double minY = cMaxY - cHeight * sample.getYTo();
                    // Clamp the target bounds into the clamped bounds.
                    double minXDraw = Math.min(Math.max(minX, cMinX), cMaxX);
                    double maxXDraw = Math.min(Math.max(maxX, cMinX), cMaxX);
                    double minYDraw = Math.min(Math.max(minY, cMinY), cMaxY);
                    double maxYDraw = Math.min(Math.max(maxY, cMinY), cMaxY);
                    return new Rectangle2D(minXDraw, minYDraw, maxXDraw - minXDraw, maxYDraw - minYDraw);
                }

                @Override
                protected Rectangle2D computeValue()
                {
                    return computeBounds();
                }
            });
        }
        return visibleBounds.getReadOnlyProperty();
    }

    /**
     * Returns the current visible bounds for the 2D graph.
     * 
     * @return The 2D graph's visible bounds.
     */
    public final Rectangle2D getVisibleBounds()
    {
        return visibleBoundsProperty().get();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Visible to Base / Base to Visible
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Converts a point in base coordinates into a point in visible coordinates.
     * 
     * @param basePoint
     *            The point in base coordinates.
     * @return The point in visible coordinates.
     */
    public final Point2D toVisiblePoint(Point2D basePoint)
    {
        double x = toVisibleCoordinate(basePoint.getX(), true);
        double y = toVisibleCoordinate(basePoint.getY(), false);
        return new Point2D(x, y);
    }

    /**
     * Converts a point in visible coordinates into a point in base coordinates.
     * 
     * @param visiblePoint
     *            The point in visible coordinates.
     * @return The point in base coordinates.
     */
    public final Point2D toBasePoint(Point2D visiblePoint)
    {
        double x = toBaseCoordinate(visiblePoint.getX(), true);
        double y = toBaseCoordinate(visiblePoint.getY(), false);
        return new Point2D(x, y);
    }

    /**
     * Converts a base coordinate into a visible coordinate along one axis.
     * 
     * @param baseCoord
     *            The base coordinate value (x or y) to convert.
     * @param isXValue
     *            boolean true if the value is along the x axis, false otherwise.
     * @return The converted coordinate.
     */
    public final double toVisibleCoordinate(double baseCoord, boolean isXValue)
    {
        Rectangle2D content = getContentBounds();
        Rectangle2D visible = getVisibleBounds();
        if (isXValue)
        {
            // Linear map from content to visible bounds. With content x from 0 to 100, visible x
            // from 50 with width 200, base 25 maps to 100.
            return (baseCoord - content.getMinX()) / content.getWidth() * visible.getWidth() + visible.getMinX();
        }
        else
        {
            // y is flipped because screen y grows downward while base y grows upward.
            // toBaseCoordinate applies the same flip in reverse.
            return (1.0 - (baseCoord - content.getMinY()) / content.getHeight()) * visible.getHeight() + visible.getMinY();
        }
    }

    /**
     * Converts a visible coordinate into a base coordinate along one axis.
     * 
     * @param visibleX
     *            The visible coordinate.
     * @param isXValue
     *            boolean true if the value is along the x axis, false otherwise.
     * @return The converted coordinate value (x or y).
     */
    public final double toBaseCoordinate(double visibleX, boolean isXValue)
    {
        Rectangle2D content = getContentBounds();
        Rectangle2D visible = getVisibleBounds();
        if (isXValue)
        {
            // Inverse of toVisibleCoordinate. It gives infinity or NaN if the visible width is 0.
            return (visibleX - visible.getMinX()) / visible.getWidth() * content.getWidth() + content.getMinX();
        }
        else
        {
            return (1.0 - (visibleX - visible.getMinY()) / visible.getHeight()) * content.getHeight() + content.getMinY();
        }
    }

    /**
     * Translates a visible position between 0 and 1 directly into graph coordinates.  This method
     * does not adjust for inversion of the x coordinate.
     *
     * @param fraction The percentage along one of the graph's axes to translate.
     * @param isXValue boolean true if the value is along the x axis, false otherwise.
     * @return The graph coordinate for that visible position.
     */
    public final double fractionToCoordinate(double fraction, boolean isXValue)
    {
        // A fraction outside 0 to 1 throws IllegalArgumentException rather than being clamped.
        Preconditions.checkArgument((fraction >= 0.0) && (fraction <= 1.0));
        Rectangle2D boundingBox = getClampedBounds();
        double dimension = (isXValue ? boundingBox.getWidth() : boundingBox.getHeight());
        double compareStartVal = (isXValue ? boundingBox.getMinX() : boundingBox.getMinY());
        double tickVal = dimension * fraction + compareStartVal;
        // Keep it within the clamped bounds
        tickVal = Math.min(tickVal, isXValue ? boundingBox.getMaxX() : boundingBox.getMaxY());
        // Clamping guards against floating-point overshoot at a fraction of 1.0.
        return Math.max(tickVal, compareStartVal);
    }

    /**
     * Returns the current visible height divided by the base height of the content.
     * 
     * @return The scale (e.g. the zoom percentage).
     */
    public final double getYScale()
    {
        Rectangle2D visible = getVisibleBounds();
        Rectangle2D content = getContentBounds();
        double scale = visible.getHeight() / content.getHeight();
        // Only checked when assertions are on. A zero-height visible region would otherwise return
        // 0.
        assert scale > 0.0;
        return scale;
    }

    /**
     * Returns the current visible width divided by the base width of the content.
     * 
     * @return The scale (e.g. the zoom percentage).
     */
    public final double getXScale()
    {
        Rectangle2D visible = getVisibleBounds();
        Rectangle2D content = getContentBounds();
        double scale = visible.getWidth() / content.getWidth();
        assert scale > 0.0;
        return scale;
    }
    
}
