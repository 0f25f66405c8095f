package bratenia.ccma.adjust.command;

import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javafx.geometry.Point2D;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Maps.newHashMap;

/**
 * Command to change the transformation value of compounds in a profile.
 *
 */
public final class TransformAdjustCommand extends EditCommandBase
{
    /**
     * The window is kept so run can reach its current model rather than one captured at creation.
     */
    private final ProfilerWindow document;
    private final MetaProfile history;
    private final Map<ClusterKey, Factor> selection;
    private Map<ClusterKey, Factor> savedValues;

    /** true if this command may not be merged with others */
    private final boolean notMergeable;
    /** if true, the change is not wrapped in a history block */
    private final boolean silent;

    /**
     * Creates a command for a dragged range.
     *
     * @param document profile window
     * @param notMergeable true if command may not be merged with others
     * @param selection current selection
     * @param startPoint start location of drag
     * @param endPoint end location of drag
     * @return command
     */
    public static TransformAdjustCommand forDragRange(ProfilerWindow document,
                                                      Set<ClusterKey> selection,
                                                      Point2D startPoint,
                                                      Point2D endPoint,
                                                      boolean notMergeable)
    {
        // Factors are computed once at creation, so redoing the drag reapplies the same values
        // rather than recomputing from the pointer.
        final Map<ClusterKey, Factor> transforms = computeTransforms(document, selection, startPoint, endPoint);

        final OverlaySettings model = document.getModel();
        final MetaProfile history = model.getMetaProfile();
        // Drag commands are always silent, so they are never wrapped in a batch or history block
        // of their own.
        TransformAdjustCommand command = new TransformAdjustCommand(document, history, transforms, notMergeable, true, false);
        command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustXformsUndoAdjustMenuName$));
        command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustXformsRedoAdjustMenuName$));
        return command;
    }

    /**
     * Creates a command that applies the given transform factors.
     *
     * @param document profile window
     * @param transforms mapping from compounds to transform-factors
     * @return command
     */
    public static TransformAdjustCommand forSelection(ProfilerWindow document,
                                                      Map<ClusterKey, Factor> transforms)
    {
        final OverlaySettings model = document.getModel();
        final MetaProfile history = model.getMetaProfile();

        TransformAdjustCommand command = new TransformAdjustCommand(document, history, transforms, true, true, false);
        // An empty map also counts as plural here; only exactly one entry gives the singular name.
        boolean isPlural = transforms.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustXformsUndoAdjustMenuName$, isPlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustXformsRedoAdjustMenuName$, isPlural));
        return command;
    }

    /**
     * Creates a command with no values to apply.
     *
     * @param document profile window
     * @param notMergeable true if command is not mergeable
     * @return command
     */
    public static TransformAdjustCommand forEmptySelection(ProfilerWindow document,
                                                           boolean notMergeable)
    {
        final Map<ClusterKey, Factor> selection = Collections.emptyMap();
        final OverlaySettings model = document.getModel();
        final MetaProfile history = model.getMetaProfile();
        return new TransformAdjustCommand(document, history, selection, notMergeable, true, false);
    }

    private TransformAdjustCommand(ProfilerWindow document,
                                   MetaProfile history,
                                   Map<ClusterKey, Factor> selectedValues,
                                   boolean notMergeable,
                                   boolean silent,
                                   boolean isRedoable)
    {
        // The redo flag flips on each copy, so an undo copy and its redo copy alternate between
        // the two roles.
        super(true, true, isRedoable);

        checkNotNull(document);
        checkNotNull(selectedValues);

        this.document = document;
        this.history = history;
        this.notMergeable = notMergeable;
        this.silent = silent;
        savedValues = newHashMap();
        // The incoming map is copied, so later changes by the caller or by absorb never touch the
        // map that was passed in.
        selection = new HashMap<>();
        selection.putAll(selectedValues);
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        final OverlaySettings model = document.getModel();
        final MetaProfile history = this.history;
        checkNotNull(history);
        final String historyCallerName = getClass().getName();

        try
        {
            // Begin and end are both guarded by the same flag, so a silent command never ends a
            // batch it did not begin.
            if (!silent) {
                model.beginBatch(historyCallerName);
                history.setHistoryBlock(historyCallerName, true);
            }
            // An empty selection marks the command cancelled, and the model is then left
            // unmodified.
            applyStoredValues();
            if (!isCancelled()) {
                model.setModified(true);
            }
        }
        finally
        {
            if (!silent) {
                model.endBatch(historyCallerName);
                history.setHistoryBlock(historyCallerName, false);
            }
        }
    }

    /**
     * Computes the transform factors for a drag from the start point to the end point.
     *
     * @param document profile window
     * @param selection selected compounds
     * @param startPoint start point of drag
     * @param endPoint end point of drag
     * @return mapping from compounds to corresponding factors
     */
    private static Map<ClusterKey, Factor> computeTransforms(ProfilerWindow document,
                                                             Set<ClusterKey> selection,
                                                             Point2D startPoint,
                                                             Point2D endPoint)
    {
        final OverlaySettings model = document.getModel();
        final Spectrum2 spectrum = model.getSpectrum();
        final MetaProfile history = model.getMetaProfile();
        checkNotNull(history);
        checkNotNull(spectrum);

        // offset transform by spectral delta from start to end
        final double transformOffset = spectrum.convertDelta(Unit.PTS, Unit.PPM, dragDistance(startPoint, endPoint)) * -1.0;

        // compounds without an adjustable transform range are left out
        Map<ClusterKey, Factor> transforms = newHashMap();
        for (ClusterKey ck : selection)
        {
            // Each selected key is resolved through the compound cache; a key whose compound is
            // missing there reaches the next line unchecked.
            final Compound c = model.getCompoundCache().getCompound(ck.getCluster());
            final double startingTransform = c.getTransform(ck.getIndex()).getValue();
            final DoubleRange tRange = c.getTransform(ck.getIndex()).isFixed()
                                       ? null
                                       : c.getTransformRange(ck.getIndex());
            if (tRange != null)
            {
                Factor factor = history.getFactor(ck);
                final boolean startInRange = isInRange(model.isTransformEnabled(), tRange, startingTransform, startingTransform + transformOffset);
                // For a single-point range the factor resets to the default instead of moving.
                if (startInRange && tRange.isPoint()) {
                    factor = Factor.DEFAULT;
                } else if (startInRange) {
                    // place the value just inside the range, 1e-7 from the nearer edge
                    final double offset = 1e-7;
                    // Example: range 1.0 to 2.0, start 1.5, offset 0.8 clamps to 2.0 and ends at
                    // 1.9999999; the factor shifts by that amount minus the start.
                    final double target = tRange.clamp(startingTransform + transformOffset);
                    final double finalValue;
                    if (tRange.isClosestLower(target)) {
                        finalValue = target + offset;
                    } else {
                        finalValue = target - offset;
                    }
                    final double alteredTransform = finalValue - startingTransform + factor.getValue();
                    factor = Factor.valueOf(alteredTransform);
                } else {
                    // Outside the range the whole offset is added to the stored factor without
                    // clamping.
                    factor = Factor.valueOf(factor.getValue() + transformOffset);
                }
                transforms.put(ck, factor);
            }
        }
        return transforms;
    }

    private static boolean isInRange(boolean tEnabled,
                                     DoubleRange tRange,
                                     double initialValue,
                                     double finalValue)
    {
        // True when the move crosses the range from one side, for example starting below the lower
        // edge and ending above the upper edge.
        final boolean storageExceedsRange = (initialValue < tRange.lowerValue().doubleValue()
                                                    && finalValue > tRange.upperValue().doubleValue())
                                            || (initialValue > tRange.lowerValue().doubleValue()
                                                    && finalValue < tRange.upperValue().doubleValue());

        // A single-point range also counts a start that matches the point after rounding half-up
        // to five decimals.
        final boolean finalRounded = tRange.isPoint()
                && tRange.contains(ArrayMath.roundHalfUp(initialValue, 5));
        final boolean contained = tRange.contains(initialValue);

        // When transforms are disabled this is always false, so every factor takes the unclamped
        // path.
        return tEnabled && (contained || finalRounded || storageExceedsRange);
    }

    /**
     * Applies the selected values to the meta profile, saving the previous ones.
     */
    private void applyStoredValues()
    {
        final MetaProfile history = this.history;
        checkNotNull(history);

        checkNotNull(selection);
        // Each run must start with no saved values; running the same instance twice fails here.
        checkState(savedValues.isEmpty());
        if (selection.isEmpty()) {
            setCancelled(true);
        } else {
            for (Entry<ClusterKey, Factor> current : selection.entrySet())
            {
                final ClusterKey ck = current.getKey();
                final Factor newFactor = current.getValue();
                final Factor oldFactor = history.getFactor(ck);
                // The old factor is saved before the new one is set, so copy can build the reverse
                // command from it.
                savedValues.put(ck, oldFactor);
                history.setFactor(ck, newFactor);
            }
        }
    }

    @Override
    public boolean mergeWith(Command command)
    {
        boolean absorbed = false;
        if (command instanceof TransformAdjustCommand)
        {
            TransformAdjustCommand scacommand = (TransformAdjustCommand) command;
            // Only the incoming command's flag is checked; this command's own flag does not block
            // a merge.
            if (!scacommand.notMergeable)
            {
                // merge selections keeping this command's values, and saved values keeping the other command's
                final Map<ClusterKey, Factor> otherSelection = scacommand.selection;
                final Map<ClusterKey, Factor> otherSavedValues = scacommand.savedValues;

                // This command's factors win for shared keys, since it holds the later values.
                for (ClusterKey key : otherSelection.keySet())
                {
                    final Factor factor = otherSelection.get(key);
                    if (!selection.containsKey(key)) {
                        selection.put(key, factor);
                    }
                }

                // The other command's saved values win, as they hold the older state from before
                // both edits.
                for (ClusterKey key : savedValues.keySet())
                {
                    final Factor factor = savedValues.get(key);
                    if (!otherSavedValues.containsKey(key)) {
                        otherSavedValues.put(key, factor);
                    }
                }
                savedValues.clear();
                savedValues.putAll(otherSavedValues);
                absorbed = true;
            }
        }
        return absorbed;
    }

    @Override
    public Command createInverse()
    {
        checkNotNull(savedValues);
        // The copy applies the saved old factors, which makes it the inverse of this command.
        TransformAdjustCommand copy = new TransformAdjustCommand(document, history, savedValues, notMergeable, silent, !isUndo());
        copy.setUndoName(getUndoName());
        copy.setRedoName(getRedoName());
        return copy;
    }

    /**
     * Constructs a map between the given compounds and their corresponding factors, which are
     * optionally negated.
     *
     * @param history meta profile holding the current factors
     * @param compounds compounds to build map
     * @param negate negate factor if true
     * @return resulting map
     */
    public static Map<ClusterKey, Factor> buildValueMap(MetaProfile history,
                                                        Set<Compound> compounds,
                                                        boolean negate)
    {
        checkNotNull(history);
        checkNotNull(compounds);
        final LibraryDatabase ldb = LibraryDatabase.getInstance();
        Map<ClusterKey, Factor> values = Maps.newHashMap();

        for (Compound compound : compounds)
        {
            // One entry per distinct channel of each compound; when negate is true each factor is
            // copied negated.
            SpectrumUtils.distinctChannels(ldb.loadCompound(compound))
                         .forEach(channel -> values.put(channel, Factor.copyOf(history.getFactor(channel), negate)));
        }

        return values;
    }
}
