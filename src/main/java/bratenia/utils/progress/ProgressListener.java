package bratenia.utils.progress;

/**
 * Receives the progress of a long operation as a fraction from 0 (started) to 1 (done).
 */
public interface ProgressListener
{
    /**
     * A listener that ignores the progress; its progress stays 0.
     */
    ProgressListener NONE = new ProgressListener()
    {
        // Discards every value.
        @Override
        public void setProgress(final double fraction)
        {
            // ignored
        }

        @Override
        public double getProgress()
        {
            // Always 0, so a SubProgressMonitor whose parent is NONE starts at 0.
            return 0.0;
        }
    };

    /**
     * The same as {@link #NONE}.
     */
    ProgressListener NO_OP = NONE;

    /**
     * Receives the fraction done; 0 is started and 1 is done.
     */
    void setProgress(double fraction);

    /**
     * @return the fraction last set
     */
    double getProgress();
}
