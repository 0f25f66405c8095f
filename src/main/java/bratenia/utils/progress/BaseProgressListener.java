package bratenia.utils.progress;

/**
 * A progress listener that remembers the fraction last set, kept between 0 and 1.
 */
public class BaseProgressListener implements ProgressListener
{
    private double progress = 0.0;

    @Override
    public synchronized void setProgress(final double fraction)
    {
        // Clamped to 0..1; for example 1.2 is stored as 1.0 and -0.5 as 0.0.
        progress = Math.max(0.0, Math.min(1.0, fraction));
    }

    @Override
    public synchronized double getProgress()
    {
        return progress;
    }
}
