package bratenia.ccma.widget;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.Queue;

import javafx.scene.input.MouseEvent;

import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

/**
 * Utility class that redirects the mouse drag and release events of a single drag from a
 * source widget to a target widget.
 * <p>
 * Redirected events are only delivered while the target is visible, has a parent and is not
 * {@link javafx.scene.Node#setMouseTransparent(boolean) mouse-transparent}. Otherwise they are
 * queued and delivery is retried asynchronously; if the target cannot receive them within
 * 750 milliseconds, the delegation is cancelled and the queued events are dropped.
 * </p>
 */
public final class DragDelegator {

	/**
	 * @param press The mouse-event of type {@link MouseEvent#MOUSE_PRESSED}. It is consumed,
	 *  and a copy of it is delivered to the given target.
	 * @param dragSource The widget whose mouse-drag events, and the next mouse-release event,
	 *  are redirected to the target.
	 * @param dragTarget The target which will receive the redirected mouse-drag events and the
	 *  mouse-release event which ends this interaction.
	 *
	 * @throws IllegalArgumentException if the event or the target is {@code null}, or if the
	 *  event does not have type {@link MouseEvent#MOUSE_PRESSED}.
	 */
	public static void delegatePress(MouseEvent press, Widget dragSource, Widget dragTarget) {
		Preconditions.checkArgument(dragTarget != null);
		Preconditions.checkArgument(press != null);
		Preconditions.checkArgument(press.getEventType() == MouseEvent.MOUSE_PRESSED);
		// The copy is taken before the press is consumed, so the target receives an unconsumed
		// press with itself as the event target.
		final MouseEvent firstEvent = press.copyFor(press.getSource(), dragTarget);
		press.consume(); // The source does not handle the press itself.

		// The delegate is created per press, so each drag has its own queue and its own cancelled
		// flag.
		final DragDelegate delegate = new DragDelegate(dragTarget);
		// Redirect both the drag events and the final release event to the target.
		final MouseHandler redirector = new MouseHandler() {
			@Override
			public void handle(MouseEvent mouse) {
				// Filters run before the source's own handlers, so consuming here keeps drag
				// events from reaching the source at all.
				if (mouse.getEventType() == MouseEvent.MOUSE_DRAGGED) {
					delegate.enqueue(mouse);
					mouse.consume(); // Don't let the source handle drag events.
				} else if (mouse.getEventType() == MouseEvent.MOUSE_RELEASED) {
					// Copy of the release event, to be fired on the source afterwards.
					final MouseEvent lastEvent = mouse.copyFor(mouse.getSource(), mouse.getTarget());
					// The release is queued before cancel(), so it reaches the target immediately
					// when the target can receive it; otherwise cancel() drops it together with
					// any pending drags.
					delegate.enqueue(mouse);
					mouse.consume(); // The source receives only the copy fired below.
					// Stop redirecting once the release event has been queued...
					dragSource.removeEventFilter(MouseEvent.MOUSE_DRAGGED, this);
					// Both filters are removed inside the handler, so the filters never fire again
					// after the first release and later drags reach the source normally.
					dragSource.removeEventFilter(MouseEvent.MOUSE_RELEASED, this);
					// Then drop anything still pending, and let the source receive the release event.
					delegate.cancel();
					// The copy is fired after the filters are gone, so it reaches the source's own
					// handlers instead of re-entering this redirector.
					dragSource.fireEvent(lastEvent);
				}
			}
		};
		// The filters are registered before the press is queued, so a drag that follows
		// immediately is already redirected.
		dragSource.addEventFilter(MouseEvent.MOUSE_DRAGGED, redirector);
		dragSource.addEventFilter(MouseEvent.MOUSE_RELEASED, redirector);
		delegate.enqueue(firstEvent);
	}

	/// Inner Classes ///
	/**
	 * Class which queues received events and delivers them to the given target,
	 * asynchronously while the target cannot receive them.
	 */
	private static final class DragDelegate {
		private final Widget widget;
		private final Queue<MouseEvent> pendingEvents;
		private boolean scheduled, cancelled;

		/**
		 * @param widget the widget to send events to.
		 * @throws IllegalArgumentException if {@code widget == null}
		 */
		public DragDelegate(Widget widget) {
			Preconditions.checkArgument(widget != null);
			this.widget = widget;
			this.pendingEvents = new LinkedList<MouseEvent>();
		}

		/**
		 * Queues an event for delivery to the target widget.
		 * @param event The event to deliver.
		 */
		public void enqueue(MouseEvent event) {
			Preconditions.checkArgument(event != null);
			// Once cancelled, events are silently ignored; a delegate never accepts events again.
			if (!cancelled) {
				// Every queued event is retargeted to the widget, whatever its original target
				// was.
				final MouseEvent copiedEvent = event.copyFor(event.getSource(), widget);
				pendingEvents.add(copiedEvent);
				// If the target can receive events now, the whole queue is drained in order,
				// including older events that were waiting for a retry.
				if (canDelegate()) {
					flushPending();
				} else {
					scheduleFlush();
				}
			}
		}

		/**
		 * Cancels and clears any pending events to be piped
		 * to the internal target and prevent further queued
		 * events from being accepted by this delegate.
		 */
		public void cancel() {
			this.cancelled = true;
			this.pendingEvents.clear();
		}

		private void flushPending() {
			// Events are fired in the order they were queued, so the press precedes the drags and
			// the release comes last.
			while (!pendingEvents.isEmpty()) {
				widget.fireEvent(pendingEvents.remove());
			}
		}

		private void scheduleFlush() {
			// The scheduled and cancelled flags are plain fields, so they must only be touched on
			// the FX thread.
			FxThread.assertThread(true);
			// At most one retry loop runs at a time; later events only join the queue.
			if (!scheduled) {
				scheduled = true;
				// The timeout is measured from the first failed attempt, not from the latest
				// event.
				final long startTime = System.currentTimeMillis();
				FxThread.runLater(new Runnable() {
					@Override
					public void run() {
						if (canDelegate()) {
							// The flag is cleared before flushing, so a later blocked enqueue can
							// start a new retry loop.
							scheduled = false;
							flushPending();
						} else if (!cancelled) {
							// Retries continue while less than 750 ms have passed; for example, a
							// retry at 749 ms re-queues, and one at 750 ms cancels.
							if (System.currentTimeMillis() - startTime < 750) {
								FxThread.enqueue(this);
							} else {
								Log.logObject("WARNING: drag delegator timed out");
								cancel();
							}
						}
					}
				});
			}
		}

		private boolean canDelegate() {
			// These are the three conditions under which the target receives events; losing any
			// one of them queues events again.
			return widget.isVisible() && (widget.getParent() != null) && !widget.isMouseTransparent();
		}
	}
}
