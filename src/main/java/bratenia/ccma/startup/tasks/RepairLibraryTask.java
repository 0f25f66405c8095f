package bratenia.ccma.startup.tasks;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launchers.StartupTask;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.application.launchers.HelpTask;
import bratenia.ccma.core.ui.console.Console;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Offers to repair the compound library by removing the reference packs and the
 * library database and then initializing the library again.
 */
public class RepairLibraryTask extends BackgroundTask {

		
	public RepairLibraryTask() {
		super(false, false);
	}	
	
	@Override
	public final void run() {
		super.run();
		
		// Hide the launcher while the repair dialog is shown
		LauncherService.hideLauncher();

		// Start a new console session
		Console.newSession();
		
		try {			
			// Use a loop so the user can come back to the dialog
			while (true) {
				// Show the dialog
				final RepairLibraryDialog dialog = new RepairLibraryDialog();
				final String result = dialog.show().getResult();
				final boolean cancelled = dialog.isCancelled();
				// A null result together with cancelled means the cancel button was pressed. A
				// null result without cancelled means the save-log button was pressed.
				final boolean quit = result == null && cancelled;
				final boolean readmore = result == null && !cancelled;
				
				if (quit) {
					// Start the launcher
					LauncherService.postTask(new StartupTask(), true);
					
					// Terminate this task
					break;
				} else if (readmore) {
					LauncherService.postTask(new HelpTask(null, HelpTask.HelpSource.LOCAL), true);
				} else {				
					// Remove reference library packs
			        final Path libraryDir = AppPaths.getLibraryDir();
			        for (final Path libraryPackDir : ReferencePacks.listNumberedDirs(libraryDir)) {
			        	// Removes each numbered reference pack directory under the library
			        	// directory before the database is removed.
			        	FileUtils.deleteRecursively(libraryDir.resolve(libraryPackDir));
			        }
			
			        // Remove the library database
			        FileUtils.deleteRecursively(AppPaths.getLibraryDbDir(true));

			        // Rebuild the library database; show the dialog again on failure
			        if (initializeLibrary()) {
			        	break;
			        }
				}
			}
        } catch (final Throwable th) {
        	// Report error
            ErrorHandler2.reportError(th, Thread.currentThread());
            
            // Show the launcher
            LauncherService.postTask(new StartupTask(), true);
        }
	}
	
    private boolean initializeLibrary() {
        final ProgressHandle handle = ProgressHandle.create(CommonMessages.repairLibDirDelayDialogText$);
        final LibraryDatabase.State result;
        try {
        	// The progress dialog is closed even when initialization throws. The exception then
        	// reaches the catch block in run.
        	result = LibraryDatabase.getInstance().initialize();
        } finally {
        	handle.close();
        }
        
        // Display a warning if the library DB could not be initialized
        if (result == LibraryDatabase.State.OK) {
        	Log.logObject("Compound library initialized successfully.");
        } else {
        	MessageDialog.showMessage(
        			null, 
        			CommonMessages.repairLibDirInitErrorText$, 
        			CommonMessages.repairLibDirInitErrorTitle$, 
        			MessageDialog.warningIcon, 
        			true);
        }
		
        return result == LibraryDatabase.State.OK;
    }

	/**
	 * Not a really generalized dialog just for library updates
	 */
	private static class RepairLibraryDialog extends ButtonDialog<String> {
		
        private TextFlow explanation;
        private MnemonicButton saveLogButton;
		private MnemonicButton acceptButton;
		private MnemonicButton cancelButton;
        		
		/**
		 * Constructs a new instance.
		 */
		public RepairLibraryDialog() {
			super(
					null, 
					CommonMessages.repairLibDirDialogTitle$, 
					null, 
					false, 
					false);
		}

        /* (non-Javadoc)
         * @see ButtonDialog#buildContent()
         */
        @Override
        protected Region buildContent() {
    		// Build action buttons
            saveLogButton = addButton(
            		CommonMessages.repairLibDirSaveLogButtonText$, 
            		CommonMessages.repairLibDirSaveLogToolTipText$, 
            		ButtonType.CUSTOM_LEFT);
            acceptButton = addButton(
            		CommonMessages.repairLibDirAcceptButtonText$, 
            		CommonMessages.repairLibDirAcceptToolTipText$, 
            		ButtonType.OK);
            cancelButton = addButton(
            		CommonMessages.repairLibDirCancelButtonText$, 
            		CommonMessages.repairLibDirCancelToolTipText$, 
            		ButtonType.CANCEL);
            acceptButton.setDefaultButton(false);
            // Cancel is the default button, so pressing Enter does not start the destructive
            // repair.
            cancelButton.setDefaultButton(true);
            cancelButton.requestFocus();
            
            // Build explanation text
            explanation = MarkupText.toTextFlow(CommonMessages.repairLibDirExplanationText$);
            explanation.setMaxWidth(UiScale.scale(34));

            // Assemble dialog
            final VBox content = new VBox();
            content.setPadding(new Insets(UiScale.scale(1), UiScale.scale(1), 0, UiScale.scale(1)));
            content.getChildren().setAll(explanation);
            
            // Hide the button bar
            getButtonBar().setVisible(false);
            
            return content;
        }

		/* (non-Javadoc)
		 * @see ButtonDialog#onButtonPressed(javafx.scene.control.ButtonBase)
		 */
		@Override
		protected void onButtonPressed(final ButtonBase button) {
			// The save-log button reports the same result as read more: a null result closed
			// without the cancelled flag.
			if (button == saveLogButton) {
				setResult(null);
				close(false);
			} else if (button == cancelButton) {
				setResult(null);
				close(true);
			} else if (button == acceptButton) {
				final String answer = "repair";
		        setResult(answer);                
				close(false);
			} else {
				// Only the three buttons added in buildContent are expected here.
				throw new IllegalStateException();
			}
		}
	}
}
