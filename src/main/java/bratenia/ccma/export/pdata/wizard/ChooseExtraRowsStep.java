/*
 * Lets the user pick which CompoundInfoColumn values become extra rows in the export, syncing the
 * DualList's right-hand items with the model's extra compound info list. Changes to the right list
 * are written to the model by rowListener. EXTRA_COMP_INFO notifications run refreshState, which
 * copies the model list back. The page is always complete, since any selection, including none, is
 * accepted.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.DualList;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.CompoundInfoColumn;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SettingChange;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;

/**
 * Wizard page for selecting rows to include in the exported spectrum.
 */
final class ChooseExtraRowsStep extends WizardPage<BatchExportSettings> {

  private final DualList<CompoundInfoColumn> rowList;

  private InvalidationListener rowListener;

  private StateListener rowStateListener;

  ChooseExtraRowsStep(ExportWizard wiz) {
    super("chooseExtraRowsStep", wiz,
        ProfilerMessages.exportPDataWiz3Summary$);

    // All constants are listed, sorted by label; since only labels are compared, constants sharing
    // a label would collapse into one entry.
    SortedSet<CompoundInfoColumn> rows = new TreeSet<>((r1, r2) -> r1.getLabel().
        compareTo(r2.getLabel()));
    rows.addAll(EnumSet.allOf(CompoundInfoColumn.class));
    rowList = new DualList<CompoundInfoColumn>(rows, ProfilerMessages.
        exportPDataWiz3ExcludeListLabel$, ProfilerMessages.exportPDataWiz3IncludeListLabel$, false,
        false, true);
    // refreshState inside buildLayout fills the right list before rowListener exists, so the
    // initial load is not written back to the model.
    buildLayout();
    bindActions();
  }

  @Override
  protected void onDispose() {
    unbindActions();
  }

  private void bindActions() {
    final BatchExportSettings model = getWizard().getModel();
    rowListener = observable -> model.setExtraCompInfo(rowList.getRightItems());
    rowList.getRightItems().addListener(rowListener);

    rowStateListener = info -> refreshState();
    model.addListener(rowStateListener, SettingChange.EXTRA_COMP_INFO);
  }

  private void unbindActions() {
    rowList.getRightItems().removeListener(rowListener);
    // Removes both listeners so neither the list nor the model keeps calling into a disposed page.
    getWizard().getModel().removeListener(rowStateListener);
  }

  private void buildLayout() {
    rowList.setPadding(new Insets(UiScale.scale(0.25), UiScale.scale(1), UiScale.scale(0.25),
        UiScale.scale(1)));
    getChildren().add(rowList);
    refreshState();
  }

  private void refreshState() {
    BatchExportSettings model = getWizard().getModel();
    setComplete(true);
    List<CompoundInfoColumn> rowSet = model.getExtraCompInfo();
    // The equality check stops setAll from firing rowListener, which would otherwise push the same
    // list straight back into the model.
    if (!rowList.getRightItems().equals(rowSet)) {
      rowList.getRightItems().setAll(rowSet);
    }
  }
}
