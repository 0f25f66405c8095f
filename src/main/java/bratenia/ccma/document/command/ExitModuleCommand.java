package bratenia.ccma.document.command;

import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

/**
 * Exits a document module: closes its document, which may ask to save it first, and then closes
 * the module's window unless the user cancelled. Hiding the window disposes the module.
 * <p>
 * Runs in the background, as closing the document does.
 */
public abstract class ExitModuleCommand extends BackgroundTask {

    private final AutosaveModule module;

    protected ExitModuleCommand(final AutosaveModule module) {
        super(false, false);
        Preconditions.checkNotNull(module);
        this.module = module;
    }

    /**
     * @return the command that closes the module's document, asking to save it when needed
     */
    protected abstract Command createCloseCommand();

    /**
     * @return an exit of the module whose document is closed by the command that the given supplier makes when the
     *         exit runs
     */
    public static ExitModuleCommand closing(final AutosaveModule module, final Supplier<Command> closeCommand) {
        return new ExitModuleCommand(module) {
            @Override
            protected Command createCloseCommand() {
                return closeCommand.get();
            }
        };
    }

    @Override
    public void run() {
        super.run();
        // Must not run on the FX thread, since it waits for the close command to finish.
        FxThread.assertThread(false);

        // Built when the exit runs, not when it is created, so the supplier sees the module as it
        // is at that moment.
        final Command close = createCloseCommand();
        module.getLifecycleRegistry().invokeAndWait(close);
        // A cancelled close leaves the window open and marks this exit cancelled too.
        if (close.isCancelled()) {
            setCancelled(true);
        } else {
            FxThread.runNowOrWait(() -> module.getDocumentWindow().close());
        }
    }
}
