/*
 * Draws a draggable marker at the phasing model's pivot on the spectrum plot and turns drags on it
 * into new pivot values. An integer binding maps the pivot position to a canvas x; three children
 * follow that x: a vertical line across the plot height, a filled triangle just below the plot's
 * bottom edge, and an invisible strip that catches the pointer. refreshFromModel copies the pivot
 * from the tool's current model and hides the marker when the model is not pivoted. drag builds a
 * new model with the pointer's x as pivot and hands it to the tool.
 */
package bratenia.ccma.f.phasing;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

/**
 * The PhasingHandle marks the phase correction pivot point of the
 * PhasingTool on the spectrum plot; dragging it moves the pivot.
 */
public class PhasingHandle extends RefreshingGraphNode
{
    private static final int WIDTH  = UiScale.scaleRounded(4/3.0);
    private static final int HEIGHT = UiScale.scaleRounded(2/3.0);

    private final PhasingTool tool;
    private DoubleProperty position = new SimpleDoubleProperty(0);
    /**
     * Stays null until buildChildren runs; each build method binds to it, so it must be created
     * first.
     */
    private IntegerBinding xBinding = null;

    PhasingHandle(PhasingTool tool)
    {
        super(tool.getApp(), true);
        this.tool = tool;
        setLineId(LineId.PROC_TOOL_LINE_ID);
        // Places the handle in the widget pane's stacking order so it is drawn above lower-ordered
        // layers.
        WidgetPane.setZOrder(this, 92);
        buildChildren();
        // Runs after the children exist so the first pivot and suppression state show at once.
        refreshFromModel();
    }

    private void buildChildren()
    {
        final GraphCanvas canvas = getView();
        xBinding = new IntegerBinding()
        {
            {
                // Recomputes whenever the visible range, the pivot or the plot bounds change, so
                // the marker follows zooming and resizing.
                super.bind(canvas.visibleBoundsProperty(), position,
                           canvas.plotBoundsProperty());
            }

            @Override
            protected int computeValue()
            {
                // The cast truncates toward zero, so all children share one whole-pixel x.
                return (int) canvas.toBaseCoordinate(position.get(), true);
            }
        };
        // The order is free among these three, but each needs xBinding already set.
        buildLine();
        buildArrow();
        buildRectangle();
    }

    private void buildLine()
    {
        ReadOnlyObjectProperty boundsProp = getView().plotBoundsProperty();
        Line vline = new Line();
        vline.startXProperty().bind(xBinding);
        vline.endXProperty().bind(xBinding);
        vline.startYProperty().bind(Bindings.selectInteger(boundsProp,
                                                           "minY"));
        vline.endYProperty().bind(Bindings.selectInteger(boundsProp,
                                                         "maxY"));
        vline.strokeProperty().bind(colorProperty());
        vline.setStrokeWidth(1);
        // Lets pointer events pass through the one-pixel line to the wider strip and the arrow.
        vline.setMouseTransparent(true);

        getChildren().addAll(vline);
    }

    private void buildArrow()
    {
        GraphCanvas canvas = getView();
        final int y = HEIGHT;
        // Integer division comes first, so a HEIGHT of 6 gives 6/3*2 = 4, a triangle 8 wide and 6
        // tall.
        final int halfWidth = y / 3 * 2;
        IntegerBinding maxBinding =
            Bindings.selectInteger(canvas.plotBoundsProperty(), "maxY");

        Path path = new Path();

        MoveTo drawStart = new MoveTo();
        drawStart.xProperty().bind(xBinding);
        // The tip sits on the plot's bottom edge and the base lies y lower, so the arrow points up
        // at the line.
        drawStart.yProperty().bind(maxBinding);

        LineTo leg1 = new LineTo();
        leg1.xProperty().bind(xBinding.subtract(halfWidth));
        leg1.yProperty().bind(maxBinding.add(y));

        LineTo leg2 = new LineTo();
        leg2.xProperty().bind(xBinding.add(halfWidth));
        leg2.yProperty().bind(maxBinding.add(y));

        ClosePath drawEnd = new ClosePath();

        path.getElements().setAll(drawStart, leg1, leg2, drawEnd);
        path.fillProperty().bind(colorProperty());
        path.setStroke(null);
        // Unlike the line, the arrow receives the pointer and can be grabbed.
        path.setMouseTransparent(false);
        path.setUserData(Boolean.TRUE);

        getChildren().addAll(path);
    }

    private void buildRectangle()
    {
        final int width = WIDTH;
        // For a WIDTH of 5 this gives 2, so the strip spans x-2 to x+3 around the line.
        final int x = WIDTH / 2;
        ReadOnlyObjectProperty boundsProp = getView().plotBoundsProperty();
        Rectangle rect = new Rectangle();
        rect.xProperty().bind(xBinding.subtract(x));
        rect.setWidth(width);
        rect.yProperty().bind(Bindings.selectInteger(boundsProp, "minY"));
        rect.heightProperty().bind(Bindings.selectInteger(boundsProp,
                                                          "height"));
        rect.setMouseTransparent(false);
        // The strip is fully transparent but still catches events, widening the grab area across
        // the whole plot height.
        rect.setOpacity(0);
        rect.setCursor(Cursor.W_RESIZE);
        getChildren().addAll(rect);
    }

    void refreshFromModel()
    {
        Phasing ph = tool.getCurrentModel();
        // Hidden whenever the model has no pivot; the class name serves as the suppression key.
        setSuppressed(!ph.isPivoted(), this.getClass().getName());
        position.set(ph.getPivot());
        requestRefresh();
    }

    @Override
    public Object drag(Node target, Point2D last, Point2D now, Object arg)
    {
        GraphCanvas view = (GraphCanvas)tool.getApp().getProcessorView();
        // The pointer point is converted into the processor view's visible coordinates, and its x
        // becomes the new pivot.
        Point2D nowScaled = view.toVisiblePoint(now);
        // Passed to setModelUndoable as its second argument; it is true only when no argument came
        // with the drag.
        boolean reset = (arg == null);

        Phasing ph = tool.getCurrentModel();
        // refreshFromModel suppresses the handle for unpivoted models, so a drag is only expected
        // on a pivoted one.
        assert(ph.isPivoted());
        // Keeps both phase terms and forces the pivoted flag, changing only the pivot.
        Phasing ph2 = new Phasing(ph.getPhase0(), ph.getPhase1(), true, nowScaled.getX());
        tool.setModelUndoable(ph2, reset);
        return Boolean.TRUE;
    }
}
