package bratenia.ccma.adjust;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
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

import javafx.geometry.Point2D;

/**
 * Description: Edit command for changing the peak widths of clusters, based on widths, mouse dragging, or
 * expressions.  Supports undo / redo and merging consecutive commands.
 *
 */
public final class AdjustPeakWidthsCommand extends EditCommandBase
{
    /**
     * The customizer controller providing context for the command.
     */
    private final CustomizerController document;

    /**
     * The new width expressions for each affected index.
     */
    private final Map<CellIndex, Expression> newWidths;

    /**
     * The amplitude expressions applied together with the new widths; empty if there are none.
     */
    private final Map<CellIndex, Expression> oldWidths;

    private final Map<CellIndex, Expression> oldSnapshot;

    private final Map<CellIndex, Expression> newSnapshot;

    /**
     * When true, this command is not merged into another command.
     */
    private final boolean fixed;

    /**
     * Initializes a new command with the given widths. Throws an exception if either parameter is missing, or if a
     * numeric width is out of range.
     *
     * @param document  A CustomizerController object, providing context for the command.  Must not be null.
     * @param newWidths A map of new peak widths by index, as an Expression or as a number.  Must not be null or empty.
     * @return A new AdjustPeakWidthsCommand initialized around the above.
     */
    public static AdjustPeakWidthsCommand createFromWidths(CustomizerController document,
                                                           Map<CellIndex, Object> newWidths)
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(newWidths);
        Preconditions.checkArgument(!newWidths.isEmpty());

        OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Compound dataset = customizerStore.getDataset();
        Spectrum2 scale = customizerStore.getSpectrum();
        Preconditions.checkNotNull(scale);
        Preconditions.checkNotNull(dataset);

        Map<CellIndex, Expression> newWidthMap = Maps.newHashMap();
        Map<CellIndex, Expression> oldWidthMap = Maps.newHashMap();

        for (Map.Entry<CellIndex, Object> entry : newWidths.entrySet()) {
            CellIndex index = entry.getKey();
            Object value = entry.getValue();
            Expression expression = null;
            double width = Double.NaN;
            if (value instanceof Expression) {
                expression = (Expression) value;
            }
            else if (value instanceof Number) {
                width = ((Number) value).doubleValue();
                // A numeric width must lie in RANGE_0_01_1000; an out-of-range value throws.
                if (!Ranges.RANGE_0_01_1000.contains(width)) {
                    throw new IllegalArgumentException("bad width value");
                }
            }
            else {
                throw new IllegalArgumentException();
            }
            boolean absoluteWidth = expression == null;
            Expression newWidth = absoluteWidth
                                  ?
                                  SpectrumUtils.regeneratedExpression(scale, width)
                                  : expression;
            assert newWidthMap != null;
            newWidthMap.put(index, newWidth);
            if (absoluteWidth) {
                // Each absolute width is paired with an amplitude expression for the current
                // amplitude at the new width.
                oldWidthMap.put(index,
                                SpectrumUtils.sensitivityExpression(scale, dataset.getAmplitude(index), width));
            }
        }

        // Commands built from explicit values are always created with the fixed flag set, so
        // another command never merges them in.
        return new AdjustPeakWidthsCommand(document, newWidthMap, oldWidthMap, true, false);
    }

    /**
     * Creates a new AdjustPeakWidthsCommand with widths derived from a single mouse drag.  All peaks' widths are
     * adjusted as a group.
     *
     * @param document   A CustomizerController object, providing context for the command.  Must not be null.
     * @param newWidths  Map whose keys are the clusters to adjust.
     * @param startPoint The starting pt of the drag operation.
     * @param endPoint   The ending pt of the drag operation.
     * @param relative   Passed on to the computation of the drag distance.
     * @param fixed      True to prevent the command from being merged into another command.
     * @return A new AdjustPeakWidthsCommand initialized around the above.
     */
    public static AdjustPeakWidthsCommand createFromWidthRange(CustomizerController document,
                                                               Map<CellIndex, Double> newWidths,
                                                               Point2D startPoint,
                                                               Point2D endPoint,
                                                               boolean relative,
                                                               boolean fixed)
    {
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(newWidths);
        Preconditions.checkNotNull(startPoint);
        Preconditions.checkNotNull(endPoint);

        Spectrum2 scale = document.getDocumentStore().getSpectrum();
        Compound dataset = document.getDocumentStore().getDataset();
        Preconditions.checkNotNull(scale);
        Preconditions.checkNotNull(dataset);

        double deltaHz = deltaOf(startPoint, endPoint, relative);
        // The drag distance is in Hz and is divided by the spectrum frequency to get ppm; 5 Hz at
        // 500 gives 0.01.
        double deltaPPM = deltaHz / scale.getFrequency();

        Map<CellIndex, Expression> newWidthMap = Maps.newHashMap();
        Map<CellIndex, Expression> oldWidthMap = Maps.newHashMap();

        for (CellIndex index : newWidths.keySet()) {
            double width = dataset.getWidth(index);
            // The new width is clamped into RANGE_0_01_1000, so dragging past either limit
            // saturates.
            double newWidth = Ranges.RANGE_0_01_1000.clamp(width + deltaPPM);
            Expression newWidthExpr = SpectrumUtils.regeneratedExpression(scale, newWidth);
            newWidthMap.put(index, newWidthExpr);
            Expression oldWidthExpr =
                    SpectrumUtils.sensitivityExpression(scale, dataset.getAmplitude(index), newWidth);
            oldWidthMap.put(index, oldWidthExpr);
        }
        return new AdjustPeakWidthsCommand(document, newWidthMap, oldWidthMap, fixed, false);
    }

    /**
     * Private constructor called from public ones.
     */
    private AdjustPeakWidthsCommand(CustomizerController document,
                                    Map<CellIndex, Expression> newWidthMap,
                                    Map<CellIndex, Expression> oldWidthMap,
                                    boolean fixed,
                                    boolean isRestoring)
    {
        super(true, true, isRestoring);

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(newWidthMap);

        int numPeaks = newWidthMap.size();

        setUndoName(CustomizerMessages.pluralize(CustomizerMessages.adjustPeakWidthsUndoMenuName$, numPeaks > 1));
        setRedoName(CustomizerMessages.pluralize(CustomizerMessages.adjustPeakWidthsRedoMenuName$, numPeaks > 1));
        this.document = document;
        this.newWidths = new HashMap<>(newWidthMap);

        oldSnapshot = Maps.newHashMap();

        if (oldWidthMap == null) {
            oldWidths = Collections.emptyMap();
        }
        else {
            oldWidths = new HashMap<>(oldWidthMap);
        }

        newSnapshot = Maps.newHashMap();

        this.fixed = fixed;
    }

    /**
     * True if the command is an instance of AdjustPeakWidthsCommand, is not fixed, and has the same clusters.
     *
     * @return True only if we can merge.
     */
    public boolean canMergeWith(Command command)
    {
        boolean canMerge = false;
        if (command instanceof AdjustPeakWidthsCommand) {
            AdjustPeakWidthsCommand aCommand = (AdjustPeakWidthsCommand) command;
            // A merge needs identical key sets.
            boolean keySetsDiffer = !this.newWidths.keySet().equals(aCommand.newWidths.keySet());
            canMerge = !aCommand.fixed && !keySetsDiffer;
        }
        return canMerge;
    }

    /**
     * {@inheritDoc}
     * Takes over the snapshots of the merged command.
     *
     * @param command a command to be merged into this.
     * @return true if the merge was possible.
     */
    @Override public boolean mergeWith(Command command)
    {
        if (canMergeWith(command)) {
            AdjustPeakWidthsCommand aCommand = (AdjustPeakWidthsCommand) command;

            oldSnapshot.putAll(aCommand.oldSnapshot);
            newSnapshot.putAll(aCommand.newSnapshot);
            return true;
        }

        return false;
    }

    /**
     * Creates a command that restores the expressions replaced by the last run.
     *
     * @return A new instance of the same type.
     */
    @Override public Command createInverse()
    {
        // The recorded widths and amplitudes are passed back in the same order run() uses, so undo
        // restores both.
        return new AdjustPeakWidthsCommand(document, oldSnapshot, newSnapshot, fixed, !isRestoring());
    }

    /**
     * Executes this command, applying the new width and amplitude expressions and storing the replaced ones.
     */
    @Override public void run()
    {
        super.run();
        FxThread.assertThread(true);

        final OverlayLinesCustomizer customizerStore = document.getDocumentStore();
        Compound dataset = customizerStore.getDataset();
        if (dataset == null) {
            throw new IllegalStateException("this shouldn't happen!");
        }
        // Constant expressions are clamped into their range before they are applied.
        for (CellIndex index : newWidths.keySet()) {
            Expression oldExpression = dataset.getWidthExpression(index);
            oldSnapshot.put(index, oldExpression);
            Expression height = newWidths.get(index);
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
            dataset.setWidthExpression(index, height);
        }

        // The paired amplitude expressions are applied after the widths, and the replaced
        // amplitudes are recorded.
        for (CellIndex index : oldWidths.keySet()) {
            Expression oldExpression = dataset.getAmplitudeExpression(index);
            newSnapshot.put(index, oldExpression);
            Expression height = oldWidths.get(index);
            boolean isBadValue = !height.hasVariables();
            if (isBadValue) {
                double val = height.evaluateConstant();
                Double fixed = Ranges.RANGE_0_5000.clamp(val);
                if (fixed != val) {
                    height = Expression.parse(Double.toString(fixed));
                }
            }
            dataset.setAmplitudeExpression(index, height);
        }

        customizerStore.setModified(true);
    }
}
