package bratenia.ccma.application;

import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.file.OpenCompoundFileTask;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.undo.AddPeakCommand;
import bratenia.utils.fxthread.BackgroundTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customizer: File > New draws over the proton window. The welcome compound (alanine, a doublet at 1.47 ppm, 1.5 SI,
 * and a quartet at 3.77 ppm) opened alone is drawn on a spectrum of its own that spans both clusters with its tallest
 * line at 1.47 ppm; laid on the overlay spectrum it keeps its heights.
 */
class CustomizerCompoundLineTest
{
    private static CustomizerController customizer;
    private static OverlayLinesCustomizer store;

    @BeforeAll
    static void start() throws Exception
    {
        StartupTest.start();
        StartupTest.open(LauncherService.getInstance().getActions().customizerAction, ModuleId.CUSTOMIZER);
        customizer = (CustomizerController) LauncherService.getInstance().getModules(ModuleId.CUSTOMIZER).get(0);
        store = customizer.getDocumentStore();
        // Either dialog may come up at start-up; declining to save or acknowledging both dismiss
        // it.
        StartupTest.waitFor(() -> StartupTest.clickButton(MessageDialog.noButtonName) || StartupTest.clickButton(MessageDialog.okButtonName), 60);
    }

    /** File > New draws over the proton window, 12 to -2.8 ppm, and a peak added there at 2.5 ppm is drawn at 2.5 ppm. */
    @Test
    void newCompoundIsDrawnOnTheProtonWindow() throws Exception
    {
        customizer.execute(OpenCompoundFileTask.createDefault(customizer));
        // clickButton is true while a No dialog is showing, so the wait ends only once no such
        // dialog is left and the dataset is empty.
        StartupTest.waitFor(() -> !StartupTest.clickButton(MessageDialog.noButtonName)   // the edits are not saved
                && store.getDataset().getClusterCount() == 0, 60);
        // Waiting on an empty task lets the work queued before it, the New, run to its end first.
        customizer.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        StartupTest.onFx(() -> { });   // once the New has ended, the spectrum follows the new compound on the FX thread
        Spectrum2 spectrum = store.getSpectrum();   // the range cached since the last file, widened to the window
        // Point 0 is the high-ppm end. It may lie beyond 12 ppm, because the range cached from the
        // last file can be wider than the window.
        assertTrue(spectrum.convert(Unit.PTS, Unit.PPM, 0) >= 12.0, "from 12 ppm");
        assertEquals(-2.8, spectrum.convert(Unit.PTS, Unit.PPM, spectrum.getPointCount() - 1), 0.01);

        customizer.getLifecycleRegistry().invokeAndWait(new AddPeakCommand(customizer, -1, 2.5, 0.6));
        spectrum = store.getSpectrum();
        double[] data = spectrum.getFrequencyData();
        int top = 0;
        // Index of the largest value; on a tie the first one is kept.
        for (int i = 0; i < data.length; i++) if (data[i] > data[top]) top = i;
        assertEquals(2.5, spectrum.convert(Unit.PTS, Unit.PPM, top), 0.01, "the added peak");
    }

    @Test
    void compoundAloneIsDrawnWithItsHeights() throws Exception
    {
        Compound compound = (Compound) new CompoundFormat().read(Path.of("resources/welcome/compound.xcpd"));
        store.setDataset(compound);   // as OpenCompoundFileTask does
        StartupTest.waitFor(() -> store.getSpectrum() != null && store.getDataset() == compound, 60);

        Spectrum2 spectrum = store.getSpectrum();
        double[] data = spectrum.getFrequencyData();
        int top = 0;
        for (int i = 0; i < data.length; i++) if (data[i] > data[top]) top = i;
        assertEquals(1.47, spectrum.convert(Unit.PTS, Unit.PPM, top), 0.01, "tallest line");
        // The tallest point's value converted from points to SI, to match the doublet's 1.5.
        assertEquals(1.5, spectrum.convert(UnitSystem.PTS, UnitSystem.SI, data[top]), 0.1);
        // Points run from high to low ppm: the first lies above the 3.77 ppm quartet and the last
        // below the 1.47 ppm doublet.
        assertTrue(spectrum.convert(Unit.PTS, Unit.PPM, 0) > 3.8 && spectrum.convert(Unit.PTS, Unit.PPM, data.length - 1) < 1.4,
                "the spectrum spans both clusters");

        customizer.getLifecycleRegistry().invokeAndWait(new SpectrumOverlayTask(customizer, Path.of("resources/welcome/overlay.cnx")));
        assertEquals(1, store.overlays().size());
        // Laying an overlay must not rescale the compound's own heights.
        assertEquals(1.5, compound.heightValue(0, 0), 1e-9);
    }
}
