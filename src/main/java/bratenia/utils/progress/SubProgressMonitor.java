package bratenia.utils.progress;

/**
 * Reports a part of a parent's progress: the parent's progress at creation is the start, and this monitor's full
 * range (0 to 1) moves the parent on by the given share.
 */
public class SubProgressMonitor extends BaseProgressListener
{
    private final ProgressListener parent;
    private final double start;
    private final double share;

    public SubProgressMonitor(final ProgressListener parent, final double share)
    {
        this.parent = parent == null ? ProgressListener.NONE : parent;
        // Read once here; later changes to the parent's progress do not move this monitor's start.
        this.start = this.parent.getProgress();
        this.share = share;
    }

    @Override
    public void setProgress(final double fraction)
    {
        super.setProgress(fraction);
        // Uses the clamped fraction: with a start of 0.4 and a share of 0.5, a fraction of 0.5
        // sets the parent to 0.65.
        parent.setProgress(start + share * getProgress());
    }
}
