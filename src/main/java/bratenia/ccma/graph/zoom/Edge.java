/*
 * Transparent resize handle for one side of the zoom box; it ignores the mouse while its binding
 * is true. When horizontal it moves the top or bottom side, otherwise the left or right side, by
 * rewriting ZoomMover.zoomBounds.
 */
package bratenia.ccma.graph.zoom;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

abstract class Edge extends Rectangle {
    final BooleanBinding binding;
    final ObjectProperty property;

    public Edge(final ZoomMover mover, final boolean horizontal, final BooleanBinding binding, final ObjectProperty property) {
        this.binding = binding;
        this.property = property;
        setFill(Color.TRANSPARENT);
        mouseTransparentProperty().bind(binding);

        setUserData(
            (ZoomMover.DragHandler)(start, end, state) -> {
                Bounds range = (Bounds)property.get();
                // The opposite side's coordinate is read once, on the first null-state call, and
                // handed back as state afterwards, while the other axis is copied from the current
                // bounds on every call.
                Double fixedPt = (state == null) ? edgePosition(range) : (Double)state;

                mover.zoomBounds.set(new BoundingBox(
                    horizontal ? range.getMinX() : end.getX(), horizontal ? end.getY() : range.getMinY(),
                    horizontal ? range.getWidth() : (fixedPt - end.getX()), horizontal ? (fixedPt - end.getY()) : range.getHeight()
                ));

                return fixedPt;
            }
        );
    }

    public abstract Double edgePosition(Bounds range);
}
