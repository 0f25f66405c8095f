/*
 * Lets the user pick one file type among those found in the chosen files. One RadioButton is made
 * per FileType in a single toggle group; refreshButtons places only the types present in the
 * model's source map into a three-column grid, sorted by label. Selecting a toggle writes the type
 * to the model, and model changes to the source map or the file type rebuild the grid and resync
 * the selection, message and completion state. Buttons and types are matched by description text
 * through fileTypeOf.
 */
package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.processor.Messages;

import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class FileTypeStep extends WizardPage<BatchConversionModel> {
  /**
   * Holds one RadioButton for every FileType, including those the grid leaves out.
   */
  private final ToggleGroup fileTypeGroup = new ToggleGroup();
  private final GridPane grid;
  private StateListener sourceListener;
  private ChangeListener<Toggle> toggleListener;

  FileTypeStep(final BatchConversionWizard parent) {
    super("ChooseFileTypeStep", parent, Messages.batchConvWiz2Summary$);
    grid = new GridPane();
    // Labels come from getDescription, which fileTypeOf later relies on to map a button back to
    // its type.
    for (FileType fileType : FileType.values()) {
      fileTypeGroup.getToggles().add(new RadioButton(fileType.getDescription()));
    }
    buildLayout();
    bindListeners();
  }

  @Override
  protected void onDispose() {
    unbindListeners();
  }

  private void buildLayout() {
    grid.setHgap(UiScale.scale(1.0));
    grid.setVgap(UiScale.scale(1.0));
    grid.setMaxWidth(Double.MAX_VALUE);
    grid.setGridLinesVisible(true);
    final VBox vBox = new VBox(UiScale.scale(2.0), MarkupText.toTextFlow(Messages.batchConvWiz2Description$), grid);
    vBox.setPadding(new Insets(0, UiScale.scale(3.0), 0, UiScale.scale(3.0)));
    vBox.setMaxHeight(Double.NEGATIVE_INFINITY);
    getChildren().add(vBox);
  }

  /**
   * Selects the first listed file type when none has been chosen yet.
   */
  @Override
  public void onEnter() {
    final BatchConversionModel model = getWizard().getModel();
    // Picks the first button in grid order, which after refreshButtons is the alphabetically first
    // type present in the source map.
    if (model.getFileType() == FileType.UNKNOWN) {
      ButtonBase button = null;
      for (Node node : grid.getChildren()) {
        if (node instanceof ButtonBase) {
          button = (ButtonBase) node;
          break;
        }
      }
      // Relies on refreshButtons having placed at least one button, that is, on a non-empty source
      // map.
      assert button != null;
      // Setting the type fires FILETYPE, and the source listener then calls syncSelection to
      // select the matching toggle.
      model.setFileType(fileTypeOf(button));
    }
    super.onEnter();
  }

  private void refreshButtons() {
    // The buttons must be sorted alphabetically according to their text.
    SortedSet<ButtonBase> sortedButtons = Sets.newTreeSet((a, b) -> a.getText().compareTo(b.getText()));
    // Buttons with identical text compare as equal, so the sorted set keeps only one of them.
    for (Toggle t : fileTypeGroup.getToggles()) {
      sortedButtons.add((ButtonBase) t);
    }

    final Set<FileType> fileTypes = getWizard().getModel().getSourceSpectraMap().keySet();
    // The grid and its column constraints are rebuilt from scratch on each source-map change.
    grid.getChildren().clear();
    grid.getColumnConstraints().clear();
    int index = 0;
    for (ButtonBase button : sortedButtons) {
      if (fileTypes.contains(fileTypeOf(button))) {
        // Fills the grid row by row, three buttons per row; index 4, for example, goes to column 1
        // of row 1.
        grid.add(button, index % 3, index / 3);
        // A column constraint is added the first time each column is used, so at most three exist;
        // two shown types give two columns.
        if (index % 3 + 1 > grid.getColumnConstraints().size()) {
          ColumnConstraints column = new ColumnConstraints();
          column.setHgrow(Priority.ALWAYS);
          column.setHalignment(HPos.LEFT);
          grid.getColumnConstraints().add(column);
        }
        index++;
      }
    }
  }

  private FileType fileTypeOf(ButtonBase button) {
    // Linear search by label; a button whose text matches no description maps to UNKNOWN.
    for (FileType fileType : EnumSet.allOf(FileType.class)) {
      if (fileType.getDescription().equals(button.getText())) {
        return fileType;
      }
    }
    return FileType.UNKNOWN;
  }

  private void syncSelection() {
    final BatchConversionModel model = getWizard().getModel();
    final FileType fileType = model.getFileType();
    // select the new toggle button
    for (Toggle t : fileTypeGroup.getToggles()) {
      final ButtonBase button = (ButtonBase) t;
      // selectToggle triggers toggleListener, which sets the same type again (no change in the
      // model) and re-enters syncSelection, where the loop then finds nothing left to select.
      if (fileTypeOf(button) == fileType && fileTypeGroup.getSelectedToggle() != t) {
        fileTypeGroup.selectToggle(t);
        break;
      }
    }
    final Map<FileType, List<Path>> map = model.getSourceSpectraMap();
    ButtonBase selectedButton = (ButtonBase) fileTypeGroup.getSelectedToggle();

    final FileType selectedType = fileTypeOf(selectedButton);

    if (fileType != FileType.UNKNOWN) {
      String message = null;
      // No message while the map is empty; otherwise the count for the chosen type picks the text,
      // for example 1 path uses the singular form and 3 paths use the plural form with the number.
      if (!map.isEmpty()) {
        int imports = map.get(fileType).size();
        if (imports == 1) {
          message = Messages.printf(Messages.singular(Messages.batchConvWiz2NumSpectraText$), fileType.getDescription());
        } else {
          message =
              Messages.printf(Messages.plural(Messages.batchConvWiz2NumSpectraText$), imports, fileType.getDescription());
        }

        // These three types get an extra warning line before the count and a WARN level instead of
        // OK.
        if (selectedType == FileType.BRUKER_1R
            || selectedType == FileType.AGILENT_PHASEFILE
            || selectedType == FileType.NMRPIPE_FT2) {
          message =
              "Acme strongly recommands importing raw fids instead of preprocessed data.\n"
                  + message;
          showMessage(message, MessageLevel.WARN);
        } else {
          showMessage(message, MessageLevel.OK);
        }
      }
      // Any known type completes the page, even when the map is empty.
      setComplete(true);
    } else {
      showMessage(Messages.batchConvWiz2NoFileTypeText$, MessageLevel.INFO);
      setComplete(false);
    }
  }

  private void bindListeners() {
    final BatchConversionModel model = getWizard().getModel();
    // A null new toggle, meaning the selection was cleared, is ignored.
    toggleListener = (args1, args2, args3) -> {
      if (args3 != null) {
        model.setFileType(fileTypeOf((ButtonBase) args3));
        syncSelection();
      }
    };
    fileTypeGroup.selectedToggleProperty().addListener(toggleListener);

    // Only SOURCE_SPECTRA_MAP rebuilds the buttons; both registered events resync the selection.
    sourceListener = (changed) -> {
      if (changed.equals(BatchConversionModel.Property.SOURCE_SPECTRA_MAP)) {
        refreshButtons();
      }
      syncSelection();
    };
    model.addStateListener(sourceListener, BatchConversionModel.Property.SOURCE_SPECTRA_MAP,
        BatchConversionModel.Property.FILETYPE);
  }

  private void unbindListeners() {
    // Both listeners are removed on dispose, so the model and the toggle group stop calling into
    // this page.
    fileTypeGroup.selectedToggleProperty().removeListener(toggleListener);
    getWizard().getModel().removeStateListener(sourceListener);
  }
}
