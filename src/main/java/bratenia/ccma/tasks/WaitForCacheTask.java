/*
 * Defers a command until the compound cache finishes loading. run must be off the FX thread, since
 * it polls cache.isLoading every 300 ms. On the first wait it opens a progress handle and logs
 * once; when loading ends it closes the handle and runs the command through
 * controller.invokeAndWait. If the cache is not loading, no progress appears and the command runs
 * at once.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

/**
 * This will wait for the compound cache to finish loading, then it will complete a
 * supplied task
 */
public final class WaitForCacheTask extends BackgroundTask
{
    private final ProfilerWindow controller;
    private final Command        nextTask;

    public WaitForCacheTask(ProfilerWindow controller, Command nextTask)
    {
        super(false, false);

        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(nextTask);

        this.controller = controller;
        this.nextTask = nextTask;
    }

    @Override
    public void run()
    {
        super.run();

        FxThread.assertThread(false);

        CompoundCache cache = controller.getModel().getCompoundModel();
        // EMPTY marks that no progress has been shown yet; the identity check below relies on it
        // so the handle is created only once.
        ProgressHandle progress = ProgressHandle.EMPTY;
        try
        {
            while (cache.isLoading())
            {
                if (progress == ProgressHandle.EMPTY)
                {
                    progress = ProgressHandle.create(ProfilerMessages.waitForCompCacheCommandDelayMsg$, controller.getStage());
                    Log.logObject("   Waiting for cache to complete before completing command...");
                }

                ThreadUtils.sleep(300L);
            }

            // close the progress monitor
            progress.close();

            // now run the next task
            controller.invokeAndWait(nextTask);
        }
        finally
        {
            // The close in finally also runs when the sleep or the command throws.
            progress.close();
        }
    }
}
