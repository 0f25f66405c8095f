package bratenia.ccma.startup.tasks;

import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launchers.StartupTask;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * The task to load the library database into memory.
 */
public class LibraryInitTask extends BackgroundTask {

	/**
	 * Creates a new instance.
	 */
	public LibraryInitTask() {
		super(false, false);
	}	

	@Override
	public final void run() {
		super.run();
		try {
			// Any failure, including Errors, is reported and the user is sent back to the launcher
			// instead of the task failing silently.
			checkLibrary();
		} catch (final Throwable th) {
            ErrorHandler2.reportError(th, Thread.currentThread());
			
			// Show the launcher
			LauncherService.postTask(new StartupTask(), true);
		}		
	}

	/**
	 * Initializes the library database, offering a repair if it fails,
	 * then checks for reference compound updates.
	 */
	private void checkLibrary() {
		FxThread.assertThread(false);
		
		LibraryDatabase.State state = LibraryDatabase.getInstance().initialize();
		// Any state other than OK queues the repair task. The reference-pack update check below is
		// still queued either way.
		if(state != LibraryDatabase.State.OK) {
			LauncherService.postTask(new RepairLibraryTask(), true);
			LibraryDatabase.getInstance().countCompounds();
			LibraryDatabase.getCompounds();
			LibraryDatabase.getCompoundSets();
		}
		LauncherService.postTask(new UpdateRefCompsTask(null, false), true);
	}
}
