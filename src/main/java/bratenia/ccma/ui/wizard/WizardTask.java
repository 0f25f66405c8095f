package bratenia.ccma.ui.wizard;

import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * A wrapper class for simplifying {@code Wizard} interactions that need to wrap ordinary {@code BackgroundTask}s.
 * Provides methods for managing a {@code ProgressHandle}, hiding much of that handle's boilerplate code.
 */
public abstract class WizardTask<T extends WizardModelBase> extends BackgroundTask
{
    private final WizardPage<T> page;
    private final boolean cancelsWizard;
    private final ProgressHandle.CancelMode cancelMode;
    private final boolean indeterminate;
    private ProgressHandle progress = ProgressHandle.EMPTY;

    /**
     * Create a task that is launched by a button in a step of the {@code Wizard}.
     *
     * @param page The {@code WizardPage} that will receive any status messages after completion of this task.
     * @param cancelsWizard Whether a cancel request cancels the whole wizard.
     */
    public WizardTask(final WizardPage<T> page, final ProgressHandle.CancelMode cancelMode, final boolean cancelsWizard,
        final boolean indeterminate)
    {
        super(false, false);
        if ((page == null) || (cancelMode == null))
        {
            throw new IllegalArgumentException();
        }
        this.page = page;
        this.cancelMode = cancelMode;
        this.cancelsWizard = cancelsWizard;
        this.indeterminate = indeterminate;
    }

    @Override
    public void run()
    {
        super.run();

        try
        {
            // The page stays busy until the finally block, so the wizard buttons are disabled for
            // the whole task.
            page.setBusy(true);

            if (!shouldSkip())
            {
                startProgress(getMessage(), cancelMode, indeterminate);
            }

            doInBackground();

            // With no progress started (shouldSkip), progress is EMPTY and its handler is expected
            // to report no cancel request.
            final boolean cancelRequested = progress.getCancelHandler().isCancelled();
            setCancelled(isCancelled() || cancelRequested);
            if (cancelRequested && cancelMode == ProgressHandle.CancelMode.NONE)
            {
                // Cancel has been requested, but cancel is disabled.
                assert false;
            }

            final Wizard<T> wizard = page.getWizard();
            if (!wizard.isCancelled())
            {
                // If canceled, we want to leave the progress closed, so that it isn't dismissed on the onComplete()
                // callback below.
                if (cancelRequested && cancelsWizard)
                {
                    closeProgress();
                }
                else
                {
                    progress.close();
                }

                FxThread.runNowOrWait(() ->
                {
                    // Either the wizard is cancelled or onComplete runs, never both, and both run
                    // on the FX thread.
                    if (cancelRequested && cancelsWizard)
                    {
                        wizard.cancel();
                    }
                    else
                    {
                        onComplete();
                    }
                });
            }
        }
        finally
        {
            // Runs even after an exception, so the progress is always closed and the page is never
            // left busy.
            closeProgress();
            page.setBusy(false);
        }
    }

    protected final void closeProgress()
    {
        FxThread.assertThread(false);

        progress.close();
        progress = ProgressHandle.EMPTY;
    }

    protected final void startProgress(final String description, final ProgressHandle.CancelMode cancelMode,
        final boolean indeterminate)
    {
        FxThread.assertThread(false);

        page.setBusy(true);
        final ManagedStage stage = page.getWizard().getStage();
        // Only one progress handle is open at a time; starting a new one closes the old one first.
        if (progress != ProgressHandle.EMPTY)
        {
            closeProgress();
            assert progress == ProgressHandle.EMPTY;
        }
        progress = ProgressHandle.create(description, stage, cancelMode, indeterminate);
    }

    /** Perform the task. A progress handle can be created and closed via the helper methods of this class. */
    protected abstract void doInBackground();

    /**
     * Invoked on the FX thread once the task is done, unless the wizard is cancelled.
     */
    protected abstract void onComplete();

    /** Returns the message that's associated with this task, if it is invoked with a progress handle. */
    protected abstract String getMessage();

    /**
     * Checked before starting the progress display.
     *
     * @return Whether the progress meter should be omitted.
     */
    protected boolean shouldSkip()
    {
        return false;
    }

    protected WizardPage<T> getPage()
    {
        return this.page;
    }

    protected final ProgressHandle getProgress()
    {
        return progress;
    }
}
