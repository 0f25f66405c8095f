package bratenia.ccma.undo;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.input.KeyComboSuppressor;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.clusterpanel.ClusterOrder;
import bratenia.ccma.sensitivity.select.SelectIndicesTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Delete selected peaks, and any clusters left empty.
 *
 */
public final class RemovePeaksCommand extends BackgroundTask
{
    private final CustomizerController document;
    private final List<CellIndex> clusterIds;
    private List<Object>    peakValues;

    private List<Integer> removedIds;
    private List<Object>  removedValues;
    private Map<Integer,Expression[]> clusterBounds;

    /** Should we do smart selection after removing peaks **/
    private final boolean   selectAfterRemove;

    /**
     * Constructor to remove an allPeaks list, guaranteed sorted in normal tree traversal order.
     *
     * @param doc the document controller.
     * @param allPeaks The list of peaks to remove sorted. This becomes immutable.
     * @param peakValues The peak values is used by undo commands to restore removed peaks.
     * @param removedClusters the indexes of removed clusters
     * @param removedValues values of removed clusters
     * @param clusterBounds the lower and upper bound expressions of adjusted clusters
     * @param selectAfterRemove true if we should do smart selection after removing peaks, false to skip it
     * @param isCopy undo or reference
     */
    private RemovePeaksCommand(CustomizerController        doc,
                              List<CellIndex>            allPeaks,
                              List<Object>               peakValues,
                              List<Integer>              removedClusters,
                              List<Object>               removedValues,
                              Map<Integer, Expression[]> clusterBounds,
                              boolean                    selectAfterRemove,
                              boolean                    isCopy)
    {
        super(true, true, isCopy);
        Preconditions.checkNotNull(doc);
        Compound dataset = doc.getDocumentStore().getDataset();
        Preconditions.checkNotNull(dataset);
        Preconditions.checkNotNull(allPeaks);
        this.setUndoName ( CustomizerMessages.removePeaksUndoMenuName$ );
        this.setRedoName ( CustomizerMessages.removePeaksRedoMenuName$ );

        this.document  = doc;
        this.clusterIds= allPeaks;

        this.peakValues = peakValues;
        this.removedIds = removedClusters;
        this.removedValues = removedValues;
        this.clusterBounds = clusterBounds;
        this.selectAfterRemove = selectAfterRemove;

        // If want select neighbour after removing peaks, suppress conflicting
        // hotkeys to prevent users from using them.
        if ( selectAfterRemove ) {
            KeyComboSuppressor.install(doc.getFrame().getScene());
        }
    }

    /**
     * Concrete constructor used to remove all selected peaks.
     *
     * @param document the customizer instance, as content store
     */
    public static final RemovePeaksCommand createAllPeaks(CustomizerController document ) {
        Preconditions.checkNotNull ( document );
        OverlayLinesCustomizer content  = document.getDocumentStore ();
        List<CellIndex> allPeaks = new ArrayList<> ( content.getSelectedClusters () );
        Collections.sort ( allPeaks );
        // The selection is sorted so that removal and restoration follow the same order.
        return new RemovePeaksCommand(document, allPeaks, null, null, null, null, true, false );
    }

    /**
     * Concrete constructor used to remove all peaks whose map value is 0.0.
     *
     * @param document the customizer instance, as content store
     */
    public static final RemovePeaksCommand createEmptyPeaks(CustomizerController document )
    {
        Preconditions.checkNotNull ( document );
        OverlayLinesCustomizer content  = document.getDocumentStore ();

        Compound dataset = content.getDataset ();
        List<CellIndex> allPeaks = new ArrayList<>();
        SortedSet<Integer> clusterIds = new TreeSet<>();

        // Select all cluster IDs if none set
        if ( content.getSelectedLineIds ().isEmpty () ) {
            dataset.forEachCluster ( index -> clusterIds.add ( index )  );
        }
        else {
            clusterIds.addAll ( content.getSelectedLineIds () );
        }

        clusterIds.forEach ( clusterId ->
            dataset.forEachPeak ( clusterId,  peakId -> {
                // Exact comparison: only values of exactly 0.0 count as empty.
                if ( dataset.getValueAt  ( clusterId, peakId ) == 0.0 ) {
                    allPeaks.add ( new CellIndex ( clusterId, peakId ) );
                }
            })
        );
        Collections.sort ( allPeaks );
        // Returns null instead of a command when nothing is empty, so callers must check for null.
        if (allPeaks.isEmpty())
            return null;
        else
            return new RemovePeaksCommand ( document, allPeaks, null, null, null, null, true, false );
    }

    /**
     * Spawn a copy of this task.
     *
     * @return reference to new copy of this object.
     */
    @Override
    public Command createInverse()
    {
        // Copies never reselect neighbours, so undo and redo do not move the selection or install
        // the suppressor again.
        return new RemovePeaksCommand(document, clusterIds, peakValues, removedIds, removedValues, clusterBounds, false, !isUndo());
    }

    /**
     * Defines the work to be done by this task.<p>
     *
     */
    @Override
    public void run()
    {
        super.run ();
        try {
            FxThread.assertThread(true);
            OverlayLinesCustomizer content = document.getDocumentStore();
            if (isUndo())
            {
                restoreRemovedPeaks();
                if (!isNoOp())
                    content.setChanged(true);
            }
            else
            {
                removePeaks();
                if (!isNoOp()) {
                    content.setChanged(true);
                }
            }
        } finally {
            // Uninstall the hotkey suppressor
            KeyComboSuppressor.uninstall(document.getFrame().getScene());
        }
    }

    /**
     * Removes the peaks and any clusters left empty.
     */
    private final void removePeaks()
    {
        Compound dataset = document.getDocumentStore ().getDataset();
        if ( dataset == null ) return;
        // Empty input marks the command skipped, but the code below still runs with empty lists.
        if ( clusterIds.isEmpty () ) setNoOp(true);

        peakValues= Lists.newArrayList();
        removedIds = Lists.newArrayList();
        removedValues = Lists.newArrayList();

        // Select a neighbouring peak or cluster if requested
        selectNeighbourCluster();

        // Save copy of selected peaks for clusters selected for removal
        for (CellIndex ref : clusterIds)
            peakValues.add(dataset.getPeak(ref.getCluster(), ref.getPeak()));

        // Remove peaks, then snapshot and adjust cluster bounds
        dataset.removePeaks(clusterIds.toArray(new CellIndex[0]));
        // Bounds are checked after removal, since the remaining peaks may fall outside them.
        clusterBounds = snapshotClusterBounds(dataset, clusterIds);

        // Detect and remove empty clusters
        final GroupPeaksCommand.ClusterIdIterator idIterator =
                new GroupPeaksCommand.ClusterIdIterator(clusterIds);
        while ( idIterator.hasNext() )
        {
            Integer id = (Integer) idIterator.next();
            if ( dataset.getPeakCount ( id ) == 0 )
            {
                removedIds.add ( id );
                removedValues.add ( dataset.getCluster ( id ) );
            }
        }
        // Clusters are removed from the highest ID down so lower IDs stay valid.
        for ( int i = removedIds.size() - 1; i >= 0; i-- ) {
            dataset.removePeak ( removedIds.get ( i ) );
        }

        // Double check that no empty cluster remains!
        for (int i = 0; i < dataset.getClusterCount(); i++)
            assert dataset.getPeakCount ( i ) > 0 : "Empty cluster exists!";
    }

    /**
     * Restore removed peaks to clusters. Cluster bounds are restored as well.
     */
    private final void restoreRemovedPeaks()
    {
        Compound dataset = document.getDocumentStore ().getDataset();
        if ( dataset == null ) return;
        // Restoring needs every snapshot from a forward run; without them this throws instead of
        // doing a partial restore.
        if ( clusterIds == null   || peakValues == null ||
             removedIds == null || removedValues == null ||
             clusterBounds == null) {
            throw new IllegalStateException();
        }

        // -- Restore removed clusters --

        for (int i = 0; i < removedIds.size (); i++) {
            dataset.setCluster ( removedIds.get ( i ), removedValues.get ( i ) );
        }

        for ( Integer clusterId : clusterBounds.keySet() )
        {
            // Extract old cluster limits
            Expression[] bounds = clusterBounds.get ( clusterId );
            dataset.setCenterExpn(clusterId, bounds [0]);
            dataset.setWidthExpn(clusterId, bounds [1]);
        }

        // -- Restore removed peaks --

        // Restore each map state to before peak removal, in forward direction
        for (int i = 0; i < clusterIds.size(); i++) {
            CellIndex ref = clusterIds.get(i);
            dataset.insertPeak(ref.getCluster(), ref.getPeak(), peakValues.get(i));
        }

        // Free memory
        peakValues   = null;
        removedIds   = null;
        removedValues= null;
        clusterBounds= null;
    }

    /**
     * Select the nearest neighbouring (i.e. next or previous) peak or cluster of
     * the peaks being removed.
     *
     */
    private void selectNeighbourCluster() {

        if ( this.selectAfterRemove) {
            OverlayLinesCustomizer content       = document.getDocumentStore();
            Compound dataset = content.getDataset ();
            Set<Integer> selectedLineIds = content.getSelectedLineIds();

            ClusterOrder order = new ClusterOrder ( dataset );
            NavigableSet<CellIndex> allClusters = new TreeSet<> ( order );
            allClusters.addAll ( clusterIds );
            if ( allClusters.isEmpty () ) return;

            NavigableSet<CellIndex> allPeaks = new TreeSet<> ( order );
            for ( int i = 0; i < dataset.getClusterCount (); i++ ) {
                for ( int j = 0; j < dataset.getPeakCount ( i ); j++ ) {
                    CellIndex cellIndex = new CellIndex ( i, j );
                    assert dataset.isValid ( cellIndex );

                    allPeaks.add ( cellIndex );
                }
            }

            // Find next and prev cluster relative to last and first ones.
            // Note that they can be the same
            CellIndex lowestPeak = allPeaks.lower ( allClusters.first () );
            CellIndex highestPeak= allPeaks.higher( allClusters.last() );

            // Prefer a neighbour peak in a selected cluster (next before prev),
            // otherwise the whole cluster of a neighbour
            CellIndex nextNearestPeak  = null;
            int       nextNearestIndex = -1;
            if      (highestPeak != null && selectedLineIds.contains(highestPeak.getCluster())) nextNearestPeak = highestPeak;
            else if (lowestPeak  != null && selectedLineIds.contains(lowestPeak.getCluster()))  nextNearestPeak = lowestPeak;
            else if (highestPeak != null) nextNearestIndex = highestPeak.getCluster ();
            else if (lowestPeak  != null) nextNearestIndex = lowestPeak .getCluster ();

            if ( nextNearestPeak != null || nextNearestIndex != -1 ) {

                if ( nextNearestIndex != -1 ) {
                    new SelectIndicesTask ( document, nextNearestIndex ).run (); // Select whole cluster
                }
                else {
                    if ( ! selectedLineIds.contains ( nextNearestPeak.getCluster () ) ) {
                        content.setSelectedLineIds ( Sets.newHashSet (nextNearestPeak.getCluster () ) );
                    }
                    content.setSelectedClusters( Sets.newHashSet ( nextNearestPeak ) ); // Select just one peak
                }
            }
        }
    }

    /**
     * Snapshot each cluster's bounds, limiting the cluster where necessary to cover all peaks.
     *
     * @param dataset compound dataset
     * @param clusterIds peaks whose clusters are to be snapshotted
     * @return the map of cluster IDs to Expression pairs describing a cluster.
     */
    static Map<Integer, Expression[]> snapshotClusterBounds(
            Compound dataset,
            Collection<CellIndex> clusterIds) {

        Map<Integer, Expression[]> clusterBounds = Maps.newHashMap();

        final GroupPeaksCommand.ClusterIdIterator idIterator = new GroupPeaksCommand.ClusterIdIterator(clusterIds);
        while ( idIterator.hasNext() )
        {
            Integer clusterId = (Integer) idIterator.next();
            if ( dataset.isValidCluster(clusterId) &&
                    dataset.getPeakCount(clusterId) > 0 )
            {
                DoubleRange range = dataset.getPeakRange(clusterId);
                double varPeak = dataset.getPeakValue(clusterId);
                if (!range.contains(varPeak))
                {
                    // Snapshot old cluster limits and update
                    Expression[] bounds = {
                            dataset.getCenterExpn(clusterId),
                            dataset.getWidthExpn(clusterId)};
                    clusterBounds.put(clusterId, bounds);

                    // Only the side the peak value falls outside is widened, set exactly to that
                    // value.
                    if (varPeak < range.lowerValue())
                        dataset.setCenterExpn(clusterId, Expression.fromNumber(varPeak));
                    else
                        dataset.setWidthExpn(clusterId, Expression.fromNumber(varPeak));
                }
            }
        }
        return clusterBounds;
    }

}
