/*
 * Lists the spin definitions of the model's selected spin system as indices 0 to n-1, allows
 * multiple selection, and keeps that selection in sync with the model in both directions. When the
 * user changes the selection, the full selected set is pushed to the model. SELECTED_SPINDEFS
 * notifications pull the model's set back into the list with selectionSuppressed raised, so the
 * pull does not echo back. SIMULATION and SELECTED_SPINSYS notifications rebuild the items, as do
 * definition or system additions and removals at the selected system index. The context menu and a
 * cell double click reach spin-definition actions through the controller. dispose detaches all
 * three listeners.
 */
package bratenia.ccma.i.spinpanel;

import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SpinDefPopupMenu;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SimulationOverlay.ChangeKind;
import bratenia.ccma.simulator.action.model.spindef.SpinDefinitionTask;
import bratenia.ccma.ui.input.UiScale;

import static bratenia.ccma.simulator.SimulatorMessages.*;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseButton;

final class SpinDefList extends ShortcutListView<Integer> {
    // Manager
    private final Simulator controller;
    // .GUI state flag
    private boolean selectionSuppressed = false;
    // Listeners
    private StateListener simulationListener;
    private SpinSystemListener spinDefListener;
    private ListChangeListener<Integer> selectionListener;

    public SpinDefList(Simulator control) {
        this.controller = checkNotNull(control);

        // USE_PREF_SIZE as the minimum keeps the list from ever shrinking below its 13-unit
        // preferred width.
        this.setMinWidth(Double.NEGATIVE_INFINITY);
        this.setPrefWidth(UiScale.scale(13));

        this.setCellFactory(view -> new SpinDefCell());
        this.getSelectionModel().selectionModeProperty().set(SelectionMode.MULTIPLE);
        // Keep the accent colour for the selection while the list is not focused
        this.setStyle("-fx-selection-bar-non-focused: -fx-accent;");
        // The menu activates only when something is selected and the base menu's own target check
        // also passes.
        setContextMenu(new SpinDefPopupMenu(control) {
            @Override protected boolean isActiveFor(Node atTarget) {
                return !getSelectionModel().isEmpty() && super.isActiveFor(atTarget);
            }
        });
        // Fills the list before the selection listener exists, so the initial fill pushes nothing
        // to the model.
        this.repopulate();

        this.attachListeners();
    }

    public void dispose() {
        this.detachListeners();
    }

    private void attachListeners() {
        SimulationOverlay model = controller.getModel();
        this.selectionListener = change -> {
            while (change.next()) {
                // Permutations, updates and suppressed changes are skipped. Every other change
                // sends the whole current selection, not the delta, and with no spin system the
                // model's selection is set to null.
                if (change.wasPermutated() || change.wasUpdated() || selectionSuppressed)
                    continue;

                if (model.getSpinSystem() != null) {
                    if (this.getSelectionModel().getSelectedIndices().size() == 1) {
                        this.getSelectionModel().getSelectedIndices().toString();
                    }
                    // The selected items are definition indices, because the items are 0 to n-1.
                    // They are copied into a fresh set for the model.
                    model.setSelectedSpinDefs(new HashSet<>(this.getSelectionModel().getSelectedItems()));
                }
                else
                    model.setSelectedSpinDefs((Set<Integer>) null);
            }
        };
        this.getSelectionModel().getSelectedIndices().addListener(this.selectionListener);

        this.simulationListener = state -> {
            if (SimulationOverlay.ChangeKind.SIMULATION == state || SimulationOverlay.ChangeKind.SELECTED_SPINSYS == state)
                repopulate();
            else if (SimulationOverlay.ChangeKind.SELECTED_SPINDEFS == state)
                selectSpinDefs();
        };
        ChangeKind simData = SimulationOverlay.ChangeKind.SIMULATION;
        ChangeKind spinSel = SimulationOverlay.ChangeKind.SELECTED_SPINSYS;
        ChangeKind spinDefSel = SimulationOverlay.ChangeKind.SELECTED_SPINDEFS;
        model.addStateListener(this.simulationListener, simData, spinSel, spinDefSel);

        // Only events whose system index equals the selected system index rebuild the list;
        // changes in other systems are ignored.
        this.spinDefListener = new SpinSystemAdapter() {
            @Override
            public void spinDefAdded(int sysIndex, int defIndex) {
                if (sysIndex == model.getSelectedSpinSystemIndex())
                    repopulate();
            }

            @Override
            public void spinDefRemoved(int sysIndex, int defIndex) {
                if (sysIndex == model.getSelectedSpinSystemIndex())
                    repopulate();
            }

            @Override
            public void spinSystemRemoved(int sysIndex) {
                if (sysIndex == model.getSelectedSpinSystemIndex())
                    repopulate();
            }

            @Override
            public void spinSystemAdded(int sysIndex) {
                if (sysIndex == model.getSelectedSpinSystemIndex())
                    repopulate();
            }
        };
        model.getLineTracker().addPair(this.spinDefListener);
    }

    private void detachListeners() {
        this.getSelectionModel().getSelectedIndices().removeListener(this.selectionListener);
        this.controller.getModel().removeStateListener(this.simulationListener);
        this.controller.getModel().getLineTracker().removePair(this.spinDefListener);
    }

    private void repopulate() {
        SimulationOverlay model = this.controller.getModel();
        // For example, three definitions in the selected system give the items [0, 1, 2], and
        // setAll replaces them in one change. With no collection or a negative selected index, the
        // list is cleared.
        List<Integer> items = new ArrayList<>();
        BoundedSpinSystemCollection bssc = model.getSpinSystem();
        int systemIdx = model.getSelectedSpinSystemIndex();
        if (bssc != null && systemIdx >= 0) {
            for (int i = 0; i < bssc.getSpinDefinitionCount(systemIdx); i++)
                items.add(i);
            this.getItems().setAll(items);
        }
        else {
            this.getItems().clear();
        }
    }

    private void selectSpinDefs() {
        // Suppress selectionListener while the list selection is synchronised with the model
        SpinDefList.this.selectionSuppressed = true;

        SortedSet<Integer> criterion = this.controller.getModel().getSelectedSpinDefs();
        // Copied to an array because clearSelection edits the live selected-indices list while the
        // loop runs.
        Integer[] selected = this.getSelectionModel().getSelectedIndices().toArray(new Integer[0]);
        // First pass: deselect rows whose definition is no longer in the model's set. The second
        // pass then gathers the model's definitions that are not yet selected.
        for (int idx : selected) {
            if (!criterion.contains(this.getItems().get(idx)))
                this.getSelectionModel().clearSelection(idx);
        }

        List<Integer> toSelect = new ArrayList<>();
        for (int ploId : criterion) {
            // Items equal their row positions, so indexOf maps a definition index straight to its
            // row.
            int pos = this.getItems().indexOf(ploId);
            if (!getSelectionModel().isSelected(pos))
                toSelect.add(pos);
        }
        if (!toSelect.isEmpty()) {
            // selectIndices takes one index plus varargs, so the first position is split off. For
            // example, [1, 3, 4] becomes selectIndices(1, [3, 4]).
            int firstIdx = toSelect.remove(0);
            int[] indices = new int[toSelect.size()];
            for (int i = 0; i < toSelect.size(); i++)
                indices[i] = toSelect.get(i);

            this.getSelectionModel().selectIndices(firstIdx, indices);
        }

        SpinDefList.this.selectionSuppressed = false;
    }
    
    private class SpinDefCell extends ListCell<Integer> {
        
        /**
         * An explicit reference to the enclosing list, used to reach its controller.
         */
        final SpinDefList owner;
        
        private SpinDefCell() {
            owner = SpinDefList.this;
            setAlignment(Pos.CENTER);
            // A primary double click on the only selected spin definition executes an edit command for it
            setOnMouseClicked(mouseEvent -> {
                if (getItem() != null && mouseEvent.getClickCount() == 2 && mouseEvent.getButton() == MouseButton.PRIMARY) {
                    SortedSet<Integer> indices = owner.controller.getModel().getSelectedSpinDefs();
                    // Works from the model's selected set, not the clicked item, and acts only
                    // when exactly one definition is selected.
                    if (indices.size() == 1 && this.getItem() != null) {
                        int idx = indices.first();
                        owner.controller.execute(new SpinDefinitionTask(owner.controller, idx));
                    }
                }
            });
        }

        /**
         * Delegates to updateCell, which calls super.updateItem first as ListCell requires.
         */
        @Override protected void updateItem(Integer item, boolean empty) {
            this.updateCell(item, empty);
        }

        protected void updateCell(Integer item, boolean empty) {
            super.updateItem(item, empty);

            BoundedSpinSystemCollection bssc = owner.controller.getModel().getSpinSystem();
            // Text appears only for a filled cell while the model has a spin system. Otherwise it
            // is cleared, so reused cells show no stale label.
            if (item != null && !empty && bssc != null)
                this.setText(printf(spinDefListCellText$, item));
            else
                this.setText("");
        }
    }
}
