package bratenia.ccma.customizer;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.core.ui.presenter.Presenter;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.sensitivity.select.SelectIndicesTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

/**
 * CompoundSelectionPresenter keeps the cluster selection, the selection line color and the meta compound line of
 * the view in step with the Customizer model.
 */
final class CompoundSelectionPresenter extends Presenter {

  /** Controller of the Customizer module */
  private final CustomizerController owner;

  // Listeners the presenter attaches to the model
  private StateListener compoundListener;
  /**
   * Kept in fields so removeListeners can detach exactly the instances that were attached.
   */
  private CompoundListener clusterListener;
  private LegendItemListener peakListener;
  private MetaCompoundListener clusterIdListener;
  private ChangeListener<Set<Integer>> selectionListener;

  /**
   * <code>CompoundSelectionPresenter</code> links the selection and line color of the view to the model.
   * @param owner the master controller of the customizer module.
   */
  public CompoundSelectionPresenter(final CustomizerController owner) {
    super(owner);
    // super(owner) has already run with the argument, so this check only guards the field assigned
    // below.
    Preconditions.checkNotNull(owner);
    this.owner = owner;
    addListeners();
    // Brings the view up to date with the current model straight away, since the listeners only
    // react to later changes.
    updateCompoundLine();
    updateSelectionColor();
  }

  /**
   * Called when the presenter is no longer needed so it can clean up.
   */
  @Override
  public void dispose() {
    super.dispose();
    removeListeners();
  }

  /**
   * Registers listeners to the model and the view.
   */
  private void addListeners() {

    // Listen for a change in the compound or the selected clusters
    // and propagate the change back to the view.
    //
    final boolean[] suppress = new boolean[] {false};
    final OverlayLinesCustomizer lines = owner.getDocumentStore();
    compoundListener = change -> {
      if (OverlayLinesCustomizer.Change.COMPOUND.equals(change)) {
        updateCompoundLine();
        // Clears the view selection for a new compound, because cluster ids from the previous
        // compound no longer apply. The model cleared its selection already, so the change is not
        // echoed back.
        suppress[0] = true;
        selectionProperty().set(null);
        suppress[0] = false;
      }
      else if (OverlayLinesCustomizer.Change.SELECTED_CLUSTERS_CS.equals(change)) {
        // The flag is set so that selectionListener ignores this model-driven change and does not
        // echo it back as a new task. It is a one-element array because the lambdas can only
        // capture an effectively final variable.
        suppress[0] = true;
        selectionProperty().set(lines.getSelectedLineIds());
        suppress[0] = false;
      }
    };
    lines.addStateListener(compoundListener,
            OverlayLinesCustomizer.Change.COMPOUND,
            OverlayLinesCustomizer.Change.SELECTED_CLUSTERS_CS);

    // Listen for a change in the view and propagate it to the
    // model, unless we're doing the change. In that case we don't
    // want the model to be notified of a change it already knows about.
    //
    selectionListener = (value, oldValue, newValue) -> {
      if (!suppress[0]) {
        Compound compound = lines.getDataset();
        // The tree set keeps ids in sorted order. Ids missing from the current compound are
        // dropped, and with no compound the task gets an empty set.
        Set<Integer> ccids = Sets.newTreeSet();
        if (compound != null) {
          for (Integer ccid : newValue) {
            if (compound.hasCluster(ccid.intValue())) {
              ccids.add(ccid);
            }
          }
        }
        // The selection change goes through a task on the controller instead of being written into
        // the model directly.
        owner.execute(new SelectIndicesTask(owner, ccids));
      }
    };
    selectionProperty().addListener(selectionListener);

    // Refresh the compound line when the compound's peak data changes.
    //
    clusterListener = new SelectionListenerAdapter() {

      @Override
      public void peakDataChanged() {
        updateCompoundLine();
      }
    };
    lines.getOverlayListener().addListener(false, clusterListener);

    // Update the selection color when the legend color of the selection line changes.
    //
    peakListener = new LegendListener() {

      @Override
      public void itemRemoved(final Object id, final Object item) {
        updateSelectionColor();
      }

      @Override
      public void colorChanged(final Object id, final Object item, final Color color) {
        updateSelectionColor();
      }
    };
    owner.getDocumentStore().getLegend().addItemListener(OverlayLinesCustomizer.LineId.SEL_LINE_ID, peakListener);

    // Refresh the compound line when the meta compounds change.
    //
    clusterIdListener = (oldId, newId, name) -> updateCompoundLine();
    MetaCompoundManager.addListener(clusterIdListener);
  }

  /**
   * Remove the listeners.
   */
  private void removeListeners() {
    OverlayLinesCustomizer lines = owner.getDocumentStore();
    // Guarded and cleared so that a second dispose does not try to remove the state listener
    // twice.
    if (compoundListener != null) {
      lines.removeStateListener(compoundListener);
      compoundListener = null;
    }
    selectionProperty().removeListener(selectionListener);
    lines.getOverlayListener().removeListener(clusterListener);
    owner.getDocumentStore().getLegend().removeItemListener(peakListener);
    MetaCompoundManager.removeListener(clusterIdListener);
  }

  /**
   * Sets the selection color from the legend, or from the preferences when the legend has no color for the
   * selection line.
   */
  private void updateSelectionColor() {
    final LegendModel model = owner.getDocumentStore().getLegend();
    if (model.contains(OverlayLinesCustomizer.LineId.SEL_LINE_ID)) {
      selectionColorProperty().set(model.getColor(OverlayLinesCustomizer.LineId.SEL_LINE_ID));
    }
    else {
      // Fallback color from the preferences, used when the legend has no entry for the selection
      // line.
      selectionColorProperty().set(Prefs.getColor("customizer.color.selectline"));
    }
  }

  /**
   * Shows the meta compound matching the id of the current compound, using -1 when there is no compound.
   */
  private void updateCompoundLine() {
    // When there is no compound, -1 is passed as the id to look up.
    long id = -1L; // Filter meta compounds by id
    Compound compound = owner.getDocumentStore().getDataset();
    if (compound != null) {
      id = compound.getId();
    }
    setMetaCompound(MetaCompoundManager.getById(id));
  }
}
