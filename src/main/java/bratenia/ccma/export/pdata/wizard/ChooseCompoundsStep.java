/*
 * Lets the user export either all compounds or the members of one compound set, optionally minus
 * the members of another set. Button, check box and combo box actions write the chosen set UUID,
 * or null, into the model. EXPORT_COMPOUNDSET and EXCLUDE_COMPOUNDSET notifications run
 * refreshState, which mirrors the model's ids back into the controls. Each combo box is disabled
 * while its radio button or check box is unselected. Both set options are disabled when the
 * library holds no compounds.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SettingChange;
import bratenia.utils.ObjectUtils;

import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Wizard page for choosing the compounds to export and to exclude
 */
final class ChooseCompoundsStep extends WizardPage<BatchExportSettings> {
  private final RadioButton allCompsButton = new RadioButton(ProfilerMessages.exportPDataWiz2AllCompsRadioButtonText$);

  private final RadioButton csetCompsButton =
      new RadioButton(ProfilerMessages.exportPDataWiz2CsetCompsRadioButtonText$);

  private final CheckBox excludeCompsCheckBox =
      new CheckBox(ProfilerMessages.exportPDataWiz2ExcludeCompsCheckboxText$);

  private final CompoundSetComboBox csetCompsBox = new CompoundSetComboBox();

  private final CompoundSetComboBox excludeCompsBox = new CompoundSetComboBox();

  private StateListener compsListener;

  ChooseCompoundsStep(ExportWizard wiz) {
    super("chooseCompoundsStep", wiz,
        ProfilerMessages.exportPDataWiz2Summary$);

    // Putting both radio buttons in one group makes selecting one deselect the other.
    ToggleGroup compsGroup = new ToggleGroup();
    allCompsButton.setToggleGroup(compsGroup);
    csetCompsButton.setToggleGroup(compsGroup);
    // Bound rather than set by hand, so each combo box follows its control with no handler code.
    csetCompsBox.disableProperty().bind(Bindings.not(csetCompsButton.selectedProperty()));
    excludeCompsBox.disableProperty().bind(Bindings.not(excludeCompsCheckBox.selectedProperty()));

    buildLayout();
    bindActions();
    refreshState();
  }

  @Override
  protected void onDispose() {
    unbindActions();
    csetCompsBox.dispose();
  }

  private void bindActions() {
    final BatchExportSettings model = getWizard().getModel();

    /* What to export */
    final ActionHandler compsHandler = actionEvent -> {
      // One handler serves both radio buttons and the set box: all-compounds stores a null id,
      // otherwise the UUID of the set currently shown in csetCompsBox is stored.
      if (allCompsButton.isSelected()) {
        model.setCompoundSetId((UUID) null);
      } else {
        model.setCompoundSetId(csetCompsBox.getValue().getUuid());
      }
    };

    allCompsButton.setOnAction(compsHandler);
    csetCompsButton.setOnAction(compsHandler);
    csetCompsBox.setOnAction(compsHandler);

    /* What NOT to export */
    final ActionHandler excludeHandler = actionEvent -> model.setExcludeCompoundSetId(
        excludeCompsCheckBox.isSelected() ? excludeCompsBox.getValue().getUuid() : null);

    // Both the check box and its combo box run excludeHandler, which stores the shown set's UUID
    // while the box is checked and null when it is not.
    excludeCompsCheckBox.setOnAction(excludeHandler);
    excludeCompsBox.setOnAction(excludeHandler);

    compsListener = info -> refreshState();
    // Kept in compsListener so unbindActions can remove it from the model when the page is
    // disposed.
    model.addListener(compsListener, SettingChange.EXPORT_COMPOUNDSET,
        SettingChange.EXCLUDE_COMPOUNDSET);
  }

  private void unbindActions() {
    // Clearing every handler stops the controls from writing into the model after disposal.
    allCompsButton.setOnAction(null);
    csetCompsButton.setOnAction(null);
    csetCompsBox.setOnAction(null);
    excludeCompsCheckBox.setOnAction(null);
    excludeCompsBox.setOnAction(null);
    getWizard().getModel().removeListener(compsListener);
  }

  private void buildLayout() {
    csetCompsBox.setMaxWidth(UiScale.scale(20.5));
    csetCompsBox.setMinWidth(UiScale.scale(18));
    excludeCompsBox.setMaxWidth(UiScale.scale(20.5));
    excludeCompsBox.setMinWidth(UiScale.scale(18));

    HBox withCset = new HBox(UiScale.scale(0.5), csetCompsButton, csetCompsBox);
    withCset.setAlignment(Pos.BASELINE_LEFT);

    HBox excludeCset = new HBox(UiScale.scale(0.5), excludeCompsCheckBox, excludeCompsBox);
    excludeCset.setAlignment(Pos.BASELINE_LEFT);
    excludeCset.setPadding(new Insets(UiScale.scale(2), 0, 0, 0));

    VBox compsBox = new VBox(UiScale.scale(2), allCompsButton, withCset,
        excludeCset);
    // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the column keeps its preferred size
    // instead of stretching to fill the page.
    compsBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    compsBox.setAlignment(Pos.CENTER_LEFT);
    getChildren().add(compsBox);
  }

  private void refreshState() {
    final BatchExportSettings model = getWizard().getModel();
    // Every combination of choices is a valid export, so the page is always complete.
    setComplete(true);
    final UUID compsToExport = model.getCompoundSetId();
    if (compsToExport != null) {
      csetCompsButton.setSelected(true);
      boolean found = false;
      // Looks up the stored id among the combo items by UUID and selects the match; if no item
      // carries that UUID the model id is reset to null, meaning all compounds.
      for (int i = 0; i < csetCompsBox.getItems().size(); ++i) {
        if (ObjectUtils.equalsNullSafe(compsToExport, csetCompsBox.getItems().get(i).getUuid())) {
          found = true;
          csetCompsBox.getSelectionModel().select(i);
          break;
        }
      }
      if (!found) {
        model.setCompoundSetId((UUID) null);
      }
    } else {
      allCompsButton.setSelected(true);
    }

    final UUID dontExport = model.getExcludeCompoundSetId();
    // The check box shows whether an exclude id is stored; the same lookup as above then selects
    // that set or clears the id.
    excludeCompsCheckBox.setSelected(dontExport != null);
    if (dontExport != null) {
      boolean found = false;
      for (int i = 0; i < excludeCompsBox.getItems().size(); ++i) {
        if (ObjectUtils.equalsNullSafe(dontExport, excludeCompsBox.getItems().get(i).getUuid())) {
          found = true;
          excludeCompsBox.getSelectionModel().select(i);
          break;
        }
      }
      if (!found) {
        model.setExcludeCompoundSetId((UUID) null);
      }
    }

    // With an empty library neither set option is usable, so both are cleared and disabled; only
    // the controls change here, and the model ids are left as they are.
    boolean noComps = LibraryDatabase.getInstance().countCompounds() == 0;
    if (noComps) {
      csetCompsButton.setSelected(false);
      excludeCompsCheckBox.setSelected(false);
    }

    csetCompsButton.setDisable(noComps);
    excludeCompsCheckBox.setDisable(noComps);
  }
}
