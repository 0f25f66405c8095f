package bratenia.ccma.adjust;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Description: Sets new peak amplitudes, either from explicit values or expressions, or from amplitude ratios scaled
 * by a vertical mouse drag.  Supports undo/redo and merging consecutive commands.
 */
public final class AdjustPeakAmplitudesCommand extends EditCommandBase {
    /**
     * The customizer controller providing context for the command.
     */
    private final CustomizerController document;

    /**
     * The new amplitude expressions for each affected index.
     */
    private final Map<CellIndex, Expression> newAmplitudes;

    /**
     * The width expressions applied together with the new amplitudes; empty if there are none.
     */
    private final Map<CellIndex, Expression> oldAmplitudes;

    /**
     * The amplitude expressions replaced by the last run.
     */
    private final Map<CellIndex, Expression> newSnapshot;

    /**
     * The width expressions replaced by the last run.
     */
    private final Map<CellIndex, Expression> oldSnapshot;

    /**
     * When true, this command is not merged into another command.
     */
    private final boolean fixedRatio;

    /**
     * Creates a command from explicit amplitudes, given per index either as an Expression or as a number.
     */
    public static AdjustPeakAmplitudesCommand createFromAmplitudes( CustomizerController document,
                                                                    Map<CellIndex, Object> amplitudes )
    {
        // Requires a controller, a map and at least one entry; a missing one throws before
        // anything is built.
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(amplitudes);
        Preconditions.checkArgument(!amplitudes.isEmpty());

        OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Compound dataset = customizerStore.getDataset();
        // The dataset is needed to read each peak's current width, so a store without one throws
        // here.
        Preconditions.checkNotNull( dataset );

        Spectrum2 scale = customizerStore.getSpectrum();
        Map<CellIndex, Expression> newAmplitudes = Maps.newHashMap();
        Map<CellIndex, Expression> oldAmplitudes = Maps.newHashMap();
        for (Map.Entry<CellIndex, Object> entry : amplitudes.entrySet()) {
            CellIndex index = entry.getKey();
            Object value = entry.getValue();
            Expression expression = null;
            double amp = Double.NaN;
            // Each value must be an Expression or a Number; any other type, including null, throws
            // IllegalArgumentException.
            if( value instanceof Expression )
            {
                expression = (Expression) value;
            }
            else if( value instanceof Number )
            {
                amp = ((Number) value).doubleValue();
                // A numeric amplitude must lie in RANGE_0_5000; an out-of-range value throws
                // instead of being clamped.
                if( !Ranges.RANGE_0_5000.contains(amp) )
                {
                    throw new IllegalArgumentException("bad amplitude value");
                }
            }
            else {
                throw new IllegalArgumentException();
            }
            // Only numeric input counts as absolute; an Expression is stored unchanged and gets no
            // matching width entry.
            boolean absoluteAmp = expression == null;
            double width = dataset.getWidth(index);
            // A number is turned into a sensitivity expression built from the scale, the amplitude
            // and the current width.
            newAmplitudes.put(index,
                              absoluteAmp
                              ? SpectrumUtils.sensitivityExpression( scale, amp, width )
                              : expression );
            if( absoluteAmp )
            {
                // An absolute amplitude also re-applies the width as a regenerated expression, so
                // width and amplitude stay paired.
                oldAmplitudes.put( index, SpectrumUtils.regeneratedExpression( scale, width ) );
            }
        }
        // Commands built from explicit values are always created with fixedRatio set, so another
        // command never merges them in.
        return new AdjustPeakAmplitudesCommand(document, newAmplitudes, oldAmplitudes, true, false) ;
    }

    /**
     * Creates a new adjust-peaks command whose amplitudes follow a vertical shift of the height measured over the
     * selected clusters of the current customizer.
     *
     * @param document A CustomizerController object providing context for the command.
     * @param ampRatios the relative amplitudes of the clusters to adjust.
     * @param baselineShift the vertical shift applied to the measured height.
     * @param fixedRatio True if the command should not be merged into another command.
     * @return A new AdjustPeakAmplitudesCommand configured as above.
     */
    public static AdjustPeakAmplitudesCommand createFromRatios( CustomizerController document,
                                                                SpectrumUtils.WeightMap ampRatios,
                                                                double baselineShift,
                                                                boolean fixedRatio  )
    {
        OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Compound dataset = customizerStore.getDataset();
        Spectrum2 ppmToPt = customizerStore.getSpectrum();
        Set<CellIndex> selectedClusters = customizerStore.getSelectedClusters();
        Preconditions.checkNotNull( dataset );
        Preconditions.checkNotNull(ppmToPt);
        // A height can only be measured over a selection, so an empty selection of clusters
        // throws.
        Preconditions.checkArgument(!selectedClusters.isEmpty());

        final double baseline = new PeakListBuilder(dataset, ppmToPt, selectedClusters, false).getHeight();

        // Only the y values matter; x is NaN. For example, a measured height of 200 and a shift of
        // 50 drag from 200 to 250.
        AdjustPeakAmplitudesCommand command = createFromRatiosInRange(document,
                                                                      ampRatios,
                                                                      new Point2D(Double.NaN, baseline),
                                                                      new Point2D(Double.NaN, baseline + baselineShift),
                                                                     fixedRatio);
        return command;
    }

    /**
     * Creates a new AdjustPeakAmplitudesCommand configured to set the amps of each cluster in ampRatios.  The amp
     * values are scaled according to the change in the y-coordinate between startPoint and endPoint.
     *
     * @param controller a CustomizerController object providing context for the command.
     * @param ampRatios a WeightMap containing the relative amplitude values for the clusters to adjust.
     * @param startPoint the starting position of the drag, in document coordinates.
     * @param endPoint the current position of the drag, in document coordinates.
     * @param fixedRatio True if the command should not be merged into another command.
     * @return the new AdjustPeakAmplitudesCommand.
     */
    public static AdjustPeakAmplitudesCommand createFromRatiosInRange( CustomizerController controller,
                                                                       SpectrumUtils.WeightMap ampRatios,
                                                                       Point2D startPoint,
                                                                       Point2D endPoint,
                                                                       boolean fixedRatio)
    {
        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(ampRatios);
        Preconditions.checkArgument(!ampRatios.isEmpty());

        OverlayLinesCustomizer customizerStore = controller.getDocumentStore();
        Spectrum2 scale = customizerStore.getSpectrum();
        Compound dataset = customizerStore.getDataset();
        Preconditions.checkNotNull(dataset);
        Preconditions.checkNotNull(scale);
        // Every ratio key must belong to the dataset; otherwise this throws before any map is
        // built.
        if( !ampRatios.allKeysMatch(dataset) ) {
            throw new IllegalArgumentException("bad amp ratios");
        }

        Map<CellIndex, Expression> newAmpMap = Maps.newHashMap();
        Map<CellIndex, Expression> oldAmpMap = Maps.newHashMap();

        Baseline baseline = new PeakListBuilder(dataset, ampRatios.keySet(), controller);
        boolean noMeasurableHeight = baseline.getHeight() <= 0;
        if( noMeasurableHeight ) {
            // Without a measurable height, measure a copy of the dataset whose amplitudes are set from the ratios.
            final double BDL_VALUE = 5000.0;

            // The copy is changed, so the live dataset is left alone while the height is measured.
            Compound heightCompound = new Compound(dataset);

            for( CellIndex i: ampRatios.keySet() ) {
                // Each copied amplitude is 5000 times its ratio; a ratio of 0.5 gives an amplitude
                // of 2500.
                heightCompound.setAmplitudeExpression(i, Expression.parse(Double.toString(BDL_VALUE * ampRatios.get(i))));
            }

            PeakListBuilder heightBuilder = new PeakListBuilder(heightCompound, ampRatios.keySet(), controller);
            double ratio = heightScale( heightBuilder, startPoint, endPoint );

            for( CellIndex i: ampRatios.keySet() ) {
                final double width = Ranges.RANGE_0_01_1000.clamp(dataset.getWidth(i));
                // The result is clamped into RANGE_0_5000, so a large drag saturates at 5000
                // instead of failing.
                final double currentCompoundHeight = Ranges.RANGE_0_5000.clamp(ratio * ampRatios.get(i) * BDL_VALUE);

                Expression absAmpExpr = SpectrumUtils.sensitivityExpression(scale, currentCompoundHeight, width );
                Expression oldAmpExpr = SpectrumUtils.regeneratedExpression(scale, width);

                newAmpMap.put(i, absAmpExpr);
                oldAmpMap.put(i, oldAmpExpr);
            }
        }
        else {
            // When the measured height is positive, each current amplitude is scaled by the drag
            // ratio; an amplitude of 100 and a ratio of 1.5 give 150.
            double ratio = heightRatio(baseline, startPoint, endPoint);
            for( CellIndex i: ampRatios.keySet() ) {
                // The width is clamped into RANGE_0_01_1000 before it is used, so a stored width
                // outside that range is never passed on.
                final double width = Ranges.RANGE_0_01_1000.clamp(dataset.getWidth(i));
                final double currentCompoundHeight = Ranges.RANGE_0_5000.clamp(dataset.getAmplitude(i) * ratio);

                Expression absAmpExpr = SpectrumUtils.sensitivityExpression(scale, currentCompoundHeight, width );
                Expression oldAmpExpr = SpectrumUtils.regeneratedExpression(scale, width);

                newAmpMap.put(i, absAmpExpr);
                oldAmpMap.put(i, oldAmpExpr);
            }
        }

        return new AdjustPeakAmplitudesCommand(controller, newAmpMap, oldAmpMap, fixedRatio, false);
    }

    /**
     * Creates a new adjust-peaks command based on the specified data.
     * @param document A CustomizerController object, providing context for the command.  Must not be null.
     * @param newAmps The new amplitudes for each peak, as expression objects. Must not be null.
     * @param oldAmps The width expressions to apply together with the amplitudes, or null for none.
     * @param fixedRatio When true, the command is not merged into another command.
     * @param restoring Passed on to the base command.
     */
    private AdjustPeakAmplitudesCommand( CustomizerController document,
                                 Map<CellIndex, Expression> newAmps,
                                 Map<CellIndex, Expression> oldAmps,
                                 boolean fixedRatio,
                                 boolean restoring )
    {
        // The restoring flag is passed to the base class; copy() inverts it each time it builds an
        // undo command.
        super(true, true, restoring);

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(newAmps);

        int numPeaks = newAmps.size();

        // Chooses the plural menu name when more than one peak is affected.
        this.setUndoName(CustomizerMessages.pluralize(CustomizerMessages.adjustPeakHeightsUndoMenuName$, numPeaks > 1));
        this.setRedoName(CustomizerMessages.pluralize(CustomizerMessages.adjustPeakHeightsRedoMenuName$, numPeaks > 1));

        this.document = document;

        // Defensive copy here.
        newAmplitudes = new HashMap<>(newAmps);
        newSnapshot = Maps.newHashMap();
        if (oldAmps == null) {
            oldAmplitudes = Collections.emptyMap();
        } else {
            oldAmplitudes = new HashMap<>(oldAmps);
        }
        oldSnapshot = Maps.newHashMap();

        this.fixedRatio = fixedRatio;
    }

    /**
     * {@inheritDoc}
     * Takes over the snapshots of the merged command.
     *
     * @param command a command to be merged into this.
     * @return true if the merge was possible.
     */
    @Override
    public boolean mergeWith(Command command) {
        if (canMergeWith(command)) {
            AdjustPeakAmplitudesCommand aCommand = (AdjustPeakAmplitudesCommand) command;

            // The snapshots of the merged command are added to this one's, and they win on equal
            // keys.
            newSnapshot.putAll(aCommand.newSnapshot);

            oldSnapshot.putAll(aCommand.oldSnapshot);

            return true;
        }

        return false;
    }

    /**
     * True if the command is an instance of AdjustPeakAmplitudesCommand, is not in fixed ratio mode, and has
     * the same clusters.
     * @return True only if we can merge.
     */
    public boolean canMergeWith(Command command) {
        boolean canMerge = false;
        if (command instanceof AdjustPeakAmplitudesCommand) {
            AdjustPeakAmplitudesCommand aCommand = (AdjustPeakAmplitudesCommand) command;
            // A merge needs identical key sets.
            boolean keySetsDiffer = !this.newAmplitudes.keySet().equals( aCommand.newAmplitudes.keySet() );
            // Only the fixedRatio flag of the incoming command is checked; this command's own flag
            // is not.
            canMerge = !aCommand.fixedRatio && !keySetsDiffer;
        }

        return canMerge;
    }

    /**
     * Creates a command that restores the expressions replaced by the last run.
     * @return A new instance of the same type.
     */
    @Override
    public Command createInverse() {
        // The undo command applies the amplitudes and widths recorded by the last run(), so run()
        // has to happen before copy().
        return new AdjustPeakAmplitudesCommand(document, newSnapshot, oldSnapshot, fixedRatio, !isRestoring());
    }


    /**
     * Applies the width expressions and then the new amplitude expressions, recording the replaced ones.
     */
    @Override
    public void run() {
        super.run();
        // Dataset edits must happen on the FX thread; calling from any other thread fails this
        // check.
        FxThread.assertThread(true);

        final OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Compound dataset = customizerStore.getDataset();
        if (dataset == null) {
            throw new IllegalStateException( "this shouldn't happen!" );
        }

        // Constant expressions are clamped into their range before they are applied.
        for (CellIndex index : oldAmplitudes.keySet()) {
            Expression oldExpression = dataset.getWidthExpression( index );
            oldSnapshot.put( index, oldExpression );
            Expression height = oldAmplitudes.get( index );
            // Only constant expressions are clamped; expressions with variables are stored
            // unchanged.
            boolean isBadValue = !height.hasVariables();
            if (isBadValue) {
                double val = height.evaluateConstant();
                Double fixed = Ranges.RANGE_0_01_1000.clamp(val);
                // This compares a boxed Double with a double, so the Double is unboxed and the
                // values are compared, not the objects.
                if (fixed != val) {
                    height = Expression.parse(Double.toString(fixed));
                }
            }
            dataset.setWidthExpression( index, height );
        }

        for (CellIndex index : newAmplitudes.keySet()) {
            Expression oldExpression = dataset.getAmplitudeExpression( index );
            newSnapshot.put( index, oldExpression );
            Expression height = newAmplitudes.get( index );
            boolean isBadValue = !height.hasVariables();
            if (isBadValue) {
                double val = height.evaluateConstant();
                Double fixed = Ranges.RANGE_0_5000.clamp(val);
                if (fixed != val) {
                    height = Expression.parse(Double.toString(fixed));
                }
            }
            dataset.setAmplitudeExpression( index, height );
        }
        // The store is marked as changed even when no expression was replaced.
        customizerStore.setModified(true);
    }
}
