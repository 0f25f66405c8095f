package bratenia.ccma.document.command;

import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

/**
 * This command can be used to close a {@link AutosaveModule}'s document.
 * It might prompt the user to save the document if necessary.
 * <p>
 * This performs the following actions:
 * <ol>
 *   <li> Prompt to save the document if required, this block will be cancelled if the user
 *        opts to cancel this operation.
 *   <li> Notify the module's listeners that the document is about to close
 *   <li> Remove the autosave cache entry of this document
 *   <li> Clear the contents of the undo history
 *   <li> Log that the document is being closed.
 *   <li> Reset the document state and close the document (particular module specialization)
 *   <li> Clear the document state
 *   <li> Notify the module's listeners that the document was closed
 * </ol>
 * This command does not fire a {@link AutosaveModule#notifyFileChanged} event.
 * <p>
 * <strong>Note:</strong> This command must run in the background.
 */
public abstract class CloseDocumentCommand extends BackgroundTask {

    //----------------------------------------------------------------------

    private final AutosaveModule module;
    private final boolean promptOnClose;

    //======================================================================

    /**
     * Create this {@link Command} on a particular module
     * @param module the module whose document is to be closed
     * @param promptOnClose whether or not to prompt the person if there are non-saved changes
     */
    public CloseDocumentCommand(AutosaveModule module, boolean promptOnClose) {
        super(false, false);
        if (module == null) { //  Ensure the required parameters are set
            throw new IllegalArgumentException();
        }
        this.module = module;
        this.promptOnClose = promptOnClose;
    }

    //======================================================================

    /**
     * Perform the given {@link Command}
     */
    @Override
    public void run() {

        super.run();
        FxThread.assertThread(false);
        DocumentState state = module.getDocumentState();

        // Enter the modal state for this command
        String dialogName = getClass().getName();
        // The modal state is entered before any prompt and is always ended in the finally block,
        // even when cancelled or on an exception. The dialog name is the runtime class name, so
        // subclasses get distinct names.
        state.beginModal(dialogName);
        try {

            // Maybe prompt to save if things were changed
            if (!isCancelled() && shouldPrompt()) {
                // This may set the cancelled flag. Each later step checks isCancelled() again, so
                // a cancel here skips every later step, including the edit start and end
                // notifications.
                promptSaveBeforeClose();
            }

            // Notify the listeners before closing
            if (!isCancelled()) {
                module.notifyEditStart();
            }

            // Drop the autosave cache entry of this document
            if (!isCancelled()) {
                // The key must match the one AutosaveCommand used for put (module id plus
                // hashCode), or the entry would stay in the cache.
                AutoSaveCache.remove(new AutoSaveCache.CacheKey(module.getModuleId(), module.hashCode()));
            }

            // Invalidate the history associated with this module (otherwise we leak memory...)
            if (!isCancelled()) {
                module.getCommandInvoker().getUndoHistory().takeSnapshot();
            }

            // Log the closing of this document
            if (!isCancelled()) {
                // Logging happens before the state is reset, because logClosing reads the file
                // from the document state and logs nothing once it has been cleared.
                logClosing();
            }

            // Reset the document state and close the document
            if (!isCancelled()) {
                // The state is reset before closeDocument runs. This clears the file, save-needed
                // flag, read-only flag and save-prohibited reasons.
                module.getDocumentState().reset();
                closeDocument();
            }

            // Clear all of the necessary document state
            if (!isCancelled()) {
                clearDocumentState();
            }

            // Notify the listeners after closing
            if (!isCancelled()) {
                module.notifyEditEnd();
            }

        } finally {
            state.endModal(dialogName);
        }
    }

    //----------------------------------------------------------------------

    /**
     * Determine whether or not this {@link Command} should prompt the user before
     * closing.
     * @return true to prompt, false otherwise
     */
    protected abstract boolean shouldPrompt();

    //----------------------------------------------------------------------

    /**
     * Maybe prompt, depends on whether or not enabled.
     */
    protected void promptSaveBeforeClose() {

        CommandInvoker invoker = module.getCommandInvoker();
        DocumentWindowTitle window = module.getDocumentWindow();
        DocumentState state = module.getDocumentState();

        if (promptOnClose) {

            if (state.isSaveProhibited()) {

                // Offer to cancel saving
                String result = MessageDialog.askQuestionWithIcon(
                        window,
                        CommonMessages.closeDocumentCantSaveCancelText$,
                        CommonMessages.closeDocumentCantSaveCancelTitle$,
                        MessageDialog.questionIcon,
                        true);
                // The dialog results are compared by reference against the MessageDialog
                // button-name constants. Any answer other than "no", including closing the dialog,
                // lets the close go ahead.
                if (result == MessageDialog.noButtonName) {
                    setCancelled(true);
                }

            } else if (state.isSaveNeeded()) {

                String result = MessageDialog.askYesNoCancel(
                        window,
                        CommonMessages.closeDocumentOfferSaveText$,
                        CommonMessages.closeDocumentOfferSaveTitle$,
                        MessageDialog.questionIcon,
                        true);
                // "No" falls through and closes without saving. Only "cancel", or a cancelled
                // save, stops the close.
                if (result == MessageDialog.cancelButtonName) {
                    setCancelled(true);
                } else if (result == MessageDialog.yesButtonName) {

                    // Save the document and wait for it
                    Command saveCommand = createSaveCommand();
                    // This blocks until the save finishes, so the cancelled check below sees the
                    // save's final state.
                    invoker.invokeAndWait(saveCommand);
                    if (saveCommand.isCancelled()) {
                        setCancelled(true);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    /**
     * Create the save {@link Command} to run when initially prompted
     * @return a {@link Command} to perform a document save
     */
    protected abstract Command createSaveCommand();

    //----------------------------------------------------------------------

    /**
     * Logs that the document is being closed.
     */
    protected void logClosing() {

        DocumentLocation file = module.getDocumentState().getFile();
        if (file != null) {
            // The banner is only logged when a file is open. An untitled document closes without a
            // log line.
            String fileName = FileUtils.getFileName(file.getPath()).toString();
            Log.logObject(StringUtils2.centerWithChar(
                    " " + module.getModuleId().getModuleName().toUpperCase() + " CLOSING: " + fileName + " ",
                    '='));
        }
    }

    //----------------------------------------------------------------------

    /**
     * Close the document.  This must be implemented
     */
    protected abstract void closeDocument();

    //----------------------------------------------------------------------

    /**
     * Clear the document state of the module
     */
    protected void clearDocumentState() {

        // Clear all of the required document state in the host
        DocumentState state = module.getDocumentState();
        // These three are cleared in turn, so listeners may see one event per property that
        // actually changes.
        state.setSaveNeeded(false);
        state.setFile(null);
        state.setReadOnly(false);
    }

    //----------------------------------------------------------------------

    /**
     * @return the module this command closes
     */
    protected AutosaveModule getModule() {
        assert (module != null);
        return module;
    }

    //======================================================================
}
