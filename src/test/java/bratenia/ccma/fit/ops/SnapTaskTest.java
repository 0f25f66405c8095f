package bratenia.ccma.fit.ops;

import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.profiler.ProfilerEditsTest;
import bratenia.ccma.profiler.ProfilerWindow;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertNull;

/** Snap (SnapTask) in a Profiler window on the welcome spectrum with the 600 MHz reference pack (ProfilerEditsTest opens it). */
class SnapTaskTest
{
    /** Snap with the selected cluster's compound out of the cache (as between its eviction and the selection's clearing) makes no command. */
    @Test
    void snapOfAClusterWhoseCompoundIsNotLoadedMakesNoCommand() throws Exception
    {
        ProfilerWindow window = ProfilerEditsTest.openWelcomeProfile();
        Compound alanine = TestProcessor.onFx(() -> window.getCompoundTable().getItems().stream()
                .filter(c -> c.getName().equals("Alanine")).findFirst().get().getCompound());
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(alanine)); return null; });
        for (int i = 0; i < 200 && window.getModel().getCompoundModel().getEntry(alanine) == null; i++)
            Thread.sleep(50);
        Field field = CompoundCache.class.getDeclaredField("cache");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Compound, LoadedCompound> cache = (Map<Compound, LoadedCompound>) field.get(window.getModel().getCompoundModel());

        assertNull(TestProcessor.onFx(() -> {
            window.getModel().setSelectedClusters(Set.of(new ClusterKey(alanine, 0)));
            synchronized (cache) { cache.remove(alanine); }
            return SnapTask.createFromSelection(window, false);
        }));
    }
}
