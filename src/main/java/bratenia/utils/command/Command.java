package bratenia.utils.command;

/**
 * An undoable unit of work run by a {@link CommandInvoker}. A non-blocking command runs on the graphics thread, a
 * blocking one on the invoker's command thread. After a tracked command has run, {@link #getInverse()} gives the
 * command that undoes it, which the {@link UndoHistory} keeps; running that inverse gives in turn the command that
 * redoes the first.
 */
public abstract class Command implements Runnable
{
    private final boolean nonBlocking;
    private final boolean trackInUndoHistory;
    private final boolean undo;

    private volatile boolean cancelled = false;
    private String undoName = null;
    private String redoName = null;

    /**
     * @param nonBlocking true for a command that runs on the graphics thread
     * @param trackInUndoHistory true for a command that the undo history records
     */
    protected Command(final boolean nonBlocking, final boolean trackInUndoHistory)
    {
        this(nonBlocking, trackInUndoHistory, false);
    }

    /**
     * @param undo true for a command that undoes another one (its redo is then the next inverse)
     */
    protected Command(final boolean nonBlocking, final boolean trackInUndoHistory, final boolean undo)
    {
        this.nonBlocking = nonBlocking;
        this.trackInUndoHistory = trackInUndoHistory;
        this.undo = undo;
    }

    /**
     * Subclasses call this first: it clears the cancelled state of an earlier run.
     */
    @Override
    public void run()
    {
        cancelled = false;
    }

    public final boolean isNonBlocking()
    {
        return nonBlocking;
    }

    public boolean shouldTrackInUndoHistory()
    {
        return trackInUndoHistory;
    }

    /**
     * @return true for a command made to undo another one
     */
    public final boolean isUndo()
    {
        return undo;
    }

    /**
     * A cancelled command is neither recorded in the undo history nor announced to the invoker's listeners.
     */
    public void setCancelled(final boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * @return the command that undoes this one, or null if it cannot be undone
     */
    public final Command getInverse()
    {
        return createInverse();
    }

    /**
     * Builds the command that undoes this one, from the state this command saw when it ran. The default is null: the
     * command cannot be undone, and the undo history forgets what came before it.
     */
    public Command createInverse()
    {
        return null;
    }

    /**
     * Lets the last undo step absorb a following one, so that a run of similar edits undoes in one step.
     *
     * @return true if this command took over the given one; the default takes over nothing
     */
    public boolean mergeWith(final Command next)
    {
        return false;
    }

    /**
     * @return the text of the undo menu item for this command, or null
     */
    public String getUndoName()
    {
        return undoName;
    }

    public void setUndoName(final String undoName)
    {
        this.undoName = undoName;
    }

    /**
     * @return the text of the redo menu item for this command, or null
     */
    public String getRedoName()
    {
        return redoName;
    }

    public void setRedoName(final String redoName)
    {
        this.redoName = redoName;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + (undoName == null ? "" : " [" + undoName + "]");
    }
}
