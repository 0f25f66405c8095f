package bratenia.ccma.adjust;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialogs.PeakEditDialogPane;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Edits the selected peaks of the compound being customized: shows the peak edit dialog and then
 * sets the center, amplitude and (unless left open) the width it returns on every selected peak,
 * each as an undoable edit command.
 */
public final class AutoAdjustCommand extends BackgroundTask {

    /** The customizer whose selected peaks are edited. */
    private final CustomizerController controller;

    public AutoAdjustCommand(final CustomizerController controller) {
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
        if (document.getDataset() == null || selection.isEmpty()) {
            setCancelled(true);
            return;
        }

        final Object[] values = new PeakEditDialogPane(controller).show().getResult();
        if (values == null) {
            setCancelled(true);
            return;
        }

        final Map<CellIndex, Object> centers = valuesFor(selection, values[0]);
        final Map<CellIndex, Object> amplitudes = valuesFor(selection, values[1]);
        // A null width keeps each peak's own width.
        final Map<CellIndex, Object> widths = values[2] == null ? null : valuesFor(selection, values[2]);

        FxThread.runNowOrWait(() -> {
            controller.execute(AdjustPeakCentersCommand.createFromCenters(controller, centers));
            controller.execute(AdjustPeakAmplitudesCommand.createFromAmplitudes(controller, amplitudes));
            if (widths != null) {
                controller.execute(AdjustPeakWidthsCommand.createFromWidths(controller, widths));
            }
        });
    }

    /** The same value for each of the selected peaks. */
    private static Map<CellIndex, Object> valuesFor(final Set<CellIndex> selection, final Object value) {
        final Map<CellIndex, Object> map = new HashMap<>();
        for (CellIndex index : selection) {
            map.put(index, value);
        }
        return map;
    }
}
