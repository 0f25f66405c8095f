package bratenia.utils.command;

import bratenia.ccma.core.ErrorHandler2;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>DispatchQueue</code> queues up <code>Runnable</code>s to be
 * run by its own thread in the order they come in.
 * <p>
 * <code>DispatchQueue</code> can also support synchronous invocation of an
 * arbitrary <code>Runnable</code>, which is needed with commands that support
 * nested commands.
 *
 * @see CommandInvoker.CommandRunnable
 */
public final class DispatchQueue
{
	private final List<Runnable> queue = Lists.newLinkedList();
	private final Map<Runnable, Throwable> failures =
		Collections.synchronizedMap(new HashMap<>());
	private final Set<Runnable> finished =
		Collections.synchronizedSet(new HashSet<>());
	private DispatchThread thread;
	private Runnable currentRunnable = null;

	/**
	 * Creates a DispatchQueue and starts its thread, which is given the
	 * specified name.
	 *
	 * @param name the name of the DispatchQueue's Thread.
	 */
	public DispatchQueue(String name) {
		thread = new DispatchThread(name);
		thread.start();
	}

	/**
	 * Adds the runnable to the queue and notifies the queue's thread. Any
	 * Throwable raised by the runnable is passed to the handler.
	 *
	 * @pre  parameters cannot be null.
	 */
	public void postWithHandler(Runnable runnable,
					Thread.UncaughtExceptionHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException();
		}
		enqueue(new HandledRunnable(runnable, handler));
	}

	/**
	 * Adds the runnable to the queue and then waits until the dispatch thread
	 * has run it. A Throwable raised by the runnable is rethrown wrapped in an
	 * <code>InvocationTargetException</code>.
	 *
	 * @pre  parameter is not null.
	 */
	public void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
		// register the runnable, so the dispatch thread records its failure for us
		assert (!failures.containsKey(runnable));
		// A key mapped to null marks this runnable as awaiting a result. The dispatch thread
		// stores a throwable only for registered keys, so other failures are just logged.
		failures.put(runnable, null);
		// hold the runnable's monitor while enqueuing, so the dispatch
		// thread can't notify before we wait.
		synchronized(runnable) {
			enqueue(runnable);
			// Wait in a loop, since wait() can return early on a spurious wakeup.
			while (!finished.remove(runnable)) {
				if (isStopped()) {
					failures.remove(runnable);
					throw new InvocationTargetException(
						new IllegalStateException("Dispatch queue has stopped"),
						"Runnable not run during 'invokeAndWait': dispatch queue has stopped");
				}
				runnable.wait();
			}
		}
		Throwable t = failures.remove(runnable);
		if (t != null) {
			// The count in the message is how many other synchronous calls are still waiting.
			throw new InvocationTargetException(t,
				"(" + failures.size() + ") Exception thrown during 'invokeAndWait' "
				+ "on dispatch thread '" + getThreadName() + "'");
		}
		assert (!failures.containsKey(runnable));
	}

	/**
	 * Helper method to safely enqueue the argument to the dispatch thread, and
	 * notify the thread. A null runnable is ignored.
	 *
	 * @post this object's queue will contain the command if the queued had not
	 *       been stopped.
	 *
	 * @param runnable the <code>Runnable</code> to be added.
	 */
	private void enqueue(Runnable runnable) {
		synchronized(queue) {
			if (runnable != null && !isStopped()) {
				queue.add(runnable);
				queue.notify();
			}
		}
	}

	/**
	 * Helper method to safely dequeue the next <code>Runnable</code> from the
	 * dispatch queue. This method returns <code>null</code> if the queue was empty.
	 *
	 * @return <code>Runnable</code> to be invoked, after it's been removed from
	 *         the queue.
	 */
	private Runnable dequeue() {
		synchronized(queue) {
			Runnable next = null;
			if (queue.size() > 0) {
				next = queue.remove(0);
				assert (next != null);
			}
			return next;
		}
	}

	/**
	 * Stop the <code>DispatchQueue</code>.
	 */
	public void stop() {
		if (thread != null) {
			thread.requestStop();
		}
	}

	/**
	 * Returns true if this object has been stopped.
	 *
	 * @return true if this object has been stopped.
	 */
	public boolean isStopped() {
		return (thread == null);
	}

	/**
	 * Return true if the candidate is the <code>DispatchQueue</code>'s dispatch thread.
	 *
	 * @return true if the candidate is the <code>DispatchQueue</code>'s dispatch thread.
	 */
	public boolean isDispatchThread(Thread candidate) {
		if (thread == null) {
			return false;
		}
		return(candidate.equals(thread));
	}

	/**
	 * Sets the <code>DispatchThread</code>'s priority.
	 *
	 * @param priority between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY.
	 */
	public void setThreadPriority(int priority) {
		if (thread != null) {
			thread.setPriority(priority);
		}
	}

	/**
	 * The queue's current <code>Runnable</code>. This is only set when the
	 * <code>Runnable</code> is ready to be run, which means this is actually
	 * the <code>Runnable</code> that will be run (for a nested call).
	 */
	public Runnable getCurrentRunnable() {
		return currentRunnable;
	}

	/**
	 * Get the name of the dispatch thread (the name set in the constructor),
	 * or <code>null</code> once the queue has stopped.
	 */
	public String getThreadName() {
		if (thread == null) {
			return null;
		}
		return thread.getName();
	}

	/**
	 * <code>DispatchThread</code> is the thread that invokes all queued
	 * <code>Runnable</code>s for this <code>DispatchQueue</code>. It also keeps
	 * track of the current <code>Runnable</code> being run so that nested calls
	 * to <code>invokeAndWait()</code> don't deadlock. The
	 * <code>DispatchThread</code> runs until the queue is stopped.
	 */
	private class DispatchThread extends NamedThread
	{
		private boolean stopRequested = false;

		public DispatchThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				while (!stopRequested) {
					Runnable next = null;
					synchronized(queue) {
						// grab the next runnable - unwrap a handled wrapper if necessary
						next = dequeue();
						// Publishing the unwrapped runnable lets CommandInvoker cast the current
						// runnable to its own CommandRunnable type.
						currentRunnable = (next instanceof HandledRunnable) 
							? ((HandledRunnable) next).runnable : next;
						// otherwise, wait to be notified when the next
						// runnable is enqueued.
						if (next == null && !stopRequested) {
							try {
								queue.wait();
							} catch (InterruptedException e) {
								// The value of interrupted() is unused, but calling it clears the
								// interrupt flag so the loop carries on.
								this.interrupted();
							}
						}
					}
					if (next != null) {
						// We only need to wake up clients blocked in invokeAndWait().
						try {
							next.run();
						} catch (Throwable t) {
							if(failures.containsKey(next)) {
								failures.put(next, t);
							}
							else {
								Log.logObjectWithThrowable("SERIOUS ERROR in DispatchQueue!", t);
							}

						} finally {
							// synchronize to prevent notify before wait
							// in invokeAndWait
							synchronized(next) {
								if (failures.containsKey(next)) {
									finished.add(next);
								}
								next.notifyAll();
							}
						}
					}
				}
			} finally {
				List<Runnable> pending;
				synchronized(queue) {
				// queue should be empty at this point 
				if (queue.size() != 0) {
					Log.logObject("Warning: shut down " + getThreadName()
								  + " when there were still Runnables to invoke!");
				}
				pending = Lists.newArrayList(queue);
				queue.clear();
				failures.clear();
				currentRunnable = null;
				// Clearing the thread reference is what makes isStopped() true. It happens only
				// after the thread exits, so there is a short gap after stop().
				thread = null;
				}
				for (Runnable r : pending) {
					synchronized(r) {
						r.notifyAll();
					}
				}
			}
		}

		public void requestStop() {
			synchronized(queue) {
				stopRequested = true;
				queue.notify();
			}
		}
	}

	/**
	 * Helper class that passes any Throwable raised by the wrapped
	 * <code>Runnable</code> to a handler.
	 */
	private class HandledRunnable implements Runnable
	{
		private Thread.UncaughtExceptionHandler handler = null;
		private CommandInvoker invoker = null;
		final Runnable runnable;
		/**
		 * Constructs a new <code>HandledRunnable</code> to be used for the
		 * specified <code>Runnable</code>.
		 *
		 * @pre parameters are not null.
		 *
		 * @param runnable the <code>Runnable</code> to run.
		 */
		public HandledRunnable(Runnable runnable, Thread.UncaughtExceptionHandler handler) {
			if (handler == null || runnable == null) {
				throw new IllegalArgumentException();
			}
			invoker = null;
			this.handler = handler;
			this.runnable = runnable;
		}

		/**
		 * Invokes the <code>Runnable</code> specified in the constructor.
		 */
		@Override
		public void run() {
			try {
				runnable.run();

			} catch (Throwable t) {
				if (handler != null) {
					// Because postWithHandler rejects a null handler, this branch is always taken
					// and the invoker branch below never runs.
					handler.uncaughtException(thread, t);

				} else if (invoker != null) {
					invoker.getUndoHistory().takeSnapshot();

					Command command = invoker.getErrorHandler();
					if (command == null) {
						Log.logObjectWithThrowable("Uncaught Throwable on DispatchQueue:" + thread.getName(), t);

					} else {
						// add the error handler to do its error handling work
						if (command instanceof ErrorHandler2) {
							ErrorHandler2 handler = (ErrorHandler2) command;
							handler.setThrowable(t);
							handler.setThreadName(thread.getName());
						}
						invoker.invokeLater(command);
					}
				}
			}
		}
	}

}
