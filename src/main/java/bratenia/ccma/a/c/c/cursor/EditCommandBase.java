package bratenia.ccma.a.c.c.cursor;

import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.LineView;
import bratenia.utils.fxthread.BackgroundTask;

import javafx.geometry.Point2D;

/**
 * Base for the undoable commands that edit peaks or lines, often from a drag on the chart. The
 * drag points are given in the chart's data units (x in points).
 */
public abstract class EditCommandBase extends BackgroundTask<Void> {

    /**
     * @param nonBlocking true to run the command on the graphics thread
     * @param trackInUndoHistory true to record the command in the undo history
     * @param restoring true if the command restores the values an earlier command replaced
     */
    protected EditCommandBase(boolean nonBlocking, boolean trackInUndoHistory, boolean restoring) {
        super(nonBlocking, trackInUndoHistory, restoring);
    }

    /** @return true if this command restores the values an earlier command replaced */
    protected final boolean isRestoring() {
        return isUndo();
    }

    /** @return the horizontal distance dragged from start to end */
    public static double deltaOf(Point2D start, Point2D end) {
        // Positive toward larger x, and vertical motion is ignored. For example, start (10, 5) and
        // end (14, 9) give 4.
        return end.getX() - start.getX();
    }

    /**
     * @param reverse true to count the drag in the other direction
     * @return the horizontal distance dragged from start to end, negated when reverse is set
     */
    public static double deltaOf(Point2D start, Point2D end, boolean reverse) {
        double delta = deltaOf(start, end);
        // For example, start x 10 and end x 14 with reverse give -4.
        return reverse ? -delta : delta;
    }

    /** @return the horizontal distance dragged from start to end */
    public static double dragDistance(Point2D start, Point2D end) {
        // Gives the same value as deltaOf.
        return deltaOf(start, end);
    }

    /** @return the horizontal distance dragged from start to end, negated when reverse is set */
    public static double dragDistance(Point2D start, Point2D end, boolean reverse) {
        return deltaOf(start, end, reverse);
    }

    /**
     * Returns the factor by which a vertical drag scales a line grabbed at the drag start: the
     * line's value under the start, moved by the vertical drag distance, over that value. A start
     * without an x (NaN, as a drag on the concentration axis gives) is itself that value.
     *
     * @param line the line being dragged, in the chart's data units
     * @return the scale factor; 1 where the line is zero, since it cannot be scaled from there
     */
    public static double heightRatio(LineView line, Point2D start, Point2D end) {
        final double height = Double.isNaN(start.getX()) ? start.getY() : line.getY(start.getX());
        // A NaN height, from a NaN y or a line undefined under the start, also gives 1, so the
        // drag leaves the line as it is instead of spreading NaN.
        if (height == 0.0 || Double.isNaN(height)) {
            return 1.0;
        }
        // For example, with the line at 2 under the start, a drag from y 2 to y 3 gives (2 + 1) /
        // 2 = 1.5. A drag down past zero gives zero or less: height 2 dragged down 3 gives -0.5.
        // No clamp is applied.
        return (height + end.getY() - start.getY()) / height;
    }

    /**
     * Returns the fraction of a line's height that a vertical drag reaches from zero, where a line
     * at zero is measured against a copy drawn at the upper limit: the vertical drag distance over
     * that copy's value under the start (its height where the start has no x, as a drag on the
     * concentration axis gives).
     *
     * @param line the copy at the upper limit, in the chart's data units
     * @return the fraction of the upper limit; 0 where the copy is zero
     */
    public static double heightScale(Baseline line, Point2D start, Point2D end) {
        final double height = Double.isNaN(start.getX()) ? line.getBaseline() : line.getY(start.getX());
        if (height == 0.0 || Double.isNaN(height)) {
            return 0.0;
        }
        // For example, with the copy at 10 under the start, a drag up by 2.5 gives 2.5 / 10 =
        // 0.25. A downward drag gives a negative fraction.
        return (end.getY() - start.getY()) / height;
    }

    /** @see #heightRatio(LineView, Point2D, Point2D) */
    public static double deltaOf(LineView line, Point2D start, Point2D end) {
        // This and the five methods below all give exactly what heightRatio gives.
        return heightRatio(line, start, end);
    }

    /** @see #heightRatio(LineView, Point2D, Point2D) */
    public static double deltaOfSet(LineView line, Point2D start, Point2D end) {
        return heightRatio(line, start, end);
    }

    /** @see #heightRatio(LineView, Point2D, Point2D) */
    public static double deltaIn(LineView line, Point2D start, Point2D end) {
        return heightRatio(line, start, end);
    }

    /** @see #heightRatio(LineView, Point2D, Point2D) */
    public static double scaledDeltaIn(LineView line, Point2D start, Point2D end) {
        return heightRatio(line, start, end);
    }

    /** @see #heightRatio(LineView, Point2D, Point2D) */
    public static double magnitudeFraction(LineView line, Point2D start, Point2D end) {
        return heightRatio(line, start, end);
    }

    /** @see #heightRatio(LineView, Point2D, Point2D) */
    public static double phaseFraction(LineView line, Point2D start, Point2D end) {
        return heightRatio(line, start, end);
    }
}
