package bratenia.ccma.ui.window;

import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.ActivityTracker;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Stacks the content, a dimming pane and an auxiliary content node, in that
 * order.
 * 
 * <p>While busy, the dimming pane darkens the content, the content is
 * disabled and the wait cursor is shown. This allows a simple visual cue
 * that the window is busy.</p>
 * 
 * <p>The children can only be changed through this class; direct changes
 * are rejected at runtime.</p>
 * 
 */
public final class OverlayPane extends StackPane {

    /**
     * Order in the children is always content, dimmer, auxiliary content; buildChildren defines
     * it.
     */
    private final ObjectProperty<Node> auxiliaryContent;
    private final ObjectProperty<Node> dimmer;
    private final ObjectProperty<Node> content;
    private final ReadOnlyBooleanWrapper layoutDone;
    private final ReadOnlyBooleanWrapper busy;
    private final ActivityTracker busyNotifier;

    /**
     * True only while refresh replaces the children, so the guard listener accepts that change.
     */
    private boolean rebuilding = false;
    /**
     * Weak so a focus target removed from the scene can be collected while busy.
     */
    private WeakReference<Node> restoreFocus = null;
    
    /**
     * Constructor. The content will be <tt>null</tt>.
     */
    public OverlayPane() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param content The initial content value.
     */
    public OverlayPane(Node content) {
        busyNotifier = new ActivityTracker() {

            @Override
            public void onActiveChanged(boolean newState) {
                // The busy listeners below run from this setter.
                busy.setValue(newState);
            }
        };
        this.content = new SimpleObjectProperty<Node>(content);
        dimmer = new ReadOnlyObjectWrapper<>(new Pane());
        dimmer.get().setStyle("-fx-background-color: black;");
        // Dims only where content is drawn underneath, so transparent areas stay clear.
        dimmer.get().setBlendMode(BlendMode.SRC_ATOP);
        // Lets clicks pass through the dimmer.
        dimmer.get().setMouseTransparent(true);
        this.auxiliaryContent = new SimpleObjectProperty<Node>(null);
        layoutDone = new ReadOnlyBooleanWrapper(false);
        busy = new ReadOnlyBooleanWrapper(busyNotifier.isActive());

        // Remove the background
        setBackground(new Background(new BackgroundFill(null, null, null)));

        // Configure listeners
        initListeners();
        // Builds the initial children before any listener fires.
        refresh();
    }

    /**
     * Initialize the listeners.
     */
    private void initListeners() {
        // Reset the children list any time any property is updated
        InvalidationListener resetListener = (obs) -> {
            refresh();
        };
        dimmer.addListener(resetListener);
        this.auxiliaryContent.addListener(resetListener);
        this.content.addListener(resetListener);

        // When becoming busy, store the current focus node.
        // Restore that focus when no longer busy.
        // Further, we refresh our whole state when busy changes.
        busy.addListener((obs, oldValue, newValue) -> {
            // Ignore notifications where the value did not actually change
            if (!ObjectUtils.areEqual(newValue, oldValue)) {
                // Do nothing if no content's been set yet.
                if (content.get() == null) {
                    // Without content there is nothing disabled, so focus is neither saved nor
                    // restored.
                    return;
                }

                Scene scene = getScene();
                boolean layoutDone = layoutDoneProperty().get();
                // Focus is saved only after the first layout; before that any focus owner is not
                // yet meaningful.
                if (newValue && layoutDone) {
                    restoreFocus =
                            (scene == null) ? null : new WeakReference<>(scene.getFocusOwner());
                }

                refresh();

                if (!newValue) {
                    Node toFocus =
                            (restoreFocus == null) ? null : restoreFocus.get();
                    restoreFocus = null;

                    // A saved node moved to another scene is not refocused.
                    if ((toFocus != null) && (toFocus.getScene() == scene)) {
                        toFocus.requestFocus();
                        // Request the focus again later as well
                        FxThread.runLater(toFocus::requestFocus);
                    }
                }
            }
        });

        // Ensure that the children can only be modified via this class.
        getChildren().addListener((ListChangeListener.Change<? extends Node> c) -> {
            // Compares against the expected list, so an outside change that leaves the same
            // children still passes.
            if (!rebuilding && !buildChildren().equals(getChildren())) {
                throw new IllegalStateException("ERROR: do not directly modify "
                        + "the children in a " + OverlayPane.class.getSimpleName());
            }
        });

        // Save the focus owner when becoming busy or disabled, and restore it afterwards
        ChangeListener<Boolean> focusRestorer = new ChangeListener<Boolean>() {

            private Node focusOwner = null;

            /**
             * Any time the busy or disable state of the system changes, we need
             * to make sure that the correct node has focus.
             *
             * @param src The busy or disabled property.
             * @param oldState The old state.
             * @param newState The new state.
             */
            public void onBusyChanged(ObservableValue<? extends Boolean> src, Boolean oldState, Boolean newState) {

                // Only bother when we are in a scene
                Scene s = getScene();
                if (s != null) {
                    // Based on the new state, grab, or restore focus
                    if (newState) {
                        // Separate from restoreFocus; it also covers disabling by other means.
                        focusOwner = s.getFocusOwner();
                    } else if (focusOwner != null) {
                        focusOwner.requestFocus();
                        focusOwner = null;
                    }
                }
            }

            @Override
            public void changed(ObservableValue<? extends Boolean> src, Boolean oldState, Boolean newState) {
                onBusyChanged(src, oldState, newState);
            }
        };
        busy.addListener(focusRestorer);
        disabledProperty().addListener(focusRestorer);
    }

    /**
     * Rebuild the children and update the dimming, disabled state and cursor
     * for the busy state.
     */
    private void refresh() {
        //Set a guard to avoid reentering the children listener.
        try {
            // Reset in finally so an exception here does not leave the guard open and hide later
            // direct edits.
            rebuilding = true;
            getChildren().setAll(buildChildren());
        } finally {
            rebuilding = false;
        }

        // Switch opacity for the glass pane
        boolean busyState = busy.get();
        // 0.12 opacity of black gives a light dim; 0.0 keeps the dimmer in the list but invisible.
        dimmer.get().setOpacity(busyState ? 0.12 : 0.0);

        // Disable all controls
        Node n = content.get();
        if (n != null) {
            // The content's disable state is always overwritten by the busy state, so disabling it
            // elsewhere is undone on refresh.
            n.setDisable(busyState);
        }

        // Update the cursor
        setCursor(busyState ? Cursor.WAIT : null);
    }

    /**
     * Construct the children for the {@link OverlayPane}.
     *
     * @return The new list of children.
     */
    private List<Node> buildChildren() {
        //NOTE: the children listener checks that the list returned here
        //exactly matches the children in the scene graph.
        List<Node> children = new LinkedList<Node>();

        // Add the main content first
        if (getContent() != null) {
            children.add(getContent());
        }

        // Add the dimmer pane second
        children.add(dimmer.get());

        // Add the auxiliary content last
        if (getAuxiliaryContent() != null) {
            children.add(getAuxiliaryContent());
        }

        //Return an immutable copy.
        return ImmutableList.copyOf(children);
    }

    /**
     * Overriden to update the {@link #layoutDoneProperty()} so we know when we
     * can restore the focus after this pane was put into the busy state.
     */
    @Override
    protected void layoutChildren() {
        // Do the children layout
        super.layoutChildren();

        // If we haven't alerted anyone, then update the state
        if (!layoutDone.get()) {
            // Set once and never cleared, so listeners see a single change after the first layout.
            layoutDone.set(true);
        }
    }

    /**
     * Moves the focus to the given node, or, while busy, defers that until
     * the busy state is over.
     *
     * @param newFocus The new focus owner, or <tt>null</tt> to ignore.
     */
    public final void focusOrDefer(Node newFocus) {
        // Don't even bother if we have nothing to focus
        if (newFocus == null) {
            return;
        }

        // If we are in the busy state, delay the focus shift until it is over
        if (busy.get()) {
            // A later call replaces the earlier deferred target; it is focused when busy ends.
            restoreFocus = new WeakReference<>(newFocus);
        } else {
            newFocus.requestFocus();
        }
    }

    /**
     * The content {@link Node} of the {@link OverlayPane}.
     *
     * @return The {@link Node} content.
     */
    public final Node getContent() {
        return this.content.get();
    }

    /**
     * Sets the content of the {@link OverlayPane}.
     *
     * @param content The new content {@link Node} to set.
     */
    public final void setContent(Node content) {
        this.content.set(content);
    }

    /**
     * The auxiliary {@link Node} of this {@link OverlayPane}, shown above the
     * dimming pane.
     *
     * @return The currently set auxiliary node.
     */
    public final Node getAuxiliaryContent() {
        return this.auxiliaryContent.get();
    }

    /**
     * Sets the auxiliary {@link Node} of this {@link OverlayPane}, shown above
     * the dimming pane.
     *
     * @param content The new auxiliary {@link Node}.
     */
    public final void setAuxiliaryContent(Node content) {
        this.auxiliaryContent.set(content);
    }

    /**
     * Whether the children have been laid out at least once.
     *
     * @return Has the layout been done.
     */
    public final ReadOnlyBooleanProperty layoutDoneProperty() {
        return layoutDone.getReadOnlyProperty();
    }

    /**
     * Adds or removes a reason for this {@link OverlayPane} to be busy.
     *
     * @param reason The reason that is requesting a update to the busy state.
     * @param state True to add the reason, false to remove it.
     */
    public final void updateStyleClass(String reason, boolean state) {
        if (state) {
            // Busy while at least one reason is held; a reason must be removed by the same string
            // to clear it.
            busyNotifier.addReason(reason);
        } else {
            busyNotifier.removeReason(reason);
        }
    }

    /**
     * The read-only busy state.
     *
     * @return True if the {@link Node} is busy for any reason.
     */
    public final ReadOnlyBooleanProperty busyProperty() {
        return busy.getReadOnlyProperty();
    }

}
