package bratenia.ccma.adjust;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialogs.PeakEditDialogPane;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.peak.model.Peak;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Edits the selected peaks of the compound being customized: shows the peak edit dialog and then
 * sets the center, amplitude (for several peaks, as a shift and a factor of the group's) and
 * (unless left open) the width it returns on every selected peak, each as an undoable edit command.
 */
public final class AutoAdjustCommand extends BackgroundTask {

    /** The customizer whose selected peaks are edited. */
    private final CustomizerController controller;

    public AutoAdjustCommand(final CustomizerController controller) {
        // Not run on the graphics thread and not recorded itself; the edits come from the commands
        // it runs below.
        super(false, false);
        Preconditions.checkNotNull(controller);
        this.controller = controller;
    }

    @Override
    public void run() {
        super.run();
        // The dialog blocks until the user answers, so this must run off the FX thread.
        FxThread.assertThread(false);

        final OverlayLinesCustomizer document = controller.getDocumentStore();
        final Set<CellIndex> selection = document.getSelectedClusters();
        // Without a compound or a selection there is nothing to edit, and no dialog is shown.
        if (document.getDataset() == null || selection.isEmpty()) {
            setCancelled(true);
            return;
        }

        final Object[] values = new PeakEditDialogPane(controller).show().getResult();
        // A null result means the dialog was dismissed, so nothing changes.
        if (values == null) {
            setCancelled(true);
            return;
        }

        // values holds the center, amplitude and width, in that order. For a single peak they are
        // used as given, whether number or expression.
        final Map<CellIndex, Object> centers = valuesFor(selection, values[0]);
        final Map<CellIndex, Object> amplitudes = valuesFor(selection, values[1]);
        if (selection.size() > 1) {
            // For several peaks the dialog edits the group's centre and amplitude (SpectrumUtils.computeSummary):
            // each peak moves by the centre's shift and scales by the amplitude's factor.
            final Compound compound = document.getDataset();
            final Peak group = SpectrumUtils.computeSummary(compound, document.getSpectrum(), selection);
            // For example, a group center of 3.0 edited to 3.2 moves every peak by 0.2, and a
            // group amplitude of 50 edited to 100 doubles every amplitude.
            final double shift = valueOf(values[0]) - group.center, factor = valueOf(values[1]) / group.amplitude;
            for (CellIndex index : selection) {
                // These numbers overwrite the dialog's values, so with several peaks an entered
                // expression is evaluated once and not kept.
                centers.put(index, compound.getCenter(index) + shift);
                amplitudes.put(index, compound.getAmplitude(index) * factor);
            }
        }
        // A null width keeps each peak's own width.
        final Map<CellIndex, Object> widths = values[2] == null ? null : valuesFor(selection, values[2]);

        // Each command is built once the one before has run, as it keeps the peak's other values
        // (an amplitude goes with the width it is built for).
        FxThread.runNowOrWait(() -> {
            controller.getLifecycleRegistry().invokeAndWait(AdjustPeakCentersCommand.createFromCenters(controller, centers));
            controller.getLifecycleRegistry().invokeAndWait(AdjustPeakAmplitudesCommand.createFromAmplitudes(controller, amplitudes));
            if (widths != null) {
                controller.getLifecycleRegistry().invokeAndWait(AdjustPeakWidthsCommand.createFromWidths(controller, widths));
            }
        });
    }

    /** The number the dialog gave, as a number or a constant expression. */
    private static double valueOf(final Object value) {
        // Anything that is not a Number is cast to Expression and must evaluate to a constant.
        return value instanceof Number ? ((Number) value).doubleValue() : ((Expression) value).evaluateConstant();
    }

    /** The same value for each of the selected peaks. */
    private static Map<CellIndex, Object> valuesFor(final Set<CellIndex> selection, final Object value) {
        // A separate map per call, so the loop for several peaks can overwrite the centers and
        // amplitudes independently.
        final Map<CellIndex, Object> map = new HashMap<>();
        for (CellIndex index : selection) {
            map.put(index, value);
        }
        return map;
    }
}
