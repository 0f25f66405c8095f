package bratenia.ccma.undo;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.compound.details.CompoundDetailsDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;

/**
 * Replaces the dataset with a compound-details result from a dialog; undo swaps back to a copy of
 * the dataset taken before the swap. Runs off the FX thread.
 */
public final class ComputeDetailsCommand extends BackgroundTask
{
    private final CustomizerController document;

    private final boolean detailsOnly;
    private       Compound   detailsSnapshot = null;
    private       Compound   detailsCopy = null;

    /**
     * Create an ComputeDetailsCommand.
     *
     * @param document the document controller
     */
    public ComputeDetailsCommand ( CustomizerController document )
    {
        // With no snapshot, run() opens the dialog; the details-only flag defaults to true here.
        this ( document, null, true, false );
    }

    /**
     * Create an ComputeDetailsCommand.
     *
     * @param document the document controller
     * @param detailsOnly whether to only show compound details fields
     */
    public ComputeDetailsCommand ( CustomizerController document, boolean detailsOnly)
    {
        this ( document, null, detailsOnly, false );
    }

    /**
     * Create an ComputeDetailsCommand with preset dialog.
     *
     * @param document the document controller
     * @param detailsSnapshot The initial computeDetailsResult of the compound details snapshot
     */
    public ComputeDetailsCommand ( CustomizerController document, Compound detailsSnapshot )
    {
        this ( document, detailsSnapshot, false, false );
    }

    /**
     * Create an ComputeDetailsCommand.
     *
     * @param document the document controller
     * @param detailsSnapshot the detail snapshot
     * @param detailsOnly whether to only show compound details fields
     * @param isCopy the result of a call to createInverse()
     */
    private ComputeDetailsCommand ( CustomizerController document, Compound detailsSnapshot, boolean detailsOnly, boolean isCopy )
    {
        // Same first two flags as the other commands here except the first is false, which goes
        // with this command's assertion that it does not run on the FX thread.
        super ( false, true, isCopy );
        Preconditions.checkNotNull ( document );
        this.setUndoName ( CustomizerMessages.compDetailsUndoMenuName$ );
        this.setRedoName ( CustomizerMessages.compDetailsRedoMenuName$ );

        this.document           = document;
        this.detailsSnapshot    = detailsSnapshot;
        this.detailsOnly        = detailsOnly;
    }

    /**
     * Execute the command in a background thread.
     */
    @Override
    public void run()
    {
        super.run ();
        FxThread.assertThread ( false );

        String codeMark = this.getClass().getName();
        OverlayLinesCustomizer content = document.getDocumentStore ();
        try
        {
            // The lock is held across the modal dialog and the swap, and the finally block always
            // releases it, even on cancel or failure.
            content.requestLock ( codeMark );

            if ( detailsSnapshot == null )
            {
                CompoundDetailsDialog dialog = new CompoundDetailsDialog(document, detailsOnly);
                dialog.show ();
                if (dialog.isCancelled()) {
                    setNoOp(true);
                } else {
                    detailsSnapshot = dialog.getResult ();
                    // If compound type differs from the default, turn off the force option
                    if (! ObjectUtils.equals(PeakClusterSource.defaultMethod, detailsSnapshot.getType())) {
                        content.setForceCompDetails(false);
                    }
                }
            }

            if ( ! isNoOp() )
            {
                assert detailsSnapshot != null;
                Compound dataset = content.getDataset();
                assert dataset != null;

                // Retain copy for redo
                detailsCopy = new Compound ( dataset );

                // The dataset swap is handed to the FX thread and waited on, because this method
                // runs in the background.
                FxThread.runNowOrWait ( () ->
                {
                    content.setDataset ( detailsSnapshot );
                    content.setChanged(true);
                });
            }
        }
        finally
        {
            content.releaseLock ( codeMark );
        }
    }

    /**
     * Method to generate commands required to undo this command.
     * Extensions of <code>BackgroundTask</code> must implement this method.
     *
     * @return The compute details command to undo this.
     */
    @Override
    public Command createInverse()
    {
        assert detailsCopy != null;
        // Each undo or redo swaps in the dataset saved by the previous run, so the two copies
        // alternate.
        return new ComputeDetailsCommand ( document, detailsCopy, detailsOnly, !this.isUndo () );
    }
}
