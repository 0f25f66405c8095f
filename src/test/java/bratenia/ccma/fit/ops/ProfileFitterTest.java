/*
 * Exercises the profiler's fitting on compounds registered in the shared library database.
 * ProfileFitter.fitModelsCached must recover summed concentrations, and the sum line built from
 * them through SnapMath must lie on the data. The pack's DSS is fitted to a line drawn with the
 * calibration peak's height and width. ClusterSnapper must move a cluster 0.012 ppm onto a nearby
 * line, also under the COSINE cost preference. AutoFitter must shift a cluster within its bounds
 * window and fit both peak- and region-based compounds; every spectrum comes from
 * ConcLinearFitterTest.spectrum with 32768 points.
 */
package bratenia.ccma.fit.ops;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.adjust.command.ClusterSnapper;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.fitting.artifacts.AutoFitter;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler Fit Concentrations (LinearFitCommand -> ProfileFitter.fitModelsCached): library compounds whose
 * clusters are not locked take part in the fit and get back the concentrations summed into the spectrum.
 */
class ProfileFitterTest
{
    /**
     * If the library database does not report OK, this fails and none of the tests in the class
     * run.
     */
    @BeforeAll
    static void library() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
    }

    private static Compound libraryCompound(String name, double centre)
    {
        return libraryCompound(name, centre, null);
    }

    /** @param window the half width (ppm) of the cluster's transform window around its centre, null for none */
    private static Compound libraryCompound(String name, double centre, String window)
    {
        // A one-peak compound at the given ppm in cluster 0, using the same 1 and 1.5 expressions
        // as ConcLinearFitterTest's helper.
        Compound c = new Compound(UUID.randomUUID(), System.currentTimeMillis(), name);
        c.addCluster();
        c.insertPeak(0, 0, Expression.parse(Double.toString(centre)), Expression.parse("1"), Expression.parse("1.5"));
        if (window != null)
        {
            // The bounds are expression text: centre 8.45 with window "0.02" gives 8.45-0.02 and
            // 8.45+0.02, that is 8.43 to 8.47 ppm.
            c.setLowerBoundExpression(0, Expression.parse(centre + "-" + window));
            c.setUpperBoundExpression(0, Expression.parse(centre + "+" + window));
        }
        // Each test registers its compounds in the shared library database before fitting or
        // snapping them, and the object returned is the one that was added.
        LibraryDatabase.getInstance().addCompound(c, null);
        return c;
    }

    @Test
    void unlockedCompoundsGetTheirConcentrationsBack()
    {
        Spectrum2 sp = ConcLinearFitterTest.spectrum(32768);
        Compound a = libraryCompound("Fit A", 1.30);
        Compound b = libraryCompound("Fit B", 8.45);
        double[] data = new double[sp.getSize()];
        for (Object[] part : new Object[][] {{a, 2.0}, {b, 0.5}})
        {
            double[] column = new double[sp.getSize()];
            // The concentration is set on a new Compound built from the library one, not on a or
            // b, which are the ones passed to the fit.
            Compound c = new Compound((Compound) part[0]);
            c.setConcentration(Concentration.ofMmol((Double) part[1]));
            // the data's lines are 1.5 Hz wide, as the library's widths say
            new PeakListBuilder(c, sp, null, 1.5 * sp.getSize() / sp.getSpectralWidth(), true).build(false, new double[][] {column});
            for (int i = 0; i < data.length; i++)
                data[i] += column[i];
        }
        sp.setFrequencyData(data);
        // One fit range covers the whole 10 to 0 ppm, with no excluded or weighted regions; the
        // trailing values match those that fitFromSets is given in ConcLinearFitterTest.
        ConcLinearFitSettings settings = new ConcLinearFitSettings(new DoubleRange[] {new DoubleRange(0, 10)},
                new DoubleRange[0], new WeightedRegion[0], 1, 1.0, false, 1.0);

        Map<Compound, Concentration> fit = ProfileFitter.fitModelsCached(Set.of(a, b), sp, new MetaProfile(), null, settings);

        assertEquals(2.0, fit.get(a).getValue(), 0.02);
        assertEquals(0.5, fit.get(b).getValue(), 0.02);
        // the sum (fit) line, as the profiler draws it, lies on the data
        MetaProfile fitted = new MetaProfile();
        fitted.setConcentrations(fit);
        // The fitted concentrations go into a fresh profile, and the spectrum computed from it,
        // with an empty set, is compared with the data at b's peak, within 2% of the data there.
        double[] sum = SnapMath.computeSubtractedSpectrum(sp, fitted, Set.of(),
                Map.of(a, new LoadedCompound(a), b, new LoadedCompound(b)));
        int top = (int) Math.round(sp.toPoint(8.45));
        assertEquals(data[top], sum[top], 0.02 * data[top]);
    }

    /** The shipped pack's DSS fitted to a spectrum's CSI line gives the CSI concentration: its heights are the CSI's per mM. */
    @Test
    void packDssGetsTheCsiConcentration()
    {
        Spectrum2 sp = ConcLinearFitterTest.spectrum(32768);
        Compound dss = PackFiles.readEntries(Paths.get("resources/packs/600")).stream()
                .filter(c -> c.getName().equals("DSS")).findFirst().get();
        LibraryDatabase.getInstance().addCompound(dss, null);
        double[] data = new double[sp.getSize()];
        for (int i = 0; i < data.length; i++)
            data[i] = RangeFactory.lorentzian(i, sp.getCalibPeak().getHeight(), sp.toPoint(0.0), sp.getStandardWidth());
        sp.setFrequencyData(data);
        // The fit range of -0.5 to 0.5 ppm confines the fit to that one line.
        ConcLinearFitSettings settings = new ConcLinearFitSettings(new DoubleRange[] {new DoubleRange(-0.5, 0.5)},
                new DoubleRange[0], new WeightedRegion[0], 1, 1.0, false, 1.0);

        Map<Compound, Concentration> fit = ProfileFitter.fitModelsCached(Set.of(dss), sp, new MetaProfile(), null, settings);

        double csi = sp.getCalibPeak().getCompound().getValue();
        // The expected value is the calibration peak compound's concentration, within 2% of it.
        assertEquals(csi, fit.get(dss).getValue(), 0.02 * csi);
    }

    /** Snap (ClusterSnapper, as SnapMath runs it) moves a cluster onto the line 0.012 ppm beside it. */
    @Test
    void snapMovesAShiftedClusterOntoItsLine()
    {
        Spectrum2 sp = ConcLinearFitterTest.spectrum(32768);
        Compound a = libraryCompound("Snap A", 8.45);
        double[] data = new double[sp.getSize()];
        Compound line = new Compound(libraryCompound("Snap line", 8.462));
        line.setConcentration(Concentration.ofMmol(1.0));
        // Only the line at 8.462 ppm is drawn; a's peak at 8.45 ppm is not, so the snap must move
        // a by 8.462 − 8.45 = 0.012 ppm.
        new PeakListBuilder(line, sp, null, true).build(false, new double[][] {data});
        sp.setFrequencyData(data);

        assertEquals(0.012, snappedShift(sp, a), 0.001);
    }

    /** Runs Snap (ClusterSnapper, as SnapMath runs it) on the first cluster of {@code a} in {@code sp}; returns its shift. */
    private static double snappedShift(Spectrum2 sp, Compound a)
    {
        MetaProfile profile = new MetaProfile();
        Compound work = new Compound(a);
        work.setSpectrum(sp);
        work.setProfile(profile);
        // The key is built from a, not from the copy, and the factor is read back under that same
        // key.
        ClusterKey key = new ClusterKey(a, 0);
        // The mutable ArrayList holds the one key to snap; convolveClusters leaves the result as
        // that key's factor in profile.
        new ClusterSnapper(sp, profile, work, new ArrayList<>(List.of(key))).convolveClusters();
        return profile.getFactor(key).getValue();
    }

    /** Snap with the cosine cost takes the line of the cluster's shape, not a taller, broader one beside it. */
    @Test
    void cosineSnapTakesTheLineOfTheClustersShape()
    {
        Spectrum2 sp = ConcLinearFitterTest.spectrum(32768);
        Compound a = libraryCompound("Cosine A", 8.45);
        double[] data = new double[sp.getSize()];
        Compound line = new Compound(libraryCompound("Cosine line", 8.462));
        line.setConcentration(Concentration.ofMmol(1.0));
        new PeakListBuilder(line, sp, null, 1.5 * sp.getSize() / sp.getSpectralWidth(), true).build(false, new double[][] {data});
        Compound broad = new Compound(libraryCompound("Cosine broad line", 8.44));
        broad.setConcentration(Concentration.ofMmol(6.0));
        // The broad line is 6 Hz wide (49.152 points) at 6 mM and sits 0.010 ppm from a's peak,
        // nearer than the 8.462 ppm line; it is drawn into the same data array after the narrow
        // line.
        new PeakListBuilder(broad, sp, null, 6 * sp.getSize() / sp.getSpectralWidth(), true).build(true, new double[][] {data});
        sp.setFrequencyData(data);

        Prefs.setValue("profiler.snapper.costfunction", "COSINE");
        try
        {
            assertEquals(0.012, snappedShift(sp, a), 0.001);
        }
        finally
        {
            // Resetting in finally keeps the COSINE cost from reaching later tests even if the
            // assertion fails.
            Prefs.setValue("profiler.snapper.costfunction", null);
        }
    }

    /**
     * Autofit (AutoFitter.fitAll, as AutofitTask runs it) moves a cluster onto the line 0.012 ppm beside it, within
     * its transform window (a taller line lies beyond it), and fits its concentration.
     */
    @Test
    void autofitMovesAShiftedClusterOntoItsLine() throws Exception
    {
        Spectrum2 sp = ConcLinearFitterTest.spectrum(32768);
        Compound a = libraryCompound("Autofit A", 8.45, "0.02");
        double[] data = new double[sp.getSize()];
        Compound line = new Compound(libraryCompound("Autofit line", 8.462));
        line.setConcentration(Concentration.ofMmol(2.0));
        new PeakListBuilder(line, sp, null, true).build(false, new double[][] {data});
        Compound beyond = new Compound(libraryCompound("Autofit taller line", 8.40));
        beyond.setConcentration(Concentration.ofMmol(6.0));
        // The 8.40 ppm line lies outside a's window of 8.43 to 8.47 ppm, while the 8.462 ppm line
        // lies inside it.
        new PeakListBuilder(beyond, sp, null, true).build(true, new double[][] {data});
        sp.setFrequencyData(data);
        MetaProfile profile = new MetaProfile();
        ClusterKey key = new ClusterKey(a, 0);

        // autofitAll runs on a thread of its own, and join waits for it, so the profile is read
        // only after the call returns.
        Thread fit = new Thread(() -> AutofitTask.autofitAll(Set.of(a), sp, new AutofitTask.Options(), profile));
        fit.start();
        fit.join();

        assertEquals(0.012, profile.getFactor(key).getValue(), 0.0005);
        assertEquals(2.0, profile.getConcentration(a).getValue(), 0.1);
    }

    /** Autofit (AutoFitter.fitAll) of a region-based compound beside a peak-based one fits both. */
    @Test
    void autofitFitsRegionBasedCompoundsToo()
    {
        Spectrum2 sp = ConcLinearFitterTest.spectrum(32768);
        Compound peak = libraryCompound("Autofit peak based", 1.30);
        Compound region = libraryCompound("Autofit region based", 8.45);
        // The method is changed on the library compound after it was registered; the copies drawn
        // and fitted below are built from it afterwards.
        region.setMethod(FitStyle.REGION_BASED);
        double[] data = new double[sp.getSize()];
        for (Compound c : List.of(new Compound(peak), new Compound(region)))
        {
            c.setConcentration(Concentration.ofMmol(1.0));
            new PeakListBuilder(c, sp, null, true).build(true, new double[][] {data});
        }
        sp.setFrequencyData(data);

        // fitAll gets new copies, with null for its last two arguments, yet the result is checked
        // for the base models of the originals.
        Map<Compound, ?> fit = AutoFitter.fitAll(Set.of(new Compound(peak), new Compound(region)), sp, null, null);

        assertTrue(fit.containsKey(peak.getBaseModel()));
        assertTrue(fit.containsKey(region.getBaseModel()));
    }
}
