/*
 * Restarts the library database from the Library Manager and reports the outcome. A progress
 * handle with no cancel option stays open while LibraryDatabase.initialize() runs. The state it
 * returns is logged and decides between an info dialog and a warning dialog.
 */
package bratenia.ccma.libman.ui.task.database;

import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

/**
 * Debug task: closes the library database and opens it again, then reports the state it reached.
 */
public final class RestartDatabaseTask extends BackgroundTask {

    private final LibmanModule libMan;

    public RestartDatabaseTask(final LibmanModule libMan) {
        super(false, false);
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;
    }

    @Override
    public void run() {
        super.run();
        // The state is assigned only inside the try. If initialize() throws, the exception leaves
        // run() after the finally block, and nothing is logged or shown.
        final LibraryDatabase.State state;
        final ProgressHandle ph = ProgressHandle.create("Restarting...", libMan.getWindow(), ProgressHandle.CancelMode.NONE, true);
        try {
            // initialize() shuts the current backend down before it opens the database again
            state = LibraryDatabase.getInstance().initialize();
        } finally {
            // Closing in finally keeps the progress handle from staying open when initialize()
            // throws.
            ph.close();
        }
        Log.logObject("Library database restarted, state: " + state);

        if (state == LibraryDatabase.State.OK) {
            MessageDialog.showMessage(libMan.getWindow(), "The library database was restarted.", "Restart Library Database",
                    MessageDialog.infoIcon, false);
        } else {
            // Any state other than OK is named in the warning text.
            MessageDialog.showMessage(libMan.getWindow(), "The library database could not be restarted (state " + state + ").",
                    "Restart Library Database", MessageDialog.warningIcon, false);
        }
    }
}
