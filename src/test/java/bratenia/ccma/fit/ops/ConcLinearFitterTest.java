/*
 * Checks the profiler's concentration fit on synthetic spectra. Test compounds are drawn at 1 mM
 * by PeakListBuilder into columns, and the columns are summed with known weights into the
 * spectrum's data. ConcLinearFitter.fitFromSets must then return those weights as concentrations.
 * A fit range holding none of a compound's peaks gives a lone entry named ERROR instead, and
 * ConcLinearFitSettings.fromProfilerConfig must reflect the preferences override file as last
 * written, even after an earlier read.
 */
package bratenia.ccma.fit.ops;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.expression.Expression;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler linear fit (LinearFitCommand -> ConcLinearFitter.fitConcentrations): a spectrum made as the sum of two
 * library compounds' peaks at known concentrations gives those concentrations back.
 */
class ConcLinearFitterTest
{
    /**
     * Runs once before any test in the class, so every test starts after
     * EvaluationActivation.ensure has returned.
     */
    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();
    }

    /**
     * Every peak goes into cluster 0, indexed in the order of its centre argument, with the same
     * expressions 1 and 1.5 for its remaining two parameters; compound("A", 1.30, 3.00) gives
     * peaks 0 and 1 at 1.30 and 3.00 ppm.
     */
    private static Compound compound(String name, double... centres)
    {
        Compound c = new Compound(UUID.randomUUID(), System.currentTimeMillis(), name);
        // The cluster must exist before insertPeak adds peaks at cluster index 0.
        c.addCluster();
        for (int i = 0; i < centres.length; i++)
            c.insertPeak(0, i, Expression.parse(Double.toString(centres[i])), Expression.parse("1"), Expression.parse("1.5"));
        return c;
    }

    /** A 400 MHz spectrum of n points spanning 10 to 0 ppm. */
    static Spectrum2 spectrum(int n)
    {
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setFreqDomainSize(n);
        sp.setSpectralWidth(4000);
        // 4000 Hz at 400 MHz is 10 ppm, so n points cover 10 ppm (2048 points give 204.8 per ppm);
        // the calibration peak is placed in points from the 10 ppm edge, at 10 minus its phase's
        // value at the spectrum's pH.
        sp.setCalibPeak(sp.getCalibPeak().withPosition((10 - sp.getCalibPeak().getPhase().valueAt(sp.getPh())) * sp.getPointsPerPpm()));
        // The data start as n zeros; tests that fit replace them with setFrequencyData.
        sp.setFrequencyData(new double[n]);
        return sp;
    }

    /** The compound's line shape at 1 mM over all points, as the profiler draws it. */
    private static double[] lineShape(Compound c, Spectrum2 sp)
    {
        double[] column = new double[sp.getSize()];
        // Fixing the concentration at 1 mM makes the column a unit shape, so weights such as 2.0
        // and 0.5 become the concentrations the fit should return; the compound itself is left at
        // 1 mM.
        c.setConcentration(Concentration.ofMmol(1.0));
        new PeakListBuilder(c, sp, null, true).build(false, new double[][] {column});
        return column;
    }

    @Test
    void fitGivesBackConcentrationsOfSummedCompounds()
    {
        Spectrum2 sp = spectrum(2048);
        Compound a = compound("A", 1.30, 3.00);
        Compound b = compound("B", 2.00, 3.05);
        double[] colA = lineShape(a, sp);
        double[] colB = lineShape(b, sp);
        double[] data = new double[colA.length];
        for (int i = 0; i < data.length; i++)
            data[i] = 2.0 * colA[i] + 0.5 * colB[i];
        sp.setFrequencyData(data);

        // Each compound maps to the key of its only cluster; the sets are mutable HashSet copies
        // of the immutable Set.of results.
        SortedMap<Compound, Set<ClusterKey>> partial = new TreeMap<>();
        partial.put(a, new HashSet<>(Set.of(new ClusterKey(a, 0))));
        partial.put(b, new HashSet<>(Set.of(new ClusterKey(b, 0))));
        Map<?, Concentration> fit = ConcLinearFitter.fitFromSets(sp, new MetaProfile(), partial, Set.of(new DoubleRange(0, 10)),
                Set.of(), Set.of(), 1, 1.0, false, 1.0, ProgressListener.NONE, CancelCheck.NEVER);

        // The fit's keys are the cluster compounds, not the compounds passed in.
        assertEquals(2.0, fit.get(a.getClusterCompound()).getValue(), 0.01);
        assertEquals(0.5, fit.get(b.getClusterCompound()).getValue(), 0.01);
    }

    @Test
    void noCompoundInTheFitRegionGivesTheErrorEntry()
    {
        Spectrum2 sp = spectrum(512);
        Compound a = compound("A", 1.30);
        SortedMap<Compound, Set<ClusterKey>> partial = new TreeMap<>();
        partial.put(a, new HashSet<>(Set.of(new ClusterKey(a, 0))));

        // The range 8 to 9 ppm holds none of A's peaks, whose only centre is 1.30 ppm.
        Map<?, Concentration> fit = ConcLinearFitter.fitFromSets(sp, new MetaProfile(), partial, Set.of(new DoubleRange(8, 9)),
                Set.of(), Set.of(), 1, 1.0, false, 1.0, ProgressListener.NONE, CancelCheck.NEVER);

        assertEquals(1, fit.size());
        assertEquals("ERROR", ((Compound) fit.keySet().iterator().next()).getName());
        assertEquals(4.0, fit.values().iterator().next().getValue(), 0.0);
    }

    @Test
    void settingsFromConfigUseTheExcludedRegionsJustWrittenToTheOverrideFile() throws Exception
    {
        Files.writeString(AppPaths.getPreferencesOverrideFile(), "profiler.conclinearfit.excludedregions=20-21\n");
        ConcLinearFitSettings.fromProfilerConfig(spectrum(512));
        // The first read happens before this second write, so the second read must pick up a
        // change made after the settings were already read once.
        Files.writeString(AppPaths.getPreferencesOverrideFile(), "profiler.conclinearfit.excludedregions=30-31\n");
        try
        {
            ConcLinearFitSettings fresh = ConcLinearFitSettings.fromProfilerConfig(spectrum(512));
            assertTrue(Arrays.asList(fresh.getExclusionRegions()).contains(new DoubleRange(30, 31)));
        }
        finally
        {
            // Deleting in finally keeps the override out of later tests even when the assertion
            // fails.
            Files.delete(AppPaths.getPreferencesOverrideFile());
        }
    }
}
