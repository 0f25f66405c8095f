package bratenia.ccma.startup.tasks;

import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.module.ModuleBase;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

/**
 * Handles a library database that failed while in use: the user is told (over the module that met the failure, if
 * any), the database is shut down, and the library repair is started.
 */
public final class ResetDatabaseAction extends BackgroundTask {

    private final ModuleBase context;

    /**
     * A reset met outside of any module; no message is shown.
     */
    public ResetDatabaseAction() {
        this(null);
    }

    /**
     * @param context the module that met the failure, over which the user is told; may be null
     */
    public ResetDatabaseAction(final ModuleBase context) {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        Log.logObject("Library database failure: shutting the database down and starting the library repair");
        // Without a module, the failure is only logged and no dialog is shown.
        if (context != null) {
            // The user is told before the database is shut down and the repair is started.
            Dialogs.showErrorDialog(context, CommonMessages.repairLibDirInitErrorText$,
                                    CommonMessages.repairLibDirInitErrorTitle$, true);
        }
        // The repair task is posted only after shutdown() returns.
        LibraryDatabase.getInstance().shutdown();
        LauncherService.postTask(new RepairLibraryTask(), false);
    }
}
