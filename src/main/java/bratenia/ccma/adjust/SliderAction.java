package bratenia.ccma.adjust;

import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.model.math.SpectrumUtils;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * Keyboard nudge of the selected peaks of the compound being customized: up and down scale their
 * amplitudes by their relative weights, left and right move their centers. Repeated presses merge
 * into one undoable edit.
 */
public final class SliderAction extends KeyNudge {

    private final CustomizerController owner;

    public SliderAction(final CustomizerController owner, final KeyCodeCombination keys) {
        super(owner, keys);
        Preconditions.checkNotNull(owner);
        this.owner = owner;
    }

    @Override
    protected void nudgeDown(final double dy) {
        final OverlayLinesCustomizer store = owner.getDocumentStore();
        final Compound dataset = store.getDataset();
        final Set<CellIndex> selection = store.getSelectedClusters();
        // Without a compound, a spectrum or a selection there is nothing to scale, and the press
        // is cancelled.
        if (dataset == null || store.getSpectrum() == null || selection.isEmpty()) {
            setCancelled(true);
            return;
        }
        // Weights are recomputed on each press. The last argument starts a new undoable edit only
        // when wasRecentlyNudged is false; otherwise the press merges into the previous edit.
        owner.execute(AdjustPeakAmplitudesCommand.createFromRatios(owner,
                SpectrumUtils.normalizedWeights(dataset, selection), dy, !wasRecentlyNudged()));
    }

    @Override
    protected void nudgeLeft(final double dx) {
        final OverlayLinesCustomizer store = owner.getDocumentStore();
        final Set<CellIndex> selection = store.getSelectedClusters();
        // The same guard as nudgeDown, so a press with nothing to move is cancelled and records
        // nothing.
        if (store.getDataset() == null || store.getSpectrum() == null || selection.isEmpty()) {
            setCancelled(true);
            return;
        }
        // Only the x component carries the shift.
        owner.execute(AdjustPeakCentersCommand.createFromRange(owner, selection,
                new Point2D(0.0, Double.NaN), new Point2D(dx, Double.NaN), !wasRecentlyNudged()));
    }
}
