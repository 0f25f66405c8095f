/*
 * Transparent square resize handle for one corner of the zoom box; it ignores the mouse while its
 * binding is true. Its DragHandler rebuilds ZoomMover.zoomBounds between the dragged point and an
 * anchored opposite corner.
 */
package bratenia.ccma.graph.zoom;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

abstract class Corner extends Rectangle {
    final BooleanBinding binding;
    final ObjectProperty property;

    public Corner(final ZoomMover mover, final BooleanBinding binding, final ObjectProperty property) {
        this.binding = binding;
        this.property = property;
        setFill(Color.TRANSPARENT);
        setWidth(ZoomMover.HANDLE_RADIUS * 2.0);
        setHeight(ZoomMover.HANDLE_RADIUS * 2.0);
        mouseTransparentProperty().bind(binding);

        // The user data controls box resizing when the handle is dragged
        setUserData(
            (ZoomMover.DragHandler)(start, end, state) -> {
                // A null state marks the first call, so the anchor comes from cornerPoint on the
                // current bounds; returning it makes every later call of the gesture reuse it.
                Point2D fixedPoint = state == null ? cornerPoint((Bounds)property.get()) : (Point2D)state;

                mover.zoomBounds.set(new BoundingBox(end.getX(), end.getY(), fixedPoint.getX() - end.getX(), fixedPoint.getY() - end.getY()));
                return fixedPoint;
            }
        );
    }

    public abstract Point2D cornerPoint(Bounds range);
}
