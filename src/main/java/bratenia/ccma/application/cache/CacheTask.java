package bratenia.ccma.application.cache;

import static bratenia.utils.log.Log.logObjectWithThrowable;

/**
 * A task represents a block of code which should be run sequentially on a thread. Tasks are useful for ensuring
 * actions occur in a specific order, even if that action is asynchronous. After the task is run the result is
 * available for later retrieval using {@link #awaitResult()}, otherwise the task will ignore any returned values.
 *
 * @param <V> the return type of this task's {@link #compute()} method
 *
 */
abstract class CacheTask<V> implements Runnable {

	/**
	 * The result of this task's {@link #compute()} method.
	 */
	private V result = null;

	/**
	 * Whether or not this task has been run, and the result has been obtained.
	 */
	private boolean done = false;

	/**
	 * Runs the work for this task, and updates the result and flags.
	 */
	@Override
	public final synchronized void run() {
		// If compute throws, the exception is logged and the result stays null, so waiters and later tasks proceed.
		try {
			// This runs holding the task's lock, so awaitResult cannot read the result until
			// compute has returned.
			result = compute();
		} catch (final RuntimeException e) {
			logObjectWithThrowable("Task failed while computing its result!", e);
		} finally {
			// This is set in finally, so a failed compute still releases waiters. Only
			// RuntimeException is caught; an Error still propagates after the waiter is notified.
			done = true;
			// A single notify is enough only while at most one thread waits on a given task.
			notify();
		}
	}

	/**
	 * Runs the work of this task, returning the value to be stored later and read with {@link #awaitResult()}.
	 *
	 * @return the result of this task's work
	 */
	protected abstract V compute();

	/**
	 * Waits for the result of this task, blocking if the task can't do produce a result yet, or returns the result
	 * if the task has completed.
	 *
	 * @return the result of this task's work
	 */
	public synchronized V awaitResult() {
		// Loops to cope with spurious wakeups; an interrupt ends the wait early and returns null.
		while (!done) {
			try {
				// wait releases this task's lock, which lets the synchronized run method enter and
				// finish.
				wait();
			} catch (final InterruptedException ignored) {
				logObjectWithThrowable("Interrupted while waiting for task result!", ignored);
				break;
			}
		}

		// The result is read under the same lock that run writes it under, so the value is visible
		// here.
		return result;
	}
}
