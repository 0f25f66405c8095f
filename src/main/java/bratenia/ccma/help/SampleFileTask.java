/*
 * Opens the sample file for a module. It looks up the module's type in a fixed map from four
 * module ids to welcome-dialog Option objects, then calls that Option's open with the module. The
 * static isSampleAvailable checks the same map, and the constructor calls it, so a task can only
 * be built for a module whose type has an entry.
 */
package bratenia.ccma.help;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.ui.dialog.WelcomeDialog.Option;
import bratenia.ccma.dialogs.StartupTask;
import bratenia.ccma.processor.dialog.ProcessorWelcomeDialog;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class SampleFileTask extends BackgroundTask {
    
    private final ModuleBase target;
    
    public SampleFileTask(ModuleBase target) {
        super(true, false);
        Preconditions.checkNotNull(target);
        // Fails fast: for a null type, or one missing from sampleLoaders, isSampleAvailable
        // returns false and this throws IllegalArgumentException.
        Preconditions.checkArgument(isSampleAvailable(target.getType()));
        this.target = target;
    }
    
    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        final ModuleId moduleId = target.getType();
        // The type is read from the target again here. For example, PROCESSOR maps to
        // ProcessorWelcomeDialog.sampleInfo, whose open then receives the target.
        if (sampleLoaders.containsKey(moduleId)) {
            sampleLoaders.get(moduleId).open(target);
        } else {
            throw new IllegalArgumentException("No sample file available!");
        }
    }
    
    //  P U B L I C   M E M B E R S
    public static boolean isSampleAvailable(ModuleId moduleId) {
        boolean available = false;
        // A null id returns false without any map lookup.
        if (moduleId != null) {
            available = sampleLoaders.containsKey(moduleId);
        }
        return available;
    }
    
    //  P R I V A T E   M E M B E R S
    private static final Map<ModuleId, Option> sampleLoaders = ImmutableMap.of(
            ModuleId.PROFILER, bratenia.ccma.dialogs3.WelcomeDialog.sampleFactory,
            ModuleId.PROCESSOR, ProcessorWelcomeDialog.sampleInfo,
            ModuleId.CUSTOMIZER, StartupTask.sampleFactory,
            ModuleId.SIMULATOR, bratenia.ccma.simulator.dialog.WelcomeDialog.sampleSource
    );
}
