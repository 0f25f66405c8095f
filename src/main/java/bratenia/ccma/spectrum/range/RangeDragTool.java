package bratenia.ccma.spectrum.range;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;

/**
 * Abstract base class for tools responsible for dragging or resizing the specified collection of ranges.
 * Ranges are interactively adjusted when the mouse is dragged within range rectangles.
 * Dragging within the center of a rectangle moves the range, and dragging the left or right edge resizes it.
 */
public abstract class RangeDragTool extends RangeOverlay {

    public RangeDragTool(ChartContext parent) {
        super(parent, true);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    protected final void configureHandles(Rectangle bodyRect, Rectangle leftRect, Rectangle rightRect) {

        bodyRect.setCursor(Cursor.HAND);
        leftRect.setCursor(Cursor.W_RESIZE);
        rightRect.setCursor(Cursor.E_RESIZE);

        // enable mouse interaction so drag gets called
        bodyRect.setMouseTransparent(false);
        leftRect.setMouseTransparent(false);
        rightRect.setMouseTransparent(false);
    }

    /**
     * Moves or resizes the range under the drag.
     * 
     * @param rect
     * The node being dragged.
     * @param start
     * Start drag point.
     * @param end
     * Current dragging point.
     * @param dragState
     * State returned by the previous call of the same drag, or {@code null} on the first call.
     * @return new drag state.
     */
    @Override
    public final Object drag(Node rect, Point2D start, Point2D end, Object dragState) {

        // The drag state is an Object[] of {range index, hit zone, grab offset}, so a drag keeps
        // acting on the range and zone it started on.
        int i;
        HitZone zone;
        Double prevLeftX;

        // choose action based on where we hit the rectangle
        if (dragState == null) {
            i = findRangeIndex(start);
            zone = hitTest(start, i);
            prevLeftX = null;
        } else {
            Object[] state = (Object[]) dragState;
            i = (Integer) state[0];
            zone = (HitZone) state[1];
            prevLeftX = (Double) state[2];

            // recover in case the ranges list shrank during the drag
            if (getRanges().size() <= i) {
                i = -1;
                zone = HitZone.OUTSIDE;
                prevLeftX = null;
            }
        }

        // Presses that miss every range still return a state, so later calls of the same drag stay
        // inert.
        if (i != -1 && zone != HitZone.OUTSIDE) {

            DoubleRange curr = getRanges().get(i);
            double currLeftX = curr.lowerValue();
            double currRightX = curr.upperValue();

            // compute the drag deltas
            GraphCanvas view = getView();
            double startX = view.toModelPoint(start).getX();
            double endX = view.toModelPoint(end).getX();
            if (prevLeftX == null) {
                // The grab offset is fixed on the first call: pressing 2.0 units right of the
                // lower value gives prevLeftX 2.0.
                prevLeftX = startX - currLeftX;
            }
            // Delta that keeps the grab offset constant: with lower value 10, offset 2 and pointer
            // at 15, dX is 3 and the new lower value is 13.
            double dX = endX - prevLeftX - currLeftX;

            // check if we are near either boundary, or if we're in the middle
            double newLeftX = currLeftX;
            double newRightX = currRightX;
            switch (zone) {
            case LEFT_BOUND:
                newLeftX = endX;
                // Dragging the left edge past the right one hands the drag to the right edge, so
                // the range is not left inverted on later calls.
                if (newLeftX > newRightX) {
                    zone = HitZone.RIGHT_BOUND;
                }
                break;
            case RIGHT_BOUND:
                newRightX = endX;
                // Same hand-over when the right edge crosses the left one.
                if (newRightX < newLeftX) {
                    zone = HitZone.LEFT_BOUND;
                }
                break;
            case INSIDE:
                newLeftX += dX;
                newRightX += dX;
                break;
            case OUTSIDE:
                //never can get here
                break;
            }

            // Works on a copy so the observable list changes only through applyRange.
            LinkedList<DoubleRange> newRanges = Lists.newLinkedList(getRanges());
            newRanges.set(i, new DoubleRange(newLeftX, newRightX));

            // if dragging an area inside the ranges, move multiple ranges
            if (isLinkedMove() && zone == HitZone.INSIDE) {
                int size = newRanges.size();
                for (int j = 0; j < size; j++) {
                    if (j != i) {
                        DoubleRange range = newRanges.get(j);
                        newRanges.set(j, new DoubleRange(range.lowerValue() + dX, range.upperValue() + dX));
                    }
                }
            }

            DragMode mode = zone == HitZone.INSIDE ? DragMode.DRAG_MOVE : DragMode.DRAG_RESIZE;
            // The first-update flag relies on dragState being null only on the first call of a
            // drag.
            applyRange(newRanges, dragState == null, mode);
        }

        return new Object[] { i, zone, prevLeftX };
    }

    /**
     * Called during dragging with the updated ranges. {@code firstUpdate} is true on the first call of a drag.
     */
    protected abstract void applyRange(List<DoubleRange> newRanges, boolean firstUpdate, DragMode mode);

    /** Kind of drag being applied. */
    public enum DragMode {

        /** Move a range. */
        DRAG_MOVE,

        /** Resize a range. */
        DRAG_RESIZE
    }

    /**
     * Returns the property that, when true, makes moving one range move all the other ranges too.
     *
     * @return the linked move property
     */
    public final BooleanProperty linkedMoveProperty() {
        return mLinkedMove;
    }

    /**
     * Returns whether moving one range moves all the other ranges too.
     *
     * @return the value of the linked move property
     */
    public final boolean isLinkedMove() {
        return linkedMoveProperty().get();
    }

    /** Property used for linked movements of all ranges. */
    private BooleanProperty mLinkedMove = new SimpleBooleanProperty(false);
}
