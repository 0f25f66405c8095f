package bratenia.ccma.csi2;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.FxThread;
import javafx.scene.control.ComboBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The CSI calibration panel, a modulet of the Processor: it stays usable and shows its model. */
class CsiModuleTest
{
    private static ProcessorModule processor;
    private static CsiModule csi;

    @BeforeAll
    static void open() throws Exception
    {
        EvaluationActivation.ensure();
        while (LauncherService.getInstance().getActions() == null)      // the module's menus need them
            Thread.sleep(50);
        AtomicReference<ProcessorModule> module = new AtomicReference<>();
        // The module must be built on the FX thread. The AtomicReference carries it out of the
        // lambda, since a local cannot be assigned there.
        FxThread.runNowOrWait(() -> module.set(new ProcessorModule()));
        processor = module.get();
        // This is a zero-filled spectrum of 4096 points over a width of 4800, so 4800 / 4096 ≈
        // 1.17 per point. It gives the tab content to show.
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setSpectralWidth(4800);
        sp.setFreqDomainSize(4096);
        sp.setFrequencyData(new double[4096]);
        processor.getOverlayLinesTab().setCnxDetails(new CnxDetails());
        processor.getOverlayLinesTab().setMetaProfile(new MetaProfile());
        processor.getOverlayLinesTab().setSpectrum(sp);
        // The module is created and installed in one FX step, before any test reads csi.
        FxThread.runNowOrWait(() -> {
            csi = new CsiModule(processor);
            csi.install();
        });
    }

    @Test
    void lockCoversTheDocumentNotTheWindow()
    {
        // While calibrating, only saving is blocked. The document tab and the calibration panel
        // both stay enabled.
        OverlayLinesTab document = processor.getOverlayLinesTab();
        assertTrue(document.isEnabled());
        assertTrue(document.isSaveProhibited());
        assertTrue(!csi.getCalibrationPanel().isDisabled());
    }

    @Test
    void panelShowsTheModelsReference()
    {
        // This takes the first node matching .combo-box. Another combo box placed earlier in the
        // panel would change which value is compared.
        ComboBox<?> references = (ComboBox<?>) csi.getCalibrationPanel().lookup(".combo-box");
        assertEquals(csi.getCurrentModel().getPhase(), references.getValue());
    }
}
