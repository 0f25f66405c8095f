package bratenia.ccma.widget;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * Displays the widgets of its {@link #getWidgets() set of widgets}, keeping them
 * ordered by z-order, and then by the order in which they were added.
 *<p>
 * An optional background node is rendered below all widgets in this layer.
 * To place widgets on the background layer of a pane, use {@link Widget#pinnedProperty()}.
 */
class ZOrderLayer extends Region {

	// The Z-Order of widgets that have none set.
	private static final Integer DEFAULT_Z_ORDER = 0;
	// Sorts widgets based on the Z-Order and the add order.
	private static final ZOrderComparator zOrderComparator = new ZOrderComparator();
	// The widgets displayed in this layer.
	private final ObservableSet<Widget> widgets = FXCollections.observableSet();
	// This is increased for each widget that is added, it symbolizes the count
	// that the widget was added.
	private int addCounter = 0;

	/**
	 * Constructs a widget layer.
	 *
	 * @param background The node to render below all widgets in this layer,
	 * or {@code null} to not render any background.
	 */
	public ZOrderLayer(Node background) {
		List<Node> children = super.getChildren();

		// Add the background node if any is desired.
		if (background != null) {
			// Set a very low Z-Order for the background node.
			background.getProperties().put("widget-pane-z-order", -999999999);
			background.getProperties().put("widget-pane-add-order", addCounter++);
			children.add(background);
		}

		// Insert added widgets into the children in sorted order, and remove removed ones.
		widgets.addListener((SetChangeListener<Widget>) change -> {
			if (change.wasAdded()) {
				Node node = change.getElementAdded();
				Map<Object, Object> nodeProperties = node.getProperties();

				// Each add gets a new counter value, so a widget that is removed and re-added
				// moves to the top of its z-order group.
				nodeProperties.put("widget-pane-add-order", addCounter++);
				// The binary search relies on children always being kept sorted, which holds only
				// because every insertion goes through this path.
				int insertionSpot = Collections.binarySearch(children, node, zOrderComparator);
				assert insertionSpot < 0; // Result is < 0 if item was not found.
				// A result of -(i+1) means the item should go at index i, so -(r+1) gives the
				// insertion index i.
				children.add(Math.abs(insertionSpot + 1), node);

				// Listen for when the nodes rendered in this pane change.
				// This is how this class allows for live Z-Ordering.
				nodeProperties.put("widget-pane-z-watcher", new ZOrderWatcher((Widget) node));
			}
			if (change.wasRemoved()) {
				Node node = change.getElementRemoved();
				Map<Object, Object> nodeProperties = node.getProperties();

				assert nodeProperties.containsKey("widget-pane-add-order");
				// The add-order is removed first, so the comparator must never meet this node
				// again once it is gone.
				nodeProperties.remove("widget-pane-add-order");

				assert nodeProperties.containsKey("widget-pane-z-watcher");
				ZOrderWatcher w = (ZOrderWatcher) nodeProperties.remove("widget-pane-z-watcher");
				w.detach();
				assert !nodeProperties.containsKey("widget-pane-z-watcher");

				// Remove from the list of content nodes.
				children.remove(node);
			}
		});
	}

	/**
	 * The set of widgets displayed in this layer. Higher z-orders are rendered on top of
	 * lower z-orders; widgets with the same z-order are rendered in the order they were added.
	 *
	 * @return The non-null set of widgets, which allows for iteration, addition, and removal operations.
	 */
	public ObservableSet<Widget> getWidgets() {
		return widgets;
	}

	/**
	 * Sets the Z-Order of the given widget relative to the other widgets in this layer.
	 *
	 * @param widget The widget to set a new Z-Order on.
	 * @param order The z-order to set for the child, or {@code null} to set the z-order to  the default z-order.
	 * Normal widgets are at a Z-Order of 0 and greater numbers are rendered in view on top.
	 */
	public static void setZOrder(Widget widget, Integer order) {
		if (order == null) {
			widget.getProperties().remove("widget-pane-z-order");
		} else {
			// Changing this property fires the watcher, which re-sorts the widget.
			widget.getProperties().put("widget-pane-z-order", order);
		}
	}

	/**
	 * Gets the z-order of the given widget, if set by
	 * a call to {@link bratenia.ccma.widget.WidgetPane#setZOrder(Widget, Integer)}.
	 * Normal widgets are at a Z-Order of 0 and greater numbers are rendered
	 * in view on top.
	 *
	 * @param widget The child to get a Z-Order from, cannot be null.
	 * @return The z-order set for the widget, or {@code null} if the widget has no z-order set.
	 */
	public static Integer getZOrder(Widget widget) {
		return (Integer) widget.getProperties().get("widget-pane-z-order");
	}

	private static final class ZOrderComparator implements Comparator<Node> {

		public int compareZOrder(Node a, Node b) {
			int difference;
			if (a == null || b == null) {
				difference = a == b ? 0 : (a == null ? -1 : 1);
			} else {
				// The cast unboxes to int, so values stored in this property must be Integers.
				int one = (int) MoreObjects.firstNonNull(a.getProperties().get("widget-pane-z-order"), DEFAULT_Z_ORDER);
				int two = (int) MoreObjects.firstNonNull(b.getProperties().get("widget-pane-z-order"), DEFAULT_Z_ORDER);
				// Every compared node must have an add-order, or the unboxing throws.
				int curr = (int) a.getProperties().get("widget-pane-add-order");
				int next = (int) b.getProperties().get("widget-pane-add-order");
				// The subtraction assumes small values; the background's -999999999 stays well
				// within int range against normal z-orders.
				difference = one == two ? curr - next : one - two;
			}
			return difference;
		}

		@Override
		public int compare(Node a, Node b) {
			return compareZOrder(a, b);
		}
	}

	private static final class ZOrderWatcher implements ChangeListener<Boolean>, MapChangeListener<Object, Object> {

		private Widget widget;

		public ZOrderWatcher(Widget widget) {
			Preconditions.checkNotNull(widget);
			this.widget = widget;

			// Listen for changes of the widget's z-order or pinned state.
			this.widget.getProperties().addListener(this);
			this.widget.pinnedProperty().addListener(this);
		}

		public void detach() {
			this.widget.getProperties().removeListener(this);
			this.widget.pinnedProperty().removeListener(this);
			this.widget = null;
		}

		@Override
		public void onChanged(MapChangeListener.Change<? extends Object, ? extends Object> change) {
			// Other property keys are ignored, which also skips the add-order and watcher keys
			// this class writes itself.
			if ("widget-pane-z-order".equals(change.getKey())) {
				reorder();
			}
		}

		public void onPinnedChanged(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
			reorder();
		}

		private void reorder() {

			Widget w = widget;
			// Reordering goes through the pane's full set, so PartitionedWidgets re-evaluates the
			// pinned state.
			Set<Widget> widgets = w.getPane().getWidgets();

			// Must contain the widget to be reordered.
			assert widgets.contains(w);

			// Removing and re-adding the widget to the pane re-inserts it
			// at its new position, and on the layer matching its pinned state.
			widgets.remove(w);
			// Removing the widget detaches this watcher and nulls its field, so the local copy
			// made above is needed to re-add it.
			widgets.add(w);
		}

		@Override
		public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
			onPinnedChanged(arg0, arg1, arg2);
		}
	}
}
