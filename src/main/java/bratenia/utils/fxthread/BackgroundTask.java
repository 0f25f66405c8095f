package bratenia.utils.fxthread;

import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs compute on a new named thread and then hands the result to onResult on the FX thread. The
 * thread starts once only, because it is cleared when the run finishes.
 * <p>
 * A task made with the command constructors is a {@link Command}: its work is its run method, which
 * a command invoker runs, or which {@link #start()} runs once (on the FX thread if non-blocking).
 * After a tracked command has run, {@link #createInverse()} builds the command that undoes it.
 */
public abstract class BackgroundTask<T> implements Command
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

    private final boolean nonBlocking;
    private final boolean trackInUndoHistory;
    private boolean undo;
    private volatile boolean cancelled = false;
    private boolean noOp = false;
    private String undoName = null;
    private String redoName = null;

    public BackgroundTask()
    {
        this.nonBlocking = false;
        this.trackInUndoHistory = false;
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

    /**
     * A command task runs the command on its worker thread, or on the FX thread if it is non-blocking.
     */
    protected BackgroundTask(final boolean nonBlocking, final boolean trackInUndoHistory)
    {
        this(nonBlocking, trackInUndoHistory, false);
    }

    protected BackgroundTask(final boolean nonBlocking, final boolean trackInUndoHistory, final boolean undo)
    {
        this.nonBlocking = nonBlocking;
        this.trackInUndoHistory = trackInUndoHistory;
        this.undo = undo;
        NamedThread thread = new NamedThread("CommandBackgroundThread", () -> {
            try
            {
                if (isNonBlocking())
                {
                    FxThread.runNowOrWait(this);
                }
                else
                {
                    run();
                }
            }
            finally
            {
                worker.clearThread();
            }
        });
        worker = new ThreadHolder(thread);
    }

    /**
     * Subclasses call this first: it clears the cancelled state of an earlier run.
     */
    @Override
    public void run()
    {
        cancelled = false;
    }

    @Override
    public final boolean isNonBlocking()
    {
        return nonBlocking;
    }

    @Override
    public boolean shouldTrackInUndoHistory()
    {
        return trackInUndoHistory && !noOp;
    }

    /**
     * @return true for a command made to undo another one
     */
    public final boolean isUndo()
    {
        return undo;
    }

    /**
     * @return the third flag the task was made with, as the chained commands read it
     */
    public final boolean isChained()
    {
        return undo;
    }

    public final void setUndo(final boolean undo)
    {
        this.undo = undo;
    }

    public void setCancelled(final boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    /**
     * Marks a run that found nothing to change; the undo history does not record such a run.
     */
    public final void setNoOp(final boolean noOp)
    {
        this.noOp = noOp;
    }

    /**
     * @return true if the last run found nothing to change
     */
    public final boolean isNoOp()
    {
        return noOp;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public Command getInverse()
    {
        final Command built = getNextCommand();
        return (built != null) ? built : createInverse();
    }

    /**
     * Builds the command that undoes this one, from the state this command saw when it ran. The
     * default is null: the command cannot be undone.
     */
    public Command createInverse()
    {
        return null;
    }

    /**
     * @return the text of the undo menu item for this command, or null
     */
    public String getUndoName()
    {
        return undoName;
    }

    public void setUndoName(final String undoName)
    {
        this.undoName = undoName;
    }

    /**
     * @return the text of the redo menu item for this command, or null
     */
    public String getRedoName()
    {
        return redoName;
    }

    public void setRedoName(final String redoName)
    {
        this.redoName = redoName;
    }

    /**
     * The work of a task made with the no-argument constructor; command tasks do their work in run.
     */
    protected T compute()
    {
        throw new IllegalStateException(getClass().getName() + " is a command task and has no compute step");
    }

    /**
     * Receives the result of compute on the FX thread; a task that only computes for its side effects
     * leaves it as it is.
     */
    protected void onResult(T result)
    {
        // the result of a task without a result step is not used
    }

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
