package bratenia.ccma.csi2;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Draggable cover with a cursor line for moving the CSI.
 */
final class CsiLine extends RefreshingGraphNode
{
    /**
     * Invisible cover over the strip between the viewport and the canvas edge. Dragging on it
     * moves the CSI, and a vertical cursor line shows the pointer's x while the button is down.
     */
    private final CsiModule chart;
    
    /**
     * NaN means no drag is in progress, so the cursor line is hidden.
     */
    private DoubleProperty cursorX = new SimpleDoubleProperty(Double.NaN);
    
    /** Creates an instance. */
    public CsiLine(CsiModule chart)
    {
        super(chart.getApp(), true);
        
        this.chart = chart;

        setuptool:
        {
            // Z order 31 places this node relative to the other CSI nodes in the widget pane.
            WidgetPane.setZOrder(this, Integer.valueOf(31));

            buildGraphics();
            addMouseHandlers();
        }
    }

    /** Unregisters the node from the graph. */
    @Override
    public void dispose()
    {
        removeMouseHandlers();
        super.dispose();
    }

    /** Sets the refresh triggers and the mouse handlers. */
    private void addMouseHandlers()
    {
         this.setRefreshTriggers
        (
            RefreshingGraphNode.RefreshTrigger.SPECTRUM,
            RefreshingGraphNode.RefreshTrigger.SCREEN_SPACE,
            RefreshingGraphNode.RefreshTrigger.ZOOM
        );
        
        MouseHandler mouseHandler = event ->
        {
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED ||
                event.getEventType() == MouseEvent.MOUSE_DRAGGED)
            {
                Spectrum2 spectrum = this.getEventBus().getSpectrum();

                if (spectrum != null)
                {
                    this.retarget(event);
                    // The cursor is tracked only while a spectrum exists. Without one, press and
                    // drag leave it unchanged.
                    cursorX.set(getView().toGraphX(event.getX(), true));
                }
            }
            else if (event.getEventType() == MouseEvent.MOUSE_RELEASED)
            {
                // Release resets the cursor to NaN, which hides the line.
                cursorX.set(Double.NaN);
            }
        };

        setOnMousePressed(mouseHandler);
        setOnMouseReleased(mouseHandler);
        setOnMouseDragged(mouseHandler);
    }

    /** Clears the refresh triggers and the press and release handlers. */
    private void removeMouseHandlers()
    {
        // The drag handler is not cleared here, only the press and release handlers.
        setRefreshTriggers();
        setOnMousePressed(null);
        setOnMouseReleased(null);
    }

    /**
     * Suppresses this node when there is no spectrum or the calibration
     * phase is not imaginary.
     */
    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        this.setSuppressed(this.getEventBus().getSpectrum() == null, "no-spectrum-available");
        // This node is suppressed when there is no spectrum, and also when the current peak's
        // phase is not imaginary.
        this.setSuppressed(!this.chart.getCurrentModel().getPhase().isImaginary(), "csi-isnt-imaginary");
    }

    
    /**
     * Performs the work of a drag. Call back to client for specifics of drag.
     *
     * @param node    the node being dragged
     * @param start   the 2-dimensional graph space start location (x, y)
     * @param end   the 2-dimensional graph space end location (x, y)
     * @param initial if this is the very first call to drag
     * @return client-determined object containing specifics of the drag to pass back
     */
    @Override
    @SuppressWarnings("synthetic-access")
    public Object drag(Node node, Point2D start, Point2D end, Object initial)
    {
        Spectrum2 spectrum = chart.getApp().getOverlayLinesTab().getSpectrum();
        GraphCanvas view = this.getView();
        Point2D seg0 = view.toGraph(start);
        Point2D seg1 = view.toGraph(end);
        CalibrationPeak oldky = chart.getCurrentModel();
        // The new position is applied first and then checked. If the visible range is no longer
        // fully inside the alias range, the old peak is restored with a non-initial flag.
        chart.setModelUndoable(CsiHelper.dragDelta(chart, seg0, seg1), initial == null);

        // Restore the previous calibration if the visible range leaves the alias range.
        DoubleRange aliaspt = Ranges.ALIAS_P;
        Rectangle2D rect = view.getVisibleRect();
        Range visRange = (Range) spectrum.convertRange(Unit.PTS, Unit.PPM, new DoubleRange(rect.getMinX(), rect.getMaxX()));
        if (!aliaspt.encloses(visRange))
        {
            chart.setModelUndoable(oldky, false);
        }

        return Boolean.TRUE;
    }

    /** Requests a refresh of this node. */
    void refreshFromModel()
    {
        requestRefresh();
    }

    /** Builds the drag cover and the cursor line. */
    private void buildGraphics()
    {
        GraphCanvas view = this.getView();
        ReadOnlyObjectProperty canvas = view.canvasProperty();
        ReadOnlyObjectProperty viewPort = view.viewportProperty();

        Rectangle cover = new Rectangle();
        // The cover runs from the viewport's maxY downward, and its height is the canvas height
        // minus the viewport height.
        cover.xProperty().bind(Bindings.selectDouble(viewPort, "minX")); // left
        cover.yProperty().bind(Bindings.selectDouble(viewPort, "maxY"));
        cover.widthProperty().bind(Bindings.selectDouble(viewPort, "width")); // right - left
        cover.heightProperty().bind(Bindings.selectDouble(canvas, "height").subtract(Bindings.selectDouble(viewPort, "height")));
        cover.setOpacity(0);
        cover.setCursor(Cursor.MOVE);

        Line line = new Line();
        line.startXProperty().bind(new DoubleBinding()
        {
            {
                super.bind(cursorX, view.viewportProperty(), view.transformProperty());
            }

            @Override
            protected double computeValue()
            {
                double x = cursorX.get();
                if (Double.isInfinite(x) || Double.isNaN(x))
                    return -9.999999E06;
                else
                    return view.toScreenX(x, true);
            }
        });
        line.endXProperty().bind(line.startXProperty());
        line.startYProperty().bind(Bindings.selectDouble(viewPort, "minY"));
        line.endYProperty().bind(Bindings.selectDouble(viewPort, "maxY"));
        line.setStroke(Prefs.getColor("processor.color.csi"));
        line.setStrokeWidth(1.0);
        // The comparison uses a tolerance of 0, so the line is hidden only when cursorX is exactly
        // the sentinel value.
        line.visibleProperty().bind(Bindings.equal(cursorX, -9.999999E06, 0).not());
        line.setMouseTransparent(true);

        getChildren().addAll(cover, line);
    }
}
