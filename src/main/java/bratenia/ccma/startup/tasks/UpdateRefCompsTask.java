package bratenia.ccma.startup.tasks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.utils.fxthread.BackgroundTask;

/**
 * UpdateRefCompsTask - check and import new reference packs 
 */
public class UpdateRefCompsTask extends BackgroundTask {

	/** The managed stage instance. */
	private final ManagedStage owner;

	/** True if the user requested the check. */
	private final boolean interactive;

	
	
	/**
	 * Constructs a new instance.
	 */
	public UpdateRefCompsTask(final ManagedStage owner, final boolean interactive) {
		super(false, false);
		this.owner = owner;
		this.interactive = interactive;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		super.run();

		// Match against the most recently checked pack version
		final double lastVersion = Prefs.getDouble("platform.library.refcomps.updatecheck");
		final double currentVersion = 11.0;
		final boolean alreadyChecked = lastVersion >= currentVersion;
		
		// Check when requested by the user, or when there are no current packs
		// and this version has not been checked yet
		final boolean proceed = interactive || !(ReferencePacks.hasCurrentPacks() || alreadyChecked);
		
		// Check if a new version could be available
		boolean imported = true;
		if (proceed) {
			// Ask if new reference packs should be imported
			imported = confirmUpdate();
		}
		
		// Indicate that the check has been performed
		if (imported) {
			// The value is never lowered, so a stored version newer than 11.0 is kept.
			Prefs.setDouble("platform.library.refcomps.updatecheck", Math.max(lastVersion, currentVersion));
		}
	}
	
	/**
	 * Returns false only when a confirmed import fails, so the check can be offered again next
	 * time.
	 */
	private final boolean confirmUpdate() {
		// Declining the import still counts as a completed check
		boolean success = true;

		// Dialog caption
        final int version = 11;
		final String text = CommonMessages.printf(
				CommonMessages.pluralize(CommonMessages.updateRefCompsConfirmDialogText$, interactive), 
				version,
				"https://www.examplesoft.example/compounds");
		
		// Show message
		final boolean confirmed = MessageDialog.askQuestion(
				owner, 
				text,
				CommonMessages.pluralize(CommonMessages.updateRefCompsConfirmDialogSummary$, interactive),
						    false) == MessageDialog.yesButtonName;
		
		// Do the import
		if (confirmed) {
			final String progressText = CommonMessages.updateRefCompsDelayDialogText$;
		    // A null owner creates a progress dialog with no parent stage.
		    final ProgressHandle handle = (owner == null) 
		    		? ProgressHandle.create(progressText, ProgressHandle.CancelMode.CANCEL, true) 
		    				: ProgressHandle.create(progressText, owner, ProgressHandle.CancelMode.CANCEL, true);
			try {
				// Reset before the import so that an exception thrown by it still reaches the
				// error dialog in the finally block with success false.
				success = false;
				success = ReferencePacks.importReferencePacks(
						handle.getCancelHandler(), 
						handle.getProgressSource(),
						null);
			} finally {
				// Cleanup
				handle.close();
				if (!success) {
					Dialogs.showErrorDialog(
							owner, 
							CommonMessages.updateRefCompsErrorDialogText$, 
							CommonMessages.updateRefCompsErrorDialogTitle$, 
							true);
				}
			}
		}
		
		return success;
	}
}
