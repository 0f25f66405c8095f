package bratenia.ccma.undo;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Add a peak; undo removes it again.
 */
public final class AddPeakCommand extends BackgroundTask
{
    private final  CustomizerController     document;
    private final  int          clusterIndex;
    private final  Expression   center;
    private final  Expression   windowRange;
    private final  Expression   width;

    /** Used for Undo/Redo */
    private CellIndex       peakRef;
    private Expression      lowerLimit;
    private Expression      upperLimit;

    /** Used to reconstruct lowerLimit and upperLimit on redo action */
    private Expression        savedLower;
    private Expression        savedUpper;

    /**
     * Add single peak of default width centered at value within a +/-(range/2) window.<p>
     *
     * The default width is 1.0 FWHH.
     *
     * @param document The compound dataset used to create the overlays
     * @param clusterIndex The cluster to add the new peak to, or -1 if adding new cluster
     * @param centerValue The user specified center.
     * @param sensitivity The user specified amplitude.
     */
    public AddPeakCommand ( CustomizerController document, int clusterIndex, double centerValue, double sensitivity )
    {
        // The public form always starts with no peak reference and as an original command, not a
        // copy.
        this ( document, clusterIndex, centerValue, sensitivity, 1.0, null, false );
    }

    /**
     * Private constructor with explicit peak width and peak reference.
     */
    private AddPeakCommand ( CustomizerController document, int clusterIndex, double centerValue,
                           double sensitivity, double fwhh, CellIndex peakRef, boolean copy )
    {
        // Inputs are clamped before use, so out-of-range center, window or width values are
        // silently limited instead of rejected.
        super ( true, true, copy );
        Preconditions.checkNotNull ( document );
        centerValue    = Ranges.SIGNED_RANGE_999.clamp ( centerValue );
        sensitivity    = Ranges.RANGE_0_5000.clamp ( sensitivity );
        fwhh           = Ranges.RANGE_0_01_1000.clamp(fwhh);
        this.setUndoName ( CustomizerMessages.addPeakUndoMenuName$ );
        this.setRedoName ( CustomizerMessages.addPeakRedoMenuName$ );

        OverlayLinesCustomizer content = document.getDocumentStore ();
        Spectrum2 spectrum = content.getSpectrum ();
        assert spectrum != null;

        // The center is stored as an expression parsed from the clamped number, so later
        // evaluation sees the same value that was clamped here.
        center      = Expression.parse ( Double.toString ( centerValue ) );
        width       = SpectrumUtils.regeneratedExpression ( spectrum, fwhh );
        // The window expression depends on the clamped width as well as the sensitivity, so the
        // width must be clamped first.
        windowRange = SpectrumUtils.sensitivityExpression ( spectrum, sensitivity, fwhh );

        this.document   = document;
        this.clusterIndex   = clusterIndex;
        this.peakRef    = peakRef;
    }

    /**
     * Private copy constructor.
     */
    private AddPeakCommand ( CustomizerController document, int clusterId,
                            Expression center, Expression window, Expression width,
                            Expression lowerLimit, Expression upperLimit,
                            CellIndex peakRef, boolean copy )
    {
        super ( true, true, copy );
        Preconditions.checkNotNull ( document );
        this.setUndoName ( CustomizerMessages.addPeakUndoMenuName$ );
        this.setRedoName ( CustomizerMessages.addPeakRedoMenuName$ );

        this.document   = document;
        this.clusterIndex   = clusterId;
        this.center     = center;
        this.windowRange= window;
        this.width      = width;
        this.peakRef    = peakRef;

        // Save expressions for undo of modified existing cluster
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
    }

    /**
     * Creates the command that reverses this one.
     *
     * @return the copy used to undo or redo this command.
     */
    @Override
    public Command createInverse()
    {
        // The copy is built from the limits snapshotted during the last run, not from the limits
        // this command was given, so each undo/redo hands the limits it saw on to the next step.
        return new AddPeakCommand ( document, clusterIndex, center, windowRange, width, savedLower, savedUpper, peakRef, !this.isUndo () );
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

        if ( dataset == null ) {
            setNoOp( true );
            return;
        }
        // A cluster index of -1 means a new cluster; any other index must be below the current
        // cluster count, otherwise the command is skipped rather than throwing.
        if ( clusterIndex != -1 && dataset.getClusterCount() <= clusterIndex ) {
            Log.logObject ( "Invalid cluster " + clusterIndex );
            setNoOp( true );
        }
        else if ( isUndo () )
        {
            assert peakRef != null;
            if ( peakRef != null )
            {
                int clusterId = peakRef.getCluster ();
                int peakId = peakRef.getPeak ();

                Set<CellIndex> selectedClusters = new HashSet<> ( content.getSelectedClusters () );
                // The removed peak is dropped from the peak selection first, so the selection
                // never points at a cell that no longer exists.
                if      (selectedClusters.remove ( peakRef )) content.setSelectedClusters ( selectedClusters );

                // Snapshot limits to support redo
                savedLower = dataset.getCenterExpn ( clusterId );
                savedUpper = dataset.getWidthExpn ( clusterId );

                // -- Undo --

                dataset.removePeak ( clusterId, peakId );

                // A peak that created its own cluster leaves that cluster empty, so the whole
                // cluster goes, together with its entry in the selected line IDs.
                if ( clusterIndex == -1 )
                {
                    Set<Integer> selectedCluster = new TreeSet<> ( content.getSelectedLineIds () );
                    if      (selectedCluster.remove ( clusterId )) content.setSelectedLineIds ( selectedCluster );

                    assert dataset.getPeakCount ( clusterId ) == 0;
                    dataset.removePeak ( clusterId );
                }
                else
                {
                    // Restore previous lower and upper limits
                    if ( lowerLimit != null ) dataset.setCenterExpn ( clusterId, lowerLimit );
                    if ( upperLimit != null )  dataset.setWidthExpn ( clusterId, upperLimit );
                }
            }
        }
        else
        {
            // For a new cluster the ID is the cluster count before appending, because
            // addDefaultPeak adds it at the end; with 3 clusters the new one is 2.
            int     clusterId = clusterIndex;
            Set<CellIndex> selectedClusters = Sets.newHashSet ();

            // Save old cluster limits before adding new one
            if ( clusterIndex == -1 ) {
                clusterId = dataset.getClusterCount ();
                dataset.addDefaultPeak ();
            }
            else {
                // Existing limits are kept so that undo can restore them if they are widened
                // below.
                savedLower = dataset.getCenterExpn ( clusterId );
                savedUpper = dataset.getWidthExpn ( clusterId );

                // Preserve selection
                selectedClusters.addAll ( content.getSelectedClusters () );
            }

            // Snapshot new peak ID before addPeaks
            int peakId = dataset.getPeakCount ( clusterId );

            // Add new peak to cluster
            dataset.addPeak ( clusterId, center, windowRange, width );

            double clusterPeak = dataset.getPeakValue ( clusterId );

            // Expand limits if needed to include new point
            DoubleRange range  =   dataset.getPeakRange ( clusterId );
            NumberFormat nf    =   Ranges.SIGNED_RANGE_1_5.getFormat ( );
            // Limits only ever widen, never shrink. The lower limit is rounded down and the upper
            // limit rounded up to the SIGNED_RANGE_1_5 digits, then written back in the same
            // format.
            if ( range.lowerValue () > clusterPeak )
            {
                double lower =  ArrayMath.roundDown   ( clusterPeak, Ranges.SIGNED_RANGE_1_5.getDigits () );
                dataset.setCenterExpn (clusterId, Expression.parse ( nf.format ( lower ) ) );
            }
            if ( range.upperValue () < clusterPeak )
            {
                double upper =  ArrayMath.roundUp     ( clusterPeak, Ranges.SIGNED_RANGE_1_5.getDigits () );
                dataset.setWidthExpn (clusterId, Expression.parse ( nf.format ( upper ) ) );
            }

            peakRef      = new CellIndex ( clusterId, peakId );
            Set<Integer> newSelection = Sets.<Integer> newTreeSet();
            newSelection.add ( clusterId );
            selectedClusters.add ( peakRef );

            // Selection becomes just the new peak's cluster, plus the earlier peak selection when
            // an existing cluster was extended.
            content.setSelectedLineIds ( newSelection ); // Select cluster of new peak
            content.setSelectedClusters ( selectedClusters );
        }

        // Merged runs leave the changed flag alone.
        if ( ! isNoOp() ) {
            content.setChanged (true);
        }

    }
}
