/*
 * Lets the user pick which SpectrumInfoColumn values are added to the export, keeping the
 * right-hand side of a DualList and the model's extra spectrum info list in step in both
 * directions. Edits to the right list are pushed into the model by an invalidation listener.
 * EXTRA_SPEC_INFO notifications from the model copy the model list back into the right list. The
 * page is always complete, so an empty selection is accepted.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.DualList;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SettingChange;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.SpectrumInfoColumn;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;

/**
 * Wizard page for selecting columns to add to the exported spectrum.
 */
final class ChooseColsStep extends WizardPage<BatchExportSettings> {
  private final DualList<SpectrumInfoColumn> columnList;

  private InvalidationListener columnListener;

  private StateListener columnStateListener;

  ChooseColsStep(ExportWizard wiz) {
    super("chooseColsStep", wiz,
        ProfilerMessages.exportPDataWiz4Summary$);
    // Every constant is offered, ordered by label; because the comparator looks only at labels,
    // two constants with the same label would be kept once.
    SortedSet<SpectrumInfoColumn> cols = new TreeSet<>((o1, o2) -> o1.getLabel().
        compareTo(o2.getLabel()));
    cols.addAll(EnumSet.allOf(SpectrumInfoColumn.class));
    columnList = new DualList<SpectrumInfoColumn>(cols, ProfilerMessages.
        exportPDataWiz4ExcludeListLabel$, ProfilerMessages.exportPDataWiz4IncludeListLabel$, false,
        false, true);
    // buildLayout runs refreshState before bindActions attaches columnListener, so filling the
    // right list from the model at start does not write back to the model.
    buildLayout();
    bindActions();
  }

  @Override
  protected void onDispose() {
    unbindActions();
  }

  private void bindActions() {
    final BatchExportSettings model = getWizard().getModel();

    columnListener = observable -> model.setExtraSpecInfo(columnList.getRightItems());
    columnList.getRightItems().addListener(columnListener);

    columnStateListener = info -> refreshState();
    model.addListener(columnStateListener, SettingChange.EXTRA_SPEC_INFO);
  }

  private void unbindActions() {
    columnList.getRightItems().removeListener(columnListener);
    // Both listeners are kept in fields so they can be detached here; otherwise the model would
    // keep calling into a disposed page.
    getWizard().getModel().removeListener(columnStateListener);
  }

  private void buildLayout() {
    columnList.setPadding(new Insets(UiScale.scale(0.25), UiScale.scale(1), UiScale.scale(0.25),
        UiScale.scale(1)));
    getChildren().add(columnList);
    refreshState();
  }

  private void refreshState() {
    BatchExportSettings model = getWizard().getModel();
    setComplete(true);
    List<SpectrumInfoColumn> colList = model.getExtraSpecInfo();
    // Replacing the items only when they differ keeps setAll from firing columnListener and
    // writing an unchanged list back to the model on every notification.
    if (!columnList.getRightItems().equals(colList)) {
      columnList.getRightItems().setAll(colList);
    }
  }
}
