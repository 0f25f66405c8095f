package bratenia.ccma.document.command;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Abstract base class for tasks that save (or save as or export) a document
 * to the disk. Each SaveDocumentTask instance performs a single save operation
 * and then terminates.
 */
public abstract class SaveDocumentTask extends BackgroundTask {

    private final AutosaveModule documentContext;
    private ProgressHandle outputWriter = null;
    private final boolean forceSave; // always let the user choose the target file

    /**
     * Runs as a background task; both super flags are passed false. The context must not be null
     * because every step of the save reads the document state and window from it.
     */
    public SaveDocumentTask(AutosaveModule documentContext, boolean forceSave) {
        super(false, false);
        Preconditions.checkNotNull(documentContext);
        this.documentContext = documentContext;
        this.forceSave = forceSave;
    }

    /**
     * Each step runs only if no earlier step cancelled, so a closed document, a missing licence, a
     * declined file dialog or a failed write stops all later steps. The lock is always released in
     * the finally block, and the result is shown after the lock is gone.
     */
    @Override
    public final void run() {
        super.run();
        // Saving does file input and output and may open dialogs through helpers, so it must not
        // run on the FX thread.
        FxThread.assertThread(false);
        final DocumentState documentState = documentContext.getDocumentState();
        final String taskName = this.getClass().getName();
        boolean ok = true;
        try {
            documentState.requestLock(taskName); // get the lock on the document
            // A null file means the document was closed before the task ran. The later steps are
            // skipped because resolveSavePath relies on a non-null file.
            if (documentState.getFile() == null) { // document must already be closed
                Log.logObject("WARNING: cancelled save because doc is already closed");
                setCancelled(true);
            }
            if (!this.isAllowed()) {
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(documentContext.getDocumentWindow(),
                        this.getLicenseFeature());
                setCancelled(true);
            }

            if (!isCancelled()) {
                this.onBeforeSave();
            }

            // Determine where the document should be saved
            Path path = null;
            if (!isCancelled()) {
                path = this.resolveSavePath();
            }

            // Confirm that the document contents will be written
            // to the specified path
            if (!isCancelled()) {
                // resolveSavePath cancels whenever it would return null, so a task that is still
                // running always has a path here.
                assert path != null;
                path = this.validatePath(path);
            }

            if (!isCancelled()) {
                final String formatName = this.getFormatName();
                if (formatName != null) {
                    // The handle is kept in a field so that the finally block can close it on
                    // success, on cancellation and on any thrown error.
                    outputWriter = openWriter(formatName);
                }
            }

            // Actually save the document
            if (!isCancelled()) {
                this.showSavingMessage(path);
                // A false result cancels the task, so the autosave cache, the saved mark and the
                // save notice are all skipped, and showResult then shows the cannot-save dialog.
                ok = this.doSave(path);
                if (!ok) {
                    setCancelled(true);
                }
            }
            if (!isCancelled()) {
                // The autosave entry is keyed by tool and context hash code. It is dropped only
                // after a successful write, so a failed save keeps the recovery copy.
                AutoSaveCache.remove(new AutoSaveCache.CacheKey(documentContext.getTool(), documentContext.hashCode()));
            }

            // Mark the document as saved to the new file
            if (!isCancelled()) {
                this.markSaved(path);
            }
            if (!isCancelled()) {
                // This reads the file back from the state after markSaved, so listeners get the
                // new location and not the one the save started with.
                documentContext.notifyFileSaved(documentState.getFile());
            }
        } catch (Throwable th) {
            Log.logObjectWithThrowable("Unexpected Error while saving document:", th);
            ok = false;
            setCancelled(true);
        } finally {
            if (outputWriter != null) {
                outputWriter.close();
            }
            documentState.releaseLock(taskName);
        }

        // The result is shown after the lock is released; a cancelled save that did not fail still
        // has ok true and only updates the status bar.
        this.showResult(ok);
    }

    // ---------------------------------------------------------------------
    // Methods to be specialized by subclasses
    // ---------------------------------------------------------------------
    /**
     * Called after the document lock has been acquired, before the save path
     * is determined.
     */
    protected void onBeforeSave() {
        // default implementation empty
    }

    /**
     * Determines where the document should be saved.
     *
     * @return the path where the document will be saved or {@code null} if the
     * document should not be saved (and the operation aborted).
     */
    protected Path resolveSavePath() {
        final DocumentState documentState = documentContext.getDocumentState();
        final DocumentWindowTitle documentWindow
                = this.getDocumentContext().getDocumentWindow();
        final DocumentState.DocumentLocation file = documentState.getFile();
        assert file != null;
        Path finalPath = file.getPath();

        // Only a normal save of a read-only-flagged location writes silently to its current path,
        // and only when the document itself is not read-only. Save as, a document that is
        // read-only, and a location that is not flagged all open the file dialog.
        if (!forceSave && file.isReadOnly() && !documentState.isReadOnly()) {
            // save to the current path without asking
        } else {
            final Path fileName;
            // A flagged location offers its own absolute path. Any other location offers its leaf
            // name inside the default directory from settings, for example the default directory
            // plus "a.txt".
            if (file.isReadOnly()) {
                fileName = file.getPath().toAbsolutePath();
            } else {
                final Path fileLeafName = FileUtils.leafName(file.getPath());
                fileName = this.getDocumentContext().getDefaultDirectory().getDirectory().resolve(fileLeafName);
            }
            // Let the user choose the final path. Failure to select a file
            // results in the operation being cancelled.
            assert fileName != null;
            finalPath = createSaver(fileName).chooseSaveFile(documentWindow);
            // Dismissing the dialog gives null and cancels the whole save.
            if (finalPath == null) {
                setCancelled(true);
            }
        }

        assert isCancelled() || finalPath != null;
        return finalPath;
    }

    /**
     * Creates a {@link FileDialog} object appropriate for the current
     * operation.
     *
     * @param fileName The default file choice presented to the user in the file
     * dialogue box.
     * @return the newly created {@code FileDialog} object.
     */
    protected abstract FileDialog createSaver(Path fileName);

    /**
     * Called on a background thread to allow validation of the document path
     * prior to actually saving.
     *
     * @param path the target path where the document is to be stored.
     * @return the (optionally transformed) path where the document is to be
     * stored.
     */
    protected Path validatePath(Path path) {
        assert path != null;
        return path;
    }

    /**
     * Determines the feature the user must have activated to save the
     * document.
     *
     * @return the {@code LicenseFeature} package that must be enabled prior to
     * saving, {@code null} if there is no required package.
     */
    protected abstract LicenseFeature getLicenseFeature();

    /**
     * @return the module whose document is saved
     */
    protected AutosaveModule getContext() {
        return documentContext;
    }

    /**
     * Determines the text of the progress handle opened for the save.
     *
     * @return the format name or {@code null} if no progress handle should be
     * opened.
     */
    protected abstract String getFormatName();

    /**
     * Opens the progress handle with the specified text, or updates the text
     * of the handle that is already open. If no handle is open and the text is
     * {@code null}, the handle is opened with placeholder text.
     *
     * @param text the name of the output of this operation.
     * @return the progress handle.
     */
    protected ProgressHandle openWriter(String text) {
        // The first call creates the handle; later calls only change its text. A null text with no
        // handle yet gives the "*error" placeholder, and a null text with a handle open leaves the
        // message unchanged.
        if (outputWriter == null) {
            outputWriter = ProgressHandle.create(
                    text == null ? "*error" : text,
                    documentContext.getDocumentWindow());
        } else {
            if (text != null) {
                outputWriter.setMessage(text);
            }
        }
        return outputWriter;
    }

    /**
     * Logs the specific operation's banner to the console.
     */
    protected void showSavingMessage(Path path) {
        // A null path is logged under the name "unknown" so the banner never fails.
        if (path == null) {
            path = Paths.get("unknown");
        }
        Log.logObject(StringUtils2.centerWithChar(" "
                + documentContext.getTool().getModuleName().toUpperCase() + " SAVING: "
                + FileUtils.leafName(path) + " ", '='));
    }

    /**
     * Called on a background thread to actually save the document. This method
     * is only called if the document saving operation will not be canceled
     * (i.e. the path was valid, etc.).
     *
     * @param path the path where the document is to be saved.
     * @return {@code true} if the document is successfully saved or {@code false}
     * if it can't be saved.
     */
    protected abstract boolean doSave(Path path);

    /**
     * Called after successfully saving the document to mark the document as
     * saved.
     * <p>
     * @param path the new file where the result is saved; must not be
     * {@code null}.
     */
    protected void markSaved(Path path) {
        // Guard against disaster
        Preconditions.checkNotNull(path);

        // Compute the new file state
        final DocumentState documentState = documentContext.getDocumentState();
        // A path that does not exist yet counts as writable. Only an existing file that cannot be
        // written marks the document read-only.
        final boolean readOnlyFlag = Files.exists(path) && !Files.isWritable(path);

        // Update the document state on the doc
        documentState.setReadOnly(readOnlyFlag);
        documentState.setSaveNeeded(false);
        // The new location is created with the read-only flag set to true, so a later normal save
        // of this document goes straight to this path with no dialog.
        documentState.setFile(new DocumentState.DocumentLocation(path, true));
    }

    /**
     * Displays the result of the file save operation.
     * <p>
     * @param ok is {@code true} if the operation was completed successfully.
     */
    protected void showResult(boolean ok) {
        // Announce save result
        if (ok) {
            // The status bar tells a cancelled save apart from a completed one; both reach here
            // with ok true.
            documentContext.getMessageBar().showMessage(
                    this.isCancelled()
                    ? CommonMessages.saveDocumentCancelledStatusBarText$
                    : CommonMessages.saveDocumentOKStatusBarText$);
        } else {
            MessageDialog.showMessage(documentContext.getDocumentWindow(),
                    CommonMessages.saveDocumentCannotSaveText$,
                    CommonMessages.saveDocumentCannotSaveTitle$,
                    MessageDialog.warningIcon, true);
        }
    }

    /**
     * Returns the stored document context.
     * @return the document context supplied at construction time.
     */
    protected AutosaveModule getDocumentContext() {
        assert documentContext != null;
        return documentContext;
    }

    // ---------------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------------
    protected final boolean isAllowed() {
        // getLicenseFeature is called twice. A null feature means the save needs no licence.
        return this.getLicenseFeature() == null
                ? true
                : Activation.getInstance().hasFeature(this.getLicenseFeature());
    }

}
