package bratenia.ccma.libman.ui.task.database;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Debug task: stops the embedded Derby engine underneath the library database, so that the next
 * access of the library fails and its error handling can be tried. The restart task opens the
 * database again.
 */
public final class BreakDatabaseTask extends BackgroundTask {

    /** SQL state that Derby reports when the whole engine has shut down normally. */
    private static final String ENGINE_SHUTDOWN_STATE = "XJ015";

    private final LibmanModule libMan;

    public BreakDatabaseTask(final LibmanModule libMan) {
        super(false, false);
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;
    }

    @Override
    public void run() {
        super.run();
        // Stays false if getConnection returns without throwing, and that is reported as a failure
        // too.
        boolean broken = false;
        try {
            // Derby always answers a shutdown request with an exception
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
            // Only the normal engine-shutdown state counts as stopped. Any other SQL state is
            // treated as a failure and logged with its trace.
            broken = ENGINE_SHUTDOWN_STATE.equals(e.getSQLState());
            if (!broken) {
                Log.logObjectWithThrowable("Could not stop the library database engine", e);
            }
        }
        Log.logObject("Library database engine stopped on request: " + broken);

        // Both outcomes are shown, so the user knows whether the next library access is expected
        // to fail.
        if (broken) {
            MessageDialog.showMessage(libMan.getWindow(), "The library database engine was stopped; the library will fail until it is restarted.",
                    "Break Library Database", MessageDialog.warningIcon, false);
        } else {
            MessageDialog.showMessage(libMan.getWindow(), "The library database engine could not be stopped. See the application log.",
                    "Break Library Database", MessageDialog.errorIcon, false);
        }
    }
}
