package bratenia.ccma.undo;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Create a new cluster containing the active member peaks.
 *
 */
public final  class GroupPeaksCommand extends BackgroundTask
{
    private final CustomizerController document;
    private List<CellIndex> clusterPeaks;
    private List<Integer> clusterIds;
    private List<Object> clusterValues;

    /** the internal cluster IDs that become empty after grouping peaks * */
    private Set<Integer>  emptiedIds;

    /** whether to select the peaks of the new cluster after grouping; true on initial command creation **/
    private final boolean   keepEmpty;

    public GroupPeaksCommand(CustomizerController document) {
        // Only the initial command selects the new cluster's peaks; copies pass false.
        this(document, false, null, null, null, null, true);
    }

    private GroupPeaksCommand(
            CustomizerController doc,
            boolean isCopy,
            List<CellIndex> clusterPeaks,
            List<Integer> clusterIds,
            List<Object> clusterValues,
            Set<Integer> emptiedIds,
            boolean keepEmpty)
{
        super(true, true, isCopy);
        Preconditions.checkNotNull(doc);
        // The dataset must already exist when the command is built, not just when it runs.
        Compound dataset = doc.getDocumentStore().getDataset();
        Preconditions.checkNotNull(dataset);

        this.setUndoName(CustomizerMessages.groupPeaksUndoMenuName$);
        this.setRedoName(CustomizerMessages.groupPeaksRedoMenuName$);

        this.document       = doc;
        this.clusterPeaks   = clusterPeaks;
        this.clusterIds     = clusterIds;
        this.clusterValues  = clusterValues;
        this.emptiedIds     = emptiedIds;
        this.keepEmpty      = keepEmpty;
    }

    /**
     * Entry point used to execute the command.<p>
     */
    @Override
    public void run()
    {
        super.run ();
        FxThread.assertThread ( true );
        OverlayLinesCustomizer content = document.getDocumentStore ();

        Compound dataset = content.getDataset ();
        Preconditions.checkNotNull ( dataset );

        if (clusterPeaks == null) {
            // First time
            Set<CellIndex> cellIndices = content.getSelectedClusters ();
            // With nothing selected there is nothing to group, so this throws instead of skipping.
            if ( cellIndices.isEmpty ()) throw new IllegalStateException ();

            CellIndex[] cells = cellIndices.toArray ( new CellIndex[0] );
            Arrays.sort ( cells );
            clusterPeaks  = Arrays.asList ( cells );

            Iterator<Integer> idIterator = new GroupPeaksCommand.ClusterIdIterator(clusterPeaks);
            Integer oneClusterID = null;
            if ( idIterator.hasNext() ) {
                oneClusterID = idIterator.next();
            }
            // Rejects a selection that is already all the peaks of one single cluster, since
            // grouping it would only rebuild that cluster.
            if ( !idIterator.hasNext() && clusterPeaks.size() == dataset.getPeakCount( oneClusterID ) ) {
                throw new IllegalStateException ( "Peaks already grouped as cluster!" );
            }
        }

        if ( ! isNoOp() )
        {
            // Selection is cleared before indices change, so no stale cell indices survive the
            // regrouping.
            content.setSelection ( null, null );// Reset selection
            if ( isUndo () ) {
                ungroupPeaks();
            }
            else {
                groupPeaks();
            }

            content.setChanged (true);
        }
    }

    /**
     * Method to generate commands required to undo this command.
     *
     * @return the copy used to undo or redo this command.
     */
    @Override
    public Command createInverse()
    {
        // Passes on the snapshots from this run, so the copy can reverse it without taking new
        // ones.
        return new GroupPeaksCommand(document, !isUndo(), clusterPeaks, clusterIds, clusterValues, emptiedIds, false);
    }

    /**
     * Groups the currently selected peaks into a new cluster
     */
    private final void groupPeaks() {
        OverlayLinesCustomizer content = document.getDocumentStore ();

        Compound dataset = content.getDataset();
        Preconditions.checkNotNull(dataset);

        // Add new cluster at end
        int lastCluster = dataset.getClusterCount();
        dataset.addDefaultPeak();

        // Save copy of grouped cluster state for undo
        clusterIds    = Lists.newArrayList();
        clusterValues = Lists.newArrayList();

        // Whole clusters are saved before any peak moves, one per distinct source cluster, so undo
        // can restore them exactly.
        final Iterator<Integer> idIterator = new ClusterIdIterator(this.clusterPeaks);
        Integer clusterId;
        while ( idIterator.hasNext() ) {
            clusterId = idIterator.next();
            clusterIds.add( clusterId );
            clusterValues.add( dataset.getCluster( clusterId ) );
        }

        // Move peaks to new cluster, last one first
        for (int i = clusterPeaks.size() - 1; i >= 0; i--) {
            CellIndex     ref = clusterPeaks.get(i);
            Object value = dataset.getPeak(ref.getCluster(), ref.getPeak());
            dataset.removePeak(ref);
            dataset.insertPeak(lastCluster, 0, value);
        }

        // remove the now-empty clusters
        emptiedIds = Sets.newHashSet();
        // Scanning from the top keeps lower indices stable while removing. Every empty cluster
        // below the new one shifts it down by one; a source cluster is always below it, since the
        // new cluster is last.
        for (int i = dataset.getClusterCount () - 1; i >= 0; i--) {
            if ( dataset.getPeakCount(i) == 0 ) {
                emptiedIds.add ( i );
                dataset.removePeak ( i );
                --lastCluster;
            }
        }

        // Select all peaks of new cluster
        if ( keepEmpty ) {
            Set<CellIndex> peakSet  = Sets.newHashSet ();
            for ( int i = 0; i < clusterPeaks.size (); i++ ) {
                peakSet.add ( new CellIndex ( lastCluster, i ) );
            }

            content.setSelectedClusters ( peakSet );
            content.setSelectedLineIds ( Sets.newHashSet ( lastCluster ) );
        }

        // Expand cluster bounds to cover their peaks
        RemovePeaksCommand.snapshotClusterBounds ( dataset, clusterPeaks );
    }

    /**
     * Revert the clusters involved in the group operation to the snapshot taken during grouping
     */
    private final void ungroupPeaks() {
        Compound dataset = document.getDocumentStore ().getDataset();
        Preconditions.checkNotNull(dataset);

        // Revert changes to affected clusters
        for ( int i = 0; i < clusterIds.size (); i++ ) {
            int index = clusterIds.get( i );
            if ( ! emptiedIds.contains( index ) ) {
                dataset.removePeak( index );
            }
            dataset.setCluster( index, clusterValues.get( i ) );
        }

        // Remove last cluster
        dataset.removePeak(dataset.getClusterCount() - 1);

        emptiedIds  = null;
        clusterIds  = null;
        clusterValues = null;
    }

    /**
     * Simple implementation of a class to iterate across set of CellIndex objects, and returning
     * the cluster ID's in order, without duplicates.
     */
    public static class ClusterIdIterator implements Iterator {

        private final NavigableSet<CellIndex> ids = Sets.newTreeSet();
        private       Integer   current = -1;

        public ClusterIdIterator ( Collection<CellIndex> indexes ) {
            if ( indexes == null ) indexes = Sets.newHashSet ();
            ids.addAll ( indexes );
            CellIndex firstPeak = ids.ceiling ( new CellIndex ( 0,0 ) );
            if ( firstPeak != null ) {
                // Starts one below the first cluster, so the first hasNext looks at that cluster
                // itself.
                current = firstPeak.getCluster () - 1;
            }
        }

        /**
         * Test if there is at least one more cluster ID in this iterator
         * @return true if {@see nextClusterId} can return a non-null value.
         */
        @Override
        public boolean hasNext() {
            // Looks for any index in a cluster above current; peak 0 is the least possible index
            // in a cluster.
            return ids.ceiling ( new CellIndex ( current+1,0 ) ) != null;
        }

        /**
         * Get the next cluster ID. Note that this method can be equivalently called by
         * {@see next}.
         *
         * @return The next unique cluster ID.
         */
        public Integer nextClusterId() {
            if ( ! hasNext () ) throw new NoSuchElementException ();
            // The value assigned here is never returned; only the cluster found by the search is.
            Integer nextId = current;
            current++;
            CellIndex nextPeak = ids.ceiling ( new CellIndex ( current,0 ) );
            if ( nextPeak == null ) throw new NoSuchElementException ();
            current = nextPeak.getCluster ();
            return current;
        }

        /**
         * {@inheritDoc}
         * This method is not implemented and will always throw an {@link UnsupportedOperationException}.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException ();
        }

        /**
         * See {@see nextClusterId}.
         */
        @Override
        public Object next() {
            return nextClusterId ();
        }
    }

}
