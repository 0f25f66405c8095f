package bratenia.utils.progress;

/**
 * Counts the steps of an operation with a known number of steps and reports each step to a progress listener as
 * the fraction done.
 */
public class ProgressCounter
{
    private final ProgressListener listener;
    private final int total;
    private int count = 0;

    public ProgressCounter(final ProgressListener listener, final int total)
    {
        // A null listener is replaced by NONE, so nothing is reported.
        this.listener = listener == null ? ProgressListener.NONE : listener;
        // At least 1, so the fraction never divides by zero; with a total of 0 the first step
        // reports 1.0.
        this.total = Math.max(1, total);
    }

    /**
     * Counts one step done.
     */
    public void increment()
    {
        final int done;
        synchronized (this)
        {
            // Steps past the total keep the count at the total, so the fraction stays at 1.0.
            count = Math.min(total, count + 1);
            done = count;
        }
        // The listener is called outside the lock, never while holding this counter's monitor.
        listener.setProgress(done / (double) total);
    }

    public synchronized int getCount()
    {
        return count;
    }

    /**
     * Ends the operation after the given number of steps and reports that much as done.
     */
    public void finish(final int steps)
    {
        final int done;
        synchronized (this)
        {
            // Clamped to 0..total; with a total of 10, finish(15) reports 1.0 and finish(-2)
            // reports 0.0.
            count = Math.max(0, Math.min(total, steps));
            done = count;
        }
        listener.setProgress(done / (double) total);
    }
}
