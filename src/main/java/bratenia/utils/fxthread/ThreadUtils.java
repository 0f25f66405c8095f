package bratenia.utils.fxthread;

/**
 * Sleeping without the checked interruption: an interrupted sleep ends early and the thread keeps its interrupted
 * flag, so the caller's loop can look at it.
 */
public final class ThreadUtils
{
    private ThreadUtils()
    {
    }

    /**
     * Sleeps the given milliseconds; zero or less returns at once.
     *
     * @return false if the sleep was interrupted
     */
    public static boolean sleep(final long ms)
    {
        if (ms <= 0)
        {
            return true;
        }
        try
        {
            Thread.sleep(ms);
            return true;
        }
        catch (final InterruptedException ex)
        {
            // Thread.sleep clears the interrupted flag when it throws; setting it again lets the
            // caller's loop see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static boolean sleepQuietly(final long ms)
    {
        return sleep(ms);
    }

    /**
     * Sleeps until the given time of {@link System#currentTimeMillis()}.
     *
     * @return false if the sleep was interrupted
     */
    public static boolean sleepUntil(final long timeMs)
    {
        // A time already past gives zero or less, so this returns true at once.
        return sleep(timeMs - System.currentTimeMillis());
    }
}
