package bratenia.ccma.adjust;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Description: Edit command that sets the center expressions of clusters, either to given values or shifted by a
 * horizontal mouse drag.
 */
public final class AdjustPeakCentersCommand extends EditCommandBase {
    /**
     * The customizer controller providing context for the command.
     */
    private final CustomizerController document;

    /**
     * The center expressions to apply.
     */
    private final Map<CellIndex, Expression> oldCenters;

    /**
     * The center expressions replaced by the last run.
     */
    private final Map<CellIndex, Expression> newCentersSnapshot;

    /**
     * Expressions applied to the lower bounds of peaks, or null to collect them on the next run.
     */
    private Map<Integer, Expression> newPeakCenters;

    /**
     * The lower bound expressions replaced by the last run.
     */
    private final Map<Integer, Expression> oldPeakCenters;

    /**
     * Expressions applied to the upper bounds of peaks, or null to collect them on the next run.
     */
    private Map<Integer, Expression> newPeakOffsets;

    /**
     * The upper bound expressions replaced by the last run.
     */
    private final Map<Integer, Expression> oldPeakOffsets;

    /**
     * When true, this command is not merged into another command.
     */
    private final boolean fixed;

    /**
     * Creates a command from explicit centers, given per index either as an Expression or as a number.  Throws an
     * exception if a parameter is missing, or if a numeric center is out of range.
     */
    public static AdjustPeakCentersCommand createFromCenters( CustomizerController document, Map<CellIndex, Object> centers )
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(centers);
        // Requires a controller, a map and at least one entry; a missing one throws.
        Preconditions.checkArgument(!centers.isEmpty());
        Map<CellIndex, Expression> newCenters = Maps.newHashMap();
        for( Map.Entry<CellIndex, Object> entry : centers.entrySet() )
        {
            CellIndex index = entry.getKey();
            Object value = entry.getValue();
            Expression expression = null;
            if( value instanceof Expression )
            {
                expression = (Expression) value;
            }
            else if( value instanceof Number )
            {
                double center = ((Number) value).doubleValue();
                // A numeric center must lie in SIGNED_RANGE_999_B; an out-of-range value throws
                // instead of being clamped.
                if( !Ranges.SIGNED_RANGE_999.contains(center) )
                {
                    throw new IllegalArgumentException("bad center value");
                }
                expression = Expression.fromNumber(center);
            }
            else {
                throw new IllegalArgumentException();
            }
            newCenters.put( index, expression );
        }
        // Peak bounds are passed as null, so run() collects them after the centers have moved.
        return new AdjustPeakCentersCommand( document, newCenters, null, null, true, false );
    }

    /**
     * Creates a command that shifts the centers of the given clusters by the horizontal distance between two points.
     * @param fixed When true, the command is not merged into another command.
     */
    public static AdjustPeakCentersCommand createFromRange( CustomizerController document,
                                                            Set<CellIndex> selectedKeys,
                                                            Point2D fromPoint,
                                                            Point2D toPoint,
                                                            boolean fixed )
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(selectedKeys);

        final OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Spectrum2 scale = customizerStore.getSpectrum();
        Compound dataset = customizerStore.getDataset();
        Preconditions.checkNotNull(dataset);

        // The drag delta is measured in points and then turned into ppm by the spectrum scale.
        double deltaPt = deltaOf(fromPoint, toPoint);
        double deltaPPM = scale.convertWidth( Unit.PTS, Unit.PPM, deltaPt );

        Map<CellIndex, Expression> newCenters = Maps.newHashMap();
        for( CellIndex index : selectedKeys )
        {
            final double center = dataset.getCenter(index);
            // The ppm delta is subtracted from each current center; a center of 3.0 and a delta of
            // 0.1 give 2.9.
            newCenters.put(index, Expression.parse(Double.toString(center - deltaPPM)));
        }
        return new AdjustPeakCentersCommand( document, newCenters, null, null, fixed, false );
    }

    /**
     * Private constructor called from public ones.  If peakCenters or peakOffsets is null, the peak bounds are
     * collected from the dataset when the command runs.
     */
    private AdjustPeakCentersCommand( CustomizerController document,
                                      Map<CellIndex, Expression> centers,
                                      Map<Integer, Expression> peakCenters,
                                      Map<Integer, Expression> peakOffsets,
                                      boolean fixed,
                                      boolean is_restore )
    {
        super( true, true, is_restore );

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(centers);
        int numPeaks = centers.size();
        this.setUndoName( CustomizerMessages.pluralize( CustomizerMessages.adjustPeakCentersUndoMenuName$, numPeaks > 1));
        this.setRedoName( CustomizerMessages.pluralize( CustomizerMessages.adjustPeakCentersRedoMenuName$, numPeaks > 1));
        this.document = document;
        this.oldCenters = new HashMap<>(centers);

        newCentersSnapshot = Maps.newHashMap();

        oldPeakCenters = Maps.newHashMap();

        oldPeakOffsets = Maps.newHashMap();

        // A null bound map means the bounds are collected on the first run and then reused by
        // later runs.
        newPeakCenters = peakCenters == null ? null : new HashMap<>(peakCenters);
        newPeakOffsets = peakOffsets == null ? null : new HashMap<>(peakOffsets);

        this.fixed = fixed;
    }

    @Override
    public boolean mergeWith( Command command )
    {
        if( canMergeWith( command ) )
        {
            AdjustPeakCentersCommand aCommand = (AdjustPeakCentersCommand) command;

            // Existing bound entries are kept, and only peaks this command lacks are taken from
            // the merged one.
            for( Integer i : aCommand.newPeakCenters.keySet() )
            {
                if( !newPeakCenters.containsKey(i) )
                {
                    newPeakCenters.put( i, aCommand.newPeakCenters.get(i) );
                }
            }
            for( Integer i : aCommand.newPeakOffsets.keySet() )
            {
                if( !newPeakOffsets.containsKey(i) )
                {
                    newPeakOffsets.put( i, aCommand.newPeakOffsets.get(i) );
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True if the command is an instance of AdjustPeakCentersCommand, is not fixed, and has the same clusters.
     * @return True only if we can merge.
     */
    public boolean canMergeWith( Command command )
    {
        boolean canMerge = false;
        if( command instanceof AdjustPeakCentersCommand)
        {
            AdjustPeakCentersCommand aCommand = (AdjustPeakCentersCommand) command;
            // A merge needs identical key sets.
            boolean keySetsDiffer = !this.oldCenters.keySet().equals( aCommand.oldCenters.keySet() );
            canMerge = !aCommand.fixed && !keySetsDiffer;
        }
        return canMerge;
    }

    /**
     * Creates a command that restores the expressions replaced by the last run.
     * @return A new instance of the same type.
     */
    @Override
    public Command createInverse()
    {
        // The undo command restores the recorded centers and bounds; because they are not null,
        // the bounds are not collected again.
        return new AdjustPeakCentersCommand(document, newCentersSnapshot, oldPeakCenters, oldPeakOffsets, fixed, !isRestoring());
    }

    /**
     * Applies the new center expressions, then widens the bounds of peaks whose positions lie outside them.
     */
    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        final OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Compound dataset = customizerStore.getDataset();
        assert dataset != null;

        Map<CellIndex, Expression> oldCenterMap = roundCenters(oldCenters);

        // When no map comes back, the command is cancelled.
        if( null == oldCenterMap ) {
            setCancelled( true );
        }

        if( !isCancelled() )
        {
            boolean firstPass = true;
            for( CellIndex id : oldCenterMap.keySet() )
            {
                Expression oldExpression = dataset.getCenterExpression( id );
                Expression newExpression = oldCenterMap.get( id );
                newCentersSnapshot.put( id, oldExpression );
                dataset.setCenterExpression( id, newExpression );
                firstPass = false;
            }
            // No center was set, so an empty center map cancels the command and leaves the bounds
            // unchanged.
            if( firstPass )
            {
                setCancelled( true );
            }
            if( !isCancelled() )
            {
                // The bounds are collected only after the new centers are applied, so they reflect
                // the moved positions.
                if( newPeakCenters == null )
                {
                   newPeakCenters = collectPeaksOutside(dataset, true); // peaks below their lower bound
                }
                // Each replaced lower bound is recorded before it is overwritten, so undo can
                // restore it.
                for( Integer peakIndex : newPeakCenters.keySet() )
                {
                    oldPeakCenters.put( peakIndex, dataset.getLowerBoundExpression(peakIndex) );
                    dataset.setLowerBoundExpression( peakIndex, newPeakCenters.get( peakIndex ) );
                }
                if( newPeakOffsets == null )
                {
                    newPeakOffsets = collectPeaksOutside(dataset, false); // peaks above their upper bound
                }
                for( Integer peakIndex : newPeakOffsets.keySet() )
                {
                    oldPeakOffsets.put( peakIndex, dataset.getUpperBoundExpression(peakIndex) );
                    dataset.setUpperBoundExpression( peakIndex, newPeakOffsets.get( peakIndex ) );
                }
                customizerStore.setModified(true);
            }
        }
    }

    /**
     * Clamps constant center expressions into range; expressions with variables are kept as they are.
     */
    private static Map<CellIndex, Expression> roundCenters( Map<CellIndex, Expression> oldCenters )
    {
        final Map<CellIndex, Expression> oldCenterMap = new HashMap<>();
        for( CellIndex id : oldCenters.keySet() )
        {
            Expression center = oldCenters.get( id );
            if( !center.hasVariables() )
            {
                double val = center.evaluateConstant();
                // Constant centers are clamped into SIGNED_RANGE_999_B, not rejected.
                oldCenterMap.put( id, Expression.fromNumber( Ranges.SIGNED_RANGE_999.clamp(val) ) );
            }
            else
            {
                oldCenterMap.put( id, center );
            }
        }
        return oldCenterMap;
    }

    /**
     * Collects the peaks of the dataset whose position lies outside their bounds.
     *
     * @param movePeaksOutsideScale true to collect peaks below their lower bound, false for peaks above their upper
     *      bound.
     * @return The map of peak index to an expression holding the peak position.
     */
    private static final Map<Integer, Expression> collectPeaksOutside( Compound dataset, boolean movePeaksOutsideScale )
    {
        Preconditions.checkNotNull( dataset );
        int numPeaks = dataset.getClusterCount();
        Map<Integer, Expression> oldPeaksOutside = Maps.newHashMap();
        for( int i = 0; i < numPeaks; ++i )
        {
            double peakCenter = dataset.centre(i);
            boolean isOutsideScale;
            if( movePeaksOutsideScale )
            {
                // The comparisons are strict, so a position exactly on a bound is not collected.
                isOutsideScale = peakCenter < dataset.getPeakBounds(i).lowerValue();
            }
            else
            {
                isOutsideScale = peakCenter > dataset.getPeakBounds(i).upperValue();
            }

            if( isOutsideScale )
            {
                // The bound is set to the peak's position, which makes that position the new
                // limit.
                oldPeaksOutside.put( i, Expression.fromNumber(peakCenter) );
            }
        }
        return oldPeaksOutside;
    }

}
