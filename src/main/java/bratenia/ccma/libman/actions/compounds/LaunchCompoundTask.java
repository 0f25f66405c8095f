/*
 * Background task that, on run, asserts the thread kind given by its first constructor flag and
 * schedules a new RefEditorLauncher; it keeps no state.
 */
package bratenia.ccma.libman.actions.compounds;

import bratenia.ccma.application.launchers.RefEditorLauncher;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * Launches the reference editor.
 */
public final class LaunchCompoundTask extends BackgroundTask {

    public LaunchCompoundTask() {
        super(true, false);
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        final RefEditorLauncher launcher = new RefEditorLauncher();
        launcher.schedule();
    }
}
