package bratenia.ccma.adjust;

import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 * Edit command for dragging selected peaks: the horizontal part of the drag moves their centers,
 * the vertical part scales their amplitudes by their relative weights. Both changes are undone
 * together.
 */
public final class Adjustment extends EditCommandBase {

    private final CustomizerController document;
    private final AdjustPeakCentersCommand centers;
    private final AdjustPeakAmplitudesCommand amplitudes;

    /**
     * @param document the customizer
     * @param weights the selected peaks and the weight of each, as given by
     *            {@link SpectrumUtils#normalizedWeights}
     * @param from where the drag started, in visible coordinates
     * @param to where the drag is now, in visible coordinates
     * @param firstEvent true for the first event of a drag, which starts a new undoable edit
     * @return the command
     */
    public static Adjustment ofPoints(final CustomizerController document, final SpectrumUtils.WeightMap weights,
            final Point2D from, final Point2D to, final boolean firstEvent) {
        Preconditions.checkNotNull(weights);
        // An empty selection has no peaks to move and no weights, so it is refused here.
        Preconditions.checkArgument(!weights.isEmpty());
        final AdjustPeakCentersCommand centers =
                AdjustPeakCentersCommand.createFromRange(document, weights.keySet(), from, to, firstEvent);
        final AdjustPeakAmplitudesCommand amplitudes =
                AdjustPeakAmplitudesCommand.createFromRatiosInRange(document, weights, from, to, firstEvent);
        // A drag command is never a restore; only createInverse flips that flag.
        return new Adjustment(document, centers, amplitudes, false);
    }

    private Adjustment(final CustomizerController document, final AdjustPeakCentersCommand centers,
            final AdjustPeakAmplitudesCommand amplitudes, final boolean isRestore) {
        // Runs on the graphics thread and goes into the undo history, which is why run asserts the
        // FX thread.
        super(true, true, isRestore);
        Preconditions.checkNotNull(document);
        this.document = document;
        this.centers = centers;
        this.amplitudes = amplitudes;
        setUndoName(CustomizerMessages.adjustPeaksUndoMenuName$);
        setRedoName(CustomizerMessages.adjustPeaksRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        // Both parts always run, even when the centers part cancels itself.
        centers.run();
        amplitudes.run();
        // The whole edit counts as cancelled only when neither part went ahead.
        setCancelled(centers.isCancelled() && amplitudes.isCancelled());
    }

    @Override
    public Command createInverse() {
        // Each part builds its own inverse. The restoring flag flips, so undoing an undo is no
        // longer marked as a restore.
        return new Adjustment(document, (AdjustPeakCentersCommand) centers.createInverse(),
                (AdjustPeakAmplitudesCommand) amplitudes.createInverse(), !isRestoring());
    }

    /** Successive events of one drag merge into a single edit. */
    @Override
    public boolean mergeWith(final Command command) {
        if (command instanceof Adjustment) {
            final Adjustment other = (Adjustment) command;
            // The centers part alone decides whether to merge. The amplitudes are merged on the
            // same answer, so the two parts stay one edit.
            if (centers.canMergeWith(other.centers)) {
                centers.mergeWith(other.centers);
                amplitudes.mergeWith(other.amplitudes);
                return true;
            }
        }
        return false;
    }
}
