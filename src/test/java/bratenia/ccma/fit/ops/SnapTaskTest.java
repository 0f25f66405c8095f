package bratenia.ccma.fit.ops;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ProfiledCompound;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertNull;

/** Snap (SnapTask) in a Profiler window on the welcome spectrum with the 600 MHz reference pack. */
class SnapTaskTest
{
    /** Snap with the selected cluster's compound out of the cache (as between its eviction and the selection's clearing) makes no command. */
    @Test
    void snapOfAClusterWhoseCompoundIsNotLoadedMakesNoCommand() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        LibraryDatabase.getInstance().initialize();
        TestProcessor.onFx(() -> null);   // the library starts its sets on the FX thread first
        PackFiles.readEntries(Paths.get("resources/packs/600")).forEach(c -> LibraryDatabase.getInstance().addCompound(c, null));
        while (LauncherService.getInstance().getActions() == null)
            Thread.sleep(50);
        ProfilerWindow window = TestProcessor.onFx(ProfilerWindow::new);
        MetaCompoundManager.initialize();
        window.invokeAndWait(new OpenProfileCommand(window, new CompSelectionOptions(Paths.get("resources/welcome/profiler.cnx"))));
        TestProcessor.onFx(() -> { window.getModel().setActiveCsets(Set.<CompoundSet>of(new ProfiledCompound(600, null))); return null; });
        for (int i = 0; i < 100 && window.getCompoundTable().getItems().size() < 4; i++)
            Thread.sleep(50);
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
