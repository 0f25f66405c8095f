/*
 * Draws a pair of draggable arrowheads at the left and right edges of a rectangle given through
 * setBounds, vertically centered on it, and turns drags on them into subclass state. Three integer
 * bindings convert the rectangle's left edge, right edge and middle into canvas coordinates and
 * follow zoom and bound changes, and both triangle paths are built from them. Invisible rectangles
 * around each triangle take the mouse. On the first drag call, drag identifies which side was
 * grabbed, then passes that side and computeAt's result through later calls as the start state.
 */
package bratenia.ccma.a.c.c.cursor;

import static javafx.beans.binding.Bindings.selectDouble;
import static javafx.beans.binding.Bindings.when;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * Abstract class for creating pointer shapes
 */
public abstract class PointerMarker extends RefreshingGraphNode
{
    protected static final int LINE_WIDTH = UiScale.scaleRounded(1.0);
    /**
     * Extra margin around each arrowhead so the area that can be grabbed is larger than the
     * triangle.
     */
    private static final int HIT_MARGIN = UiScale.scaleRounded(0.6666666666666666);

    /**
     * The rectangle the pointers bracket; it is null until setBounds is called.
     */
    private final ObjectProperty<Rectangle2D> viewBounds = new UniqueObjectProperty<>();

    private final Path leftPointer = new Path();
    private final Path rightPointer = new Path();

    private final Rectangle leftHitArea = new Rectangle();
    private final Rectangle rightHitArea = new Rectangle();

    public PointerMarker(ChartContext context)
    {
        super(context, true);
        initRefreshTriggers();
        buildShapes();
    }

    @Override
    public void dispose()
    {
        endDrag();
        super.dispose();
    }

    private void initRefreshTriggers()
    {
        setRefreshTriggers(RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM,
                           RefreshTrigger.SPECTRUM);
    }

    private void endDrag()
    {
    }

    private void buildShapes()
    {
        bindPaths();

        bindHitArea(leftHitArea, leftPointer);
        bindHitArea(rightHitArea, rightPointer);

        getChildren().addAll(leftPointer, rightPointer, leftHitArea, rightHitArea);

        // The whole node is hidden while pressed, fully shown on hover and faint at 0.2 otherwise;
        // pressed takes precedence over hover.
        opacityProperty().bind(when(pressedProperty()).then(0.0).otherwise(
                when(hoverProperty()).then(1.0).otherwise(0.2f)));
    }

    private void bindPaths()
    {
        final GraphCanvas canvas = getView();

        final int lineWidth = LINE_WIDTH;
        // Half the triangle's height, rounded. For example, a width of 3 gives Math.round(1.5) =
        // 2, so the triangle spans 4 vertically.
        final int halfLineWidth = (int) Math.round(lineWidth / 2.0);

        // Left edge in canvas coordinates, moved out by one line width so the triangle's base ends
        // at the edge. It is recomputed on visible-bound, content-bound or rectangle changes, and
        // a null rectangle yields a far negative coordinate.
        final IntegerBinding x1 = new IntegerBinding()
        {
            {
                super.bind(canvas.visibleBoundsProperty(), viewBounds, canvas.contentBoundsProperty());
            }

            @Override
            protected int computeValue()
            {
                final Rectangle2D newValue = viewBounds.get();
                return newValue == null ? -9999999 : (int) canvas
                        .toBaseCoordinate(newValue.getMinX(), true) - lineWidth;
            }
        };

        // Right edge, pushed out by one line width so the right triangle sits outside the
        // rectangle.
        final IntegerBinding x2 = new IntegerBinding()
        {
            {
                super.bind(canvas.visibleBoundsProperty(), viewBounds, canvas.contentBoundsProperty());
            }

            @Override
            protected int computeValue()
            {
                final Rectangle2D newValue = viewBounds.get();
                return newValue == null ? -9999999 : (int) canvas
                        .toBaseCoordinate(newValue.getMaxX(), true) + lineWidth;
            }
        };

        // Vertical middle of the rectangle, converted with false as for the other Y coordinates in
        // this code.
        final IntegerBinding cy = new IntegerBinding()
        {
            {
                super.bind(canvas.visibleBoundsProperty(), viewBounds, canvas.contentBoundsProperty());
            }

            @Override
            protected int computeValue()
            {
                final Rectangle2D newValue = viewBounds.get();
                return newValue == null ? -9999999 : (int) canvas.toBaseCoordinate(
                        newValue.getMinY() + newValue.getHeight() / 2.0, false);
            }
        };

        final MoveTo left_m0 = new MoveTo();
        left_m0.xProperty().bind(x1);
        left_m0.yProperty().bind(cy);
        final LineTo left_m1 = new LineTo();
        left_m1.xProperty().bind(x1.add(lineWidth));
        left_m1.yProperty().bind(cy.subtract(halfLineWidth));
        final LineTo left_m2 = new LineTo();
        left_m2.xProperty().bind(x1.add(lineWidth));
        left_m2.yProperty().bind(cy.add(halfLineWidth));
        // The apex is at x1 and the base at x1 + lineWidth, so the left triangle points away from
        // the rectangle, toward smaller x.
        leftPointer.getElements().setAll(left_m0, left_m1, left_m2, new ClosePath());

        final MoveTo right_m0 = new MoveTo();
        right_m0.xProperty().bind(x2);
        right_m0.yProperty().bind(cy);
        final LineTo right_m1 = new LineTo();
        right_m1.xProperty().bind(x2.subtract(lineWidth));
        right_m1.yProperty().bind(cy.subtract(halfLineWidth));
        final LineTo right_m2 = new LineTo();
        right_m2.xProperty().bind(x2.subtract(lineWidth));
        right_m2.yProperty().bind(cy.add(halfLineWidth));
        // Mirror image of the left triangle: apex at x2, base at x2 - lineWidth, pointing toward
        // larger x.
        rightPointer.getElements().setAll(right_m0, right_m1, right_m2, new ClosePath());

        leftPointer.fillProperty().bind(colorValueProperty());
        rightPointer.fillProperty().bind(colorValueProperty());
        leftPointer.setStroke(null);
        rightPointer.setStroke(null);

        // The triangles ignore the mouse so the hit rectangles receive the events that drag checks
        // for.
        leftPointer.setMouseTransparent(true);
        rightPointer.setMouseTransparent(true);
    }

    /**
     * Sizes rect to the shape's bounds in the parent, grown by HIT_MARGIN on every side. The
     * rectangle is drawn at opacity 0 but still takes mouse events, unless the shape's own opacity
     * is 0.
     */
    private void bindHitArea(final Rectangle rect, final Shape shape)
    {
        final int margin = HIT_MARGIN;
        final ReadOnlyObjectProperty<Bounds> parentB = shape.boundsInParentProperty();
        rect.xProperty().bind(selectDouble(parentB, "minX").subtract(margin));
        rect.yProperty().bind(selectDouble(parentB, "minY").subtract(margin));
        rect.widthProperty().bind(selectDouble(parentB, "width").add(margin * 2));
        rect.heightProperty().bind(selectDouble(parentB, "height").add(margin * 2));
        rect.setOpacity(0);

        rect.mouseTransparentProperty().bind(Bindings.equal(shape.opacityProperty(), 0));
    }

    @Override
    protected void registerListeners()
    {
        // The spectrum check runs after the base registration and reflects whether a spectrum
        // exists at that moment.
        super.registerListeners();
        //Disable if spectrum is null
        setSuppressed(getEventBus().getSpectrum() == null,
                      "no-spectrum-available");
    }

    public final void setBounds(final Rectangle2D visibleBounds)
    {
        viewBounds.set(visibleBounds);
    }

    @Override
    public final Object drag(final Node node, final Point2D p1, final Point2D p2, final Object startState)
    {
        Boolean left;
        Object initialState;

        if (startState == null)
        {
            if (node == leftHitArea)
            {
                left = true;
            }
            else if (node == rightHitArea)
            {
                left = false;
            }
            else
            {
                throw new UnsupportedOperationException();
            }
            initialState = null;
        }
        else
        {
            final Pair pair = (Pair) startState;
            left = pair.selected;
            initialState = pair.value;
        }

        return new Pair(left, computeAt(p1.getX(), p2.getX(), left, initialState));
    }

    /**
     * @return a start state
     */
    protected abstract Object computeAt(double x1, double x2, boolean left, Object startState);

    /**
     * drag casts any non-null start state to this type, so it expects its own earlier return value
     * back. The pair holds which side was grabbed and the value from computeAt.
     */
    private static final class Pair
    {
        public final boolean selected;
        public final Object value;

        Pair(final boolean selected, final Object value)
        {
            this.selected = selected;
            this.value = value;
        }
    }
}
