package bratenia.ccma.a.c.c.cursor;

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
        return end.getX() - start.getX();
    }

    /**
     * @param reverse true to count the drag in the other direction
     * @return the horizontal distance dragged from start to end, negated when reverse is set
     */
    public static double deltaOf(Point2D start, Point2D end, boolean reverse) {
        double delta = deltaOf(start, end);
        return reverse ? -delta : delta;
    }

    /** @return the horizontal distance dragged from start to end */
    public static double dragDistance(Point2D start, Point2D end) {
        return deltaOf(start, end);
    }

    /** @return the horizontal distance dragged from start to end, negated when reverse is set */
    public static double dragDistance(Point2D start, Point2D end, boolean reverse) {
        return deltaOf(start, end, reverse);
    }
}
