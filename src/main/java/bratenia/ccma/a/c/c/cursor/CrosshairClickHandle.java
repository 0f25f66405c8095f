package bratenia.ccma.a.c.c.cursor;

import bratenia.ccma.core.view.graph.crosshair.Crosshair;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.input.UiScale;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Shows a pair of lines representing a crosshair cursor dynamically positioned based on
 * the pointer's location; and reacts when the left mouse button is clicked. Subclasses
 * define the reaction to the click.
 */
public abstract class CrosshairClickHandle extends OverlayHandle implements Crosshair {

    /**
     * Half the length of each crosshair arm, scaled for the UI.
     */
    private static final double CROSS_OFFSET = UiScale.scale(2.0);

    private MouseHandler clickHandler;

    /**
     * @param host
     *        the chart context.
     */
    public CrosshairClickHandle(ChartContext host) {
        super(host);
        setCursor(Cursor.NONE);
        buildCrosshair();
        installClickHandler();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        removeClickHandler();
        super.dispose();
    }

    /**
     * registers the click handler used by this cursor.
     */
    private void installClickHandler() {
        clickHandler = event -> {
            // The handler is registered only for MOUSE_CLICKED, so this check only guards against
            // other event types.
            if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
                // isStillSincePress excludes drags, so the end of a drag never counts as a click.
                if (event.getButton() == MouseButton.PRIMARY && event.isStillSincePress()) {
                    event.consume();

                    event = retarget(event);
                    // Uses the stored, clamped position rather than the raw event point, so the
                    // click matches where the crosshair is drawn.
                    Point2D p = pointerPositionProperty().getValue();

                    // The point goes from view coordinates into spectrum coordinates before it is
                    // passed on.
                    onPointClicked(getView().toVisiblePoint(p), event.isShortcutDown());
                }
            }
        };
        getHitArea().addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    /**
     * Tears down the mouse handling from {@link #installClickHandler()}.
     */
    private void removeClickHandler() {
        getHitArea().removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    /**
     * construct the visual elements for this overlay.
     */
    private void buildCrosshair() {
        ReadOnlyProperty<Point2D> p2p = pointerPositionProperty();

        Rectangle halfCircleArea = getHitArea();
        final double strokeWidth = 0.5;

        Line horizontalCursor = new Line();
        horizontalCursor.setStrokeWidth(strokeWidth);
        horizontalCursor.setCursor(Cursor.NONE);
        horizontalCursor.strokeProperty().bind(colorValueProperty());
        // The crosshair is shown only while hovering, enabled, not pressed and not zooming; both
        // lines share this condition.
        horizontalCursor.visibleProperty().bind(halfCircleArea.hoverProperty().and(activeProperty()).and(
            halfCircleArea.pressedProperty().not()).and(getView().getZoomModel().zoomActiveProperty().not()));
        horizontalCursor.setMouseTransparent(true);
        horizontalCursor.startXProperty().bind(Bindings.selectDouble(p2p, "x").subtract(CROSS_OFFSET));
        horizontalCursor.startYProperty().bind(Bindings.selectDouble(p2p, "y"));
        horizontalCursor.endXProperty().bind(Bindings.selectDouble(p2p, "x").add(CROSS_OFFSET));
        horizontalCursor.endYProperty().bind(Bindings.selectDouble(p2p, "y"));

        Line verticalCursor = new Line();
        verticalCursor.setStrokeWidth(strokeWidth);
        verticalCursor.setCursor(Cursor.NONE);
        verticalCursor.strokeProperty().bind(colorValueProperty());
        verticalCursor.visibleProperty().bind(halfCircleArea.hoverProperty().and(activeProperty()).and(
            halfCircleArea.pressedProperty().not()).and(getView().getZoomModel().zoomActiveProperty().not()));
        verticalCursor.setMouseTransparent(true);
        verticalCursor.startXProperty().bind(Bindings.selectDouble(p2p, "x"));
        verticalCursor.startYProperty().bind(Bindings.selectDouble(p2p, "y").subtract(CROSS_OFFSET));
        verticalCursor.endXProperty().bind(Bindings.selectDouble(p2p, "x"));
        verticalCursor.endYProperty().bind(Bindings.selectDouble(p2p, "y").add(CROSS_OFFSET));

        getChildren().addAll(horizontalCursor, verticalCursor);

    }

    /**
     * This method contains the code to be executed when the user clicks the left mouse button. The type of action
     * will depend on the actual component implementing this class.
     * 
     * @param pos
     *        the point, in spectrum coordinates, that was clicked on.
     * @param preview
     *        {@code true} if the shortcut key was held down during the click.
     */
    protected abstract void onPointClicked(Point2D pos, boolean preview);
}
