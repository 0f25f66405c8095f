package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ModuleId;

/**
 * Receives module start and stop events from LauncherService. Callers attach it with addListener,
 * which registers it as a wildcard.
 */
public interface ModuleListener
    {
    /**
     * Method is called when a module is started
     */
    void onModuleStarted(ModuleId type);

    /**
     * Method is called when a module exits the program and is no longer running
     */
    void onModuleStopped(ModuleId type);
    }
