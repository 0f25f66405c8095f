package bratenia.utils.fxthread;

import com.google.common.base.Preconditions;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs compute on a new named thread and then hands the result to onResult on the FX thread. The
 * thread starts once only, because it is cleared when the run finishes.
 */
public abstract class BackgroundTask<T>
{
    public static <Y> void runAsync(Supplier<Y> supplier, Consumer<Y> onResult)
    {
        BackgroundTask.create(supplier, onResult).start();
    }

    public static <Y> BackgroundTask<Y> create(Supplier<Y> supplier, Consumer<Y> onResult)
    {
        Preconditions.checkArgument(supplier != null);
        Preconditions.checkArgument(onResult != null);

        return new BackgroundTask<Y>()
        {
            protected Y compute()
            {
                return supplier.get();
            }

            @Override
            protected void onResult(Y result)
            {
                onResult.accept(result);
            }
        };
    }

    private T result;
    private ThreadHolder worker;

    public BackgroundTask()
    {
        // This runnable is never used; the thread below runs its own copy of the same steps.
        Runnable finishedCallback = () -> {
            try
            {
                setResult(compute());
            }
            finally
            {
                worker.clearThread();
            }
                                            FxThread.runLater(() -> onResult(getResult()));
                                        };
        NamedThread thread = new NamedThread("GraphicsWorkerBackgroundThread", new Runnable()
        {
            public void run()
            {
                try
                {
                    // The thread is cleared even when compute throws; in that case onResult is
                    // skipped.
                    setResult(compute());
                }
                finally
                {
                    worker.clearThread();
                }
                FxThread.runLater(() -> onResult(getResult()));
            }
        });
        worker = new ThreadHolder(thread);
    }

    protected abstract T compute();

    protected abstract void onResult(T result);

    /**
     * The start always happens on the FX thread. If the thread has already run and been cleared,
     * start does nothing.
     */
    public void start()
    {
        Runnable runnable = () -> {
            Thread thread = worker.getThread();
            if (thread != null)
            {
                thread.start();
            }
        };

        if (FxThread.isFxThread())
        {
            runnable.run();
        }
        else
        {
            FxThread.runLater(runnable);
        }
    }

    /**
     * These accessors are synchronized so the FX thread sees the value the worker thread wrote.
     */
    private synchronized T getResult()
    {
        return result;
    }

    private synchronized void setResult(T result)
    {
        this.result = result;
    }

    private static class ThreadHolder
    {
        private Thread thread;

        ThreadHolder(Thread thread)
        {
            this.thread = thread;
        }

        synchronized Thread getThread()
        {
            return thread;
        }

        synchronized void clearThread()
        {
            thread = null;
        }
    }
}
