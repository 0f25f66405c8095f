/*
 * Drives application start-up in a fixed order, and its orderly exit. main checks for a display
 * and the user profile, loads preferences, starts JavaFX, installs the crash handler, verifies
 * bundled files and the Java version, and passes the arguments to an already running instance when
 * one accepts them, exiting this one. It then starts platform integration, activation and the
 * launcher service. After that it restores autosaved sessions or schedules tasks from the command
 * line. In research mode it runs argument checks instead and then shuts down. Console output is
 * captured in outputBuffer until the environment report is written, and any failure in main is
 * reported as a crash with exit status 1.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.ActivationTask;
import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launcher.commands.CommandParser;
import bratenia.ccma.application.launchers.CustomizerLauncher;
import bratenia.ccma.application.launchers.LauncherAppLauncher;
import bratenia.ccma.application.launchers.ProcessorLauncher;
import bratenia.ccma.application.launchers.ProfilerLauncher;
import bratenia.ccma.application.launchers.SimulatorLauncher;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.application.os.LinuxIntegration;
import bratenia.ccma.application.os.MacAppHandler;
import bratenia.ccma.application.os.OsIntegration;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.research.ArgumentChecks;
import bratenia.ccma.application.update.UpdateChecker;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.compound.ClusterCurves;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.startup.tasks.LibraryInitTask;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.splash.BannerImage;
import bratenia.ccma.ui.splash.Splash;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.simulator.Simulator;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.log.Log;
import bratenia.utils.log.LogBuffer;

import com.github.fommil.jni.JniNamer;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import proguard.annotation.KeepApplication;

@KeepApplication
public final class Startup
{
	/**
	 * Set when the JVM initializes this class, which happens before main runs.
	 */
	public static final long startTimeMillis = System.currentTimeMillis();
	
	/**
	 * Records log output from the start of main; main clears it after the environment report is
	 * written.
	 */
	private static final LogBuffer outputBuffer = new LogBuffer(200000);

	public static void main(String[] args)
	{
		try
		{
			// With no display, no dialog can be shown, so the reason is logged and the process
			// exits with status 1 before anything else happens.
			if (GraphicsEnvironment.isHeadless())
			{
				Log.logObject(new HeadlessException().getMessage());
				System.exit(1);
			}
			
			Log.install(true);
			Log.addRecorder(outputBuffer);
			
			doNothing();

			// Order matters here. The profile location is set up before preferences load, and
			// preferences load before JavaFX.launch, which reads a rendering preference.
			checkUserProfile();
			Prefs.load();
			JavaFX.launch();
			
			if (OperatingSystem.isMac()) {
				MacAppHandler.installHandlers();
			}

			// -------------------------------------------------------------------------------------

			// install the error handler
			Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler2());
			System.setProperty("java.net.useSystemProxies", Boolean.TRUE.toString());
			System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
			// Fixes the default locale for all locale-dependent formatting in the steps that
			// follow.
			Locale.setDefault(Locale.US);

			// Each bundled-data check that fails ends in reportCorruptFiles, which shows an error
			// and exits with status 1.
			if (!BuildInfo.ensureLoaded()) {
				reportCorruptFiles("build files");
			}
			
			RefCsiFactory.initialize();

			// The version check compares the numeric parts: for example "1.8.0_202" ranks after
			// "1.8.0_20" and after "1.8.0_3".
			checkJavaVersion();
			// If another instance accepts the arguments, this process exits with status 0 here,
			// before any platform integration, activation or splash.
			forwardArguments(args);

			runPlatformStartup();
			configureNativeLibraries();
			// Activation has to run before researchMode is computed, because that check asks the
			// activation instance whether debugging is allowed.
			ActivationTask.showActivation();
			
			// Research mode needs both the preference and debug permission. It skips the splash,
			// cache warm-up, session restore, command-line parsing and the update check.
			boolean researchMode = Prefs.getBoolean("platform.research.mode") && Activation.getInstance().isDebugAllowed();
			if (! researchMode) { // no splash in research mode
				Splash.fadeIn(BannerImage.getBanner());
			}

			if (ResourceUtils.isDebugMode()) { // echo the buffered startup output to the system console
				Log.uninstall();
				System.out.print(outputBuffer.getContents());
				Log.install(false);
			}

			// The result is discarded; the call comes before the first task is posted to the
			// service.
			LauncherService.getInstance();
			
			ClusterCurves.registerCurves();

			// schedule initialization of the library database on the launcher service queue:
			LauncherService.postTask(new LibraryInitTask(), true);

			if (!MetaCompoundManager.initialize())
			{
				reportCorruptFiles("metacompounds");
			}

			AutoSaveCache.init();

			EnvironmentReport.writeReport();
			// Cleared right after the report is written, so from here on the buffer only holds
			// output logged later.
			outputBuffer.clear();

			if (!AppUrls.checkUrls())
			{
				reportCorruptFiles("shared urls");
			}
			
			// start crash detection:
			CrashDetector.start();
			
			if (! researchMode) {
				warmUpCaches();
			}

			// sessions are not restored in research mode:
			boolean restoreFlag = researchMode ? false : restoreSessions(); 

			if (OperatingSystem.isMac()) {
				MacAppHandler.flushPendingFiles(restoreFlag);
			}
			
			// Command-line tasks are scheduled only when neither research mode nor a session
			// restore applies; a restore takes their place.
			if (! (researchMode || restoreFlag)) {
				parseCommandLine(args);
			}

			ArgumentPortService.activate(restoreFlag);
			
			if (OperatingSystem.isWindows()) {
				OsIntegration.setDdeSuppressed(restoreFlag);
			}

			if (researchMode) {
				// runResearchCode ends by calling shutdown, which exits the VM, so nothing after
				// it runs in research mode.
				runResearchCode(args);
			}

			if (! researchMode) {
				UpdateChecker.startChecking();
			}

		}
		catch (Throwable e)
		{
			// some unhandled fatal exception in this method, report a crash:
			ErrorHandler2.reportError(e, Thread.currentThread());
			
			// Also reached by the IllegalStateException that loadAutosaveSessions throws for an
			// unexpected tool.
			System.exit(1);
		}
	}

	/**
	 * Always ends the process: status 0 when every step completes, or 1 when any step throws, in
	 * which case the remaining steps are skipped.
	 */
	public static void shutdown(boolean displayShutdownDialog)
	{
		boolean clean = true;
		try
		{
			// Starts as ProgressHandle.EMPTY, so handle.close below works whether or not a dialog
			// was requested.
			ProgressHandle handle = ProgressHandle.EMPTY;
			if (displayShutdownDialog)
			{
				handle = ProgressHandle.create(ApplicationMessages.printf(ApplicationMessages.quitOddjobDelayDialogText$, BuildInfo.getMarketingName()));
			}
			ThreadUtils.sleep(750);

			// The launcher service is stopped first, before OS integration, the port server and
			// the caches are released.
			LauncherService.shutdown();

			if (OperatingSystem.isWindows()) {
				OsIntegration.releaseDde();
			} else if (OperatingSystem.isMac()) {
				MacAppHandler.disableFileOpening();
			}
			
			ArgumentPortService.stopServer();

			MetaCompoundManager.clear();
			Activation.shutdown();
			AutoSaveCache.shutdown();
			cleanTempFiles();
			Prefs.save();
			CrashDetector.stop();
			LibraryDatabase.getInstance().shutdown();
			
			Log.logObject( StringUtils2.centerWithChar(" Exiting " + BuildInfo.getMarketingName() + " ", '*'));
			// The exit banner is the last message recorded; the recorders are cleared after it.
			Log.clearRecorders();

			handle.close();
			
			// JavaFX exits last, after the progress handle is closed; the finally block then ends
			// the VM either way.
			JavaFX.shutdown();
		}
		catch (Throwable e)
		{
			Log.logObjectWithThrowable("Unexpected error while shutting down: ", e);
			Log.logObject("Shutting down uncleanly.");
			clean = false;
		}
		finally {
			System.exit(clean ? 0 : 1);
		}
	}

	public static String getOutput()
	{
		// Returns whatever has been recorded since main last cleared the buffer.
		return outputBuffer.getContents();
	}
	
	private static void doNothing() {
	}
	
	private static void configureNativeLibraries()
	{
		// Selects netlib implementations through system properties: the pure-Java F2j classes on
		// Windows and Linux, and the system's native libraries on macOS. Other systems get no
		// properties. Runs before the launcher service and the library task start.
		switch (OperatingSystem.current())
		{
		case WINDOWS:
		case LINUX:
			System.setProperty("com.github.fommil.netlib.BLAS", "com.github.fommil.netlib.F2jBLAS");
			System.setProperty("com.github.fommil.netlib.LAPACK", "com.github.fommil.netlib.F2jLAPACK");
			System.setProperty("com.github.fommil.netlib.ARPACK", "com.github.fommil.netlib.F2jARPACK");
			break;

		case MAC:
			Log.logObject("jniLibrary for native BLAS/LAPACK = " + JniNamer.getJniName("netlib-native_system"));
			System.setProperty("com.github.fommil.netlib.BLAS", "com.github.fommil.netlib.NativeSystemBLAS");
			System.setProperty("com.github.fommil.netlib.LAPACK", "com.github.fommil.netlib.NativeSystemLAPACK");
			System.setProperty("com.github.fommil.netlib.ARPACK", "com.github.fommil.netlib.NativeSystemARPACK");
			break;
			
		default: // do nothing, don't declare these properties by default
		}
	}

	private static void checkUserProfile()
	{
		// On failure an error dialog is shown and the process exits with status 1, before
		// preferences or JavaFX are touched.
		boolean status = AppPaths.initProfileLocation();

		if (!status)
		{
			Dialogs.showErrorDialog(ApplicationMessages.startupUserProfileErrorMsg$, ApplicationMessages.startupUserProfileErrorTitle$, true);
			System.exit(1);
		}
	}

	/**
	 * Exits with an error dialog when the running Java version is numerically
	 * lower than the version required by the build.
	 */
	private static void checkJavaVersion()
	{
		// Numeric comparison; see the example at the checkJavaVersion call in main.
		if (StringUtils2.compareVersions(System.getProperty("java.version"), BuildInfo.getFormatVersion()) < 0)
		{
			Splash.dismiss();

			Dialogs.showErrorDialog(ApplicationMessages.printf(ApplicationMessages.startupWrongJavaVersionText$, BuildInfo.getFullDescription()),
					ApplicationMessages.startupWrongJavaVersionTitle$, true);
			System.exit(1);
		}
	}

	private static void forwardArguments(String[] args)
	{
		if (ArgumentPortService.forwardArguments(args))
		{
			Log.logObject("exiting 1");
			System.exit(0);
		}
		else
		{
			// If this instance cannot open its own server, forwarding is tried once more. Only
			// when both attempts fail is an error shown and the process exited with status 1. The
			// log messages "exiting 1" to "exiting 3" tell the three outcomes apart.
			if (!ArgumentPortService.startServer())
			{
				// try forwarding once more before giving up:
				Log.logObject("trying ArgumentPortService.sendArgumentsToOtherVM a second time");
				if (ArgumentPortService.forwardArguments(args))
				{
					Log.logObject("exiting 2");
					System.exit(0);
				}
				else
				{
					Splash.dismiss();
					Dialogs.showErrorDialog(ApplicationMessages.startupCantStartPortServText$, ApplicationMessages.startupCantStartPortServTitle$, true);
					Log.logObject("exiting 3");
					System.exit(1);
				}
			}
		}
	}

	private static void runPlatformStartup()
	{
		// let the platform's integration do its thing:
		final OperatingSystem os = OperatingSystem.current();
		// Only Windows and Linux have integration steps; other systems do nothing here.
		switch (os)
		{
		case WINDOWS:
			OsIntegration.init();
			break;

		case LINUX:
			LinuxIntegration.initialize();
			break;

		default:
			break;
		}
	}

	private static boolean restoreSessions()
	{
		boolean restoreFlag = false;

		List<LauncherService.ServiceTask> tasks = loadAutosaveSessions();
		// When autosaved data exists, the splash is dismissed, the user is told, and each document
		// is reopened. The true result then makes main skip command-line tasks.
		if (! tasks.isEmpty())
		{
			Splash.dismiss();
			MessageDialog.showInfo(null, ApplicationMessages.startupRestoreSessionText$, ApplicationMessages.startupRestoreSessionTitle$, false);
			for (LauncherService.ServiceTask task : tasks)
			{
				task.schedule();
			}
			restoreFlag = true;
		}
		return restoreFlag;
	}
	
	private static List<LauncherService.ServiceTask> loadAutosaveSessions()
	{
		List<LauncherService.ServiceTask> tasks = Lists.newLinkedList();
		Set<Path> srcFiles = Sets.newHashSet();
		// Each cache entry becomes one launcher for its tool. The launcher opens the autosaved
		// file with the original document location, marks the document as needing a save, and sets
		// delete.opened.file. Example: two autosaved simulations give two SimulatorLauncher tasks.
		for (AutoSaveCache.CacheKey key : AutoSaveCache.keys())
		{
			AutoSaveCache.CacheEntry entry = AutoSaveCache.get(key);
			Path srcPath = entry.file;
			
			DocumentState.DocumentLocation info = entry.info;
			srcFiles.add(srcPath);
		
			LaunchTask task = null;
			switch (key.tool)
			{
			case PROFILER:
				task = new ProfilerLauncher(new CompSelectionOptions(ImmutableMap.of("opened.file", srcPath, "document.file", info, "save.needed", true, "delete.opened.file", true)));
				break;
			case PROCESSOR:
				task = new ProcessorLauncher(new CnxModelOptions(ImmutableMap.of("opened.file", srcPath, "document.file", info, "save.needed", true, "delete.opened.file", true)));
				break;
			case CUSTOMIZER:
				task = new CustomizerLauncher(new CompoundOptions(ImmutableMap.of("opened.file", srcPath, "document.file", info, "save.needed", true, "delete.opened.file", true)));
				break;
			case SIMULATOR:
				task = new SimulatorLauncher(new SimulationOptions(ImmutableMap.of("opened.file", srcPath, "document.file", info, "save.needed", true, "delete.opened.file", true)));
				break;
				
			// An entry for these tools is treated as invalid. The IllegalStateException reaches
			// main's catch and ends start-up.
			case LAUNCHER:
			case LIBMAN:
			case REFEDITOR:
			case PREFMAN:
				throw new IllegalStateException("found autosave data for " + key.tool);
			}
			tasks.add(task);
		}
		
		// The cache is cleared only after every entry has a task, so the same sessions are not
		// offered on the next start. If an entry throws above, nothing is cleared.
		AutoSaveCache.clear();
		return ImmutableList.copyOf(tasks);
	}

	private static void warmUpCaches()
	{
		// Builds the modules on the FX thread and waits for that to finish. Disposal is queued
		// with runLater, so it runs in a later FX turn after construction, and ends with a
		// garbage-collection request.
		FxThread.runNowOrWait(() ->
		{
			// create one instance of each module, then dispose of them again:
			ProfilerWindow instance1 = new ProfilerWindow();
			ProcessorModule instance2 = new ProcessorModule();
			LibmanModule instance3 = new LibmanModule();
			CustomizerController instance4 = new CustomizerController();
			Simulator instance5 = new Simulator();

			FxThread.runLater(() -> {
				instance1.dispose();
				instance2.dispose();
				instance3.dispose();
				instance4.dispose();
				instance5.dispose();
				System.gc();
			});
		});
	}

	private static void parseCommandLine(String[] args)
	{
		if (OperatingSystem.isMac()) {
			// drop the -psn arguments passed by macOS:
			String[] originalArgs = args;
			// Example: on macOS {"-psn_0_1", "a.file"} becomes {"a.file"}; the remaining arguments
			// keep their order.
			args = Arrays.stream(args).filter(arg -> ! arg.startsWith("-psn")).collect(Collectors.toList()).toArray(new String[0]);
			
			if (! Arrays.equals(originalArgs, args)) {
				Log.logObject("Skipping odd macOS native arguments:");
				Log.logObject("   " + Arrays.toString(originalArgs) + " -> " + Arrays.toString(args));
			}
		}
			
		// A null result means the arguments could not be parsed; an empty list means nothing was
		// requested.
		List<LaunchTask> tasks = CommandParser.parseCommands(args);

		String formatString = Joiner.on(' ').join(args);
		Log.logObject("[java commandline: '" + formatString + "']");

		if (tasks != null)
		{
			for (LaunchTask task : tasks)
			{
				task.schedule();
			}
		}
		else
		{
			Log.logObject("ERROR: couldn't parse java args: " + formatString);
			showCommandLineError();
			// Exits before tasks.isEmpty below, which relies on tasks being non-null.
			System.exit(1);
		}

		boolean tasksEmpty = tasks.isEmpty();
		
		if (OperatingSystem.isMac() && MacAppHandler.hasOpenedFiles()) { // a file open from macOS is pending
			tasksEmpty = false;
		}

		// default behavior of showing the launcher app:
		if (tasksEmpty)
		{
			// The launcher app opens only when no task was parsed and macOS has no opened file
			// pending.
			LauncherAppLauncher launcherAppLauncher = new LauncherAppLauncher();
			launcherAppLauncher.schedule();
		}
	}

	private static void reportCorruptFiles(String description)
	{
		// The splash is dismissed before the modal error dialog, as in the other fatal start-up
		// paths.
		Splash.dismiss();
		// A blank description skips the log line, but the dialog is still shown and the process
		// still exits with status 1.
		if (!StringUtils2.isBlank(description))
		{
			Log.logObject("ERROR:  corrupt or missing '" + description + "'");
		}
		Dialogs.showErrorDialog(ApplicationMessages.startupAppFilesCorruptText$, ApplicationMessages.startupAppFilesCorruptTitle$, true);

		System.exit(1);
	}

	private static void cleanTempFiles()
	{
		try
		{
			// The application's temp directory is removed only when it exists and is not the
			// system temp directory itself. The exists check comes first because isSameFile can
			// throw for a missing path.
			java.nio.file.Path current = FileUtils.getTempDirectory(false);
			java.nio.file.Path temp = Paths.get(System.getProperty("java.io.tmpdir"));

			if (java.nio.file.Files.exists(current) && !java.nio.file.Files.isSameFile(current, temp))
			{
				FileUtils.deleteDirectory(current);
			}

			java.nio.file.Path parent = current.getParent();

			if (parent != null)
			{
				if (java.nio.file.Files.exists(parent))
				{
					// deleteIfExists removes the parent only when it is empty. A non-empty parent
					// throws DirectoryNotEmptyException, which is ignored below.
					java.nio.file.Files.deleteIfExists(parent);
				}
			}
		}
		catch (DirectoryNotEmptyException e)
		{
			// harmless
		}
		catch (IOException e)
		{
			Log.logObjectWithThrowable("Unexpected error during shutdown:", e);
		}
	}

	private static void showCommandLineError()
	{
		String info = CommandParser.getUsage();

		Splash.dismiss();
		MessageDialog.showMessage(null, info,
				ApplicationMessages.printf(ApplicationMessages.startupWrongCMDLineTitle$, BuildInfo.getMarketingName()),
				MessageDialog.warningIcon, false);
	}
	
	/**
	 * The whole research-mode run: the raw arguments, without the macOS filtering of
	 * parseCommandLine, go to ArgumentChecks between log banners. Then shutdown(false) exits the
	 * VM without a progress dialog. Any failure prints the throwable and exits with status 1,
	 * skipping shutdown's cleanup.
	 */
	private static void runResearchCode(String[] args)
	{
		try
		{
			Splash.dismiss();
			
			Log.logObject(StringUtils2.centerWithDashes(null));
			Log.logObject(StringUtils2.centerWithDashes(null));

			Log.logObject(StringUtils2.centerWithDashes(" Starting Research Code "));
			Log.logBlankLine();
			ArgumentChecks.checkArgs(args);
			Log.logBlankLine();
			Log.logObject(StringUtils2.centerWithDashes(" Finished Research Code "));
			Log.logObject(StringUtils2.centerWithDashes(null));
			Log.logObject(StringUtils2.centerWithDashes(null));

			Startup.shutdown(false);
		}
		catch (Throwable e)
		{
			Log.printThrowable(e);
			System.exit(1);
		}
	}
}
