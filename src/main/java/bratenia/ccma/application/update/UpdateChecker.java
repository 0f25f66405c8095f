package bratenia.ccma.application.update;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Runs update-checking logic
 */
public final class UpdateChecker extends BackgroundTask
{
	/**
	 * This is shared by every instance and is guarded by the class lock. It keeps the automatic
	 * and manual checks from overlapping.
	 */
	private static boolean running = false;

	private final ModuleBase source;

	public UpdateChecker(
			final ModuleBase source )
	{
		super( false, false );
		this.source = source;
	}

	@Override
	public void run()
	{
		super.run();
		FxThread.assertThread( false );

		/*
		 * Only one instance at a time please.
		 */
		synchronized( UpdateChecker.class ) {
			if ( running ) {
				Log.logFormat( "WARNING: skipped %s because one is already running.\n", getClass().getSimpleName() );
				return;
			}
			// The flag is set inside the lock, so two threads cannot both pass the check. It is
			// cleared in the finally block below.
			running = true;
		}

		/*
		 * If no source module we are running automatically and we don't show a progress handle. Otherwise create a progress handle in a dialog. Once the
		 * task is done, close it.
		 */
		boolean automatic = source == null;
		// Automatic checks use the empty handle, so closing it needs no null checks. Only
		// interactive checks show progress.
		ProgressHandle progress = automatic ? ProgressHandle.EMPTY : ProgressHandle
				.create( ApplicationMessages.checkUpdatesCommandDelayDialogText$, source.getWindow() );

		try {
			performCheck( progress );

		} finally {
			// Closing the handle again after the code below has closed it is expected to be
			// harmless. The code below closes it before showing a dialog.
			progress.close();

			synchronized( UpdateChecker.class ) {
				running = false;
			}
		}

	}

	private void performCheck(
			final ProgressHandle progress )
	{
		/*
		 * Determine if interactive from presence of module.
		 */
		boolean interactive = source != null;
		ModuleStage owner = source == null ? null : source.getWindow();

		/*
		 * Make sure the update catalog is ready to go. It is disabled when using the internal updater.
		 */
		Activation activation = Activation.getInstance();
		// This must be set before either update is read from the catalog.
		UpdateChecker2.loadUpdates( !activation.isInternalUpdater() );

		UpdateInfo major = UpdateChecker2.findLatestUpgrade();

		/*
		 * First check if a minor update is available and was not ignored before (unless interactive). If so, show it.
		 */
		UpdateInfo minor = UpdateChecker2.findLatestUpdate();
		boolean minorUpdateShown = false;
		if ( minor != null ) {
			SortedSet<UUID> ignored = UpdateChecker.loadIgnoredUpdates();
			boolean ignore = ignored.contains( minor.getUuid() );

			// Interactive checks show the minor update even when it was ignored before. Ignoring
			// only silences automatic checks.
			if ( interactive || !ignore ) {
				progress.close();

				/*
				 * Show it and see if user wants to explicitly ignore. In that case we add the UUID to the list of ignored UUIDs.
				 */
				boolean ignoreplease = MinorUpdateDialog.showDialog( owner, minor );
				if ( ignoreplease ) {
					ignored.add( minor.getUuid() );
					UpdateChecker.saveIgnoredUpdates( ignored );
					Log.logObject( "Ignoring the Update '" + minor.getUuid() + "' in future automatic checks." );
				}
				minorUpdateShown = true;
			}
		}

		/*
		 * If no minor update was shown, check the major update. We show it when more than 30 days passed since we last showed one, when its license
		 * version is newer than the last one shown, or when interactive.
		 */
		boolean showedMajor = false;
		// Once a minor dialog has appeared, the major one is left for a later check, so the user
		// never sees two update dialogs in one run.
		if ( major != null && !minorUpdateShown ) {
			int latestVersionAvailable = major.getLicense();
			long[] ts = UpdateChecker.loadLastMajorUpdate();
			// 30 days is 30 × 86,400,000 ms, which is 2,592,000,000 ms. The L suffix keeps the
			// product in long arithmetic. The default timestamp of 0 makes remind true the first
			// time.
			boolean remind = System.currentTimeMillis() > ts[ 0 ] + 30 * 86400000L;			// 30 days
			// A stored version of 0, which is the default, is always older, because UpdateInfo
			// requires a license greater than 0.
			boolean newerVersion = ts[ 1 ] < latestVersionAvailable;

			if ( remind || newerVersion || interactive ) {
				progress.close();
				MajorUpdateDialog.show( owner, major );

				/*
				 * Save now as the new last version checked and update time.
				 */
				showedMajor = true;
				// This is saved only after the dialog has been shown, so a failure before that
				// point leads to another reminder.
				UpdateChecker.saveLastMajorUpdate( System.currentTimeMillis(), latestVersionAvailable );
			}
		}

		/*
		 * If interactive call and we showed none dialogs above, tell user there are no updates
		 */
		if ( interactive && !minorUpdateShown && !showedMajor ) {
			progress.close();
			MessageDialog.showMessage( source.getWindow(), ApplicationMessages.checkUpdatesCommandNoUpdatesDialogText$,
					ApplicationMessages.checkUpdatesCommandNoUpdatesDialogTitle$, MessageDialog.infoIcon, true );
		}
	}

	/**
	 * Saves the latest time and catalog's major update's license number when the user has been told there is a major update available.
	 */
	private static void saveLastMajorUpdate(
			final long timestamp,
			final int license )
	{
		// Stored as "timestamp,license", which is the format loadLastMajorUpdate splits on. For
		// example, "1700000000000,12".
		Prefs.setValue( "platform.updater.last.major", timestamp + "," + license );
	}

	/**
	 * Loads last major version shown for download and the time right before it was shown. {timestamp, version}.
	 */
	private static long[] loadLastMajorUpdate()
	{
		long[] result = new long[] {
			0, 0
		};

		/*
		 * Load the preference and split into comma-separated tokens.
		 */
		String tokens = Prefs.getString( "platform.updater.last.major" );
		// Whitespace around the comma is allowed. Anything other than exactly two tokens leaves
		// the result at {0, 0}.
		String[] split = tokens.split( "\\s*,\\s*" );

		/*
		 * Parse into timestamp and version.
		 */
		if ( split.length == 2 ) {

			try {
				long timestamp = Long.parseLong( split[ 0 ] );
				long version = Long.parseLong( split[ 1 ] );
				result[ 0 ] = timestamp;
				result[ 1 ] = version;

			} catch( NumberFormatException ex ) {
				/*
				 * Ignore
				 */
			}
		}
		return result;
	}

	/**
	 * Saves the set of UUIDs that should be ignored in future update-checks.
	 */
	private static void saveIgnoredUpdates(
			final SortedSet<UUID> updates )
	{
		/*
		 * Create the file and write all UUIDs into it, one per line.
		 */
		Path core = AppPaths.getIgnoredUpdatesFile();
		// One UUID per line, in sorted order, because the set is a TreeSet. The loader splits on
		// any whitespace, so either line separator reads back.
		StringBuffer buffer = new StringBuffer();
		for ( UUID uuid : updates ) {
			buffer.append( uuid.toString() + FileUtils.LINE_SEPARATOR );
		}

		try {
			FileUtils.writeString( core, StandardCharsets.UTF_8, buffer.toString() );

		} catch( IOException ex ) {
			// A failed write is turned into an unchecked exception. It escapes performCheck after
			// the user has already clicked ignore.
			throw new RuntimeException( ex );
		}
	}

	/**
	 * Loads the set of UUIDs that should be ignored in future update-checks
	 */
	private static SortedSet<UUID> loadIgnoredUpdates()
	{
		SortedSet<UUID> set = Sets.newTreeSet();
		Path path = AppPaths.getIgnoredUpdatesFile();

		/*
		 * Parse the file and input each UUID into the set
		 */
		try {
			String content = FileUtils.readString( path, StandardCharsets.UTF_8, 1024 * 1024 );
			// An empty or missing file can yield an empty token or an exception. Either way the
			// catch block deletes the file and starts from an empty set.
			String[] tokens = content.split( "\\s+" );
			for ( String ss : tokens ) {
				set.add( UUID.fromString( ss ) );
			}

		} catch( Throwable ex ) {
			// One bad entry throws away the whole file and every earlier ignore.
			Log.logObject( "ERROR: couldn't parse ignored updates file. Deleting it!." );
			FileUtils.delete( path );
			set = Sets.newTreeSet();
		}
		return set;
	}

	public static final void startChecking()
	{
		/*
		 * Start a new thread which never returns (lifecycle of application).
		 */
		Thread runner = new NamedThread( "Updater Thread" ) {
			@Override
			public void run()
			{
				try {
					/*
					 * Wait 4 seconds before the first check.
					 */
					ThreadUtils.sleep( 4000 );
					while ( UpdateChecker.isAutomaticCheckEnabled() ) {

						/*
						 * At the beginning of the loop we figure out how much more time we need to sleep before firing up the task, based on the
						 * last-checked time kept in preferences.
						 */
						long now = System.currentTimeMillis();
						// The next run is due 24 hours (86,400,000 ms) after the last stored
						// check. If nothing was ever stored, the value is already negative, so the
						// check runs at once.
						long next = Prefs.getLong( "platform.updater.last.checked" ) + 86400000L - now;			// 24 hours
						if ( next > 0 ) {
							ThreadUtils.sleep( next );
						}

						/*
						 * Recheck that automatic updates are still enabled, just in case the user changed it on the sleep time.
						 */
						if ( UpdateChecker.isAutomaticCheckEnabled() ) {
							UpdateChecker checker = new UpdateChecker( null );
							// This runs on the updater thread itself, not on a new one. It records
							// the check time even when the check is skipped because another one is
							// running.
							checker.run();
							Prefs.setLong( "platform.updater.last.checked", System.currentTimeMillis() );
						}
					}

				} catch( Throwable ex ) {
					// Any throwable ends the loop, so automatic checks stop until the next
					// start().
					Log.logObjectWithThrowable( "Unexpected ERROR has killed the Updater Thread: ", ex );
				}
				Log.logObject( "Quitting updater thread" );
			}
		};

		/*
		 * Make it a daemon and boot it!
		 */
		runner.setDaemon( true );
		runner.start();
	}

	private static final boolean isAutomaticCheckEnabled()
	{
		// Checked on every loop pass, so turning this off ends the thread after its current sleep.
		return Prefs.getBoolean( "platform.updater.check.automatically" );
	}
}
