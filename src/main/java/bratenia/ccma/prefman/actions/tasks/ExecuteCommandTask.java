/*
 * Holds the module state's lock, named by this class, while it builds an UpdateChecker for the
 * module and removes that checker from the module's listeners; the finally block releases the lock
 * even if either step throws.
 */
package bratenia.ccma.prefman.actions.tasks;

import bratenia.ccma.application.update.UpdateChecker;
import bratenia.ccma.module.ModuleBase;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

public final class ExecuteCommandTask extends BackgroundTask {

    public ExecuteCommandTask(final ModuleBase module) {
        super(false, false);
        // A null module is rejected here, before any lock is taken.
        Preconditions.checkNotNull(module);
        this.module = module;
    }

    @Override
    public void run() {
        super.run();

        if (module != null) {
            module.getState().requestLock(this.getClass().getSimpleName());
        }
        try {
            final UpdateChecker updater = new UpdateChecker(module);
            module.removeListener(updater);
        } finally {
            if (module != null) {
                module.getState().releaseLock(this.getClass().getSimpleName());
            }
        }
    }

    private final ModuleBase module;
}
