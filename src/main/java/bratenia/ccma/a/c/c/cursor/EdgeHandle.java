package bratenia.ccma.a.c.c.cursor;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.controls.handlers.MouseHandler;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Shows a vertical line at the pointer's x position, spanning the content bounds of the view, and reacts to the
 * primary mouse button either on press or on full click, as chosen at construction. Subclasses define the reaction.
 */
public abstract class EdgeHandle extends OverlayHandle {

    private final boolean pressTrigger;

    private MouseHandler activationHandler;

    /**
     * @param host
     *        the chart context
     */
    public EdgeHandle(ChartContext host) {
        this(host, true);
    }

    /**
     * Constructor for this component.
     * 
     * @param host
     *        the chart context.
     * @param pressTrigger
     *        whether the action of this cursor gets triggered upon pressing the mouse (if {@code true}) or when
     *        pressing and releasing the mouse (if {@code false}).
     */
    public EdgeHandle(ChartContext host, boolean pressTrigger) {
        super(host);
        this.pressTrigger = pressTrigger;
        buildEdgeLine();
        installActivationHandler();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        removeActivationHandler();
        super.dispose();
    }

    /**
     * Registers the handlers for this EdgeHandle
     */
    private void installActivationHandler() {
        activationHandler = event -> {
            // In click mode a drag between press and release does not activate; in press mode any
            // primary press does.
            if (event.getButton() == MouseButton.PRIMARY && (pressTrigger || event.isStillSincePress())) {
                event.consume();
                MouseEvent ev2 = retarget(event);
                Point2D p = pointerPositionProperty().getValue();
                // Uses the stored position, which has been clamped to the content bounds.
                onPointActivated(getView().toVisiblePoint(p), ev2.isShortcutDown(), ev2);
            }
        };

        // removeActivationHandler has to pick the same event type, which pressTrigger decides and
        // which never changes.
        if (pressTrigger) {
            getHitArea().addEventHandler(MouseEvent.MOUSE_PRESSED, activationHandler);
        } else {
            getHitArea().addEventHandler(MouseEvent.MOUSE_CLICKED, activationHandler);
        }
    }

    /**
     * Remove the handlers for this cursor
     */
    private void removeActivationHandler() {
        if (pressTrigger) {
            getHitArea().removeEventHandler(MouseEvent.MOUSE_PRESSED, activationHandler);
        } else {
            getHitArea().removeEventHandler(MouseEvent.MOUSE_CLICKED, activationHandler);
        }
    }

    /**
     * Constructs the necessary drawing elements for the EdgeHandle
     */
    private void buildEdgeLine() {
        final double SIZE_1 = 0.5;
        
        Rectangle rectangle = getHitArea();
        ReadOnlyProperty<Point2D> p2p = pointerPositionProperty();
        ReadOnlyObjectProperty<Rectangle2D> v2v = getView().contentBoundsProperty();
        // full edge line
        Line line1 = new Line();
        line1.setStrokeWidth(SIZE_1);
        line1.setCursor(Cursor.NONE);
        line1.strokeProperty().bind(colorValueProperty());
        line1.visibleProperty().bind(rectangle.hoverProperty().and(activeProperty()).and(
            rectangle.pressedProperty().not()).and(getView().getZoomModel().zoomActiveProperty().not()));
        line1.setMouseTransparent(true);
        line1.startXProperty().bind(Bindings.selectDouble(p2p, "x"));
        // The line runs over the full content height at the pointer's x.
        line1.startYProperty().bind(Bindings.selectDouble(v2v, "minY"));
        line1.endXProperty().bind(Bindings.selectDouble(p2p, "x"));
        line1.endYProperty().bind(Bindings.selectDouble(v2v, "maxY"));

        getChildren().addAll(line1);
    }

    /**
     * action to execute on pressing or clicking the primary mouse button.
     * 
     * @param position
     *        the current position of the pointer, in spectrum coordinates
     * @param preview
     *        {@code true} if the shortcut key was held down
     * @param event
     *        the retargeted mouse event
     */
    protected abstract void onPointActivated(Point2D position, boolean preview, MouseEvent event);

}
