package bratenia.ccma.module;

import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * A command that builds, when it runs, the actual command for its module, and runs that through the module's
 * command registry, waiting until it is done. This way the actual command is made from the module's state at the
 * time it runs rather than when it was requested. It is cancelled when the actual command is.
 */
public abstract class SpectrumActionBase extends BackgroundTask {

    private final ModuleBase module;

    protected SpectrumActionBase(final ModuleBase module) {
        // Blocking: the actual command is waited for off the FX thread.
        super(false, false);
        Preconditions.checkNotNull(module);
        this.module = module;
    }

    /**
     * @return the actual command for the module, or null if there is nothing to do
     */
    protected abstract Command createCommand(ModuleBase module);

    @Override
    public void run() {
        // The base task's run comes first; the command is built only afterwards, from the module's
        // state at this moment.
        super.run();
        final Command command = createCommand(module);
        if (command == null) {
            // No command counts as a cancel, so callers cannot tell "nothing to do" from a
            // cancelled command.
            setCancelled(true);
        } else {
            module.getLifecycleRegistry().invokeAndWait(command);
            // invokeAndWait has returned, so the command has finished and its cancel state is
            // final.
            setCancelled(command.isCancelled());
        }
    }
}
