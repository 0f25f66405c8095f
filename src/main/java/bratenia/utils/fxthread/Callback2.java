package bratenia.utils.fxthread;

/**
 * A job run on the FX thread that folds requests together: however often {@link #invoke()} is called before the
 * job runs, {@link #call()} runs once, on a later pass of the FX thread. A request made while the job runs schedules
 * another run.
 */
public abstract class Callback2
{
    private boolean pending = false;

    /**
     * The job itself; runs on the FX thread.
     */
    public abstract void call();

    /**
     * Asks for the job to run; may be called from any thread.
     */
    public final void invoke()
    {
        // Only the first request since the last run posts a job; later ones find pending set and
        // return.
        synchronized (this)
        {
            if (pending)
            {
                return;
            }
            pending = true;
        }
        FxThread.runLater(() -> {
            synchronized (this)
            {
                // Cleared before call(), so a request made while the job runs posts a new run
                // instead of being folded into this one.
                pending = false;
            }
            call();
        });
    }
}
