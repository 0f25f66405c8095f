package bratenia.utils.progress;

/**
 * A flag that a long operation checks to learn whether it should stop. Any thread may set it with
 * {@link #cancel()}; it is never cleared.
 */
public class CancelCheck
{
    /**
     * A check that is never cancelled; {@link #cancel()} does nothing on it.
     */
    public static final CancelCheck NEVER = new CancelCheck(false);

    /**
     * The same as {@link #NEVER}.
     */
    public static final CancelCheck NONE = NEVER;

    /**
     * The same as {@link #NEVER}.
     */
    public static final CancelCheck NO_OP = NEVER;

    private final boolean cancellable;
    /**
     * Volatile, so a cancel from one thread is seen by the thread running the operation.
     */
    private volatile boolean cancelled = false;

    public CancelCheck()
    {
        this(true);
    }

    /**
     * Only NEVER is built with false.
     */
    private CancelCheck(final boolean cancellable)
    {
        this.cancellable = cancellable;
    }

    /**
     * Asks the operation to stop.
     */
    public void cancel()
    {
        // On NEVER the call is ignored, so cancelling through the shared constant cannot stop
        // every operation that uses it.
        if (cancellable)
        {
            cancelled = true;
        }
    }

    /**
     * @return true once {@link #cancel()} has been called
     */
    public boolean isCancelled()
    {
        return cancelled;
    }
}
