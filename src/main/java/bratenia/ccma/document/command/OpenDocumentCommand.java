package bratenia.ccma.document.command;

import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This {@link Command} can be used to open a document for an {@link AutosaveModule}.
 * This method performs the following actions:
 * <pre>
 * 1. Check for unsaved changes and offer to save them
 * 2. Resolve the path to open, prompting the user if needed
 * 3. Show a loading progress if a message is given
 * 4. Clear the undo history
 * 5. Close the currently open document in this {@link AutosaveModule}
 * 6. Open the file (particular module specialization)
 * 7. Set the document state to the opened file
 * 8. Fire a {@link AutosaveModule#notifyFileChanged} event
 * 9. Log that the document in the file is opening
 * </pre>
 * This class can be cancelled via the command API.  Cancellation will stop the command
 * from executing.  If an error occurs, the {@link #reportResult} method is used to
 * display an error.
 * <p>
 * <strong>Note:</strong> This command must run in the background.
 */
public abstract class OpenDocumentCommand extends BackgroundTask {

    //----------------------------------------------------------------------

    /** A virtual {@link Path} */
    public static final Path VIRTUAL_FILE =
            Paths.get("asdfialkfjasdlkkdfjaslk/VIRTUAL_FILE").toAbsolutePath().normalize();

    //----------------------------------------------------------------------

    private final AutosaveModule module;
    private final BaseOptions fileSource;
    private ProgressHandle loadedDocument = null;

    //======================================================================

    /**
     * Open a document to the given {@link AutosaveModule}
     * @param module the module to open the document for
     * @param fileSource implementation-specific wrapper for a path
     */
    public OpenDocumentCommand(AutosaveModule module, BaseOptions fileSource) {
        super(false, false);

        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(fileSource);
        this.module = module;
        this.fileSource = fileSource;
    }

    //======================================================================

    /** {@inheritDoc} */
    @Override
    public void run() {

        super.run();
        FxThread.assertThread(false);

        // Setup before execute
        DocumentState state = module.getDocumentState();
        String dialogName = getClass().getName();
        Path filePath = null;
        // The result stays SUCCESS when the user cancels. reportResult then shows the cancelled
        // message rather than an error dialog.
        OpenResult modalResult = OpenResult.SUCCESS;
        // This becomes true only once the old document has been closed. After that point, a
        // failure must also close the half-opened document.
        boolean createdScratchTab = false;
        try {

            // Enter the modal state for this command
            state.beginModal(dialogName);

            // Check for unsaved changes
            if (!isCancelled()) {
                checkUnsavedChanges();
            }

            // Maybe prompt the user to open a file in the open dialog
            if (!isCancelled()) {
                // This returns null and cancels the command when no path is chosen. The later
                // steps are skipped, so checkPath never sees null.
                filePath = resolvePath();
            }

            // Sanity check the path
            if (!isCancelled()) {
                checkPath(filePath);
            }

            // Create a progress indicator for this commands execution?
            if (!isCancelled()) {
                assert (filePath != null);
                String loadMessage = getFileName();
                if (loadMessage != null) {
                    // The progress handle is stored in a field so the finally block can close it
                    // on every path.
                    loadedDocument = loadDocument(loadMessage);
                }
            }

            // Discard the old document undo history immediately
            if (!isCancelled()) {
                // History is cleared before the close, so the close command's own history clearing
                // has nothing left to do.
                module.getCommandInvoker().getUndoHistory().takeSnapshot();
            }

            // Close the currently open document in the module
            if (!isCancelled()) {
                closeCurrentDocument();
                // This is set even if the close was cancelled. A later exception then triggers a
                // second close attempt.
                createdScratchTab = true;
            }

            // Perform the actual open (careful to cleanup if the open failed)
            if (!isCancelled()) {
                modalResult = openFile(filePath);
                if (modalResult != OpenResult.SUCCESS) {
                    // A non-SUCCESS result cancels the remaining steps, and reportResult shows an
                    // error dialog for it.
                    setCancelled(true);
                }
            }

            // Update the document state for the opened file
            if (!isCancelled()) {
                setupDocument(filePath);
                checkOpenedPath(filePath);
            }

            // Notify everyone of the new file
            if (!isCancelled()) {
                // The notification passes the location from the state, which may be the source's
                // own document file rather than one built from filePath.
                module.notifyFileChanged(state.getFile());
            }

            // Delete the file immediately if the temp file should be removed
            if (!isCancelled() && fileSource.shouldDeleteOpenedFile()) {
                if (filePath != null) {
                    // The file is deleted only after the state points at it, and only when the
                    // source asks for it. The state keeps the now-deleted path.
                    FileUtils.delete(filePath);
                }
            }

            // Log the opening of the document
            if (!isCancelled()) {
                DocumentLocation file = state.getFile();
                if (file != null) {
                    logOpening(file.getPath());
                }
            }
        } catch (Throwable t) {

            // Unexpected error, report modal failure and do nothing
            Log.logObjectWithThrowable("Unexpected error while opening file: ", t);
            modalResult = OpenResult.FAILURE;
            // Any throwable becomes FAILURE and is not rethrown, so the user sees the generic
            // cannot-open dialog.
            setCancelled(true);

            // Close the open document automatically
            if (createdScratchTab) {
                Command closeCommand = createCloseCommand();
                // This waits for the close, so the module is closed before the finally block
                // leaves the modal state.
                module.getCommandInvoker().invokeAndWait(closeCommand);
            }
        } finally {

            // Hide the loading bar, if ti exists
            if (loadedDocument != null) {
                loadedDocument.close();
            }

            // Clean up the modal state regardless of what happened
            state.endModal(dialogName);
        }

        // Report if an open error occurred
        reportResult(modalResult);
    }

    //----------------------------------------------------------------------

    /**
     * @return a non-null reference to the source host to open a file with
     */
    protected BaseOptions getFileSource() {
        return fileSource;
    }

    //----------------------------------------------------------------------

    /** Check if the user has unsaved changes, and prompt for them if so */
    protected void checkUnsavedChanges() {

        DocumentState state = module.getDocumentState();
        DocumentWindowTitle window = module.getDocumentWindow();
        CommandInvoker invoker = module.getCommandInvoker();

        if (state.isSaveProhibited()) {

            // Offer to cancel saving
            String result = MessageDialog.askQuestionWithIcon(
                    window,
                    CommonMessages.openDocumentCantSaveCancelText$,
                    CommonMessages.openDocumentCantSaveCancelTitle$,
                    MessageDialog.warningIcon,
                    true);
            if (result == MessageDialog.noButtonName) {
                setCancelled(true);
            }

        } else if (state.isSaveNeeded()) {

            // Prompt to save
            String result = MessageDialog.askYesNoCancel(
                    window,
                    CommonMessages.openDocumentCheckForSaveText$,
                    CommonMessages.openDocumentCheckForSaveTitle$,
                    MessageDialog.questionIcon,
                    true);
            if (result == MessageDialog.cancelButtonName) {
                setCancelled(true);

            } else if (result == MessageDialog.yesButtonName) {

                // Save the document and wait for it
                Command saveCommand = createSaveCommand();
                if (saveCommand == null) {
                    // A null save command is an error. It surfaces through run()'s catch block as
                    // FAILURE.
                    throw new RuntimeException("can't return null save command!");
                } else {
                    invoker.invokeAndWait(saveCommand);
                }
                if (saveCommand.isCancelled()) {

                    // Cancel the open if the save was cancelled
                    setCancelled(true);
                }
            }
        }
    }

    //----------------------------------------------------------------------

    /**
     * Create the save {@link Command} to run when initially prompted.
     * @return a non-<tt>null</tt> save command
     */
    protected abstract Command createSaveCommand();

    //----------------------------------------------------------------------

    /**
     * Resolve the path to open, prompting the user if the source is untitled.
     * Cancels this command if no path was found.
     * @return the path, or <tt>null</tt> if none was chosen
     */
    protected Path resolvePath() {

        Path p;
        // A titled source already knows its file. Only an untitled source shows the file chooser.
        if (!fileSource.isUntitled()) {
            p = fileSource.getOpenedFile();
        } else {

            // Prompt a file chooser
            p = getSourceHandle().chooseOpenFile(module.getDocumentWindow());
        }

        // Cancel the command if it was cancelled
        if (p == null) {
            setCancelled(true);
        }
        return p;
    }

    //----------------------------------------------------------------------

    /**
     * Retrieve the {@link FileDialog} which is used to open files.
     *
     * @return the dialog used to pick files from the file system
     */
    protected abstract FileDialog getSourceHandle();

    //----------------------------------------------------------------------

    /**
     * The message to show in the loading progress.
     *
     * @return {@code null} to show no loading progress, the message otherwise
     */
    protected abstract String getFileName();

    //----------------------------------------------------------------------

    /**
     * Displays a loading progress bar to the user
     *
     * @param message the message to place at the top of the loading progress bar
     * @return the progress handle
     */
    protected ProgressHandle loadDocument(String message) {

        if (loadedDocument == null) {
            loadedDocument = ProgressHandle.create(
                    (message == null) ? "*error" : message,
                    module.getDocumentWindow());

            // Update the message if the bar is already displayed
        } else if (message != null) {
            loadedDocument.setMessage(message);
        }
        return loadedDocument;
    }

    //----------------------------------------------------------------------

    /**
     * Checks the path which has just been resolved
     *
     * @param p non-null {@link Path} which has just been chosen
     */
    protected void checkPath(Path p) {
        assert (p != null);
    }

    //----------------------------------------------------------------------

    /** Creates, executes, and canceled the close command as neccessary */
    protected void closeCurrentDocument() {

        Command closeCommand = createCloseCommand();
        if (closeCommand == null) {
            throw new RuntimeException("can't return null close command!");
        } else {
            module.getCommandInvoker().invokeAndWait(closeCommand);
        }

        if (closeCommand.isCancelled()) {

            // Cancel the open if the close was cancelled
            setCancelled(true);
        }
    }

    //----------------------------------------------------------------------

    /**
     * Create the close {@link Command} to run when needed
     *
     * @return a non-null closefile {@link Command}
     */
    protected abstract Command createCloseCommand();

    //----------------------------------------------------------------------

    /**
     * Log that the given {@link Path} is being opened by this {@link #run} method
     * @param p file to be opened
     */
    protected void logOpening(Path p) {

        if (p == null) {
            p = Paths.get("unknown");
        }

        // Log the opening of this new document
        Log.logObject(StringUtils2.centerWithChar(
                " " + module.getModuleId().getModuleName().toUpperCase()
                        + " OPENING: "
                        + FileUtils.getFileName(p)
                        + " ",
                '='));
    }

    //----------------------------------------------------------------------

    /**
     * Open a document in the {@link AutosaveModule}.
     *
     * @param path the {@link Path} to open
     * @return the result of the open
     */
    protected abstract OpenResult openFile(Path path);

    //----------------------------------------------------------------------

    /**
     * Checks the path which has just been opened
     *
     * @param p non-null {@link Path} which has just been opened
     */
    protected void checkOpenedPath(Path p) {
        assert (p != null);
    }

    //----------------------------------------------------------------------

    /**
     * Sets the {@link DocumentState} appropriately for the opening.
     *
     * @param p nonNull file that was opened
     */
    protected void setupDocument(Path p) {

        Preconditions.checkNotNull(p);
        DocumentState    state     = module.getDocumentState();
        // When the source gives no location, the path is wrapped as opened read-only.
        DocumentLocation location  = (fileSource.getDocumentFile() == null) ?
                new DocumentLocation(p, true) : fileSource.getDocumentFile();

        // Set the state of the document
        state.setSaveNeeded(fileSource.isSaveNeeded());
        state.setFile(location);

        // Handle readonly documents separately
        state.setReadOnly(Files.exists(location.getPath()) && !Files.isWritable(location.getPath()));
    }

    //----------------------------------------------------------------------

    /**
     * Show the result in the status bar, and report an error if the open failed
     *
     * @param result the result to report
     */
    protected void reportResult(OpenResult result) {

        FadingMessageBar messageBar = module.getMessageBar();
        switch (result) {

            case SUCCESS:

                // Show a standard message
                if (isCancelled()) {
                    messageBar.showMessage(
                            CommonMessages.openDocumentCancelledStatusBarText$);
                } else {
                    messageBar.showMessage(
                            CommonMessages.openDocumentOKStatusBarText$);
                }
                break;

            // All other cases represent errors
            default:

                // Show the visual error
                messageBar.showMessage(
                        CommonMessages.openDocumentCancelledStatusBarText$);
                // Every non-SUCCESS result shows the cancelled status text as well as the error
                // dialog.
                OpenResult.reportError(result, module.getDocumentWindow());
        }
    }

    //----------------------------------------------------------------------

    /**
     * @return the module this command opens a file for
     */
    protected AutosaveModule getModule() {
        assert (module != null);
        return module;
    }

    //======================================================================
}
