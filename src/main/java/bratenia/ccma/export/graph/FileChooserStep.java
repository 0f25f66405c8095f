/*
 * Keeps the export target path in the wizard's ExportParams model and shows it in a save-mode file
 * field. The user's pick in the field and the name built on each entry both reach the model
 * through setTargetFile. The model listener then runs refresh, which copies the path back into the
 * field, sets the dialog's filter for the format and decides validity from write permission. After
 * the user's first pick, automatic naming stops for this page, and later entries only change the
 * extension to the current format's.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.graph.canvas.ChartContext;

import com.google.common.base.Preconditions;

import bratenia.utils.extension.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Wizard step where the user selects the target file.
 */
final class FileChooserStep extends WizardPage<ExportParams> {
    
    private final ChartContext context;
    private final FileField fileField;
    /**
     * Cleared only by the field's action handler. While it is true, each onEnter rebuilds the
     * target from the document's location and replaces any earlier automatic name.
     */
    private boolean autoNameEnabled = true;
    private StateListener fileTargetListener;

    
    public FileChooserStep(final ChartContext context, final ExportGraphWizard wizard) {
        super("chooseFileStep", wizard, CommonMessages.exportGraphWiz4Summary$);
        Preconditions.checkNotNull(context);
        this.context = context;
        final FileDialog dialog = new FileDialog(context.getDefaultDirectory());
        dialog.setTitle(CommonMessages.exportGraphWiz4FileChooserTitle$);
        fileField = new FileField(CommonMessages.exportGraphWiz4OutputFilefieldText$, dialog, FileField.ChooserMode.FILE_SAVE);
        buildUi();
        addListeners();
    }
    
    @Override
    public void onEnter() {
        super.onEnter();
        // Runs on every entry, so the target follows a format that was changed on an earlier page.
        updateOutputPath();
    }
    
    @Override
    protected void onDispose() {
        removeListeners();
    }
    
    private void addListeners() {
        final ExportParams params = getWizard().getModel();
        
        fileField.setActionHandler(e -> {
            autoNameEnabled = false;  // Turns off auto naming when user makes selection
            Path path = fileField.getSelectedPath();
            if (path != null) {
                // Passes no alternative extensions here, whereas updateOutputPath passes every
                // format's extension plus the CNX one.
                path = FileUtils.withExtensions(path, params.getFormat().getExtension(), new String[0]);
            }
            params.setTargetFile(path);
        });
        fileTargetListener = observable -> refresh();
        // The format key also triggers refresh, because the format sets the dialog's file filter.
        params.addListener(fileTargetListener, ExportParams.Key.TARGET_FILE, ExportParams.Key.GRAPHIC_FORMAT);
    }
    
    private void removeListeners() {
        fileField.setActionHandler(null);
        getWizard().getModel().removeListener(fileTargetListener);
    }

    private void buildUi() {
        getChildren().add(fileField);
        refresh();
    }
    
    private void refresh() {
        final ExportParams params = getWizard().getModel();
        // The field is rebuilt from the model each time; a null target leaves it empty and makes
        // the page invalid.
        fileField.getSelectedPaths().clear();
        if (params.getTargetFile() != null) {
            fileField.getSelectedPaths().add(params.getTargetFile());
        }
        final ExportParams.Format format = getWizard().getModel().getFormat();
        fileField.getDialogs().getFilters().setAll(format.getFileFilter());
        boolean isValid = params.getTargetFile() != null;
        setValid(isValid);
        if (isValid) {
            Path path = params.getTargetFile();
            // An existing file must itself be writable, and a new one needs a writable parent
            // directory. Failing either shows an error and overrides the earlier setValid.
            if (!(Files.exists(path) ? Files.isWritable(path) : Files.isWritable(path.getParent()))) {
                setStatus(CommonMessages.exportGraphNoWritePermissions$, MessageLevel.ERR);
                setValid(false);
            } else if (Files.exists(path)) {
                setStatus(CommonMessages.exportGraphWiz4WillOverwriteInfoText$, MessageLevel.WARN);
            } else {
                setStatus((StatusMessage)null);
            }
        }
    }
    
    
    private void updateOutputPath() {
        final ExportParams params = getWizard().getModel();
        final String newExt = params.getFormat().getExtension();
        if (autoNameEnabled) {
            final DocumentLocation file = context.getDocumentState().getFile();
            assert file != null;
            final Path outputPath;
            // Read-only documents keep their own location; otherwise the file's name is resolved
            // under the project directory.
            if (file.isReadOnly())
                outputPath = file.getPath();
            else {
                final Path relPath = FileUtils.toRelative(file.getPath());
                final Path projectDir = context.getDefaultDirectory().getDirectory();
                outputPath = projectDir.resolve(relPath);
            }
            final String basename = FileUtils.baseName(outputPath);
            // Setting the target fires the model listener, so refresh updates the field and the
            // status straight away.
            params.setTargetFile(FileUtils.withExtension(outputPath, newExt, basename));
        } else {
            final Path outputPath = params.getTargetFile();
            final ExportParams.Format[] formats = ExportParams.Format.values();
            // The array has one slot more than there are formats, and the CNX document type's
            // extension goes in the last slot.
            final String[] exts = new String[formats.length + 1];
            for (int i = 0; i < formats.length; ++i)
                exts[i] = formats[i].getExtension();
            exts[exts.length - 1] = FileType.CNX.getExtension();
            params.setTargetFile(FileUtils.withExtensions(outputPath, newExt, exts));
        }
    }
}
