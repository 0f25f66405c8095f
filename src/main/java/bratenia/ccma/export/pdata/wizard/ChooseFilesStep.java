/*
 * Collects the wizard's first inputs: export format, source spectrum files or folders, and the
 * output directory. Choosing sources stores them in the model, regenerates the automatic target
 * path and queues a ScanFilesTask on the wizard's task runner. The scan's result becomes the
 * model's export files. Choosing a directory by hand fixes the target there and turns automatic
 * targeting off. Model notifications and page refreshes both run refreshState, which copies the
 * model into the fields, decides completeness and shows a status message once the user has made a
 * first choice.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.ExportType;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SettingChange;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Wizard page used to choose files to export
 */
final class ChooseFilesStep extends WizardPage<BatchExportSettings> {

  /**
   * Filled with only the three concentration export types.
   */
  private final ComboBox<ExportType> formatCombo = new ComboBox<ExportType>();

  private final FileField sourceField;

  private final FileField targetField;

  /**
   * True until the user picks a target directory; while it is set, updateTargetName derives the
   * target from the source files.
   */
  private boolean autoTarget = true;

  /**
   * Keeps the status line empty until the user first picks sources or a target, so the page does
   * not open showing an error.
   */
  private boolean suppressInfo = true;

  private StateListener formatListener;

  private PageRefreshListener refreshListener;

  ChooseFilesStep(ProfilerWindow profilerWin, ExportWizard wiz) {
    super("chooseFilesStep", wiz, ProfilerMessages.exportPDataWiz1Summary$);
    // profilerWin supplies the starting directory for both file dialogs.
    Preconditions.checkNotNull(profilerWin);
    formatCombo.getItems().addAll(EnumSet.of(ExportType.CONCENTRATIONS_UM, ExportType.CONCENTRATIONS_MM, ExportType.CONCENTRATIONS_MGDL));
    formatCombo.setCellFactory(cb -> new NamedItemCell<ExportType>());
    formatCombo.setButtonCell(new NamedItemCell<ExportType>());

    FileDialog sourceDialog = new FileDialog(profilerWin.getDefaultDirectory());
    sourceDialog.setTitle(ProfilerMessages.exportPDataWiz1SourceChooserTitle$);
    sourceDialog.getFilters().add(FileDialog.cnxFilter);
    sourceDialog.setSelectedFilter(FileDialog.cnxFilter);
    sourceField = new FileField(ProfilerMessages.exportPDataWiz1SourceFilefieldText$,
        sourceDialog, FileField.ChooserMode.MULTI_OPEN);

    FileDialog targetDialog = new FileDialog(profilerWin.getDefaultDirectory());
    targetDialog.setTitle(ProfilerMessages.exportPDataWiz1TargetChooserTitle$);
    targetDialog.getFilters().addAll(FileDialog.xlsxFilter, FileDialog.csvFilter, FileDialog.tsvFilter);
    targetDialog.setSelectedFilter(FileDialog.xlsxFilter);
    // The target chooser picks a directory; the file name inside it comes from the export type.
    targetField = new FileField(ProfilerMessages.plural(ProfilerMessages.exportPDataWiz1OutputFilefieldText$),
        targetDialog, FileField.ChooserMode.DIRECTORY);

    buildLayout();
    bindActions();
  }

  @Override
  protected void onDispose() {
    unbindActions();
  }

  @Override
  public void onEnter() {
    super.onEnter();
    // Recomputes the automatic target on every entry, so it matches the current sources and export
    // type.
    updateTargetName();
  }

  private void bindActions() {
    final BatchExportSettings model = getWizard().getModel();
    formatCombo.setOnAction(action -> {
      model.setExportType(formatCombo.getValue());
    });

    sourceField.setActionHandler(action -> {
      // Sources are stored first because updateTargetName reads them from the model; the scan then
      // runs later on the task runner and sets the export files when it finishes.
      Path[] files = sourceField.getSelectedPaths().toArray(new Path[0]);
      model.setSourceFiles(files);
      updateTargetName();
      suppressInfo = false;
      getWizard().getTaskRunner().invokeLater(new ScanFilesTask(files));
    });

    targetField.setActionHandler(action -> {
      // A directory chosen by hand takes precedence over automatic placement; nothing in this
      // class sets autoTarget back to true.
      autoTarget = false;
      suppressInfo = false;
      // Builds the same name as defaultFileName, placed inside the chosen directory.
      model.setTargetFile(targetField.getSelectedPath().
          resolve(FileUtils.sanitize(model.getExportType().getLabel().
          toLowerCase().replaceAll("\\s*\\(.*\\)", "").replaceAll(" ", "-"), '_') +
          FileType.CSV.getExtension()));
    });

    formatListener = info -> refreshState();
    model.addListener(formatListener, SettingChange.EXPORT_TYPE, SettingChange.SOURCE_FILES,
        SettingChange.TARGET_FILE, SettingChange.EXPORT_FILES, SettingChange.TARGET_FILE);
    // Also refreshes on the page's own refresh events, not only on model changes.
    refreshListener = new PageRefreshListener() {
      @Override
      public void onRefresh() {
        refreshState();
      }
    };
    addListener(refreshListener);
  }

  private void unbindActions() {
    formatCombo.setOnAction(null);
    sourceField.setActionHandler(null);
    targetField.setActionHandler(null);
    getWizard().getModel().removeListener(formatListener);
    removeListener(refreshListener);
  }

  private void buildLayout() {
    HBox formatBox = new HBox(UiScale.scale(1), new Label(ProfilerMessages.
        exportPDataWiz1LabelText$), formatCombo);
    formatBox.setAlignment(Pos.BASELINE_LEFT);

    // The info text names the default output file for the export type current at layout time,
    // together with the metadata file name.
    StyledTextFlow outputInfoLabel = new StyledTextFlow(MarkupText.toTextFlow(ProfilerMessages.printf(
        ProfilerMessages.exportPDataWiz1OutputInfoLabel$, defaultFileName(), ExportWizard.metadataFileName)));

    VBox.setMargin(outputInfoLabel, new Insets(UiScale.scale(0.5), 0, 0, 0));
    VBox topRow = new VBox(new Node[]{targetField, outputInfoLabel});

    VBox formatRow = new VBox(UiScale.scale(2.25), formatBox, sourceField, topRow);
    formatRow.setAlignment(Pos.CENTER);
    // USE_PREF_SIZE on both axes keeps the column at its preferred size, centred, rather than
    // stretched.
    formatRow.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    getChildren().addAll(formatRow);

    refreshState();
  }

  private void refreshState() {
    BatchExportSettings model = getWizard().getModel();
    formatCombo.setValue(model.getExportType());

    List<Path> wizSrc = Arrays.asList(model.getSourceFiles());
    // Compares by size and containment, so the field is rewritten only when the model's paths
    // differ, not when they are merely reordered.
    if (sourceField.getSelectedPaths().size() != wizSrc.size() ||
        !sourceField.getSelectedPaths().containsAll(wizSrc)) {
      sourceField.getSelectedPaths().clear();
      sourceField.getSelectedPaths().addAll(wizSrc);
    }
    // The target field holds a directory, so it is compared with the target file's parent; a null
    // target leaves the field as it is.
    if (model.getTargetFile() != null &&
        !targetField.getSelectedPaths().contains(model.getTargetFile().getParent())) {
      targetField.getSelectedPaths().clear();
      if (model.getTargetFile() != null) {
        targetField.getSelectedPaths().add(model.getTargetFile().getParent());
      }
    }

    // Both fields are locked while isRunning() reports true.
    sourceField.setDisable(isRunning());
    targetField.setDisable(isRunning());

    Path[] selected = model.getExportFiles();
    boolean gotSpectra = selected.length > 0;
    boolean gotDest = model.getTargetFile() != null;
    // Complete only when the scan found at least one export file and a target is set.
    boolean ready = gotSpectra && gotDest;
    setComplete(ready);

    if (isRunning() || suppressInfo) {
      setStatus((StatusMessage) null);
    } else if (ready) {
      int numFiles = selected.length;
      // An existing target file only raises a warning; the page stays complete.
      if (Files.exists(model.getTargetFile())) {
        setStatus(ProfilerMessages.exportPDataWiz1WillOverwriteInfoText$,
            MessageLevel.WARN);
      } else {
        String format;
        // For example, one file uses the singular text as it is, while 3 files format the plural
        // text with 3.
        if (numFiles == 1) {
          format = ProfilerMessages.singular(ProfilerMessages.exportPDataWiz1WillExportInfoText$);
        } else {
          format = ProfilerMessages.plural(ProfilerMessages.exportPDataWiz1WillExportInfoText$);
          format = ProfilerMessages.printf(format, numFiles);
        }
        setStatus(format, MessageLevel.OK);
      }
    } else {
      if (!gotSpectra) {
        // Sources are set but no export files were found among them; an empty source list gets its
        // own message.
        if (model.getSourceFiles().length > 0) {
          setStatus(ProfilerMessages.exportPDataWiz1NoSpectraInfoText$,
              MessageLevel.ERR);
        } else {
          setStatus(ProfilerMessages.exportPDataWiz1NoSourceInfoText$, MessageLevel.ERR);
        }
      } else {
        assert !gotDest; // must be true since we've already checked for it
        setStatus(ProfilerMessages.exportPDataWiz1NoTargetInfoText$, MessageLevel.ERR);
      }
    }
  }

  /**
   * Sets the target file from the location of the first source file and the default file name.
   */
  private void updateTargetName() {
    if (!autoTarget) {
      return;
    }

    // Determine the directory in which we'll place the output files
    BatchExportSettings model = getWizard().getModel();
    Path targetDir = null;
    Path firstFile = null;
    Path[] sources = model.getSourceFiles();
    int numFiles = sources.length;
    if (sources.length > 0) {
      firstFile = sources[0]; // always auto-location to the first file
    }
    // Example: a single directory /data/run1 puts the target at /data/run1/<name>; files /data/a
    // and /data/b, or one file /data/a, put it in /data. With no sources, or a first source
    // without a parent, the target is left unchanged.
    if (firstFile == null) {
      targetDir = null;
    } else if (numFiles > 1 || !Files.isDirectory(firstFile)) {
      targetDir = firstFile.getParent();
    } else {
      targetDir = firstFile;
    }

    if (targetDir != null) {
      // Generate the file name
      model.setTargetFile(targetDir.resolve(defaultFileName()));
    }
  }

  private String defaultFileName() {
    // Lower-cases the export type's label, drops everything from the first '(' to the last ')'
    // plus the spaces before it, turns the remaining spaces into hyphens, sanitizes with '_' and
    // adds the CSV extension; for example a label "Total Amount (x) (y)" becomes "total-amount"
    // before sanitizing.
    return FileUtils.sanitize(getWizard().getModel().getExportType().
        getLabel().toLowerCase().replaceAll("\\s*\\(.*\\)", "").replaceAll(" ", "-"), '_') +
        FileType.CSV.getExtension();
  }

  /**
   * Determines if each of the selected paths is a legitimate export spectrum.
   */
  private class ScanFilesTask extends FileScanTask<BatchExportSettings> {

    protected ScanFilesTask(Path[] files) {
      // Only paths with the CNX extension count as found files.
      super(ChooseFilesStep.this, files, new ExtensionPathMatcher(FileType.CNX.getExtension()));
    }

    @Override
    protected void onComplete() {
      BatchExportSettings model = getPage().getWizard().getModel();
      // A cancelled scan clears both sources and export files, so the page returns to its
      // no-source state instead of keeping a partial result.
      if (!isCancelled()) {
        model.setExportFiles(getFoundFiles().toArray(new Path[0]));
      } else {
        model.setSourceFiles(new Path[0]);
        model.setExportFiles(new Path[0]);
      }
    }

    @Override
    protected String getMessage() {
      return ProfilerMessages.exportPDataWiz1ScanningDirsText$;
    }
  }
}
