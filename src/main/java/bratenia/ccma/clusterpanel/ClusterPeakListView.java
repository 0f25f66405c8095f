/*
 * Lists one entry per peak of every selected cluster line, sorted by ClusterOrder, and keeps the
 * list's selection and the document store's selected peaks in step in both directions. User
 * selection flows out through the selected-indices listener into setSelectedClusters, while store
 * and compound notifications flow back in through refreshItems, reorderItems and restoreSelection.
 * The updating flag is the state these paths share: it is set while the view edits its own items
 * or selection, so those edits are not echoed back to the store. Listeners are registered by the
 * constructor and stay active until dispose is called.
 */
package bratenia.ccma.clusterpanel;

import bratenia.ccma.adjust.AutoAdjustCommand;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.PeakActionMenu;
import bratenia.ccma.customizer.clusterpanel.ClusterOrder;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;
import bratenia.ccma.customizer.overlay.OverlayListener;
import bratenia.ccma.notify.StateListener;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;

final class ClusterPeakListView extends ClusterListBase<CellIndex> {

    private final CustomizerController   app;
    private       StateListener          modelListener;
    private       CompoundListener       selectionListener;
    private       ListChangeListener<Integer> indexListener;
    /**
     * Null while no compound is loaded and rebuilt on every compound change; items must stay
     * sorted by it, because restoreSelection binary-searches getItems() with the same comparator.
     */
    private       ClusterOrder           comparator = null;
    /**
     * True while this view changes its own items or selection; the index listener ignores changes
     * made during that time.
     */
    private       boolean                updating   = false;

    public ClusterPeakListView(final CustomizerController app) {
        Preconditions.checkNotNull(app);
        this.app = app;
        this.setCellFactory(view -> new ItemCell());
        this.setContextMenu(new PeakActionMenu(app, false));

        attach();
        final Compound compound = app.getDocumentStore().getDataset();
        // The comparator has to exist before refreshItems runs, since refreshItems sorts with it
        // and restoreSelection searches with it.
        comparator = (compound == null) ? null : new ClusterOrder(compound);
        refreshItems();
    }

    /************************************************************************************
     * Overrides
     ************************************************************************************/

    @Override
    public final void dispose() {
        // Clearing the menu and removing every listener added in attach leaves the view no longer
        // following the store.
        this.setContextMenu(null);
        detach();
    }

    /************************************************************************************
     * Private Methods
     ************************************************************************************/

    private void attach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        indexListener = change -> {
            while (change.next()) {
                // Permutations and in-place updates do not change which items are selected, and
                // changes made while updating come from this view, so only user-driven selection
                // changes reach the store.
                if (! change.wasPermutated() && !change.wasUpdated() && ! updating) {
                    if (customizer.getDataset() != null) {
                        if (getSelectionModel().getSelectedIndices().size() == 1) {
                            getSelectionModel().getSelectedIndices().toString();
                        }
                        // The store receives the view's whole current selection, not just the
                        // items this change added or removed.
                        customizer.setSelectedClusters(new HashSet(getSelectionModel().getSelectedItems()));
                    } else {
                        // Without a dataset, both the selected lines and the selected peaks in the
                        // store are cleared.
                        customizer.setSelection((Set<Integer>) null, (Set<CellIndex>) null);
                    }
                }
            }
        };

        this.getSelectionModel().getSelectedIndices().addListener(indexListener);

        // A change to the selected clusters rebuilds the list. A compound change first rebuilds
        // the comparator, because peak order depends on the compound. A spectrum change only
        // re-sorts the existing items, and a change to the selected peaks reapplies the store
        // selection on a later FX thread pass.
        modelListener = arg -> {
            if (Change.SELECTED_CLUSTERS_CS.equals(arg)) {
                refreshItems();
            } else if (Change.COMPOUND.equals(arg)) {
                final Compound compound = customizer.getDataset();
                comparator = (compound == null) ? null : new ClusterOrder(compound);
                refreshItems();
            } else if (ChangeKind.SPECTRUM.equals(arg)) {
                reorderItems();
            } else if (Change.SELECTED_PEAKS_CS.equals(arg)) {
                FxThread.runLater(() -> restoreSelection());
            }
        };

        final OverlayListener overlayListener = customizer.getOverlayListener();
        // Only these four change kinds are delivered to modelListener.
        customizer.addStateListener(modelListener,
                Change.SELECTED_CLUSTERS_CS,
                Change.COMPOUND,
                ChangeKind.SPECTRUM,
                Change.SELECTED_PEAKS_CS
                );

        final Callback2 callback = new Callback2() {
            @Override
            public void call() {
                reorderItems();
            }
        };

        // A peak shift keeps the same set of items and only re-sorts them through the callback,
        // while adding or removing a peak or a cluster changes which items exist, so those rebuild
        // the list.
        selectionListener = new SelectionListenerAdapter() {
            @Override
            public void peakShifted(final int offset, final int count) {
                callback.invoke();
            }

            /** {@inheritDoc} */
            @Override
            public void peakAddedOrRemoved(final int index, final int peakIndex, final boolean isRight) {
                refreshItems();
            }

            /** {@inheritDoc} */
            @Override
            public void clusterAddedOrRemoved(final int index, final boolean isRight) {
                refreshItems();
            }
        };

        overlayListener.addListener(false, selectionListener);
    }

    /**
     * Undoes attach: each listener registered there is removed from the same source.
     */
    private void detach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        final OverlayListener overlayListener = customizer.getOverlayListener();
        getSelectionModel().getSelectedIndices().removeListener(indexListener);
        customizer.removeStateListener(modelListener);
        overlayListener.removeListener(selectionListener);
    }

    private void refreshItems() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        final List<CellIndex> items = Lists.newLinkedList();
        final Compound compound = app.getDocumentStore().getDataset();

        if (compound != null) {
            for (final Integer index : customizer.getSelectedLineIds()) {
                final int peakCount = compound.getPeakCount(index);
                for (int i = 0; i < peakCount; i++) {
                    items.add(new CellIndex(index, i));
                }
            }
            // This sort is what makes the later binary searches over getItems() valid.
            Collections.sort(items, comparator);
            updating = true;
            getItems().setAll(items);
            restoreSelection();
            updating = false;
        } else {
            // Clearing here is done without setting updating, so any selection change it causes
            // reaches the index listener, which finds no dataset and clears the store selection.
            getItems().clear();
        }
    }

    /**
     * Re-sorts the current items in place when the order depends on data that changed; the item
     * count is unchanged, so each slot is overwritten with the sorted item for that position. This
     * is skipped while no comparator exists.
     */
    private void reorderItems() {
        if (comparator != null) {
            updating = true;
            final List<CellIndex> items = new ArrayList<>(getItems());
            items.sort(comparator);

            for (int i = 0; i < items.size(); i++) {
                getItems().set(i, items.get(i));
            }
            restoreSelection();
            updating = false;
        }
    }

    /**
     * Makes the view's selection equal to the store's selected peaks using two set differences:
     * with the store holding {a,b} and the view {b,c}, a is selected and c is deselected. updating
     * is reset to false at the end, so any caller that sets the flag itself must call this as its
     * last step.
     */
    private void restoreSelection() {

        updating = true;
        final Compound compound = app.getDocumentStore().getDataset();
        final SortedSet<CellIndex> selection = app.getDocumentStore().getSelectedClusters();
        final Set<CellIndex> selectedItems = new HashSet(getSelectionModel().getSelectedItems());
        final Set<CellIndex> select = Sets.difference(selection, selectedItems);
        final Set<CellIndex> deselect = Sets.difference(selectedItems, selection);

        // When there is nothing new to select and every item is being deselected, a single
        // clearSelection replaces the per-index clears.
        if (select.isEmpty() && deselect.size() == getItems().size()) {
            getSelectionModel().clearSelection();   // Fast case for deselect all
        } else {
            for (final CellIndex item : deselect) {
                final int index;
                // Items the compound contains are found by binary search on the sorted list; any
                // other item falls back to a linear indexOf.
                if (compound != null && compound.contains(item)) {
                    index = Collections.binarySearch(getItems(), item, comparator);
                } else {
                    index = getItems().indexOf(item);
                }
                getSelectionModel().clearSelection(index);
            }
        }

        // Because Sets.difference iterates in the order of its first set, which is the store's
        // sorted selection, the view scrolls to the lowest newly selected peak.
        final List<Integer> indexes = new ArrayList<>();
        for (final CellIndex item : select) {
            final int index = Collections.binarySearch(getItems(), item, comparator);
            indexes.add(index);
        }
        if (! indexes.isEmpty()) {
            for (final int index : indexes) {
                getSelectionModel().select(index);
            }
            scrollTo(indexes.get(0));   // Scroll to first selected item
        }

        updating = false;

    }

    /************************************************************************************
     *
     * Cell Factory Methods
     *
     ************************************************************************************/

    private class ItemCell extends ListCell<CellIndex> {

        {
            // A primary double click on a non-empty cell runs AutoAdjustCommand through the app.
            setAlignment(Pos.CENTER);
            setOnMouseClicked(event -> {
                if (getItem() != null && event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
                    app.execute(new AutoAdjustCommand(app));
                }
            });
        }

        /**
         * Shows the peak position from the current compound, formatted with formatter; the text is
         * blank for an empty cell, for a missing dataset, or for an index the compound no longer
         * contains.
         */
        protected void updateCellText(final CellIndex item, final boolean empty) {
            super.updateItem(item, empty);
            final Compound compound = app.getDocumentStore().getDataset();

            if (item == null || empty || compound == null || !compound.contains(item)) {
                setText("");
            } else {
                final double value = compound.getPeakPosition(item.getClusterIndex(), item.getPeakIndex());
                setText(formatter.format(value));
            }
        }

        @Override
        protected void updateItem(final CellIndex item, final boolean empty) {
            // super.updateItem is called inside updateCellText, so the ListCell's own bookkeeping
            // still happens before the text is set.
            updateCellText(item, empty);
        }
    }
}
