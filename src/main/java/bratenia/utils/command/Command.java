package bratenia.utils.command;

/**
 * An undoable unit of work run by a {@link CommandInvoker}. A non-blocking command runs on the graphics thread, a
 * blocking one on the invoker's command thread. After a tracked command has run, {@link #getInverse()} gives the
 * command that undoes it, which the {@link UndoHistory} keeps; running that inverse gives in turn the command that
 * redoes the first.
 */
public interface Command extends Runnable
{
    /**
     * @return true for a command that runs on the graphics thread, false for one that runs on the command thread
     */
    boolean isNonBlocking();

    /**
     * @return true for a command that the undo history records
     */
    boolean shouldTrackInUndoHistory();

    /**
     * A cancelled command is neither recorded in the undo history nor announced to the invoker's listeners.
     */
    boolean isCancelled();

    /**
     * @return the command that undoes this one, from the state this command saw when it ran, or null if it cannot
     *         be undone (the undo history then forgets what came before it)
     */
    Command getInverse();

    /**
     * Lets the last undo step absorb a following one, so that a run of similar edits undoes in one step.
     *
     * @return true if this command took over the given one; by default nothing is taken over
     */
    /**
     * @return the command that undoes this one, when the command builds it while it runs (the
     * undo history reads it through {@link #getInverse()}), or null if there is none
     */
    default Command getNextCommand()
    {
        // A command that builds no inverse while it runs leaves this null.
        return null;
    }

    /**
     * The default answer false keeps every tracked command as a separate undo step.
     */
    default boolean mergeWith(final Command next)
    {
        return false;
    }
}
