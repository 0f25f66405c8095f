/*
 * Starts the JavaFX runtime on a background daemon thread and blocks the caller until the toolkit
 * has built this Application and run start, or until launching has failed. The caller holds lock
 * while waiting. start publishes instance and signals initialized from the FX thread, so a
 * non-null instance is what isInitialized reports as a finished start-up. Before launching it
 * chooses Prism rendering settings from system properties, the environment and preferences, so
 * Prefs must already be loaded. A failure shows a plain AWT dialog with the stack trace and exits.
 * A success appends a scaling stylesheet once, and getStylesheets hands that list out as a copy.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.sun.prism.GraphicsPipeline;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import proguard.annotation.Keep;

@Keep
public final class JavaFX extends Application
{
	/**
	 * Mutable list: applyUiScaling appends a file URL to it after launch, so callers should read
	 * it through getStylesheets.
	 */
	private static final List<String> STYLESHEETS = Lists.newArrayList("/css/oddjob.css");
	
	/**
	 * Set only in start, under lock; non-null means the toolkit has finished starting.
	 */
	private static JavaFX instance = null;
	
	private static final Lock lock = new ReentrantLock();
	
	/**
	 * Signalled by start on success and by the launch thread on failure; launch waits on it.
	 */
	private static final Condition initialized = lock.newCondition();
	
	/**
	 * Guards applyUiScaling so the stylesheet is added at most once per process.
	 */
	private static AtomicBoolean uiScalingApplied = new AtomicBoolean(false);

	public JavaFX()
	{
		// The toolkit builds this class reflectively before start runs, while instance is still
		// null, so a later direct call fails this check.
		Preconditions.checkState(! isInitialized(), "Must not call constructor on its own!");
		
		// set the application name used by the native toolkit:
		Platform.runLater(() -> {
			com.sun.glass.ui.Application.GetApplication().setName(BuildInfo.getMarketingName());
		});
	}

	@Override
	public void start(Stage stage)
	{
		lock.lock();
		try
		{
			instance = this;
			// start runs on the FX application thread, so this raises that thread's priority for
			// the whole session.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			setUserAgentStylesheet(STYLESHEET_MODENA);

			// The caller is waiting in awaitUninterruptibly with the lock released; it wakes once
			// the unlock below lets it reacquire the lock.
			initialized.signal();
		}
		finally
		{
			lock.unlock();
		}
	}

	public static void launch()
	{
		try
		{
			// Checked before locking. A second call after a successful start lands in the catch
			// below, which shows the failure dialog and exits.
			Preconditions.checkState(!isInitialized(), "Cannot initialize JavaFX again!\nBe sure GraphicsThread checks are not performed before Startup calls this method.\n");
			lock.lock();
			
			// One-element array so the anonymous thread can hand its failure back; it is written
			// and read around the same lock.
			final Throwable[] failure = new Throwable[] { null };

			/*
			 * launch in a separate daemon thread, since Application.launch
			 * blocks until the application exits
			 */
			new NamedThread("jfxapp-launch-thread")
			{
				{
					// Daemon, so this thread, which stays inside Application.launch for the whole
					// session, never keeps the VM alive.
					setDaemon(true);
				}

				@Override
				public void run()
				{
					try
					{
						// Vsync is turned off only when no value has already been set for it.
						if (System.getProperty("prism.vsync") == null)
						{
							System.setProperty("prism.vsync", Boolean.FALSE.toString());
						}
						// software rendering is used over remote desktop unless prism.order was set explicitly
						boolean remoteDesktop = OperatingSystem.isWindows() && System.getenv("sessionname") != null && System.getenv("sessionname").contains("RDP");
						boolean disableHwAccel = ! Prefs.getBoolean("platform.javafx.hwaccel.allow");
						boolean prismOrderOverriden = System.getProperty("prism.order") != null;
						// If the preference disallows hardware acceleration, "sw" is forced even
						// over an explicit prism.order. Otherwise "sw" is chosen only for an RDP
						// session without one. Example: acceleration allowed, RDP, prism.order=d3d
						// leaves d3d in place.
						if (disableHwAccel || !prismOrderOverriden && remoteDesktop) {
							System.setProperty("prism.order", "sw");
							if (disableHwAccel && prismOrderOverriden) {
								Log.logObject("WARNING: prism.order was overriden because PlatformPrefs.ALLOW_JAVAFX_HW_ACCELERATION is forcing software rendering.");
							}
						}

						Platform.setImplicitExit(false); // keep the javafx
														 // runtime alive when
														 // the last window closes
						Application.launch(JavaFX.class);
					}
					catch (Throwable e)
					{
						// The error is stored and the waiting caller is woken under the lock, so
						// it sees failure[0] and stops waiting.
						failure[0] = e;
						lock.lock();
						try {
							initialized.signal();
						} finally {
							lock.unlock();
						}
					}
				}
			}.start();

			// The loop also absorbs spurious wakeups. start cannot signal before this wait begins,
			// because it needs the lock this thread holds until it awaits.
			while (instance == null && failure[0] == null)
			{
				initialized.awaitUninterruptibly();
			}
			
			if (failure[0] != null) {
				throw new RuntimeException(failure[0]);
			}
		}
		catch (Throwable e)
		{
			// JavaFX is unusable here, so the report uses AWT. The modal dialog blocks until it is
			// closed, then the process exits with status 1.
			InitFailureDialog.showInitFailureDialog(e);

			System.exit(1);
		}
		finally
		{
			lock.unlock();
		}
		// Reached only after a successful start, since each failure path above exits.
		applyUiScaling();
	}

	public static boolean isInitialized()
	{
		lock.lock();
		try
		{
			// Read under the same lock that start writes it under.
			return instance != null;
		}
		finally
		{
			lock.unlock();
		}
	}

	public static void shutdown()
	{
		Platform.exit();
	}

	public static List<String> getStylesheets()
	{
		return new ArrayList<String>(STYLESHEETS);
	}

	public static String getVersionInfo()
	{
		String stylesheet = getUserAgentStylesheet();
		GraphicsPipeline pipeline = GraphicsPipeline.getPipeline();

		// Each part is left out when its source is null, e.g. "JavaFX <version>, MODENA" when no
		// pipeline exists yet.
		return "JavaFX " + System.getProperty("javafx.version") + (stylesheet == null ? "" : ", " + stylesheet)
				+ (pipeline == null ? "" : ", " + pipeline.getClass().getSimpleName());
	}
	
	private static void applyUiScaling() {
		// A second call throws IllegalStateException; getAndSet marks scaling as applied even if
		// writing the file fails below.
		Preconditions.checkState(!uiScalingApplied.getAndSet(true), "ui scaling may only be applied once!");
		
		// Scaling works through the root font size. With a scale of 1.5, every em-based size in
		// the other stylesheets grows by half. A scale of exactly 1 adds nothing.
		if (UiScale.SCALE != 1) {
			try {
				java.nio.file.Path stylePath = FileUtils.createTempPath("ui-scaling-css");
				FileUtils.writeFile(stylePath, null, StringUtils2.format(".root {"
						+ " -fx-font-size: %fem;"
				      + " }", UiScale.SCALE));
	
				// The temp CSS file is added as a file URL string next to the classpath
				// stylesheet. A write failure is only logged and leaves the default size.
				STYLESHEETS.add(stylePath.toAbsolutePath().toUri().toURL().toExternalForm());
			} catch (IOException e) {
				Log.logObjectWithThrowable("ERROR encountered writing out ui scaling css file: ", e);
			}
		}
	}

	private static class InitFailureDialog
	{
		private static void showInitFailureDialog(Throwable error)
		{
			Preconditions.checkNotNull(error);
			Log.logObjectWithThrowable("Error encountered during JavaFX initialization: ", error);

			// The true argument makes the dialog modal, so setVisible(true) at the end blocks the
			// caller until the dialog is hidden.
			Dialog d = new Dialog((Dialog) null, ApplicationMessages.javaFXInitFailedDialogTitle$, true);

			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			d.setLayout(gbl);

			gbc.insets = new Insets(15, 20, 20, 20);
			Panel controlPanel = new Panel(new GridBagLayout());
			d.add(controlPanel, gbc);

			// REMAINDER puts each following component on its own row. The constraints object is
			// reused, so fields not reset below carry over to later components.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(0, 20, 0, 20);
			gbc.anchor = GridBagConstraints.WEST;
			controlPanel.add(new Label(ApplicationMessages.javaFXInitFailedDialogLine1$), gbc);
			controlPanel.add(new Label(ApplicationMessages.printf(ApplicationMessages.javaFXInitFailedDialogLine2$, BuildInfo.getSupportEmail())),
					gbc);

			StringWriter stringWriter = new StringWriter();
			try (PrintWriter writer = new PrintWriter(stringWriter)) {
				error.printStackTrace(writer);
			}
			String message = ApplicationMessages.printf("Error encountered initializing JavaFX in %s:\n\n", BuildInfo.getFullDescription());

			TextArea errorDisplay = new TextArea(message + stringWriter.toString());
			errorDisplay.setEditable(false);
			errorDisplay.setColumns(60);
			errorDisplay.setRows(6);
			gbc.insets = new Insets(10, 20, 0, 20);
			controlPanel.add(errorDisplay, gbc);

			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(15, 20, 0, 20);
			Button closeButton = new Button(ApplicationMessages.javaFXInitFailedDialogCloseButton$);
			// Hiding the dialog, whether by this button or by closing the window, is what returns
			// control to launch.
			closeButton.addActionListener(e -> d.setVisible(false));
			controlPanel.add(closeButton, gbc);

			d.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					d.setVisible(false);
				}
			});

			d.pack();
			d.setLocationRelativeTo(null);
			d.setVisible(true);
		}
	}
}
