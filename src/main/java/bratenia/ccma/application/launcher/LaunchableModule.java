package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.module.ModuleStage;

/**
 * A module that can be launched with the launcher. Represents the minimal subset of module knowledge required by the
 * module launcher.
 */
public interface LaunchableModule
    {
    /**
     * @return Type enum representing the module type (i.e. LAUNCHER, PROCESSOR, etc.)
     */
    ModuleId getType();

    /**
     * Sets the options that setup how the module will be configured at launch time.
     */
    void setOptions(BaseOptions options);

    /**
     * Close the module for exit.
     */
    void close();

    /**
     * @return true if the module is busy, in which case another instance of its type cannot be launched
     */
    boolean isBusy();

    /**
     * Returns the window associated w/ the module or null if none.
     */
    ModuleStage getWindow();

    /**
     * Sets the callback that is run when the module exits.
     */
    void setOnExit(Runnable finish);
    }
