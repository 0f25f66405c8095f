package bratenia.utils.command;

import bratenia.utils.fxthread.BackgroundTask;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Undo and redo through the command invoker of a command that builds its inverse while it runs and hands it
 * out as getNextCommand (as the profiler's LinearFitCommand does): it runs once, undo restores, redo reapplies.
 */
class CommandInvokerTest
{
    /**
     * These are static so the static nested SetValue can reach them. runs is never reset, so the
     * check that it equals 1 holds only while one test in this class runs a SetValue.
     */
    private static final AtomicInteger value = new AtomicInteger();
    private static final AtomicInteger runs = new AtomicInteger();

    /** Sets the value and keeps, as its next command, the one that sets the value back. */
    private static final class SetValue extends BackgroundTask<Void>
    {
        private final int target;
        private Command inverse;

        SetValue(int target)
        {
            super(false, true);
            this.target = target;
        }

        @Override
        public void run()
        {
            super.run();
            runs.incrementAndGet();
            // getAndSet returns the value before the change, so the inverse restores it: with
            // value 1 and target 5, value becomes 5 and the inverse is SetValue(1).
            inverse = new SetValue(value.getAndSet(target));
        }

        @Override
        public Command getNextCommand()
        {
            return inverse;
        }
    }

    @Test
    void commandRunsOnceAndItsInverseUndoesIt() throws Exception
    {
        CommandInvoker invoker = new CommandInvoker("test", null);
        try
        {
            value.set(1);
            invoker.invokeAndWait(new SetValue(5));
            Thread.sleep(300);   // a follow-up, if one were queued, would have run by now
            assertEquals(5, value.get());
            assertEquals(1, runs.get());

            invoker.undo();
            assertEquals(1, value.get());
            invoker.redo();
            assertEquals(5, value.get());
            assertTrue(invoker.getUndoHistory().getUndoCommand() != null);
        }
        finally
        {
            invoker.stop();
        }
    }
}
