/*
 * Shares one ProcessorModule among all tests. Before all tests it is built on the FX thread and
 * given an empty 4096-point spectrum at 400 MHz, blank details and a profile; then a CsiModule is
 * created and installed for it, also on the FX thread. The tests check that the document is locked
 * against saving while the calibration panel stays enabled, and that the panel's combo box shows
 * the model's phase. The last test runs CsiChangeAction through the lifecycle registry and undoes
 * it in finally, so the shared module returns to its starting state.
 */
package bratenia.ccma.csi2;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.action.effect.csi.CsiChangeAction;
import bratenia.utils.fxthread.FxThread;
import javafx.scene.control.ComboBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The CSI calibration panel, a modulet of the Processor: it stays usable and shows its model. */
class CsiModuleTest
{
    /**
     * Static, so every test works on the same module and panel.
     */
    private static ProcessorModule processor;
    private static CsiModule csi;

    @BeforeAll
    static void open() throws Exception
    {
        EvaluationActivation.ensure();
        while (LauncherService.getInstance().getActions() == null)      // the module's menus need them
            Thread.sleep(50);
        // An AtomicReference carries the module out of the lambda, because a lambda can't assign a
        // local variable.
        AtomicReference<ProcessorModule> module = new AtomicReference<>();
        FxThread.runNowOrWait(() -> module.set(new ProcessorModule()));
        processor = module.get();
        Spectrum2 sp = Spectrum2.withFrequency(400);
        // A width of 4800 Hz at 400 MHz is 12 ppm, spread over 4096 points.
        sp.setSpectralWidth(4800);
        sp.setFreqDomainSize(4096);
        sp.setFrequencyData(new double[4096]);
        processor.getOverlayLinesTab().setCnxDetails(new CnxDetails());
        processor.getOverlayLinesTab().setMetaProfile(new MetaProfile());
        processor.getOverlayLinesTab().setSpectrum(sp);
        FxThread.runNowOrWait(() -> {
            csi = new CsiModule(processor);
            csi.install();
        });
    }

    @Test
    void lockCoversTheDocumentNotTheWindow()
    {
        OverlayLinesTab document = processor.getOverlayLinesTab();
        assertTrue(document.isEnabled());
        // Saving is prohibited on the document while it stays enabled.
        assertTrue(document.isSaveProhibited());
        assertTrue(!csi.getCalibrationPanel().isDisabled());
    }

    @Test
    void panelShowsTheModelsReference()
    {
        // lookup returns the first node in the panel that carries the combo-box style class.
        ComboBox<?> references = (ComboBox<?>) csi.getCalibrationPanel().lookup(".combo-box");
        assertEquals(csi.getCurrentModel().getPhase(), references.getValue());
    }

    /**
     * Moving the CSI peak of a document with two profiles by 10 points shifts the transforms (ppm) of both by what
     * the axis moved, so their lines stay on the data points they were fitted to.
     */
    @Test
    void changingTheCalibrationShiftsEveryProfileByTheAxisMove()
    {
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // a transform looks its compound up
        OverlayLinesTab document = processor.getOverlayLinesTab();
        MetaProfile was = document.getMetaProfile();
        // Both profiles use this one key with a transform amount of 1.0, so a shift shows up as an
        // amount other than 1.0.
        ClusterKey key = new ClusterKey(new Compound(UUID.randomUUID(), 1, "CSI shift"), 0);
        List<MetaProfile> profiles = new ArrayList<>();
        for (int i = 0; i < 2; i++)
        {
            MetaProfile profile = new MetaProfile();
            profile.setXform(key, Factor.of(1.0));
            profiles.add(profile);
        }
        document.setProfiles(profiles);
        Spectrum2 sp = document.getSpectrum();
        // This is the ppm of point 1000 before the move; the same point is converted again after
        // it.
        double before = sp.convert(Unit.PTS, Unit.PPM, 1000.0);
        try
        {
            // The action runs through the lifecycle registry and waits for completion, which is
            // what lets the undo in finally revert it.
            processor.getLifecycleRegistry().invokeAndWait(new CsiChangeAction(processor,
                    sp.getCalibration().withPosition(sp.getCalibration().getPosition() + 10)));
            double moved = sp.convert(Unit.PTS, Unit.PPM, 1000.0) - before;
            // A shift of 10 points moves the axis by 10 × ppm per point; at 12 ppm over 4096
            // points that is about 0.029 ppm.
            assertEquals(10 * sp.getPpmPerPoint(), moved, 1e-9);
            for (MetaProfile profile : document.getMetaProfiles())
                assertEquals(1.0 + moved, profile.getXform(key).getAmount(), 1e-9);
        }
        finally
        {
            // Undo reverts the calibration, and the original single profile is put back for the
            // other tests.
            processor.getLifecycleRegistry().undo();
            document.setProfiles(List.of(was));
        }
    }
}
