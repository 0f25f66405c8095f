package bratenia.ccma.libman.ui.task;

import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Closes the Library Manager. The library has nothing left to save, so its window is simply
 * closed; hiding it disposes the module.
 */
public final class ExitTask extends BackgroundTask {

    private final LibmanModule libMan;

    public ExitTask(final LibmanModule libMan) {
        super(true, false);
        // A null module is rejected when the task is built, not later when it runs.
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        // Closing is the whole exit: the library has nothing to save, and hiding the window
        // disposes the module.
        libMan.getWindow().close();
    }
}
