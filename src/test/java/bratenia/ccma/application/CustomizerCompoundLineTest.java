package bratenia.ccma.application;

import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customizer: the welcome compound (alanine, a doublet at 1.47 ppm, 1.5 SI, and a quartet at 3.77 ppm) opened
 * alone is drawn on a spectrum of its own that spans both clusters with its tallest line at 1.47 ppm; laid on
 * the overlay spectrum it keeps its heights.
 */
class CustomizerCompoundLineTest
{
    @BeforeAll
    static void start() throws Exception
    {
        StartupTest.start();
    }

    @Test
    void compoundAloneIsDrawnWithItsHeights() throws Exception
    {
        StartupTest.open(LauncherService.getInstance().getActions().customizerAction, ModuleId.CUSTOMIZER);
        CustomizerController customizer = (CustomizerController) LauncherService.getInstance().getModules(ModuleId.CUSTOMIZER).get(0);
        OverlayLinesCustomizer store = customizer.getDocumentStore();
        StartupTest.waitFor(() -> StartupTest.clickButton(MessageDialog.noButtonName) || StartupTest.clickButton(MessageDialog.okButtonName), 60);
        Compound compound = (Compound) new CompoundFormat().read(Path.of("resources/welcome/compound.xcpd"));
        store.setDataset(compound);   // as OpenCompoundFileTask does
        StartupTest.waitFor(() -> store.getSpectrum() != null && store.getDataset() == compound, 60);

        Spectrum2 spectrum = store.getSpectrum();
        double[] data = spectrum.getFrequencyData();
        int top = 0;
        for (int i = 0; i < data.length; i++) if (data[i] > data[top]) top = i;
        assertEquals(1.47, spectrum.convert(Unit.PTS, Unit.PPM, top), 0.01, "tallest line");
        assertEquals(1.5, spectrum.convert(UnitSystem.PTS, UnitSystem.SI, data[top]), 0.1);
        assertTrue(spectrum.convert(Unit.PTS, Unit.PPM, 0) > 3.8 && spectrum.convert(Unit.PTS, Unit.PPM, data.length - 1) < 1.4,
                "the spectrum spans both clusters");

        customizer.getLifecycleRegistry().invokeAndWait(new SpectrumOverlayTask(customizer, Path.of("resources/welcome/overlay.cnx")));
        assertEquals(1, store.overlays().size());
        assertEquals(1.5, compound.heightValue(0, 0), 1e-9);
    }
}
