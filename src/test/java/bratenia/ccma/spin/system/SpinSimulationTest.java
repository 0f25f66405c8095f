/*
 * Builds spin systems in BoundedSpinSystemCollection and checks the simulated lines at a fixed 600
 * MHz setting: a coupled pair gives two doublets, and two equivalent neighbours give a 1:2:1
 * triplet. lines turns one definition's transitions into Hz and intensity pairs sorted by
 * position, and merged then folds near-coincident lines together. Further tests check that invalid
 * edits throw, and that a collection written to an .xss file reads back with the same values.
 */
package bratenia.ccma.spin.system;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.simulation.reader.SpectrumReader;
import bratenia.ccma.spectrum.Spectrum;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import bratenia.ccma.application.activation.EvaluationActivation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spin simulator: spin systems with J couplings, their simulated multiplets and the .xss file. */
class SpinSimulationTest
{
    @TempDir
    Path dir;

    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();
    }

    private static Spectrum2 nominal()
    {
        // 7200 Hz at 600 MHz spans 12 ppm, and 65536 points give about 0.11 Hz per point.
        Spectrum2 s = Spectrum2.withFrequency(600.0);
        s.setSpectralWidth(7200.0);
        s.setFrequencyPoints(65536);
        return s;
    }

    /** Lines of one spin definition as {Hz, intensity}, sorted by position. */
    private static List<double[]> lines(BoundedSpinSystemCollection c, int sd, Spectrum2 nominal)
    {
        // Only spin system 0 is simulated, and getProtonIndices picks out the protons of
        // definition sd; energies come in points and are converted to Hz.
        Spectrum sim = c.computeSpectrum(0, nominal);
        List<double[]> out = new ArrayList<>();
        for (int proton : c.getProtonIndices(0, sd))
        {
            for (int t = 0; t < sim.getTransitionCount(proton); t++)
            {
                out.add(new double[] {nominal.convert(Unit.PTS, Unit.HZ, sim.getEnergy(proton, t)), sim.getIntensity(proton, t)});
            }
        }
        // Sorting is required because merged only compares each line with the last line it kept.
        out.sort(Comparator.comparingDouble(a -> a[0]));
        return out;
    }

    /** Merges lines closer than 0.1 Hz (equivalent protons and second-order effects give (near) coincident transitions). */
    private static List<double[]> merged(List<double[]> lines)
    {
        List<double[]> out = new ArrayList<>();
        for (double[] l : lines)
        {
            // Example: lines at 100.00 and 100.05 Hz merge, summing their intensities, while 100.0
            // and 100.2 stay apart; the kept line keeps its first position, and clone leaves the
            // input arrays unchanged.
            if (!out.isEmpty() && Math.abs(out.get(out.size() - 1)[0] - l[0]) < 0.1)
                out.get(out.size() - 1)[1] += l[1];
            else
                out.add(l.clone());
        }
        return out;
    }

    @Test
    void coupledPairGivesDoubletsJApartOfEqualHeight()
    {
        BoundedSpinSystemCollection c = new BoundedSpinSystemCollection();
        // Arguments are system, definition index, proton count, centre ppm and width, as the .xss
        // round trip reads them back.
        c.addSpinDefinition(0, 0, 1, 2.0, 1.0);
        c.addSpinDefinition(0, 1, 1, 4.0, 1.0);
        // At 600 MHz the shifts are 1200 Hz apart, about 171 times J, so the doublet heights
        // should agree to within 3%.
        c.addCoupling(0, 0, 1, 7.0);
        Spectrum2 nominal = nominal();

        List<double[]> a = merged(lines(c, 0, nominal));
        assertEquals(2, a.size(), "lines of the 2 ppm proton");
        assertEquals(7.0, a.get(1)[0] - a.get(0)[0], 0.05, "doublet spacing");
        assertEquals(a.get(0)[1], a.get(1)[1], 0.03 * a.get(0)[1], "doublet heights");
        // The doublet's midpoint, converted back, must sit at 2 ppm within 0.001 ppm, which is 0.6
        // Hz.
        double centerPpm = nominal.convert(Unit.HZ, Unit.PPM, (a.get(0)[0] + a.get(1)[0]) / 2);
        assertEquals(2.0, centerPpm, 1e-3);

        List<double[]> b = merged(lines(c, 1, nominal));
        assertEquals(2, b.size());
        assertEquals(7.0, b.get(1)[0] - b.get(0)[0], 0.05);
    }

    @Test
    void uncoupledProtonGivesASingleLineAndTwoEquivalentNeighboursATriplet()
    {
        Spectrum2 nominal = nominal();
        BoundedSpinSystemCollection single = new BoundedSpinSystemCollection();
        single.addSpinDefinition(0, 0, 1, 3.0, 1.0);
        assertEquals(1, merged(lines(single, 0, nominal)).size());

        BoundedSpinSystemCollection c = new BoundedSpinSystemCollection();
        c.addSpinDefinition(0, 0, 1, 1.0, 1.0);
        c.addSpinDefinition(0, 1, 2, 3.5, 1.0);
        c.addCoupling(0, 0, 1, 6.0);
        List<double[]> t = merged(lines(c, 0, nominal));
        assertEquals(3, t.size(), "triplet");
        assertEquals(6.0, t.get(1)[0] - t.get(0)[0], 0.05);
        assertEquals(6.0, t.get(2)[0] - t.get(1)[0], 0.05);
        assertEquals(2.0, t.get(1)[1] / t.get(0)[1], 0.05, "1:2:1");
        assertEquals(1.0, t.get(2)[1] / t.get(0)[1], 0.05, "1:2:1");
    }

    @Test
    void spinSystemRulesRejectBadEdits()
    {
        BoundedSpinSystemCollection c = new BoundedSpinSystemCollection();
        // A new collection starts with one spin system, and removing that last one throws.
        assertEquals(1, c.getSpinSystemCount());
        assertThrows(IllegalStateException.class, () -> c.removeSpinSystem(0));
        // A definition with 11 protons is refused, and the count check confirms nothing was added.
        assertThrows(IllegalArgumentException.class, () -> c.addSpinDefinition(0, 0, 11, 2.0, 1.0));
        assertEquals(0, c.getSpinDefinitionCount(0), "a rejected definition was added");
        c.addSpinDefinition(0, 0, 1, 2.0, 1.0);
        c.addSpinDefinition(0, 1, 1, 4.0, 1.0);
        c.addCoupling(0, 0, 1, 7.0);
        // Coupling the same pair again, even in reverse order, is rejected.
        assertThrows(IllegalArgumentException.class, () -> c.addCoupling(0, 1, 0, 5.0));
    }

    @Test
    void xssFileRoundTrip() throws Exception
    {
        BoundedSpinSystemCollection c = new BoundedSpinSystemCollection();
        c.setIntensity(0, 2.5);
        c.addSpinDefinition(0, 0, 3, 1.25, 1.5);
        c.addSpinDefinition(0, 1, 2, 3.75, 1.0);
        c.addCoupling(0, 0, 1, 7.25);
        // This creates the second system at index 1, which the reads below address.
        c.addSpinSystem(-1);
        c.addSpinDefinition(1, 0, 1, 8.0, 1.0);

        Path xss = dir.resolve("sim.xss");
        // writeFile must report success and produce a non-empty file; a null from readFile means
        // the file could not be reopened.
        assertTrue(new SpectrumReader().writeFile(c, xss));
        assertTrue(Files.size(xss) > 0);
        BoundedSpinSystemCollection r = new SpectrumReader().readFile(xss);
        assertNotNull(r, "saved .xss could not be re-opened");
        assertEquals(2, r.getSpinSystemCount());
        assertEquals(2.5, r.getIntensity(0), 1e-9);
        assertEquals(2, r.getSpinDefinitionCount(0));
        assertEquals(3, r.getProtons(0, 0));
        assertEquals(1.25, r.getCenterPpm(0, 0), 1e-9);
        assertEquals(1.5, r.getWidthSw(0, 0), 1e-9);
        assertEquals(7.25, r.getCoupling(0, 0, 1), 1e-9);
        assertEquals(8.0, r.getCenterPpm(1, 0), 1e-9);
    }
}
