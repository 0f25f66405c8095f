/*
 * Helpers for the JavaFX application thread: thread checks, fire-and-forget posting, posting and
 * blocking until done, and a queue that is drained after each scene pulse. Loading the class
 * starts JavaFX if it is not yet running and registers the pulse listener, so the first use of any
 * method here brings the toolkit up.
 */
package bratenia.utils.fxthread;

import bratenia.ccma.application.JavaFX;
import bratenia.utils.StringUtils2;

import com.sun.javafx.tk.TKPulseListener;
import com.sun.javafx.tk.Toolkit;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;

public final class FxThread
{
    /**
     * Holds runnables from enqueue; enqueue adds to it only on the FX thread, and the pulse
     * listener moves them all on to runLater.
     */
    private static final Queue<Runnable> tasks = new LinkedList<>();
    /**
     * Keeps a reference to the registered listener for the life of the class.
     */
    private static final Object pulseListener;

    static
    {
        if (!JavaFX.isInitialized())
        {
            JavaFX.launch();
        }

        pulseListener = createPulseListener();
        assert pulseListener != null;
    }

    private FxThread()
    {
        throw new UnsupportedOperationException();
    }

    public static void assertThread(boolean isFx)
    {
        assertThreadMessage(isFx, null);
    }

    /**
     * A blank msg is replaced by a default text chosen by which thread was expected.
     */
    public static void assertThreadMessage(boolean isFx, String msg)
    {
        if (StringUtils2.isBlank(msg))
        {
            msg = isFx
                    ? "current thread should be the Graphics Thread, but it isn't!"
                    : "current thread is the Graphics Thread, but it shouldn't be!";
        }
        if (isFx != FxThread.isFxThread())
        {
            throw new IllegalStateException(msg);
        }
    }

    public static boolean isFxThread()
    {
        return Platform.isFxApplicationThread();
    }

    /**
     * A null runnable is ignored rather than posted.
     */
    public static void runLater(final Runnable runnable)
    {
        if (runnable != null)
        {
            Platform.runLater(runnable);
        }
    }

    /**
     * Returns true once the runnable has run, or when it is null, and false if the caller was
     * interrupted while waiting. An exception thrown by the runnable is unwrapped from the
     * ExecutionException and rethrown wrapped in a RuntimeException.
     */
    public static boolean runNowOrWait(Runnable runnable)
    {
        boolean rv = true;
        try
        {
            if (runnable != null)
            {
                if (Platform.isFxApplicationThread())
                {
                    runnable.run();
                }
                else
                {
                    runOnFxAndWait(runnable);
                }
            }
        }
        catch (InterruptedException e)
        {
            rv = false;
        }
        catch (ExecutionException e)
        {
            throw new RuntimeException(e.getCause());
        }
        return rv;
    }

    /**
     * Unlike runLater, work queued here waits for the end of the next pulse before it is posted to
     * the FX thread.
     */
    public static void enqueue(final Runnable runnable)
    {
        if (runnable != null)
        {
            if (isFxThread())
            {
                tasks.add(runnable);
            }
            else
            {
                // Off the FX thread the add itself is posted, so the queue is only touched from
                // the FX thread.
                runLater(() -> tasks.add(runnable));
            }
        }
    }

    private static void runOnFxAndWait(Runnable runAndWait) throws InterruptedException, ExecutionException
    {
        // Waiting here for the FX thread to run the task would block the very thread that must run
        // it.
        if (Platform.isFxApplicationThread())
        {
            throw new Error("Cannot invoke this method on the JavaFx thread.");
        }

        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Throwable[] exception = new Throwable[1];

        // The caller takes the lock before posting, so the posted code cannot signal until the
        // caller is inside await, which releases the lock. This means the signal cannot be missed.
        lock.lock();
        try
        {
            Platform.runLater(() -> {
                try
                {
                    lock.lock();
                    runAndWait.run();
                }
                catch (Throwable t)
                {
                    // Any Throwable, errors included, is stored and rethrown on the waiting thread
                    // instead of escaping on the FX thread.
                    exception[0] = t;
                }
                finally
                {
                    try
                    {
                        finished.set(true);
                        condition.signal();
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
            });
            // The flag guards against spurious wakeups from await.
            while (!finished.get())
            {
                condition.await();
            }

            if (exception[0] != null)
            {
                throw new ExecutionException(exception[0]);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    private static Object createPulseListener()
    {
        TKPulseListener listener = null;
        try
        {
            listener = () -> {
                while (!tasks.isEmpty())
                {
                    // Each task is posted with runLater rather than run here, so it runs as its
                    // own FX event instead of inside the pulse callback.
                    runLater(tasks.remove());
                }
            };
            Toolkit.getToolkit().addPostSceneTkPulseListener(listener);
        }
        catch (Throwable ex)
        {
            // A failed registration makes class initialization fail.
            throw new RuntimeException("can't listen for pulses", ex);
        }
        return listener;
    }
}
