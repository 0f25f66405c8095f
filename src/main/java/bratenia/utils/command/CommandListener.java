package bratenia.utils.command;

/**
 * Told by a {@link CommandInvoker}, on the graphics thread, about each command that ran and was not cancelled.
 */
@FunctionalInterface
public interface CommandListener
{
    /**
     * The command has already run when this is called, so its state reflects the finished work.
     */
    void commandWasRun(Command command);
}
