package bratenia.ccma.controls;

import bratenia.utils.fxthread.Callback2;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;

/**
 * A JavaFX ScrollPane that can automatically let its content consume all available width and/or height while the
 * content is smaller than the viewport.
 * <p>
 * </p>
 * When the scroll pane itself gains focus and there is nothing to scroll, focus is handed back to the previous focus
 * owner, or to the scene root if there was none.
 */
public class FitScrollPane extends ScrollPane {

	private SimpleBooleanProperty autoFitWidth = null;
	private SimpleBooleanProperty autoFitHeight = null;
	private final Callback2 updater = new FitUpdater();
	private InvalidationListener viewportListener;
	private WeakInvalidationListener weakViewportListener;
	private ChangeListener<Node> contentListener;
	private ChangeListener<Scene> sceneListener;
	private ChangeListener<Node> focusListener;

	public FitScrollPane() {
		init();
	}

	public FitScrollPane(Node content) {
		super(content);
		init();
	}

	private void init() {
		
		// ScrollPane should never be draggable
		
		setPannable(false);
		
		// Invalidation listener for viewport bounds: update layout.
		
		viewportListener = observable -> updater.invoke();
		// Weak wrapper used on content layout bounds, so old content never keeps this pane
		// reachable through its listener.
		weakViewportListener = new WeakInvalidationListener(viewportListener);

		// Change listener for content: replace old and new listeners.

		contentListener = (observable, oldValue, newValue) -> {
			// Moves the layout-bounds listener from the old content to the new one, so only the
			// current content is tracked.
			if (null != oldValue)
				oldValue.layoutBoundsProperty()
						.removeListener(weakViewportListener);
			if (null != newValue)
				newValue.layoutBoundsProperty()
						.addListener(weakViewportListener);
			updater.invoke();
		};
		
		// When focus moves to the scroll pane and its content fits the viewport (nothing to scroll),
		// focus goes back to the previous focus owner, or to the scene root if there was none.
		
		focusListener = (observable, oldValue, newValue) -> {
			// Only reacts when this pane itself becomes the focus owner and has content to
			// measure.
			if ((newValue == FitScrollPane.this) && (null != getContent())) {
				
				final Bounds layoutBounds = getContent().getLayoutBounds();
				
				// Content larger than the viewport on either axis means there is something to
				// scroll, so focus stays here.
				final boolean xContentSizeMismatch = layoutBounds.getWidth() > getViewportBounds().getWidth();
				final boolean yContentSizeMismatch = layoutBounds.getHeight() > getViewportBounds().getHeight();
				final boolean canScroll = xContentSizeMismatch || yContentSizeMismatch;
				
				if (!canScroll)
					if (null == oldValue)
						getScene().getRoot().requestFocus();
					else oldValue.requestFocus();
					
			}
		};

		// Automatically add focus listener to scene when scene changed

		sceneListener = new ChangeListener<Scene>() {
			// Holds the wrapper added to the current scene, so the same instance can be removed
			// when the scene changes.
			ChangeListener<Node> weakFocusListener = null;
			
			void sceneChanged(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
				
				// Remove the focus listener on the old scene, if it exists
				
				if ((null != oldValue) && (null != weakFocusListener))
					oldValue.focusOwnerProperty().removeListener(weakFocusListener);
				
				// Add the focus listener to the new scene, if it exists
				
				if (null != newValue) {					
					// A new weak wrapper per scene; the strong focusListener field keeps the
					// lambda alive while this pane lives.
					weakFocusListener = new WeakChangeListener<Node>(focusListener);
					newValue.focusOwnerProperty().addListener(weakFocusListener);
				}
				
			}
			
			@Override
			public void changed(
					final ObservableValue<? extends Scene> observable,
					final Scene oldValue,
					final Scene newValue) {
				sceneChanged(observable,oldValue,newValue);
			}
		};

		// The scene listener is installed unconditionally; the viewport and content listeners
		// depend on the auto-fit flags.
		sceneProperty().addListener(sceneListener);
	}

	public final BooleanProperty autoFitWidthProperty() {
		if (null == autoFitWidth) {
			// Created lazily; a change to the flag re-evaluates listeners and fit state at once.
			autoFitWidth = new SimpleBooleanProperty(false) {
				@Override protected void invalidated() {
					updateListeners();
					updater.invoke();
				}
			};
		}
		return autoFitWidth;
	}

	/**
	 * Reads false without creating the property when it was never requested.
	 */
	public final boolean isAutoFitWidth() { return null == autoFitWidth ? false : autoFitWidthProperty().get(); }

	public final void setAutoFitWidth(final boolean value) { autoFitWidthProperty().set(value); }

	public final BooleanProperty autoFitHeightProperty() {
		if (null == autoFitHeight) {
			autoFitHeight = new SimpleBooleanProperty(false) {
				@Override protected void invalidated() {
					updateListeners();
					updater.invoke();
				}
			};
		}
		return autoFitHeight;
	}

	public final boolean isAutoFitHeight() { return null == autoFitHeight ? false : autoFitHeightProperty().get(); }

	public final void setAutoFitHeight(final boolean value) { autoFitHeightProperty().set(value); }

	/** Fits the content to the viewport in both directions, or stops doing so. */
	public final void setFitContent(final boolean value) {
		setAutoFitWidth(value);
		setAutoFitHeight(value);
	}

	/**
	 * Removes first so repeated calls never register the same listener twice; re-adds only while
	 * either auto-fit flag is on.
	 */
	private final void updateListeners() {
		final boolean addListeners = isAutoFitHeight() || isAutoFitWidth();
		viewportBoundsProperty().removeListener(viewportListener);
		contentProperty().removeListener(contentListener);
		if (null != getContent())
			getContent().layoutBoundsProperty().removeListener(weakViewportListener);
		if (addListeners) {
			viewportBoundsProperty().addListener(viewportListener);
			contentProperty().addListener(contentListener);
			if (null != getContent())
				getContent().layoutBoundsProperty().addListener(weakViewportListener);
		}
	}

	private class FitUpdater extends Callback2 {
		
		/**
		 * Remembers the previous auto-fit state, so fit is cleared only when auto-fit turned it
		 * on, not when set manually.
		 */
		private boolean wasAutoFitWidth = false;
		private boolean wasAutoFitHeight = false;
		final FitScrollPane owner = FitScrollPane.this;
		
		private FitUpdater() {
			wasAutoFitWidth = owner.isAutoFitWidth();
			wasAutoFitHeight = owner.isAutoFitHeight();
		}

		@Override public void call() {
			
			// Width determination
			
			if (owner.isAutoFitWidth() && (null != owner.getContent())) {
				// Fits only while the content's preferred width is strictly below the viewport
				// width, e.g. 300 below 400 fits, 400 does not.
				final boolean isFitToWidth =
						owner.getContent().prefWidth(-1) <
						owner.viewportBoundsProperty().get().getWidth();
				final boolean wasFitToWidth = owner.isFitToWidth();
				owner.setFitToWidth(isFitToWidth);
				// Lays out again only when the fit state flipped, avoiding a relayout on every
				// bounds change.
				if (wasFitToWidth != isFitToWidth)
					owner.layoutChildren();
			} else if (owner.isFitToWidth() && this.wasAutoFitWidth) {
				owner.setFitToWidth(false);
			}
			
			// Height determination
			
			if (owner.isAutoFitHeight() && (null != owner.getContent())) {
				final boolean isFitToHeight =
						owner.getContent().prefHeight(-1) <
						owner.viewportBoundsProperty().get().getHeight();
				final boolean wasFitToHeight = owner.isFitToHeight();
				owner.setFitToHeight(isFitToHeight);
				if (wasFitToHeight != isFitToHeight)
					owner.layoutChildren();
			} else if (owner.isFitToHeight() && this.wasAutoFitHeight) {
				owner.setFitToHeight(false);
			}
			
			// Update fields
			
			this.wasAutoFitWidth = owner.isAutoFitWidth();
			this.wasAutoFitHeight = owner.isAutoFitHeight();
		}
		
	}

}
