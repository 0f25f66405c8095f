package bratenia.ccma.clusterpanel;

import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.PeakActionMenu;
import bratenia.ccma.adjust.AutoAdjustCommand;
import bratenia.ccma.sensitivity.select.SelectIndicesTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;
import bratenia.ccma.customizer.overlay.OverlayListener;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;

/**
 * A list of the compound's clusters, ordered by cluster center, whose selection is kept in sync with the document.
 */
final class ClusterListView extends ClusterListBase<Integer>
{

    private final CustomizerController owner;
    private ClusterComparator comparator = null;
    private boolean syncing = false;
    private StateListener modeListener;
    private CompoundListener dataListener;
    private ListChangeListener<Integer> selectionListener;

    /**
     * Constructs a new ClusterList panel.
     * @param owner the controller to communicate with other views
     */
    public ClusterListView(CustomizerController owner)
    {
        super();

        Preconditions.checkNotNull(owner);
        this.owner = owner;
        setCellFactory(listView -> new CellView());
        setContextMenu(new PeakActionMenu(this.owner, true));

        attachListeners();
        final Compound compound = owner.getDocumentStore().getDataset();
        comparator = (compound == null) ? null : new ClusterComparator(compound);
        rebuildItems();
    }

    /**
     * Removes the reference to the context menu and stops listening for events.
     */
    public final void tearDown()
    {
        setContextMenu(null);
        detachListeners();
    }

    private void attachListeners()
    {
        final OverlayLinesCustomizer customizer = owner.getDocumentStore();

        selectionListener = change ->
        {
            while (change.next())
            {
                // Reorders and in-place updates leave the set of selected clusters unchanged, so
                // they are not pushed to the document.
                if (change.wasPermutated() || change.wasUpdated())
                {
                    continue;
                }
                // Set while the selection is driven from the document, so those programmatic
                // changes are not echoed back to the document.
                if (syncing)
                {
                    continue;
                }

                Compound compound = customizer.getDataset();
                if (compound == null)
                {
                    // With no compound loaded, both the cluster selection and the cell selection
                    // are cleared.
                    customizer.setSelection((Set<Integer>)null, (Set<CellIndex>)null);
                    continue;
                }
                if (getSelectionModel().getSelectedIndices().size() == 1)
                {
                    String idx = getSelectionModel().getSelectedIndices().toString();
                }

                Set<Integer> base_cds = new HashSet<>(getSelectionModel().getSelectedItems());
                final Set<CellIndex> cells = customizer.getSelectedClusters();
                Set<CellIndex> revised_cells = new HashSet<>(cells);
                // A live view of clusters selected in the list but not yet in the document; it is
                // read before setSelection changes the document.
                Set<Integer> delta_add = Sets.difference(base_cds, customizer.getSelectedLineIds());

                // drop the selected cells of clusters that are no longer selected
                for (CellIndex index : cells)
                {
                    // Cells whose cluster is no longer selected in the list are dropped; cells of
                    // clusters that stay selected are kept as they are.
                    if (!base_cds.contains(index.getClusterIndex()))
                    {
                        boolean removed = revised_cells.remove(index);
                        assert (removed);
                    }
                }

                // newly selected clusters get all of their peaks selected
                for (Integer index : delta_add)
                {
                    final int peaks = ((PeakClusterSet) compound).getPeakCount(index);
                    // A newly added cluster gets every peak cell selected. For example, a cluster
                    // with 3 peaks adds cells 0, 1 and 2.
                    for (int i = 0; i < peaks ; i++)
                    {
                        revised_cells.add(new CellIndex(index, i));
                    }
                }

                customizer.setSelection(base_cds, revised_cells);
            }
        };

        getSelectionModel().getSelectedIndices().addListener(selectionListener);

        //Listen for changes to the compound, the spectrum and the cluster selection
        modeListener = kind ->
        {
            if (Change.COMPOUND.equals(kind))
            {
                Compound compound = customizer.getDataset();
                // A new comparator is built for each compound. It stays null while no compound is
                // loaded, and rebuildItems and reorderItems depend on that.
                comparator = (compound == null) ? null : new ClusterComparator(compound);
                rebuildItems();
            }
            else if (ChangeKind.SPECTRUM.equals(kind))
            {
                // A spectrum change can move cluster centers, so every item is re-sorted.
                reorderItems(-1);
            }
            else if (Change.SELECTED_CLUSTERS_CS.equals(kind))
            {
                // The selection is synced on the FX thread, with syncing set around it so the
                // selection listener ignores the resulting changes.
                FxThread.runLater(() ->
                {
                    syncing = true;
                    syncSelection();
                    syncing = false;
                });
            }
        };
        final OverlayListener overlayListener = customizer.getOverlayListener();
        customizer.addListener(modeListener, Change.COMPOUND, ChangeKind.SPECTRUM, Change.SELECTED_CLUSTERS_CS);

        //Keep the list in sync with the compound data
        final Callback2 fixPeak = new Callback2()
        {
            @Override
            public void call()
            {
                reorderItems(-1);
            }
        };

        dataListener = new SelectionListenerAdapter()
        {
            @Override
            public void peakChanged(final int peak, final int count)
            {
                // Peak changes are batched through the scheduled callback, so a burst of changes
                // causes a single full re-sort.
                fixPeak.invoke();
            }

            @Override
            public void clusterChanged(final int cluster, final boolean rebuild)
            {
                // A cluster change can add or remove clusters, so the items are rebuilt and the
                // selection reapplied. syncing suppresses the feedback to the document during
                // this.
                syncing = true;
                rebuildItems();
                syncSelection();
                syncing = false;
            }

            @Override
            public void clusterMoved(final int cluster, final int offset, final boolean peaks)
            {
                reorderItems(cluster);
            }
        };
        overlayListener.addListener(false, dataListener);
    }

    private void detachListeners()
    {
        OverlayLinesCustomizer customizer = owner.getDocumentStore();
        OverlayListener overlayListener = customizer.getOverlayListener();

        getSelectionModel().getSelectedIndices().removeListener(selectionListener);

        customizer.removeListener(modeListener);
        overlayListener.removeListener(dataListener);
    }

    /*
    rebuildItems rebuilds the items in the clusterList (e.g., after a new compound has been loaded).  It creates a list of cluster indices and orders them via the cluster comparator.
    */

    /**
     * Rebuilds the list of cluster indices, using the same ordering as <code>ClusterComparator</code>.
     */
    private void rebuildItems()
    {
        List<Integer> ordered = Lists.newLinkedList();
        Compound compound = owner.getDocumentStore().getDataset();

        if (compound != null)
        {
            int clusters = compound.getClusterCount();
            // Each cluster may have one or more peaks.
            for (int i = 0; i < clusters; i++)
            {
                ordered.add(i);
            }

            // With a null comparator this would sort by natural order, but the comparator is only
            // null when there is no compound.
            Collections.sort(ordered, comparator);  // orders clusters by the cluster comparator
            getItems().setAll(ordered);

        }
        else
        {
            // There is no data to display.
            getItems().clear();
        }
    }

    /*
    Re-order data without rebuild (For example, for a value change event.)
    */

    /**
     * The ordering on individual elements may vary over time.  Sort operations
     * may be costly but the observable list provides a way to adjust individual
     * elements without a full sort.
     * @param cluster a cluster whose ordering has changed, pass -1 to reSort all
     */
    private void reorderItems(final int cluster)
    {

        if (comparator != null)
        {
            syncing = true;
            // The sorted copy is compared against the current items. syncing stays set until the
            // selection has been restored.
            List<Integer> copy = new ArrayList<>(getItems());

            copy.sort(comparator);

            boolean doSwap = true;
            if (cluster >= 0) // a single cluster has changed
            {
                // Check if a 'fast' swap can be done.
                // Fast if and only if the new resorted list has this cluster at the same position
                // the item had in the old list.
                final int rnkB = Collections.binarySearch(copy, cluster, comparator);
                final int rnkNow = Collections.binarySearch(getItems(), cluster, comparator);

                if (rnkB >= 0 && rnkB == rnkNow)
                {
                    getItems().set(rnkB, cluster); // Swap one entry
                    doSwap = false;
                }
            }

            if (doSwap)
            {
                // Items are overwritten in place rather than replaced with setAll, keeping the
                // list size constant.
                for (int i = 0; i < copy.size(); i++)
                {
                    getItems().set(i, copy.get(i));
                }
            }
            // Setting items can disturb the selection, so it is reapplied from the document.
            syncSelection();
            syncing = false;
        }
    }

    /**
     * Synchronizes the UI and data of the selections.
     */
    private void syncSelection()
    {
        final Compound compound = owner.getDocumentStore().getDataset();
        final SortedSet<Integer> should_be = owner.getDocumentStore().getSelectedLineIds();
        final Set<Integer> have = new HashSet<>( getSelectionModel().getSelectedItems() );

        // We use the set defined in the data as the reference
        final Set<Integer> need = Sets.difference(should_be, have);
        final Set<Integer> excess = Sets.difference(have, should_be);

        for (Iterator<Integer> icx = excess.iterator(); icx.hasNext(); )
        {
            final Integer cluster = icx.next();

            // Clusters still in the compound are found by their ordering, others by a linear search
            final int rnk = (compound != null && compound.hasCluster(cluster)) ?
                            Collections.binarySearch(getItems(), cluster, comparator): getItems().indexOf(cluster);
            getSelectionModel().clearSelection(rnk);
        }

        // The missing selections are installed in one call
        final List<Integer> ranks = new ArrayList<>();
        for (Integer cluster : need)
        {
            final int rnk = Collections.binarySearch(getItems(), cluster, comparator);
            ranks.add(rnk);
        }

        if (!ranks.isEmpty())
        {
            // selectIndices takes a first index plus varargs. The view scrolls to the first
            // selected rank.
            final int first = ranks.remove(0);
            final int[] others = new int[ranks.size()];
            for (int i = 0; i < others.length; i++)
            {
                others[i] = ranks.get(i);
            }
            getSelectionModel().selectIndices(first, others);
            scrollTo(first);
        }

    }

    private class CellView extends ListCell<Integer>
    {
        final ClusterListView outer;

        private CellView()
        {
            outer = ClusterListView.this;
            setAlignment(Pos.CENTER);
            setOnMouseClicked(me ->
            {
                Set<Integer> lines = outer.owner.getDocumentStore().getSelectedLineIds();
                // Clicks on empty cells are ignored.
                if (getItem() == null)
                {
                    return;
                }
                else if (me.getClickCount() == 2 && me.getButton() == MouseButton.PRIMARY)
                {
                    outer.owner.execute(new AutoAdjustCommand(outer.owner));
                }
                else if (me.getButton() == MouseButton.PRIMARY &&
                         !me.isAltDown() && !me.isControlDown() && !me.isShiftDown() &&
                         lines.contains(getItem()) )
                {
                    outer.owner.execute(new SelectIndicesTask(outer.owner, getItem()));
                }

            });
        }

        protected void updateCellText(Integer item, boolean empty)
        {
            super.updateItem(item, empty);
            Compound compound = outer.owner.getDocumentStore().getDataset();
            // A cluster may already be gone from the compound before the cell is refreshed; such
            // cells show blank text instead of failing.
            if (item != null && !empty && compound != null && compound.hasCluster(item))
            {
                double center = compound.getClusterCenter(item);
                setText(formatter.format(center));
            }
            else
            {
                setText("");
            }
        }

        @Override
        protected void updateItem(Integer item, boolean empty)
        {
            updateCellText(item, empty);
        }
    }

}
