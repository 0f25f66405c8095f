package bratenia.ccma.widget;

import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.function.Predicate;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Pane that displays {@link bratenia.ccma.widget.Widget widgets}.
 * Widgets are shown on two layers clipped to the area inside the insets: pinned
 * widgets on a cached background layer, and all other widgets on a front layer above it.
 *<p>
 * Widget z-ordering within a layer is manipulated through
 * {@link #setZOrder(Widget, Integer)} and read through {@link #getZOrder(Widget)}.
 *</p>
 */
public class WidgetPane extends Region {

	private static final EventHandler<ContextMenuEvent> contextMenuHandler = new WidgetPaneContextMenuHandler();

	// The drawable area inside the insets. Recalculated when the size or insets change.
	private final ReadOnlyObjectWrapper<Bounds> bounds = new UniqueObjectWrapper<>();
	// The context menu of this pane.
	private ObjectProperty<ContextMenu> contextMenu = null;

	// All Widgets that are currently displayed.
	private final PartitionedWidgets widgetSet;
	// Filters this pane's widgets for which to display.
	private final SimpleObjectProperty<Predicate<Widget>> filter = new UniqueObjectProperty<>();
	// The layer where un-pinned widgets are displayed, above the back layer.
	private final ZOrderLayer frontLayer;
	// The cached layer where pinned widgets are displayed.
	private final ZOrderLayer backLayer;
	private MouseHandler focusHandler;
	private SetChangeListener<Widget> widgetsListener;
	private ChangeListener<Predicate<Widget>> filterListener;

	/**
	 * Constructs a new widget pane. All widgets can be programmatically added to
	 * pane after construction.
	 */
	public WidgetPane() {
		// The null array is allowed; the constructor checks for it before adding any widgets.
		this((Widget[]) null);
	}

	/**
	 * Constructs a new pane to display the given widgets.
	 * @param children The widgets to initially display.
	 */
	public WidgetPane(Widget... children) {
		// The back layer is passed as the front layer's background node, so it renders beneath all
		// front widgets inside the same parent.
		backLayer = new ZOrderLayer(null);
		frontLayer = new ZOrderLayer(backLayer);

		// Both layer sets are still empty here, as PartitionedWidgets requires.
		this.widgetSet = new PartitionedWidgets(frontLayer.getWidgets(), backLayer.getWidgets());

		// Only the front layer is a direct child; the back layer is reached through it.
		super.getChildren().setAll(frontLayer);
		// Caching suits the back layer because pinned widgets change less often.
		backLayer.setCache(true);

		registerListeners();

		getStyleClass().add("widget-pane");

		if (children != null && children.length > 0) {
			getWidgets().addAll(Arrays.asList(children));
		}
	}
 
	/**
	 * Clears this {@code WidgetPane} of widgets, clears it of its context menu, and unregisters listeners.
	 */
	public void dispose() {
		getWidgets().clear();
		setContextMenu((ContextMenu) null);
		unregisterListeners();
	}

	private void registerListeners() {

		// The bounds are in layer coordinates, starting at 0,0 after the insets; for example, a
		// width of 100 with insets of 10 on the left and right gives a width of 80.
		bounds.bind(new ObjectBinding<Bounds>() {
			{
				super.bind(WidgetPane.this.insetsProperty(), WidgetPane.this.widthProperty(),
						WidgetPane.this.heightProperty());
			}

			protected Bounds computeBounds() {
				Insets insets = WidgetPane.this.getInsets();
				double width = WidgetPane.this.getWidth() - insets.getLeft() - insets.getRight();
				double height = WidgetPane.this.getHeight() - insets.getTop() - insets.getBottom();
				return new BoundingBox(0, 0, width, height);
			}

			@Override
			protected Bounds computeValue() {
				return computeBounds();
			}
		});
		// Request focus when this pane is pressed while unfocused.
		focusHandler = e -> {
			if (!isFocused() && isFocusTraversable()) {
				requestFocus();
			}
		};

		addEventFilter(MouseEvent.MOUSE_PRESSED, focusHandler);
		// An add change has no removed element, so firstNonNull picks whichever is present.
		widgetsListener = change -> updateFilter(MoreObjects.firstNonNull(change.getElementAdded(), change.getElementRemoved()));
		getWidgets().addListener(widgetsListener);
		filterListener = (observable, oldValue, newValue) -> {
			// Changing the filter recomputes suppression for every widget in the pane.
			for (Widget widget : getWidgets()) {
				updateFilter(widget);
			}
		};
		filterProperty().addListener(filterListener);

		addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
	}

	private void unregisterListeners() {
		bounds.unbind();
		removeEventFilter(MouseEvent.MOUSE_PRESSED, focusHandler);
		getWidgets().removeListener(widgetsListener);
		filterProperty().removeListener(filterListener);
		removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();

		Insets insets = this.getInsets();

		frontLayer.setLayoutX(insets.getLeft());
		frontLayer.setLayoutY(insets.getTop());

		// The back layer is a child of the front layer, so it already inherits the front layer's
		// offset and sits at the layer origin.
		backLayer.setLayoutX(0);
		backLayer.setLayoutY(0);

		Bounds b = this.getBounds();

		// Clip to keep the nodes from rendering outside of the foreground content.
		frontLayer.setClip(new javafx.scene.shape.Rectangle(b.getWidth(), b.getHeight()));
		backLayer.setClip(new javafx.scene.shape.Rectangle(b.getWidth(), b.getHeight()));
	}

	/**
	 * Returns an observable set of all currently displayed widgets.
	 * @return the non-null set for adding/querying for widgets.
	 */
	public final ObservableSet<Widget> getWidgets() {
		return widgetSet.getAll();
	}

	/**
	 * A read-only value to tell the drawable bounds of this pane, or
	 * when the bounds of this pane have changed.
	 * @return the non-null property telling whether or not the bounds have changed.
	 */
	public final ReadOnlyObjectProperty<Bounds> boundsProperty() {
		return bounds.getReadOnlyProperty();
	}

	/**
	 * A read-only value to determine the drawable bounds of this pane.
	 * @return the drawable bounds.
	 */
	public final Bounds getBounds() {
		return bounds.getValue();
	}

	/**
	 * Gets a filter to be applied to all widgets.
	 * Widgets that test true to this {@code Predicate}
	 * will not be rendered in this pane.
	 * @return The non-null filter property for setting what
	 * widgets should be filtered out of this pane.
	 */
	public final ObjectProperty<Predicate<Widget>> filterProperty() {
		return filter;
	}

	/**
	 * Get the filter for all widgets.
	 * Widgets that test true to this {@code Predicate}
	 * will not be rendered in this pane.
	 * @return The filter that specifies what widgets
	 * should not show in this pane. This value is only
	 * null when no filter is set.
	 */
	public final Predicate<Widget> getFilter() {
		return filter.getValue();
	}

	/**
	 * Set the filter for all widgets.
	 * Widgets that test true to this {@code Predicate}
	 * will not be rendered in this pane.
	 * @param tester The filter to apply, or null to clear
	 * any previous ones.
	 */
	public final void setFilter(Predicate<Widget> tester) {
		this.filter.set(tester);
	}

	// Suppresses the widget if it is in this pane and matches this pane's filter.
	private void updateFilter(Widget w) {
		// The reason is tied to this pane's hash, so filters of different panes do not clear each
		// other's suppression.
		String reason = "widget-filter-" + this.hashCode();
		// During removal getPane may still return this pane, because widget membership and scene
		// parenting are updated separately.
		if ((w.getPane() == this)) {
			//this is the pane we care about.
			if((getFilter() != null)) {
				//there is an active filter.
				w.setSuppressed(getFilter().test(w), reason);
			} else {
				//remove the filter.
				w.setSuppressed(false, reason);
			}
		} else {
			//don't care about this widget.
			w.setSuppressed(false, reason);
		}
	}

	/**
	 * Listens for contextMenu this pane is to show when the user requests it.
	 * @return The property to handle contextMenu.
	 */
	public final ObjectProperty<ContextMenu> contextMenuProperty() {
		if (contextMenu == null) {
			contextMenu = new SimpleObjectProperty<>();
		}
		return contextMenu;
	}

	/**
	 * Sets the contextMenu to be displayed for this pane.
	 * @param contextMenu The contextMenu to set this pane's context menu to.
	 */
	public final void setContextMenu(ContextMenu contextMenu) {
		this.contextMenuProperty().setValue(contextMenu);
	}

	/**
	 * Returns the contextMenu of this pane.
	 * @return The context menu that will be showed by this pane.
	 */
	public final ContextMenu getContextMenu() {
		return contextMenu == null ? null : contextMenu.getValue();
	}

	/**
	 * Gets the first visible widget, in the iteration order of
	 * {@link #getWidgets()}, that contains a point.
	 * @param p The point to check for which widget is located at.
	 * @param ignoreMouseTransparent Whether to ignore widgets with mouse-transparent property is set
	 * @return The single widget that contains this point,
	 * or null if no widget contains the point.
	 */
	public final Widget widgetAt(Point2D p, boolean ignoreMouseTransparent) {
		// Iteration follows the observable set's order, not the z-order, so overlapping widgets
		// are not resolved by which one is on top.
		for (Widget widget : getWidgets()) {
			if (!ignoreMouseTransparent || !widget.isMouseTransparent()) {
				if (widget.isVisible() && widget.contains(p)) {
					return widget;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the widget at the location of a {@link MouseEvent}
	 * by normalizing the event to the pane
	 * @param mouseEvent The mouse event with desired
	 * point on the visible display.
	 * @param ignoreMouseTransparent Whether to ignore widgets with mouse-transparent property is set
	 * @return The widget as denoted by {@link #widgetAt(Point2D, boolean)}, or
	 * {@code null} if no widget is at this point.
	 */
	public final Widget widgetAt(MouseEvent mouseEvent, boolean ignoreMouseTransparent) {
		MouseEvent e = retarget(mouseEvent);
		Point2D p = new Point2D(e.getX(), e.getY());
		return widgetAt(p, ignoreMouseTransparent);
	}

	/**
	 * Normalizes a mouse-event to this widget-pane. The event is returned as it is if its
	 * target is this pane or one of its layers, otherwise it is retargeted to this pane.
	 * @param mouseEvent The mouse-event to perhaps retarget.
	 * @return The event, retargeted.
	 */
	public final MouseEvent retarget(MouseEvent mouseEvent) {
		MouseEvent e = mouseEvent;
		// Events already targeted at the pane or a layer keep their coordinates.
		if (e.getTarget() != this && e.getTarget() != frontLayer && e.getTarget() != backLayer) {
			// Redirect the event to this pane if its target is not this pane or one of the layers.
			e = mouseEvent.copyFor(mouseEvent.getSource(), this);
		}
		return e;
	}

	@Deprecated
	@Override
	protected final ObservableList<Node> getChildren() {
		return super.getChildren();
	}

	@Deprecated
	@Override
	public final ObservableList<Node> getChildrenUnmodifiable() {
		return super.getChildrenUnmodifiable();
	}

	/**
	 * Sets the Z-Order for the given widget.
	 * @param widget The widget to set a new Z-Order on.
	 * @param order The z-order to set for the child, or {@code null} to remove it. Normal widgets are at a
     * Z-Order of 0 and greater numbers are rendered in view on top.
	 */
	public static final void setZOrder(Widget widget, Integer order) {
		ZOrderLayer.setZOrder(widget, order);
	}

	/**
	 * Gets the z-order of the given widget, if set by
	 * a call to {@link WidgetPane#setZOrder(Widget, Integer)}. Normal widgets are at a
	 * Z-Order of 0 and greater numbers are rendered in view on top.
	 * @param widget The child to get a Z-Order from, cannot be null.
	 * @return The z-order set for the widget,
     * or {@code null} if none is set.
	 */
	public static final Integer getZOrder(Widget widget) {
		return ZOrderLayer.getZOrder(widget);
	}

	/**
	 * Find a widget by traversing parents until a widget or panel is reached.
	 * @param node The node to start from.
	 * @return The {@link Widget} or {@code null} if a widget does
	 * not exist before another panel is reached.
	 */
	public static final Widget widgetOf(Node node) {
		Widget widget = null;
		// The walk stops at the first WidgetPane, so it never returns a widget from an outer pane.
		while (node != null && widget == null) {
			if (node instanceof Widget) {
				widget = (Widget) node;
			} else if (node instanceof WidgetPane) {
				// From a parent pane.
				break;
			}
			node = node.getParent();
		}
		return widget;
	}

	private static final class WidgetPaneContextMenuHandler implements EventHandler<ContextMenuEvent> {
		@Override
		public void handle(ContextMenuEvent e) {
			if (e.getSource() instanceof WidgetPane) {
				WidgetPane pane = (WidgetPane) e.getSource();
				if (pane.getContextMenu() != null) {
					pane.getContextMenu().show(pane, e.getScreenX(), e.getScreenY());
					// This consumes only when a menu is shown, unlike the widget handler.
					e.consume();
				}
			}
		}

	}
}
