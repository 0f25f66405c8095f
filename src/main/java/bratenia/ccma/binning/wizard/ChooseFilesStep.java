/*
 * Collects the files to bin, the output folder and the import choice for a binning run, and keeps
 * them in the wizard's shared BinningConfig model. Control runs one way: each control's handler
 * writes to the model, and a model listener on four properties calls refresh. Refresh copies the
 * model back into the controls and sets the page status and validity. Choosing source files also
 * queues a scan task whose result is stored as the model's binned files, which refresh then
 * counts. Listeners are attached in the constructor and removed in onDispose.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * The first step of the {@code BinningWizard}: the CNX files to bin, the folder the results are
 * written to, and whether a binning configuration saved in that folder is imported.
 */
final class ChooseFilesStep extends WizardPage<BinningConfig> {

    private final FileField sourceField;
    private final FileField outputField;
    private final CheckBox importConfigCheck = new CheckBox(ProfilerMessages.binningWiz1ImportConfigCheckboxText$);

    /**
     * Kept in a field so unbindListeners can remove the very instance that bindListeners
     * registered.
     */
    private StateListener settingsListener;

    ChooseFilesStep(final ProfilerWindow parent, final BinningWizard wizard) {
        super("chooseFilesStep", wizard, ProfilerMessages.binningWiz1Summary$);
        Preconditions.checkNotNull(parent);

        // Both dialogs open in the parent window's directory; only the source dialog filters to
        // CNX files, and its MULTI_OPEN mode lets several paths be picked at once.
        final FileDialog sourceDialog = new FileDialog(parent.getDirectory());
        sourceDialog.setTitle(ProfilerMessages.binningWiz1SourceChooserTitle$);
        sourceDialog.getFilters().add(FileDialog.cnxFilter);
        sourceField = new FileField(ProfilerMessages.binningWiz1SourceFilesLabel$, sourceDialog, FileField.ChooserMode.MULTI_OPEN);

        final FileDialog outputDialog = new FileDialog(parent.getDirectory());
        outputDialog.setTitle(ProfilerMessages.binningWiz1OutputChooserTitle$);
        outputField = new FileField(ProfilerMessages.binningWiz1OutputDirLabel$, outputDialog, FileField.ChooserMode.DIRECTORY);

        // buildUi ends with refresh, so the page first shows whatever the model already holds; the
        // handlers and model listener are attached only afterwards.
        buildUi();
        bindListeners();
    }

    @Override
    protected void onDispose() {
        // Detaching the handlers and the model listener stops a disposed page from reacting to
        // later model changes.
        unbindListeners();
    }

    private void buildUi() {
        final TextFlow outputInfo = MarkupText.toTextFlow(ProfilerMessages.binningWiz1OutputInfoLabel$);
        outputInfo.setMaxWidth(UiScale.scale(34));
        final VBox ui = new VBox(UiScale.scale(1.5), sourceField, outputField, outputInfo, importConfigCheck);
        // In JavaFX this value equals USE_PREF_SIZE, so the box keeps its preferred width instead
        // of stretching to fill the page.
        ui.setMaxWidth(Double.NEGATIVE_INFINITY);
        ui.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(ui);
        refresh();
    }

    private void bindListeners() {
        final BinningConfig model = getWizard().getModel();
        // The controls only write to the model; the model listener then refreshes the page.
        sourceField.setActionHandler(event -> {
            // The same array goes to the model and to the scan, so the scan searches exactly the
            // paths just stored.
            final Path[] chosen = sourceField.getSelectedPaths().toArray(new Path[0]);
            model.setSourceFiles(chosen);
            // The scan is queued on the wizard's task runner instead of running inside the
            // handler.
            getWizard().getTaskRunner().invokeLater(new ScanTask(chosen));
        });
        outputField.setActionHandler(event -> model.setOutputDir(outputField.getSelectedPath()));
        importConfigCheck.setOnAction(event -> model.setImportConfig(importConfigCheck.isSelected()));
        settingsListener = change -> refresh();
        model.addListener(settingsListener, BinningConfig.ConfigProperty.SOURCE_FILES, BinningConfig.ConfigProperty.CNX_FILES,
                BinningConfig.ConfigProperty.OUTPUT_DIR, BinningConfig.ConfigProperty.IMPORT_CONFIG);
    }

    private void unbindListeners() {
        sourceField.setActionHandler(null);
        outputField.setActionHandler(null);
        importConfigCheck.setOnAction(null);
        getWizard().getModel().removeListener(settingsListener);
    }

    /**
     * Shows the model's choices and decides whether the wizard can go on: there must be CNX files
     * to bin and a writable output folder.
     */
    private void refresh() {
        final BinningConfig model = getWizard().getModel();
        final Path[] sources = model.getSourceFiles();
        // The field is rewritten only when its paths differ from the model's by size or content;
        // for example, field {a, b} against model {b, a} is left alone, while model {a, c} clears
        // and refills it.
        if (sourceField.getSelectedPaths().size() != sources.length
                || !sourceField.getSelectedPaths().containsAll(Arrays.asList(sources))) {
            sourceField.getSelectedPaths().clear();
            sourceField.getSelectedPaths().addAll(Arrays.asList(sources));
        }
        final Path outputDir = model.getOutputDir();
        // The output field is emptied on every refresh and refilled only when the model has a
        // folder, so a null folder leaves it blank.
        outputField.getSelectedPaths().clear();
        if (outputDir != null) {
            outputField.getSelectedPaths().add(outputDir);
        }
        importConfigCheck.setSelected(model.isImportConfig());

        // This counts the CNX files found by the scan, not the chosen paths: one folder holding 12
        // CNX files gives a sources length of 1 and a count of 12.
        final int cnxCount = model.getBinnedFiles().size();
        boolean valid = false;
        // The checks run in order and the first match wins; only the last two branches make the
        // page valid, and no sources at all clears the status without an error.
        if (sources.length == 0) {
            setStatus((StatusMessage) null);
        } else if (cnxCount == 0) {
            setStatus(ProfilerMessages.binningWiz1SourceNoCNXWarningText$, MessageLevel.ERR);
        } else if (outputDir == null) {
            setStatus(ProfilerMessages.binningWiz1OutputFolderWarningText$, MessageLevel.WARN);
        } else if (!Files.isDirectory(outputDir) || !Files.isWritable(outputDir)) {
            setStatus(ProfilerMessages.binningWiz1FolderCantBeWritten$, MessageLevel.ERR);
        } else if (!model.isImportConfig()
                && Files.exists(outputDir.resolve(ProfilerMessages.spectralBinningConfigurationFileName$))) {
            // Binning again into the same folder replaces the results stored there.
            setStatus(ProfilerMessages.binningWiz1OverwriteWarningText$, MessageLevel.WARN);
            // The overwrite case only warns and still lets the wizard go on.
            valid = true;
        } else {
            setStatus(ProfilerMessages.printf(ProfilerMessages.binningWiz1SourceCNXInfoText$, cnxCount), MessageLevel.OK);
            valid = true;
        }
        setValid(valid);
    }

    /**
     * Looks for CNX files in the chosen files and folders.
     */
    private final class ScanTask extends FileScanTask<BinningConfig> {

        ScanTask(final Path[] paths) {
            // The matcher accepts paths by the CNX extension alone.
            super(ChooseFilesStep.this, paths, new ExtensionPathMatcher(FileType.CNX.getExtension()));
        }

        @Override
        protected String getMessage() {
            return ProfilerMessages.binningWiz1DelayDialogText$;
        }

        @Override
        protected void onComplete() {
            final BinningConfig model = getPage().getWizard().getModel();
            // A cancelled scan clears the choice, so the field and status go back to empty.
            if (!isCancelled()) {
                // The found files are copied into a new hash set, so a file reached twice counts
                // once.
                model.setBinnedFiles(Sets.newHashSet(getFoundFiles()));
            } else {
                model.setSourceFiles((Path[]) null);
                model.setBinnedFiles(Sets.newHashSet());
            }
        }
    }
}
