/*
 * Saves the customizer's compound to a file. resolveSavePath runs the pre-save checks: it offers
 * to recompute details when they are flagged, warns when a peak-based compound has a channel whose
 * transform window is unbounded on both ends, and asks for a name when the description is not
 * valid. Any of these checks can cancel, and then no path is returned. createSaver and
 * validatePath supply the file dialog and the extension handling, and doSave stamps the save time
 * and writes through a PathFilter off the FX thread.
 */
package bratenia.ccma.compound.file;

import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.SaveDocumentTask;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.undo.ComputeDetailsCommand;
import bratenia.ccma.customizer.dialogs.CompoundNameDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.PathFilter;
import bratenia.utils.expression.Expression;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;

/**
 * Saves the customizer's compound to a compound file.
 */
public final class SaveCompoundFileTask extends SaveDocumentTask {

    /**
     * Create an instance bound to a compound editor.
     * @param editor the calling editor
     * @param forceSave save always, even if prompt is disabled
     */
    public SaveCompoundFileTask(CustomizerController editor, boolean forceSave) {
        super(editor, forceSave);
    }

    @Override
    protected String getFormatName() {
        return CustomizerMessages.saveCompoundFileDelayDialogText$;
    }

    @Override
    protected Path resolveSavePath() {
        final CustomizerController editor = getEditor();
        final OverlayLinesCustomizer document = editor.getDocumentStore();
        // If compound details are dirty, prompt to recompute details
        if (document.isForceCompDetails()) {
            final Object answer = MessageDialog.askQuestionWithIcon(editor.getFrame(),
                CustomizerMessages.saveCompoundFileAskDetailsDialogText$,
                CustomizerMessages.saveCompoundFileAskDetailsDialogTitle$,
                MessageDialog.questionIcon,
                true);
            // The answer is compared by identity with the dialog's button name constant. The
            // details command runs synchronously, and cancelling it cancels the save.
            if (answer == MessageDialog.yesButtonName) {
                ComputeDetailsCommand command = new ComputeDetailsCommand(editor, false);
                editor.getCommandInvoker().invokeAndWait(command);
                this.setCancelled(command.isCancelled());
            }
            // If the answer was anything but yes, the task is not cancelled here, so the flag is
            // still cleared and the next save will not ask again.
            if (!this.isCancelled()) {
                document.setForceCompDetails(false);
            }
        }
        
        // If compound has not transform windows, prompt to process
        boolean windowsFullDefined = true;
        final Compound compound = document.getDataset();
        if (compound.getMethod() == FitStyle.PEAK_BASED) {
            // The flag stays true only while each channel has a finite low or a finite high bound.
            // For example, windows (−∞,+∞) and (2,+∞) give false at channel 0. After that, &&
            // short-circuits, so later windows are not read.
            for (int channel = 0; channel < compound.getClusterCount(); channel++) {
                windowsFullDefined = windowsFullDefined
                    && ((compound.getWindowLow(channel) != Expression.NEGATIVE_INFINITY)
                    || (compound.getWindowHigh(channel) != Expression.INFINITY));
            }
            if (!windowsFullDefined) {
                final Object answer = MessageDialog.askQuestionWithIcon(editor.getFrame(),
                    CustomizerMessages.undefinedTrandformWindowsDialogText$, 
                    CustomizerMessages.undefinedTrandformWindowsDialogTitle$,
                    MessageDialog.warningIcon,
                    true);
                // Only an explicit no cancels. Any other answer continues with the save despite
                // the undefined windows.
                if (answer == MessageDialog.noButtonName) {
                    this.setCancelled(true);
                }
            }
        }
        
        // Resolve path to file  
        if (!this.isCancelled()) {
            // ensureNamed may itself cancel when the user dismisses the name dialog.
            this.ensureNamed();
        }
        // Null signals a cancelled save. Otherwise the base class resolves the actual path.
        return this.isCancelled() ? null : super.resolveSavePath();
    }

    @Override
    protected FileDialog createSaver(Path path) {
        FileDialog dialog = new FileDialog(this.getEditor().getDefaultDirectory());
        dialog.setInitialPath(path);
        dialog.setTitle(CustomizerMessages.saveCompoundFileFileChooserTitle$);
        dialog.getFilters().add(FileDialog.xcpdFilter);
        dialog.setSelectedFilter(FileDialog.xcpdFilter);
        return dialog;
    }

    @Override
    protected Path validatePath(Path path) {
        return FileUtils.ensureExtension(path, FileType.XCPD.getExtension(), FileType.CCA.getExtension());
    }

    @Override
    protected boolean doSave(Path path) {
        // Writing must happen off the FX thread.
        FxThread.assertThread(false);

        // Because this starts as true, the method returns true without writing when confirmWrite
        // returns false. Only the writer's result can make it false.
        boolean result = true;
        final CustomizerController editor = this.getEditor();
        final OverlayLinesCustomizer document = editor.getDocumentStore();
        
        // We have a path and a document so write the file
        if (FileUtils.confirmWrite(path, this.getEditor().getFrame())) {        
            // Record the compound's save time
            final Compound compound = document.getDataset();
            // The save time is set on the live compound immediately before the writer is created.
            compound.setSaveTime(System.currentTimeMillis());
            final PathFilter sink = new PathFilter(this.getEditor());
            result = sink.write(path);
        }
        return result;
    }

    protected CustomizerController getEditor() {
        // Casts the superclass context directly, so the getContext override below can delegate
        // here without recursing.
        return (CustomizerController)super.getContext();
    }

    @Override
    protected LicenseFeature getLicenseFeature() {
        return LicenseFeature.CUSTOMIZER_SAVE;
    }

    /**
     * Set the name of the compound if not already named.
     */
    private final void ensureNamed() {
        final OverlayLinesCustomizer document = getEditor().getDocumentStore();
        final Compound compound = document.getDataset();
        if (!CompoundNameDialog.isValidName(compound.getDescription())) {
            final String name = new CompoundNameDialog(getEditor()).show().getResult();
            // A null name from the dialog means it was dismissed, and that cancels the whole save.
            this.setCancelled(null == name);
            if (!this.isCancelled()) {
                if (!CompoundNameDialog.isValidName(name)) {
                    // A non-null name that still fails validation is treated as an impossible
                    // state.
                    throw new IllegalStateException();
                }
                final Compound copy = new Compound(compound);
                // The entered name is stored with setFormula (read back by getDescription) on a
                // copy, and the copy is applied through a command so the change can be undone.
                copy.setFormula(name);
                final ComputeDetailsCommand command = new ComputeDetailsCommand(
                    getEditor(), copy);
                getEditor().getCommandInvoker().invokeAndWait(command);
                // The document is marked modified after the rename command has finished.
                document.setModified(true);
            }
        }
    }

    @Override
    protected AutosaveModule getContext() {
        return getEditor();
    }
    
}
