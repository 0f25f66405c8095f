package bratenia.utils.command;

import bratenia.ccma.core.ErrorHandler2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

/**
 * <code>CommandInvoker</code> invokes <code>{@link Command}</code>s,
 * tracking them using an undo stack, and notifying any registered
 * <code>CommandListener</code>s.
 * <p>
 * Non-blocking commands are run on the graphics thread; blocking commands
 * are run on this invoker's command thread. Nested synchronous calls made
 * from either of those threads are run directly on the calling thread.
 *
 * @see CommandInvoker.CommandRunnable
 * @see Command
 */
public final class CommandInvoker
{
	/**
	 * This handler is used only for invokeLater posts, and it only logs. Per-command errors are
	 * already handled inside CommandRunnable.
	 */
	private static final Thread.UncaughtExceptionHandler uncaughtHandler = (t, e)->
	{
		Log.logObjectWithThrowable("SERIOUS PROBLEM in CommandInvoker: ", e);
	};

	// top level queue, which coordinates things
	private final DispatchQueue dispatchQueue;

	// owner of the actual function calls for Commands.
	private final DispatchQueue commandQueue;

	/**
	 * Up to 100 undo entries are kept; the oldest are dropped first.
	 */
	private final UndoHistory undoHistory = new UndoHistory(100);

	private Command errorHandler = null;
	
	private Set<CommandListener> listeners = Sets.newHashSet();
	
	private long commandCount = 0;

	// how a command reached the invoker
	private enum InvokeMode
	{
		UNDO, REDO, NEW
	};

	/**
	 * Creates a <code>CommandInvoker</code> that performs Commands.
	 * 
	 * @pre  moduleName may be null
	 * 
	 * @post specified errorHandler is set for this creator.
	 * @post A dispatch queue and one for the command will be created.
	 * 
	 * @param moduleName the name of this CommandInvoker's module (for thread names).
	 * @param errorHandler if not null, the <code>Command</code> this
	 *        creator will invoke if any 
	 *        <code>{@link #invokeAndWait(Command)}</code> or 
	 *        <code>{@link #invokeLater(Command)}</code> 
	 *        call results in any unchecked exception.
	 */
	public CommandInvoker(String moduleName, Command errorHandler) {
		if (moduleName == null) {
			moduleName = "UnknownModule";
		}
		this.errorHandler = errorHandler;
		dispatchQueue = new DispatchQueue("CmdRunnerDispatchThreadFor" + moduleName);
		commandQueue  = new DispatchQueue("CmdRunnerCommandThreadFor"  + moduleName);
		// The command thread starts at minimum priority; the dispatch thread keeps its default.
		setThreadPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Set's the command thread's priority.
	 *
	 * @param priority the new priority, between Thread.MIN_PRIORITY and
	 *        Thread.MAX_PRIORITY.
	 */
	public void setThreadPriority(int priority) {
		commandQueue.setThreadPriority(priority);
	}

	/**
	 * Get the internal UndoHistory currently in use by this <code>CommandInvoker</code>.
	 *
	 * @return the UndoHistory that's in use.
	 */
	public UndoHistory getUndoHistory() {
		assert (undoHistory != null);
		return undoHistory;
	}

	/**
	 * Returns true if the current Thread is this <code>CommandInvoker</code>'s
	 * command thread.
	 */
	public boolean isOnCommandThread() {
		return commandQueue.isDispatchThread(Thread.currentThread());
	}

	private boolean isOnDispatchThread() {
		return dispatchQueue.isDispatchThread(Thread.currentThread());
	}

	/**
	 * Returns this creator's <code>Command</code> errorHandler.
	 *
	 * @return this creator's <code>Command</code> errorHandler.
	 */
	public Command getErrorHandler() {
		return errorHandler;
	}

	/**
	 * Queues the Command on the dispatch thread and returns immediately.
	 * Non-blocking Commands are then run on the graphics thread, blocking
	 * ones on this object's Command thread.
	 *
	 * @param command the Command to invoke.
	 */
	public void invokeLater(Command command) {
		assert (!(command instanceof Thread));
		queueCommand(command, InvokeMode.NEW);
	}

	/**
	 * Invokes the Command synchronously: the current thread will block until
	 * the Command finishes executing. If the command is blocking (see
	 * <code>{@link Command#isNonBlocking()}</code>) the Command will be run on the
	 * current thread, provided the current thread is the Command thread.
	 * If some other thread attempts to call this method on
	 * a blocking Command, it will be run on this object's Command thread.
	 * 
	 * @pre  command is not null.
	 * @pre  Command is no an instance of <code>Thread</code>.
	 * @post this thread will block until the Command is run.
	 * @post Any registered <code>CommandListener</code>s will be notified
	 *       before this thread is unblocked.
	 * @param command the Command to invoke. Cannot be <code>null</code>
	 * @throws IllegalStateException if a blocking command is invoked on the graphics thread
	 */
	public void invokeAndWait(Command command) {
		assert (!(command instanceof Thread));
		// A blocking command would stall the graphics thread while it ran, so this is refused
		// outright.
		if ((FxThread.isFxThread()) && (!command.isNonBlocking())) {
			throw new IllegalStateException("Command can't block graphics thread");
		}
		execute(command, InvokeMode.NEW);
	}

	/**
	 * Attempts to invoke the next undo-able <code>Command</code>. If there is
	 * none, nothing will be run. When this method is finished, all guarantees of
	 * <code> invokeAndWait</code> will have been met.
	 */
	public void undo() {
		Command command = getUndoHistory().getUndoCommand();
		if (command != null) {
			if ((FxThread.isFxThread()) && (!command.isNonBlocking())) {
				throw new IllegalStateException("Command can't block graphics thread");
			}
			execute(command, InvokeMode.UNDO);
		}
	}

	/**
	 * Attempts to invoke the next redo-able <code>Command</code>. If there is
	 * none, nothing will be run. When this method is finished, all guarantees of
	 * <code> invokeAndWait</code> will have been met.
	 */
	public void redo() {
		Command command = getUndoHistory().getRedoCommand();
		if (command != null) {
			if ((FxThread.isFxThread()) && (!command.isNonBlocking())) {
				throw new IllegalStateException("Command can't block graphics thread");
			}
			execute(command, InvokeMode.REDO);
		}
	}

	/**
	 * Stops the <code>CommandInvoker</code>. Calls to 
	 * <code>invokeLater(Command)</code> and
	 * <code>invokeAndWait(Command)</code> after stop() has been called will be ignored.
	 */
	public void stop() {
		dispatchQueue.stop();
		commandQueue.stop();
	}

	/**
	 * Add a <code>CommandListener</code> to the creator's queue. The operations
	 * of adding and removing listeners is thread safe.
	 *
	 * @param listener a <code>CommandListener</code> to add.
	 */
	public void addListener(CommandListener listener) {
		synchronized(listeners) {
			if (listener != null) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes a previously added <code>CommandListener</code> from the
	 * creator's queue. The operations of adding and removing listeners is
	 * thread safe.
	 *
	 * @param listener a <code>CommandListener</code> to remove.
	 */
	public void removeListener(CommandListener listener) {
		synchronized(listeners) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Helper method to notify all interested <code>CommandListener</code>s of
	 * the <code>Command</code> that was just invoked. This is also where the
	 * command count is incremented.
	 */
	private void notifyListeners(final Command command) {
		if (command == null) {
			throw new IllegalArgumentException();
		}
		// Every call is counted, including those that return early on interrupt. The counter is
		// updated without synchronization.
		commandCount++;

		// An interrupted thread skips listener notification so it does not block in a
		// graphics-thread wait.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		// all listeners notified on the graphics thread
		FxThread.runNowOrWait(()-> {
			// Holding the listener lock blocks add and remove during the loop, so the iteration
			// cannot fail on a concurrent change.
			synchronized(listeners) {
				for (CommandListener l : listeners) {
					l.commandWasRun(command);
				}
			}
		});
	}

	/**
	 * Queues the command for eventual invocation on the dispatch thread.
	 *
	 * @post Command has been queued for execution by it appropriate thread.
	 * @param command the <code>Command</code> to be queued.
	 */
	private void queueCommand(Command command, InvokeMode mode) {
		// Once either queue is stopped the command is dropped with only a log line. Callers get no
		// error.
		if (dispatchQueue.isStopped() || commandQueue.isStopped()) {
			Log.logObject("WARNING: skipped command - commandinvoker is stopped");
			return;
		}

		if (command == null) {
			return;
		}

		CommandRunnable cmdRunnable = new CommandRunnable(command, mode);
		dispatchQueue.postWithHandler(cmdRunnable, uncaughtHandler);
	}

	/**
	 * Executes the command synchronously.
	 * <p>
	 * If called on the thread the command belongs to, or while a command of
	 * the other kind is running on the dispatch thread, the command is run
	 * directly from here.
	 * <p>
	 * Otherwise it is handed to the dispatch thread and this method waits for it.
	 *
	 * @param command the <code>Command</code> to be executed
	 */
	private void execute(Command command, InvokeMode mode) {
		if (dispatchQueue.isStopped() || commandQueue.isStopped()) {
			Log.logObject("WARNING: skipped command - commandinvoker is stopped");
			return;
		}

		if (command == null) {
			return;
		}

		// a non-blocking command is run directly when already on
		// the graphics thread, a blocking one when already on the command thread
		boolean isNonBlocking  = command.isNonBlocking();
		boolean isBlocking     = !command.isNonBlocking();
		boolean isOnCmdThread  = isOnCommandThread();
		boolean isOnGraphThread = FxThread.isFxThread();
		// The cast holds because only CommandRunnables reach this queue. The dispatch thread
		// unwraps HandledRunnable before publishing the current runnable.
		CommandRunnable current = (CommandRunnable) dispatchQueue.getCurrentRunnable();

		// special handling for a nested or recursive call
		// to invokeAndWait()
		boolean shouldProcessSync = false;
		// Run inline when the caller already owns the thread the command needs. Routing it through
		// the dispatch thread would deadlock if that thread is itself waiting on this caller.
		if ((isNonBlocking && isOnGraphThread) || (isBlocking && isOnCmdThread)) {
			// the latter case avoids a deadlock of two threads still waiting 
			// on each other
			shouldProcessSync = false;
		} else if (current == null) {
			// Nothing is running on the dispatch thread, so handing it over cannot wait on the
			// caller.
			shouldProcessSync = true;
		} else {
			boolean isPendingBlocking= !current.command.isNonBlocking();

			// The dispatch thread is blocked on the command it is running, and that command
			// belongs to this thread. Queuing the nested command behind it would never finish, so
			// it runs here instead.
			if ((isPendingBlocking && isOnCmdThread) || (!isPendingBlocking && isOnGraphThread)) {
				// there's already a pending, nested invocation in progress on 
				// this thread, which the dispatch thread is waiting for:
				// run this one directly instead of queuing it
				shouldProcessSync = false;
			} else {
				shouldProcessSync = true;
			}
		}

		if (shouldProcessSync) {
			// hand the command to the dispatch thread and wait for it
			CommandRunnable cmdRunnable = new CommandRunnable(command, mode);
			try {
				// The invoking thread blocks here. Failures inside the command are handled by
				// runOnGraphicsThread and runOnDispatchThread, so only queue-level problems are
				// caught and logged.
				dispatchQueue.invokeAndWait(cmdRunnable);
			} catch (Throwable t) {
				Log.logObjectWithThrowable("ERROR: unexpected exception in invoker thread", t);
			}
		} else {
			// Reaching this branch means the caller is on the graphics or command thread.
			assert (isOnGraphThread || isOnCmdThread);
			if (isNonBlocking) {
				runOnGraphicsThread(command, mode);
			} else {
				// this can be run on this creator's command thread
				runOnDispatchThread(command, mode);
			}
		}
	}

	private void runOnDispatchThread(Command command, InvokeMode mode) {
		if (command == null) {return;}

		boolean failed = false;

		assert (isOnCommandThread() || isOnDispatchThread() || FxThread.isFxThread());

		try {
			// a command is run inline when already on the command thread,
			// otherwise deferred to the command thread
			if (isOnCommandThread()) {
				command.run();
			} else {
				// this will actually run the command's run() method on a 
				// separate thread, with the current thread blocking in a wait
				commandQueue.invokeAndWait(command);
			}

			recordAndNotify(command, mode);

		} catch (InterruptedException ie) {
			// An interrupt on one of the invoker's own threads stops the queue that owns it. No
			// failure is recorded and the error handler is not queued.
			if (isOnDispatchThread()) {
				// kill the dispatch queue's thread
				dispatchQueue.stop();
			} else if (isOnCommandThread()) {
				commandQueue.stop();
			} else {
				// thread may be interrupted and woken up during the wait()
				// (called from within invokeAndWait), which is
				// communicated via this exception.
				Log.logObjectWithThrowable("ERROR: interrupted thread during invokeAndWait!", ie);
				failed = true;
			}
		} catch (Throwable t) {
			Throwable real = t;

			// failures on the command thread arrive wrapped by invokeAndWait
			if (real instanceof InvocationTargetException) {
				real = real.getCause();
			}

			if (errorHandler instanceof ErrorHandler2) {
				ErrorHandler2 handler = (ErrorHandler2) errorHandler;
				handler.setThrowable(real);
				handler.setThreadName(commandQueue.getThreadName());
			}

			if (errorHandler == null) {
				Log.logObjectWithThrowable("Uncaught Throwable on CommandInvoker Dispatch Thread (" + commandQueue.getThreadName() + "):", real);
			}
			failed = true;

		} finally {
			// On failure the whole undo/redo history is cleared, because the model may no longer
			// match it. The error handler is then queued instead of run inline, so it never nests
			// inside the failed call.
			if (failed) {
				undoHistory.takeSnapshot();

				if (errorHandler != null) {
					invokeLater(errorHandler);
				}
			}
		}
	}

	private void runOnGraphicsThread(Command command, InvokeMode mode) {
		if (command == null) {return;}

		boolean failed = false;

		assert (isOnCommandThread() || isOnDispatchThread() || FxThread.isFxThread());

		try {
			if (FxThread.isFxThread()) {
				command.run();
			} else if (!FxThread.runNowOrWait(command)) {
				if (isOnDispatchThread()) {
					// the wait for the graphics thread was interrupted:
					// stop the queue owning this thread.
					dispatchQueue.stop();
				} else if (isOnCommandThread()) {
					commandQueue.stop();
				} else {
					Log.logObject("ERROR: interrupted during invokeAndWait!");
					failed = true;
				}
			}

			recordAndNotify(command, mode);

		} catch (Throwable t) {
			Throwable real = t;
			if (real instanceof InvocationTargetException) {
				real = real.getCause();
			}

			if (errorHandler instanceof ErrorHandler2) {
				ErrorHandler2 handler = (ErrorHandler2) errorHandler;
				handler.setThrowable(real);
				handler.setThreadName("Graphics Thread (via CommandInvoker)");
			}

			if (errorHandler == null) {
				Log.logObjectWithThrowable("Uncaught Throwable on the Graphics Thread", real);
			}
			failed = true;

		} finally {
			if (failed) {
				undoHistory.takeSnapshot();

				if (errorHandler != null) {
					invokeLater(errorHandler);
				}
			}
		}
	}

	private void recordAndNotify(Command command, InvokeMode mode) {
		// A cancelled command is neither recorded nor announced to listeners.
		boolean shouldRecord = (command.shouldTrackInUndoHistory() && !command.isCancelled());
		boolean isUndoableType = mode != InvokeMode.NEW;
		// Undo and redo must always move the history, or the stacks drift from the model. The
		// command is recorded anyway, despite the broken contract.
		if (!shouldRecord && isUndoableType) {
			Log.logObject(""
				+ "**************************************************************\n"
				+ "WARNING: Inversible undo/redo command contract broken.\n"
				+ "WARNING: Undo/Redo commands must a) complete without being\n"
				+ "WARNING: cancelled and b) be tracked in undo history!\n"
				+ "**************************************************************\n");
			shouldRecord = true;
		}
		if (shouldRecord) {
			switch (mode) {
				case UNDO: undoHistory.undo();    break;
				case REDO: undoHistory.redo();    break;
				case NEW:  undoHistory.record(command); break;
				default: assert (false) : "somehow we got here, which shouldn't be possible";
			}
		}
		
		if (!command.isCancelled()) {
			notifyListeners(command);
		}
	}

	/**
	 * <code>CommandInvoker.CommandRunnable</code> is the <code>Runnable</code>
	 * posted to the dispatch queue. It runs the encapsulated
	 * <code>Command</code> on the thread the Command belongs to.
	 */
	private final class CommandRunnable implements Runnable
	{
		private final Command command;
		private final InvokeMode mode;

		/**
		 * Constructs a <code>CommandRunnable</code> to run the specified
		 * command.
		 *
		 * @param command the <code>Command</code> to invoke.
		 */
		public CommandRunnable(Command command, InvokeMode mode) {
			this.command = command;
			this.mode = mode;
		}

		/**
		 * Invokes the <code>Command</code> specified in the constructor.
		 */
		@Override
		public void run() {
			// Never true through queueCommand or execute, because both drop null commands before
			// building this.
			if (command == null) {
				return;
			}

			if (command.isNonBlocking()) {
				runOnGraphicsThread(command, mode);
			} else {
				// this can be run on this creator's command thread
				runOnDispatchThread(command, mode);
			}
		}
	}

}
