package bratenia.ccma.customizer.task.command.debug;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.undo.AddPeakCommand;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.Random;

/**
 * Debug command: fills the open compound with a few peaks at random positions of the spectrum,
 * each in a new cluster. Every peak is added by its own undoable add-peak command.
 */
public final class RandomCompoundCommand extends BackgroundTask {

    /** The most peaks added at once. */
    private static final int MAX_PEAKS = 10;

    private final CustomizerController controller;
    private final Random random = new Random();

    public RandomCompoundCommand(final CustomizerController controller) {
        super(true, false);
        Preconditions.checkNotNull(controller);
        this.controller = controller;
    }

    @Override
    public void run() {
        super.run();
        // It must run on the FX thread, since it reads the document and executes commands
        // directly.
        FxThread.assertThread(true);

        final OverlayLinesCustomizer overlay = controller.getDocumentStore();
        final Spectrum2 spectrum = overlay.getSpectrum();
        // With no compound or no spectrum, the task ends cancelled and adds nothing.
        if (overlay.getDataset() == null || spectrum == null) {
            setCancelled(true);
            return;
        }

        // The data range is converted from points to ppm, so the centres are drawn in ppm.
        final DoubleRange ppm = spectrum.convert(Unit.PTS, Unit.PPM, spectrum.getDataRange());
        final double width = ppm.upperValue() - ppm.lowerValue();
        // The count is 1 to 10, never 0, so the division below cannot divide by zero.
        final int count = 1 + random.nextInt(MAX_PEAKS);
        // each peak may move by half the mean spacing of the peaks, given in Hz
        final double sensitivity = width / count / 2.0 * spectrum.getFrequency();
        for (int i = 0; i < count; i++) {
            // Centres are drawn uniformly from the lower bound up to, but not including, the upper
            // bound.
            final double center = ppm.lowerValue() + random.nextDouble() * width;
            controller.execute(new AddPeakCommand(controller, -1, center, sensitivity));
        }
    }
}
