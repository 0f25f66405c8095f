package bratenia.ccma.widget;

import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.ActivityTracker;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Shape;

/**
 * A widget is the basic component designed for use with {@link WidgetPane}. Widgets are
 * unmanaged, mouse-transparent groups with the "widget" style class, which is also given
 * to their children.
 *<p>
 * Widgets, widget panes and controls may not be added as children of a widget.
 *<p>
 * Widgets can get their z-order using {@link WidgetPane#setZOrder(Widget, Integer)}.
 *<p>
 * WidgetPane checks {@link #pinnedProperty()} and places pinned widgets on its
 * cached background layer.
 *<p>
 * A widget is hidden while it has any suppression reason, for example one set by
 * the filter of its WidgetPane.
 */
public class Widget extends Group {

	/** The static cursor that the hand has when it needs to grab something. */
	public static final Cursor HAND_CURSOR = Cursor.HAND;
	// Handles the showing of this Widgets context menu.
	private static final EventHandler<ContextMenuEvent> contextMenuHandler = new ContextMenuHandler();
	// The WidgetPane that this Widget is in.
	private final ReadOnlyObjectWrapper<WidgetPane> pane = new ReadOnlyObjectWrapper<>();
	// The menu to display when the context menu-event occurs.
	private ObjectProperty<ContextMenu> contextMenu = null;
	// Whether this widget is placed on the pane's background layer.
	private BooleanProperty pinned = new SimpleBooleanProperty(false);
	// Tracks the reasons for which this widget is suppressed (hidden).
	private final PinnedSuppressor suppressor ;
	// A listener for the any child that is added which adds this CSS class.
	private ListChangeListener<Node> childStyleListener;

	/** Constructs a new widget displaying an empty widget. */
	public Widget() {
		this(new Node[0]);
	}

	/**
	 * Constructs a new widget displaying the specified nodes.
	 * @param nodes The nodes for this widget to display.
	 */
	public Widget(Node... nodes) {
		super();

		// The suppressor must exist before registerListeners binds visibility to it.
		suppressor  =  new PinnedSuppressor();
		getStyleClass().add("widget");
		// Disables parent layout and prevents this group from sending layout events.
		this.setAutoSizeChildren(false);
		this.setManaged(false);
		// Widgets start mouse-transparent; DragBehavior turns this off for draggable ones.
		this.setMouseTransparent(true);
		registerListeners();
		getChildren().addAll(nodes);
	}

	/**
	 * Disposes this widget. This clears all children nodes,
	 * context menu, and listeners.
	 */
	public void dispose() {
		setContextMenu((ContextMenu) null);
		getChildren().clear();
		unregisterListeners();
	}

	private void registerListeners() {
		// Get the pane that this Widget is in. If the Widget is not
		// in a pane, null will be returned.
		pane.bind(new ObjectBinding<WidgetPane>() {
			{
				// The binding depends only on the direct parent, so a move further up the ancestor
				// chain does not recompute the pane.
				super.bind(Widget.this.parentProperty()); // Invalidates when added/removed from a container.
			}

			protected WidgetPane computeWidgetPane() {
				Parent parent = getParent();
				// This finds the nearest enclosing WidgetPane, skipping intermediate layers and
				// groups; it returns null if there is none.
				while (parent != null && !(parent instanceof WidgetPane)) {
					parent = parent.getParent();
				}
				return (WidgetPane) parent;
			}

			@Override
			protected WidgetPane computeValue() {
				return computeWidgetPane();
			}
		});
		childStyleListener = c -> {
			while (c.next()) {
				c.getAddedSubList().forEach(added -> {
					// Throwing inside the list listener happens after the child has already been
					// added, so the bad child remains in the list.
					if (added instanceof Widget || added instanceof WidgetPane || added instanceof Control) {
						// Widgets, widget panes and controls may not be children of a widget.
						throw new IllegalArgumentException();
					}
					added.getStyleClass().add("widget");
				});
				// Removed children lose the "widget" class, so detached nodes do not keep widget
				// styling.
				c.getRemoved().forEach(r -> r.getStyleClass().remove("widget"));
			}
		};
		getChildren().addListener(childStyleListener);
		addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
		// Visibility is bound, so setVisible would throw while the widget is registered; use
		// setSuppressed instead.
		visibleProperty().bind(suppressor.not());
	}

	private void unregisterListeners() {
		pane.unbind();
		getChildren().removeListener(childStyleListener);
		removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
		visibleProperty().unbind();
	}

	/**
	 * A read-only property that allows listening for the current pane.
	 * @return a non-null property of this widget's {@link #getPane() pane}.
	 */
	public final ReadOnlyProperty<WidgetPane> paneProperty() {
		return pane.getReadOnlyProperty();
	}

	/**
	 * A read-only value to determine the pane
	 * this resides in, or null if not in the pane.
	 * @return the pane, or {@code null}.
	 */
	public final WidgetPane getPane() {
		return pane.get();
	}

	/**
	 * Listens for contextMenu this widget is to show when the user requests it.
	 * @return The property to handle contextMenu.
	 */
	public final ObjectProperty<ContextMenu> contextMenuProperty() {
		// The property is created lazily, and getContextMenu avoids creating it just to read null.
		if (contextMenu == null) {
			contextMenu = new SimpleObjectProperty<>();
		}
		return contextMenu;
	}

	/**
	 * Sets the contextMenu to be displayed for this Widget.
	 * @param contextMenu The contextMenu to set this Widget's context menu to.
	 */
	public final void setContextMenu(ContextMenu contextMenu) {
		this.contextMenuProperty().setValue(contextMenu);
	}

	/**
	 * Gets the contextMenu to be displayed for this Widget.
	 * @return The context menu that will be showed by this widget.
	 */
	public final ContextMenu getContextMenu() {
		return contextMenu == null ? null : contextMenu.getValue();
	}

	/**
	 * Whether this widget is pinned. A WidgetPane places pinned widgets on its
	 * cached background layer, and all other widgets on its front layer.
	 * @return The non-null property telling whether this widget is pinned.
	 */
	public final BooleanProperty pinnedProperty() {
		return pinned;
	}

	/**
	 * Tells whether or not this widget is pinned.
	 * @return {@code true} if this widget is pinned.
	 */
	public final boolean isPinned() {
		return pinnedProperty().get();
	}

	/**
	 * Sets whether or not this widget is pinned.
	 * @param pinned Whether this widget is pinned.
	 */
	public final void setPinned(boolean pinned) {
		pinnedProperty().set(pinned);
	}

	/**
	 * Retargets this mouse event to the "#content-group" node of this
	 * widget's pane, or to {@code null} if this widget is not in a pane.
	 * @param event the mouse event to normalize.
	 * @return The event, retargeted.
	 */
	public final MouseEvent retarget(MouseEvent event) {
		// The group where all content nodes go.
		WidgetPane widgetPane = getPane();
		// A null parent makes copyFor yield coordinates in scene space, so the result depends on
		// whether the widget is in a pane.
		Group parent = widgetPane == null ? null : (Group) widgetPane.lookup("#content-group");

		// Normalize the point to this widget.
		return event.copyFor(event.getSource(), parent);
	}

	/**
	 * This sets whether or not the widget should be suppressed for the given reason.
	 * This widget is only rendered while no suppression reasons are in place.
	 * @param suppressed Whether or not this should cause a suppression.
	 * @param reason The reason for this suppression. This widget will be rendered if all
	 * suppression reasons are removed.
	 * @throws IllegalArgumentException If the reason is blank.
	 */
	public final void setSuppressed(boolean suppressed, String reason) {
		// The reason is a key, so each caller needs a distinct non-blank reason; setting the same
		// reason twice is tracked once by the tracker.
		Preconditions.checkArgument(!StringUtils2.isBlank(reason));
		suppressor.setSuppressed(reason, suppressed);
	}

	/**
	 * Gets the shapes that make up this widget. Subclasses may override this.
	 * @return An immutable, non-null list of shapes; empty by default.
	 */
	public List<Shape> getClipShapes() {
		return ImmutableList.<Shape>of();
	}

	/**
	 * Gets the string representation of this widget for logging.
	 * @return The name of this widget's class.
	 */
	@Override
	public String toString() {
		String name = this.getClass().getSimpleName();
		// getSimpleName is empty for anonymous classes, which is why the placeholder is used.
		return ("[Widget: " + (StringUtils2.isBlank(name) ? "<Anonymous Class>" : name) + "]");
	}

	private static final class ContextMenuHandler implements EventHandler<ContextMenuEvent> {
		@Override
		public void handle(ContextMenuEvent e) {
			if (e.getSource() instanceof Widget) {
				Widget widget = (Widget) e.getSource();
				if (widget.getContextMenu() != null) {
					widget.getContextMenu().show(widget, e.getScreenX(), e.getScreenY());
				}
				// The event is consumed even with no menu, so a widget without a menu also blocks
				// the pane's menu.
				e.consume();
			}
		}
	}

	// Property that tells whether the widget is suppressed.
	private static final class PinnedSuppressor extends SimpleBooleanProperty {
		// The reasons that this widget should be suppressed.
		private final ActivityTracker suppressionListener;
		{
			this.suppressionListener = new ActivityTracker() {
				@Override public void onActiveChanged(boolean active) {
					PinnedSuppressor.this.setValue(active);
				}
			};
			// This seeds the value from the tracker, which starts with no reasons.
			this.setValue(suppressionListener.isActive());
		}

		public final void setSuppressed(String reason, boolean suppressed) {
			if (suppressed) {
				suppressionListener.addReason(reason);
			} else {
				suppressionListener.removeReason(reason);
			}
		}
	}
}
