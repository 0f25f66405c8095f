/*
 * Lists the launchable modules, each fixed at construction with a display name, a LaunchableModule
 * class and an integer priority, all read through getters.
 */
package bratenia.ccma.application;

import bratenia.ccma.animation.Launcher;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.simulator.Simulator;

/**
 * Identifies which module is being launched.
 */
public enum ModuleId {
    PROFILER(ApplicationMessages.moduleProfilerName$, ProfilerWindow.class, 10),
    PROCESSOR(ApplicationMessages.moduleProcessorName$, ProcessorModule.class, 10),
    CUSTOMIZER(ApplicationMessages.moduleCustomizerName$, CustomizerController.class, 5),
    SIMULATOR(ApplicationMessages.moduleSpinSimName$, Simulator.class, 5),
    PREFMAN(ApplicationMessages.modulePrefManName$, PreferencesManager.class, 1),
    LIBMAN(ApplicationMessages.moduleLibManName$, LibmanModule.class, 1),
    REFEDITOR(ApplicationMessages.moduleRefEditorName$, RefCardModule.class, 5),
    LAUNCHER(ApplicationMessages.moduleLauncherName$, Launcher.class, 1);

    private final String moduleName;
    private final int priority;
    private final Class<? extends LaunchableModule> moduleClass;

    /**
     * The constructor takes the class before the priority, matching the order used in the constant
     * list above.
     */
    private ModuleId(String moduleName, Class<? extends LaunchableModule> moduleClass, int priority) {
        this.moduleName = moduleName;
        this.moduleClass = moduleClass;
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Gives a bracketed label built from the display name, e.g. "[ModuleID: <name>]", not the
        // constant's name; use name() when the constant itself is needed.
        return "[ModuleID: " + moduleName + "]";
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getPriority() {
        return priority;
    }

    public Class<? extends LaunchableModule> getModuleClass() {
        return moduleClass;
    }
}
