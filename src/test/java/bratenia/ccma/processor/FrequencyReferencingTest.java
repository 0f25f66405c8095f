/*
 * Checks FrequencyReferencingCommand on a Processor whose overlay tab holds an empty synthetic
 * spectrum. Each test builds a fresh ProcessorModule through processorShowingAnEmptySpectrum and
 * fixes the point position of a ppm line. It then runs referencing commands and reads back the ppm
 * now at that point. The expected shifts come straight from the old and new ppm passed to each
 * command. One test also checks that profile transforms follow the axis shift.
 */
package bratenia.ccma.processor;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.f.a.a.a.frequency.FrequencyReferencingCommand;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Frequency referencing (view's context menu) makes the line at the old shift read the new one. */
class FrequencyReferencingTest
{
    @BeforeAll
    static void toolkit() throws Exception
    {
        // Activation and the FX toolkit are started once for the whole class, before any module is
        // built.
        EvaluationActivation.ensure();
        FxToolkit.start();
    }

    @Test
    void lineAtOldShiftReadsNewShift() throws Exception
    {
        ProcessorModule processor = processorShowingAnEmptySpectrum();
        Spectrum2 sp = processor.getOverlayLinesTab().getSpectrum();

        // The point index of 4.70 ppm is taken before referencing, so after the command the same
        // point must read 4.60, a shift of -0.10 ppm.
        double line = sp.ppmToPoints(4.70);
        FrequencyReferencingCommand.create(processor, 4.70, 4.60).run();

        assertEquals(4.60, sp.pointToPpm(line), 1e-9);
    }

    @Test
    void undoingTwoReferencingsRestoresTheShift() throws Exception
    {
        ProcessorModule processor = processorShowingAnEmptySpectrum();
        Spectrum2 sp = processor.getOverlayLinesTab().getSpectrum();

        double line = sp.ppmToPoints(4.70);
        // as the undo history does: each command's inverse is taken when it is recorded or undone
        FrequencyReferencingCommand first = FrequencyReferencingCommand.create(processor, 4.70, 4.60);
        first.run();
        Command undoFirst = first.getInverse();
        FrequencyReferencingCommand second = FrequencyReferencingCommand.create(processor, 4.60, 4.40);
        second.run();
        Command undoSecond = second.getInverse();
        assertEquals(4.40, sp.pointToPpm(line), 1e-9);

        undoSecond.run();
        // The undo's own inverse is requested and dropped, and the next assertion shows that
        // taking it leaves the axis reading 4.60.
        undoSecond.getInverse();
        assertEquals(4.60, sp.pointToPpm(line), 1e-9);
        // The trace runs 4.70 to 4.60 to 4.40, back to 4.60 after the second undo and to 4.70
        // after the first.
        undoFirst.run();
        assertEquals(4.70, sp.pointToPpm(line), 1e-9);
    }

    /** Referencing a document with two profiles moves the transforms (ppm) of both with the axis, by -0.1 ppm. */
    @Test
    void referencingShiftsEveryProfile() throws Exception
    {
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // a transform looks its compound up
        ProcessorModule processor = processorShowingAnEmptySpectrum();
        ClusterKey key = new ClusterKey(new Compound(UUID.randomUUID(), 1, "Referencing shift"), 0);
        List<MetaProfile> profiles = new ArrayList<>();
        for (int i = 0; i < 2; i++)
        {
            MetaProfile profile = new MetaProfile();
            // Each profile starts with a transform of 1.0 on cluster 0, so the -0.1 ppm reference
            // gives 1.0 - 0.1 = 0.9.
            profile.setXform(key, Factor.of(1.0));
            profiles.add(profile);
        }
        processor.getOverlayLinesTab().setProfiles(profiles);

        FrequencyReferencingCommand.create(processor, 4.70, 4.60).run();

        // Both profiles handed to setProfiles are read back here, so each one must have moved.
        for (MetaProfile profile : processor.getOverlayLinesTab().getMetaProfiles())
            assertEquals(0.9, profile.getXform(key).getAmount(), 1e-9);
    }

    /** A Processor showing a 400 MHz spectrum from -1 to 11 ppm of 32768 empty points. */
    private static ProcessorModule processorShowingAnEmptySpectrum() throws Exception
    {
        while (LauncherService.getInstance().getActions() == null)      // the module's menus need them
            Thread.sleep(50);
        Spectrum2 sp = Spectrum2.forRange(400, new DoubleRange(-1, 11));
        // The domain size and the data array both hold 32768 points, all of them zero.
        sp.setFreqDomainSize(32768);
        sp.setFrequencyData(new double[32768]);
        AtomicReference<ProcessorModule> processor = new AtomicReference<>();
        // The module is constructed on the FX thread, and the AtomicReference carries it out of
        // the lambda to this thread.
        FxThread.runNowOrWait(() -> processor.set(new ProcessorModule()));
        processor.get().getOverlayLinesTab().setCnxDetails(new CnxDetails());
        processor.get().getOverlayLinesTab().setMetaProfile(new MetaProfile());
        processor.get().getOverlayLinesTab().setSpectrum(sp);
        return processor.get();
    }
}
