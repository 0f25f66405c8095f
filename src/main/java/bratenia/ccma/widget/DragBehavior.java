package bratenia.ccma.widget;

import bratenia.utils.Geometry;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Extends {@link Widget} to allow dragging a widget with the primary mouse button.
 * Subclasses override {@link DragBehavior#drag(Node, Point2D, Point2D, Object)} to
 * act on the drag.
 */
public abstract class DragBehavior extends Widget {

	// Whether the implementor of this class would like to be draggable.
	private final boolean draggable;
	// The object that the implementor's drag method has returned for this current drag.
	// Only one drag can be active at a time.
	private Object dragState;
	// The point of the last drag.
	private Point2D lastPoint;
	// The Node that was first pressed during a drag.
	private Node pressedNode;
	// Handler for press and release events.
	private EventHandler<MouseEvent> pressHandler;
	// Handler for drags.
	private EventHandler<MouseEvent> dragHandler;

	/**
	 * Sets up the {@code DragBehavior}.
	 * @param draggable Whether this {@code DragBehavior} should be draggable.
	 * If false, drags may still be called manually, but the mouse will make no effect.
	 */
	public DragBehavior(boolean draggable) {
		this.dragState = null;
		this.lastPoint = null;
		this.pressedNode = null;

		// A non-draggable widget stays mouse-transparent, so it never receives mouse events.
		setMouseTransparent(!draggable);
		setCursor(draggable ? HAND_CURSOR : null);

		this.draggable = draggable;

		registerListeners();
	}

	@Override
	public void dispose() {
		unregisterListeners();
		super.dispose();
	}

	private void registerListeners() {

		// Only the primary button starts or ends a drag; other buttons pass through unconsumed.
		pressHandler = e -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				e.consume();
				if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
					beginDrag(e);
				} else {
					// Any primary-button event that is not a press is a release here, because this
					// handler is registered only for press and release.
					endDrag();
				}
			}
		};

		// The handlers are registered only when draggable, and unregisterListeners removes them
		// under the same condition.
		if (draggable) {
			addEventHandler(MouseEvent.MOUSE_PRESSED, pressHandler);
			addEventHandler(MouseEvent.MOUSE_RELEASED, pressHandler);
		}

		dragHandler = e -> {
			// The check uses the button state rather than getButton, because drag events report
			// held buttons.
			if (e.isPrimaryButtonDown()) {
				e.consume();

				// Normalize the event and get the position relative to the WidgetPane.
				final MouseEvent me = retarget(e);
				Point2D point = new Point2D(me.getX(), me.getY());

				// Keep the point inside the paneBounds, if there are any.
				Rectangle2D paneBounds = getPaneBounds(getPane());
				if (paneBounds != null) {
					point = Geometry.clamp(point, paneBounds);
				}

				// If for some reason the press event was missed, use this event as one.
				if (lastPoint == null || pressedNode == null) {
					beginDrag(me);
				}
				// The value returned by the previous call is passed to the next one and stays in
				// use until endDrag resets it to null.
				dragState = drag(pressedNode, lastPoint, point, dragState);
				lastPoint = point;
			}
		};

		if (draggable) {
			addEventHandler(MouseEvent.MOUSE_DRAGGED, dragHandler);
		}
	}

	private void unregisterListeners() {
		if (draggable) {
			removeEventHandler(MouseEvent.MOUSE_PRESSED, pressHandler);
			removeEventHandler(MouseEvent.MOUSE_RELEASED, pressHandler);
			removeEventHandler(MouseEvent.MOUSE_DRAGGED, dragHandler);
		}
	}

	// Prepares the DragBehavior for a drag, setting the pressedNode and lastPoint to their new values.
	private final void beginDrag(MouseEvent e) {
		// Normalize the event and get the position relative to the WidgetPane.
		final MouseEvent me = retarget(e);
		lastPoint = new Point2D(me.getX(), me.getY());

		// Keep the point inside the paneBounds, if there are any.
		Rectangle2D paneBounds = getPaneBounds(getPane());
		if (paneBounds != null) {
			lastPoint = Geometry.clamp(lastPoint, paneBounds);
		}
		// The node under the pointer at the press is kept for the whole drag, even as the pointer
		// moves over other nodes.
		pressedNode = me.getPickResult().getIntersectedNode();
		assert (pressedNode != null);
	}

	// Clears the lastPoint, the dragState, and the pressed node. Cannot drag until the next beginDrag call.
	private final void endDrag() {
		pressedNode = null;
		lastPoint = null;
		dragState = null;
	}

	// Gets the bounds of the WidgetPane that the drags should be limited to, or null for no limit.
	// Subclasses may override this.
	protected Rectangle2D getPaneBounds(WidgetPane pane) {
		// This throws if the widget is in no pane, because getPane() then returns null.
		return Geometry.toRectangle(pane.getBounds());
	}

	/**
	 * Called for each mouse drag with the primary button down. Subclasses override this to act
	 * on the drag; the default implementation returns {@code null}.
	 *
	 * @param pressedNode
	 *            The Node that was picked when the drag began.
	 * @param point1
	 *            The previous point of the drag, relative to the pane.
	 * @param point2
	 *            The current point of the drag, relative to the pane.
	 * @param argument
	 *            The value returned by the previous call for this drag, or {@code null} at the
	 *            start of a drag.
	 * @return A value that will be passed to the next call to this method during the same drag.
	 */
	public Object drag(Node pressedNode, Point2D point1, Point2D point2, Object argument) {
		// This assertion only holds when the previous call returned null.
		assert(point1 != null && point2 != null && argument == null && pressedNode != null);
		return null;
	}
}
