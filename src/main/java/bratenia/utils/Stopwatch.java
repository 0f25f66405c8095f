package bratenia.utils;

/**
 * Measures elapsed time. It runs from its creation, or from the last {@link #start()}, until {@link #stop()}.
 */
public final class Stopwatch
{
    private long startNanos;
    /**
     * -1 marks a running measure: until stop() sets it, the elapsed time is read against the
     * current time.
     */
    private long stopNanos = -1;

    public Stopwatch()
    {
        start();
    }

    /**
     * Starts (or restarts) the measure from now.
     */
    public void start()
    {
        startNanos = System.nanoTime();
        stopNanos = -1;
    }

    /**
     * Stops the measure; the elapsed time no longer grows.
     */
    public void stop()
    {
        stopNanos = System.nanoTime();
    }

    public long getElapsedMillis()
    {
        final long end = stopNanos < 0 ? System.nanoTime() : stopNanos;
        // Integer division drops the partial millisecond, so 1,999,999 ns reads as 1 ms.
        return (end - startNanos) / 1_000_000L;
    }

    public double getElapsedSeconds()
    {
        return getElapsedMillis() / 1000.0;
    }

    @Override
    public String toString()
    {
        return getElapsedMillis() + " ms";
    }
}
