package bratenia.ccma.undo;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.dialogs.clusterids.ManageClusterIdsDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This command invokes the Manage Cluster IDs dialog, and executes the user's request.
 *
 */
public final class ManageClusterIdsCommand extends BackgroundTask
{
    private final CustomizerController document;
    private List<Integer> remappedIds = null;

    /**
     * Create a new ManageClusterIdsCommand.
     *
     * @param document the document controller
     */
    public ManageClusterIdsCommand(CustomizerController document)
    {
        this(document, null, false);
    }

    /**
     * Create a new ManageClusterIdsCommand.
     *
     * @param document the document controller.
     * @param remappedIds a previously generated array list encoding the new cluster order.
     * @param isCopy undo or reference
     */
    private ManageClusterIdsCommand(CustomizerController document, List<Integer> remappedIds, boolean isCopy)
    {
        super(false, true, isCopy);
        Preconditions.checkNotNull(document);
        this.setUndoName ( CustomizerMessages.manageClusterIDsUndoMenuName$ );
        this.setRedoName( CustomizerMessages.manageClusterIDsRedoMenuName$ );

        this.document           = document;
        this.remappedIds        = remappedIds;
    }

    /**
     * Execute the command in a background thread, locking to avoid overlapping actions.
     */
    @Override
    public void run()
    {
        super.run ();

        OverlayLinesCustomizer content = document.getDocumentStore ();
        Compound dataset = content.getDataset ();
        Preconditions.checkNotNull ( dataset );

        try {
            // Only the first run shows the dialog and takes the lock; copies already hold a table.
            // The finally block always releases the lock, even when it was never requested.
            if ( remappedIds == null )
            {
                content.requestLock(getClass().getName());
                ManageClusterIdsDialog dialog = new ManageClusterIdsDialog( document.getFrame(), dataset );
                dialog.show();
                if (dialog.isCancelled())
                    setNoOp(true);
                else
                    remappedIds = dialog.getResult();
            }

            if (!isNoOp())
            {
                // The reordering runs on the FX thread, and this method waits for it to finish.
                FxThread.runNowOrWait(() ->
                {
                    remapClusterIds ();
                    content.setChanged(true);
                    document.getMessageBar().showMessage(CustomizerMessages.manageClusterIDsStatusBarText$);
                } );
            }
        } finally {
            content.releaseLock(getClass().getName());
        }
    }

    /**
     * Re-map the cluster ids according to the remap table. This method is run within the Application Thread.
     */
    private void remapClusterIds() {
        Preconditions.checkNotNull(remappedIds);
        OverlayLinesCustomizer content       = document.getDocumentStore ();
        Compound dataset = content.getDataset ();
        Preconditions.checkNotNull ( dataset );

        // Extract peak data for swapped lines
        Map<Integer, Object> tempPeaks = Maps.newHashMap();
        // All moving clusters are read before any is written, so a swap never reads a cluster that
        // has already been overwritten; unmoved positions are left alone.
        for ( int i = 0; i < remappedIds.size (); i++ )
        {
            int j = remappedIds.get ( i );
            if ( i != j ) tempPeaks.put ( i, dataset.getCluster ( j ) );
        }

        // Clear selection, keeping the old one for remapping
        Set<CellIndex>  selectedPeaks   = content.getSelectedClusters ();
        Set<Integer>    selectedClusters= content.getSelectedLineIds  ();
        content.setSelectedClusters ( null );
        content.setSelectedLineIds  ( null );

        // Reset affected peak clusters
        for ( Integer clusterId : tempPeaks.keySet () )
        {
            dataset.removePeak ( clusterId );
            dataset.setCluster ( clusterId, tempPeaks.get ( clusterId ));
        }

        // Update selected peaks map
        Set<CellIndex> newPeaks = Sets.newHashSet();
        Set<Integer> newClusters= Sets.newHashSet();
        for ( CellIndex ref : selectedPeaks )
        {
            int index = ref.getCluster ();
            // The new position of an old cluster is where it appears in the table. An ID missing
            // from the table gives -1.
            int i = remappedIds.indexOf( index );
            if ( index != i  ) newPeaks.add ( new CellIndex ( i, ref.getPeak () ) );
            else               newPeaks.add ( ref );
        }

        // Update selected cluster list
        for ( Integer refId : selectedClusters ) {
            newClusters.add ( remappedIds.indexOf ( refId ) );
        }

        content.setSelectedLineIds(newClusters);
        content.setSelectedClusters(newPeaks);
    }

    /**
     * Method to generate commands required to undo this command.
     *
     * @return The command that undoes this command.
     */
    @Override
    public Command createInverse()
    {
        // Inverts the permutation: position i of the result holds the index of i in the table. For
        // [2,0,1] this gives [1,2,0].
        List<Integer> swappedArray = new ArrayList<>(remappedIds.size());
        for (int i = 0; i < remappedIds.size(); i++)
            swappedArray.add(i, remappedIds.indexOf(i));
        return new ManageClusterIdsCommand(document, swappedArray, !isUndo());
    }
}
