package bratenia.ccma.adjust.command;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.expression.Expression;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Profiler pH suggestion (PhOptimizeTask.optimizePh -> optimizePhFromMap): the pH at which a pH-sensitive
 * cluster's transform explains the shift the profile gives it.
 */
class PhOptimizeTaskTest
{
    /** A titration curve: the cluster moves from 1.5 ppm (acid) to 1.3 ppm (base) around pKa 6. */
    private static final String CURVE = "1.3+0.2/(1+10^(ph-6))";

    @BeforeAll
    static void evaluationUser() throws Exception
    {
        // Activation and toolkit are set up once for all tests, before the library is initialized.
        EvaluationActivation.ensure();
        FxToolkit.start();
        // a profile looks its compounds up in the library
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
    }

    private static double suggest(String curve, double shift)
    {
        // A new random id each call, so every suggestion works on its own compound.
        Compound c = new Compound(UUID.randomUUID(), 1L, "Titrating");
        c.addCluster();
        c.insertPeak(0, 0, Expression.parse("1.3"), Expression.parse(curve), Expression.parse("1.5"));
        // Cluster 0 of the compound, keyed by the compound's key.
        ClusterKey cluster = new ClusterKey(c.getKey(), 0);
        MetaProfile profile = new MetaProfile();
        // The profile gives the cluster a shift of 0.08 ppm.
        profile.setFactor(cluster, Factor.of(shift));
        Spectrum2 sp = Spectrum2.withFrequency(400);
        // At pH 7 the curve gives 1.3 + 0.2 / 11 = 1.31818 ppm, the starting point for the shift.
        sp.setPh(new PhValue(7.0));
        Map<CompoundKey, Compound> compounds = Map.of(c.getKey(), c);
        return PhOptimizeTask.optimizePhFromMap(Set.of(cluster), compounds, sp, profile);
    }

    @Test
    void suggestedPhExplainsTheClusterShift()
    {
        // curve(7) + 0.08 = curve(pH)  =>  pH = 6 + log10(0.2 / 0.09818 - 1) = 6.016
        assertEquals(6.02, suggest(CURVE, 0.08), 1e-9);
    }

    @Test
    void clusterWithoutPhDependenceKeepsTheSpectrumPh()
    {
        // A constant curve cannot explain any shift, so the spectrum's pH of 7 is returned
        // unchanged.
        assertEquals(7.0, suggest("1.3", 0.08), 1e-9);
    }

    /** A cluster key on the loaded compound itself (as the Profiler's cluster selection builds it) finds its compound
     * in the map keyed by compound key, so the pH is still suggested. */
    @Test
    void clusterKeyOnTheCompoundItselfIsFound()
    {
        Compound c = new Compound(UUID.randomUUID(), 1L, "Titrating");
        c.addCluster();
        c.insertPeak(0, 0, Expression.parse("1.3"), Expression.parse(CURVE), Expression.parse("1.5"));
        // Keyed on the compound object rather than on its key, as the Profiler's cluster selection
        // builds it.
        ClusterKey cluster = new ClusterKey(c, 0);
        MetaProfile profile = new MetaProfile();
        profile.setFactor(cluster, Factor.of(0.08));
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setPh(new PhValue(7.0));
        assertEquals(6.02, PhOptimizeTask.optimizePhFromMap(Set.of(cluster), Map.of(c.getKey(), c), sp, profile), 1e-9);
    }
}
