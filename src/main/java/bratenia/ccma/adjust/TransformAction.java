package bratenia.ccma.adjust;

import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Edit command that sets the transform windows (the lower and upper bound expressions) of clusters
 * of the compound being customized: clearing them, setting them to the default window around the
 * cluster center, setting one window explicitly, or moving an end by a mouse drag. Undo restores
 * the windows the last run replaced.
 */
public final class TransformAction extends EditCommandBase {

    /**
     * Half width, in ppm, of the default transform window around a cluster center.
     */
    public static final double tolerance = Ranges.XFORM_HALFWINDOW_MIN;

    /** Window ends are kept to this many decimals of a ppm. */
    private static final double ROUNDING = 1e4;

    /** The customizer whose compound is edited. */
    private final CustomizerController document;

    /** The windows to apply: cluster index to its lower and upper bound. */
    private final Map<Integer, Expression[]> windows;

    /** The windows replaced by the last run. */
    private final Map<Integer, Expression[]> replaced = new TreeMap<>();

    /** When true, this command is not merged into another command. */
    private final boolean fixed;

    /** Status bar text shown while the windows change. */
    private final String statusText;

    /**
     * Clears the transform windows of the selected clusters, so each cluster may move anywhere.
     *
     * @param document the customizer
     * @return the command
     */
    public static TransformAction ofSelection(final CustomizerController document) {
        final Map<Integer, Expression[]> windows = new TreeMap<>();
        for (int cluster : selectedClusters(document)) {
            // Infinite on both sides, an open window. There is nothing to round, so merge is not
            // used.
            windows.put(cluster, new Expression[] { Expression.NEGATIVE_INFINITY, Expression.INFINITY });
        }
        return named(new TransformAction(document, windows, true, false,
                CustomizerMessages.adjustTransformClearStatusBarMsg$),
                CustomizerMessages.clearTransformWindowsUndoMenuName$,
                CustomizerMessages.clearTransformWindowsRedoMenuName$);
    }

    /**
     * Sets the transform windows of the selected clusters to the default window: the cluster
     * center plus or minus {@link #tolerance}.
     *
     * @param document the customizer
     * @return the command
     */
    public static TransformAction ofDefault(final CustomizerController document) {
        final Compound compound = compoundOf(document);
        final Map<Integer, Expression[]> windows = new TreeMap<>();
        for (int cluster : selectedClusters(document)) {
            final double center = compound.getCenter(cluster);
            // For example, a center of 4.5 gives 4.5 minus and plus tolerance, each rounded to
            // four decimals.
            windows.put(cluster, numbers(merge(new DoubleRange(center - tolerance, center + tolerance))));
        }
        return named(new TransformAction(document, windows, true, false,
                CustomizerMessages.adjustTransformAdjustStatusBarMsg$),
                CustomizerMessages.defaultTransformWindowsUndoMenuName$,
                CustomizerMessages.defaultTransformWindowsRedoMenuName$);
    }

    /**
     * Sets the transform window of one cluster.
     *
     * @param document the customizer
     * @param compound the compound being customized
     * @param cluster index of the cluster
     * @param lower the lower bound
     * @param upper the upper bound
     * @param fixed true if the command is not to be merged into another one
     * @return the command
     */
    public static TransformAction ofSingle(final CustomizerController document, final Compound compound,
            final int cluster, final Expression lower, final Expression upper, final boolean fixed) {
        // The cluster must exist when the command is made. run still skips it if it is gone by
        // then.
        Preconditions.checkArgument(compound.hasCluster(cluster));
        Preconditions.checkNotNull(lower);
        Preconditions.checkNotNull(upper);
        final Map<Integer, Expression[]> windows = new TreeMap<>();
        windows.put(cluster, new Expression[] { lower, upper });
        return named(new TransformAction(document, windows, fixed, false,
                CustomizerMessages.adjustTransformAdjustStatusBarMsg$),
                CustomizerMessages.adjustTransformWindowsUndoMenuName$,
                CustomizerMessages.adjustTransformWindowsRedoMenuName$);
    }

    /**
     * Moves one end of the transform windows of the selected clusters, as when a window edge is
     * dragged (ClusterRangeLine): the end lower in data points when atLow is set, the other end
     * otherwise. An open window end is first taken as the default distance from the cluster
     * center.
     *
     * @param document the customizer
     * @param delta the distance the end moves, in data points
     * @param atLow true if the end lower in data points is dragged
     * @param isNew true for the first event of a drag, which starts a new undoable edit; the
     *            later events merge into it
     * @return the command
     */
    public static TransformAction ofRange(final CustomizerController document, final double delta,
            final boolean atLow, final boolean isNew) {
        final Compound compound = compoundOf(document);
        final Spectrum2 spectrum = document.getDocumentStore().getSpectrum();
        final Map<Integer, Expression[]> windows = new TreeMap<>();
        for (int cluster : selectedClusters(document)) {
            // The window is worked out in data points so that delta is in the same unit as the
            // drag, then converted back to ppm.
            final DoubleRange points = spectrum.convertRange(Unit.PPM, Unit.PTS, SpectrumUtils.boundedRange(compound, cluster));
            final double low = points.lowerValue() + (atLow ? delta : 0.0);
            final double high = points.upperValue() + (atLow ? 0.0 : delta);
            // The converted ends may come out in either order. merge sorts them, so dragging one
            // end past the other swaps the ends instead of making an inverted window.
            windows.put(cluster, numbers(merge(spectrum.convertRange(Unit.PTS, Unit.PPM, new DoubleRange(low, high)))));
        }
        final TransformAction command = new TransformAction(document, windows, isNew, false,
                CustomizerMessages.adjustTransformAdjustStatusBarMsg$);
        return named(command, CustomizerMessages.adjustTransformWindowsUndoMenuName$,
                CustomizerMessages.adjustTransformWindowsRedoMenuName$);
    }

    /**
     * Puts the ends of a window in order and rounds them to the precision windows are kept at.
     *
     * @param range a window
     * @return the window as it is stored
     */
    public static DoubleRange merge(final DoubleRange range) {
        final double a = round(range.lowerValue());
        final double b = round(range.upperValue());
        // Sorted after rounding, so a reversed window such as (5.0, 3.0) is stored as (3.0, 5.0).
        return new DoubleRange(Math.min(a, b), Math.max(a, b));
    }

    private TransformAction(final CustomizerController document, final Map<Integer, Expression[]> windows,
            final boolean fixed, final boolean isRestore, final String statusText) {
        super(true, true, isRestore);
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(windows);
        this.document = document;
        // Copied into a TreeMap, so later changes to the caller's map do not reach the command,
        // and clusters are applied in ascending index order.
        this.windows = new TreeMap<>(windows);
        this.fixed = fixed;
        this.statusText = statusText;
    }

    private static TransformAction named(final TransformAction command, final String undo, final String redo) {
        command.setUndoName(undo);
        command.setRedoName(redo);
        return command;
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);

        final OverlayLinesCustomizer store = document.getDocumentStore();
        final Compound compound = store.getDataset();
        // With no compound or nothing to set, the command is cancelled before the status message
        // is shown.
        if (compound == null || windows.isEmpty()) {
            setCancelled(true);
            return;
        }
        document.getMessageBar().showMessage(statusText);
        // Cleared on each run, so a redo records only what it replaces this time and the inverse
        // restores exactly those windows.
        replaced.clear();
        for (Map.Entry<Integer, Expression[]> entry : windows.entrySet()) {
            final int cluster = entry.getKey();
            // A cluster removed since the command was made is skipped and not recorded, so undo
            // leaves it alone.
            if (!compound.hasCluster(cluster)) {
                continue;
            }
            // Saved before the new bounds are set, so the inverse gets the previous expressions.
            replaced.put(cluster, new Expression[] { compound.lowerExpression(cluster),
                    compound.upperExpression(cluster) });
            compound.setLowerBoundExpression(cluster, entry.getValue()[0]);
            compound.setUpperBoundExpression(cluster, entry.getValue()[1]);
        }
        // No listed cluster exists any more, so nothing changed and there is nothing to undo.
        if (replaced.isEmpty()) {
            setCancelled(true);
        } else {
            store.setModified(true);
        }
    }

    /**
     * @return a command that puts back the windows the last run replaced
     */
    @Override
    public Command createInverse() {
        // Built from replaced, so it has meaning only after run; before the first run it holds no
        // windows and cancels itself. The constructor copies the map, so later runs of this
        // command do not change this inverse.
        return named(new TransformAction(document, replaced, fixed, !isRestoring(), statusText), getUndoName(), getRedoName());
    }

    /**
     * A drag keeps changing the same windows; the undo steps of its commands merge into the first
     * one, which keeps the windows from before the drag began.
     */
    @Override
    public boolean mergeWith(final Command command) {
        if (command instanceof TransformAction) {
            final TransformAction other = (TransformAction) command;
            // Only the offered command's flag counts. ofRange passes isNew as fixed, so a drag's
            // first event starts its own edit and later events on the same clusters fold into it.
            // Nothing is copied from the other command.
            return !other.fixed && other.windows.keySet().equals(windows.keySet());
        }
        return false;
    }

    private static Compound compoundOf(final CustomizerController document) {
        final Compound compound = document.getDocumentStore().getDataset();
        // Factories need a compound, so a missing one fails here, when the command is made, and
        // not later in run.
        Preconditions.checkNotNull(compound);
        return compound;
    }

    private static Set<Integer> selectedClusters(final CustomizerController document) {
        return document.getDocumentStore().getSelectedLineIds();
    }

    private static Expression[] numbers(final DoubleRange range) {
        return new Expression[] { Expression.fromNumber(range.lowerValue()), Expression.fromNumber(range.upperValue()) };
    }

    private static double round(final double value) {
        // Infinite ends stay as they are, since Math.round of infinity gives Long.MAX_VALUE. For
        // example, 7.123456 becomes 71234.56, rounds to 71235, and is stored as 7.1235.
        return Double.isInfinite(value) ? value : Math.round(value * ROUNDING) / ROUNDING;
    }
}
