package bratenia.ccma.help;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.module.ModuleBase;
import bratenia.utils.fxthread.BackgroundTask;

/**
 * A module that offers the help menu: the help actions run their tasks (help, tutorial, sample file, log, licence,
 * about, update) through it.
 */
public abstract class HelpHost extends ModuleBase {

    protected HelpHost(final ModuleId module) {
        // How runTask starts the tasks is left to each subclass; this class only passes the module
        // id on to ModuleBase.
        super(module);
    }

    /**
     * Starts the task in this module.
     */
    public abstract void runTask(BackgroundTask<?> task);
}
