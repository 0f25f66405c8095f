package bratenia.ccma.fitting.artifacts;

/**
 * One named stage of an auto-fit, timed from its creation until {@link #finish()}.
 */
final class Step
{
    private final String name;
    private final long start;
    /**
     * -1 means the stage is still running; finish() replaces it with the end time once.
     */
    private long end = -1;

    Step(String name)
    {
        this.name = name;
        this.start = System.nanoTime();
    }

    /** Marks the stage as done; later calls keep the first end time. */
    void finish()
    {
        if (end < 0) {
            end = System.nanoTime();
        }
    }

    boolean isFinished()
    {
        return end >= 0;
    }

    String getName()
    {
        return name;
    }

    /** @return the duration in milliseconds, up to now if the stage is not finished */
    double getMillis()
    {
        // Example: 2,500,000 ns between start and end gives 2.5 ms.
        return ((isFinished() ? end : System.nanoTime()) - start) / 1e6;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "fit: 2.5 ms (running)" while the stage is unfinished.
        return name + ": " + String.format("%.1f ms", getMillis()) + (isFinished() ? "" : " (running)");
    }
}
