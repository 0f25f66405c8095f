/*
 * Checks that the welcome samples and the tutorial archive read correctly. The first test reads
 * three .cnx samples with CnxFiles and checks each spectrum's magnet frequency and calibration
 * peak position. It then reads the compound sample with CompoundFormat and the simulation sample
 * with SpectrumReader, and counts their clusters and spin systems. The second test lists each
 * entry of the zip at AppPaths.getTutorialDir() in stream order.
 */
package bratenia.ccma.ui.dialog;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.simulation.reader.SpectrumReader;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The samples that the welcome dialogs open (WelcomeDialog.Option resolves them in AppPaths.getWelcomeDir()) read
 * with the readers the modules' open tasks use, and the tutorial archive that ExtractTutorialTask unpacks holds
 * one top folder first.
 */
class WelcomeSamplesTest
{
    @BeforeAll
    static void evaluationUser() throws Exception
    {
        // Runs once before both tests; as a @BeforeAll method under JUnit's default per-method
        // lifecycle, it must be static.
        EvaluationActivation.ensure();
    }

    @Test
    void welcomeSamplesOpen()
    {
        Path dir = AppPaths.getWelcomeDir();
        for (String name : new String[] {"processor.cnx", "profiler.cnx", "overlay.cnx"})
        {
            CnxFile cnx = CnxFiles.readCnx(dir.resolve(name));
            assertNotNull(cnx, name);
            Spectrum s = cnx.getSpectrum();
            // The 1e-9 tolerance means the stored frequency must be 600.13 up to rounding, and the
            // name is the failure message.
            assertEquals(600.13, s.getMagnetFreq(), 1e-9, name);
            // the 600 MHz reference pack fits it; its DSS line is the calibration peak, at 0 ppm
            assertEquals(0.0, s.convert(Unit.PTS, Unit.PPM, s.getCalibPeak().getPosition()), 0.01, name);
        }
        // assertInstanceOf checks the type and returns the value already cast, so a reader that
        // returns another type fails here instead of throwing ClassCastException.
        Compound alanine = assertInstanceOf(Compound.class, new CompoundFormat().read(dir.resolve("compound.xcpd")));
        assertEquals(2, alanine.getClusterCount());
        BoundedSpinSystemCollection sim = new SpectrumReader().readFile(dir.resolve("simulation.xss"));
        assertNotNull(sim);
        assertEquals(2, sim.getSpinSystemCount());
    }

    @Test
    void tutorialArchiveHasOneTopFolderFirst() throws Exception
    {
        List<String> names = new ArrayList<>();
        // Both streams are closed when the block ends, even if reading throws.
        try (InputStream in = Files.newInputStream(AppPaths.getTutorialDir()); ZipInputStream zip = new ZipInputStream(in))
        {
            // getNextEntry returns entries in archive order and null after the last one, which
            // ends the loop.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                names.add(e.getName());
        }
        // On an empty archive, get(0) throws and the test fails before the other checks run.
        assertEquals("Tutorial/", names.get(0));
        // Every entry, nested ones included, must start with the Tutorial/ prefix; on failure the
        // whole list is printed.
        assertTrue(names.stream().allMatch(n -> n.startsWith("Tutorial/")), names.toString());
        assertTrue(names.contains("Tutorial/simulation.xss"), names.toString());
    }
}
