package bratenia.ccma.ui.window;

import bratenia.utils.Geometry;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.FxThread;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Overrides the {@link Stage} to configure the parent-scene relationship that
 * exists between {@link ManagedStage}, {@link TrackingScene}, and
 * {@link OverlayPane}.
 * 
 * <p>The scene of a ManagedStage must always be a {@link TrackingScene},
 * whose root is an {@link OverlayPane}.</p>
 * 
 */
public class ManagedStage extends Stage {

    /**
     * Holds stages between shown and hidden; only changed by the window handler below.
     */
    private static ObservableSet<ManagedStage> openStages =
            FXCollections.observableSet();
    private static ObservableSet<ManagedStage> openStagesView =
            FXCollections.unmodifiableObservableSet(openStages);

    private final Object busyLock = new Object();
    private ObjectProperty<Node> contentProperty = null;

    private ChangeListener<Scene> sceneListener = null;
    private ChangeListener<Parent> rootListener = null;
    private ChangeListener<Boolean> positionListener = null;
    private EventHandler<WindowEvent> windowEventHandler = null;
    private EventHandler<MouseEvent> dragHandler = null;

    /**
     * Constructor.
     */
    public ManagedStage() {
        // Handlers are registered before setScene so the scene listener sees the first scene and
        // hooks its root.
        init();
    }

    /**
     * Constructor.
     *
     * @param style The {@link StageStyle} of the {@link ManagedStage}.
     */
    public ManagedStage(StageStyle style) {
        super(style);
        init();
    }

    /**
     * Shared initialization code.
     */
    private void init() {
        registerHandlers();

        // Use a tracking scene that is transparent
        setScene(new TrackingScene(new OverlayPane(), Color.TRANSPARENT));
    }

    /**
     * Clears the scene and content references and removes the handlers of
     * this {@link ManagedStage}. Called when the stage is hidden.
     */
    public void dispose() {
        // Clear the scene and root references
        setScene(null);
        // Setting the scene to null first lets the scene listener detach the root and position
        // listeners before the handlers go.
        setContent(null);

        // Unregister the handlers
        unregisterHandlers();
    }

    /**
     * Configure the listeners and other handlers.
     */
    private void registerHandlers() {

        // When the stage is showing, bring its owner to the front, restoring
        // the owner first on Windows if it is iconified
        windowEventHandler = (WindowEvent t) -> {
            // Owner is restored and raised before this stage shows so the new stage opens over a
            // visible owner.
            if (t.getEventType() == WindowEvent.WINDOW_SHOWING) {
                Window pWindow = getOwner();
                if (pWindow instanceof Stage) {
                    if (((Stage) pWindow).isIconified() && OperatingSystem.isWindows()) {
                        ((Stage) pWindow).setIconified(false);
                    }
                    ((Stage) pWindow).toFront();
                }
            } else if (t.getEventType() == WindowEvent.WINDOW_SHOWN) {
                openStages.add(this);

                // When the stage is shown, constrain it to the sum of all
                // available screens
                if (!isMaximized()) {
                    // Maximized stages are left as the platform placed them.
                    fitToScreen();
                }

            } else if (t.getEventType() == WindowEvent.WINDOW_HIDDEN) {
                // Wakes showAndWait callers; it is queued after dispose so isShowing is already
                // false when they recheck.
                FxThread.runLater(() -> {
                    synchronized (busyLock) {
                        busyLock.notifyAll();
                    }
                });
                openStages.remove(this);
                dispose();
            }
        };
        addEventHandler(WindowEvent.WINDOW_SHOWN, windowEventHandler);
        addEventHandler(WindowEvent.WINDOW_SHOWING, windowEventHandler);
        addEventHandler(WindowEvent.WINDOW_HIDDEN, windowEventHandler);

        // Reposition listener
        positionListener = (obs, oldVal, newVal) -> {

            // Grab the owner
            Window pWindow = getOwner();

            // If there is no owner, we can bail
            if (pWindow == null) {
                // Ownerless stages keep their position on layout.
                return;
            }

            // Grab the bounds
            Rectangle2D ownerBounds = new Rectangle2D(
                    pWindow.getX(),
                    pWindow.getY(),
                    pWindow.getWidth(),
                    pWindow.getHeight());

            // Now center the pane bounds on the owner bounds
            Rectangle2D centerBounds;
            OverlayPane root = getContentPane();
            Rectangle2D paneBounds = new Rectangle2D(
                    ownerBounds.getMinX() + (ownerBounds.getWidth() - root.getWidth()) / 2,
                    ownerBounds.getMinY() + (ownerBounds.getHeight() - root.getHeight()) / 2,
                    root.getWidth(), root.getHeight());
            // Places the stage so a rectangle of the pane's size is centered on the owner.
            centerBounds = paneBounds;
            setX(centerBounds.getMinX());
            setY(centerBounds.getMinY());
        };

        // Add listeners for changes in the scene
        rootListener = (src, oldRoot, newRoot) -> {
            checkScene();
            // Casts are safe only because TrackingScene rejects any non-OverlayPane root.
            onRootChanged((OverlayPane) oldRoot, (OverlayPane) newRoot);
        };
        sceneListener = (src, oldScene, newScene) -> {
            // Checked before the casts in onSceneChanged, which would otherwise fail with a
            // ClassCastException.
            checkScene();
            onSceneChanged(oldScene, newScene);
        };
        sceneProperty().addListener(sceneListener);

        // Create the drag handler
        dragHandler = new EventHandler<MouseEvent>() {

            // Keep track of where the drag is starting
            private double dragStartX = -1;
            // Negative coordinates mean no press seen yet, so a drag that did not start on the
            // content is ignored.
            private double dragStartY = -1;

            @Override
            public void handle(MouseEvent event) {
                onMouseEvent(event);
            }

            public void onMouseEvent(MouseEvent mouseEvent) {
                // Assumes a scene is set; after dispose the scene is null and this would throw.
                Window win = getScene().getWindow();

                // Make sure we don't have a NPE
                if (win == null) {
                    return;
                }

                // Otherwise, manage the drag
                if (mouseEvent.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    // Get the initial drag coordinates
                    dragStartX = mouseEvent.getSceneX();
                    dragStartY = mouseEvent.getSceneY();
                } else if (mouseEvent.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    // Reset the drag start coordinates
                    dragStartX = -1.0;
                    dragStartY = -1.0;
                } else if (mouseEvent.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                    // Update the window

                    // Make sure that the mouse has been pressed
                    if ((dragStartX >= 0.0) && (dragStartY >= 0)) {

                        // Update the position
                        win.setX(mouseEvent.getScreenX() - dragStartX);
                        // Keeps the pressed point under the pointer: screen position minus the
                        // press's scene offset.
                        win.setY(mouseEvent.getScreenY() - dragStartY);
                    }
                }
            }

        };
    }

    /**
     * Remove all the handlers.
     */
    private void unregisterHandlers() {
        // Remove the event handler
        removeEventHandler(WindowEvent.WINDOW_SHOWING, windowEventHandler);
        removeEventHandler(WindowEvent.WINDOW_SHOWN, windowEventHandler);
        removeEventHandler(WindowEvent.WINDOW_HIDDEN, windowEventHandler);

        // Remove the position listener
        if (getContentPane() != null) {
            // Must run while the scene is still set; after setScene(null) there is no pane to
            // detach from.
            getContentPane().layoutDoneProperty().removeListener(positionListener);
        }

        // Remove the root listener
        if (getScene() != null) {
            getScene().rootProperty().removeListener(rootListener);
        }

        // Remove the scene property
        sceneProperty().removeListener(sceneListener);

        // Clear the content
        setContent(null);
    }

    /**
     * Switches the root listener registrations to the new scene's root.
     *
     * @param oldScene The previous scene, or <tt>null</tt>.
     * @param newScene The new scene, or <tt>null</tt>.
     */
    private void onSceneChanged(Scene oldScene, Scene newScene) {

        // Remove the previous listener from the root
        OverlayPane oldPane = null;
        if (oldScene != null) {
            oldScene.rootProperty().removeListener(rootListener);
            oldPane = (OverlayPane) oldScene.getRoot();
        }

        // Register the root listener on the new scene's root
        OverlayPane newPane = null;
        if (newScene != null) {
            newScene.rootProperty().addListener(rootListener);
            newPane = (OverlayPane) newScene.getRoot();
        }

        // Update the layout done listener
        if (newPane != oldPane) {
            onRootChanged(oldPane, newPane);
        }
    }

    /**
     * Switches the layout done listener registrations to the new root.
     *
     * @param oldPane The previous root, or <tt>null</tt>.
     * @param newPane The new root, or <tt>null</tt>.
     */
    private void onRootChanged(OverlayPane oldPane, OverlayPane newPane) {
        // Remove the old layout  done listener
        if (oldPane != null) {
            oldPane.layoutDoneProperty().removeListener(positionListener);
        }

        // Add a position listener on layout changes
        if (newPane != null) {
            newPane.layoutDoneProperty().addListener(positionListener);
        }
    }

    /**
     * Verifies that the scene of the {@link Stage} is a
     * {@link TrackingScene}.
     */
    private void checkScene() {
        // Grab the current scene
        Scene s = getScene();

        // Only check if not null
        if ((s != null) && !(s instanceof TrackingScene)) {
            throw new IllegalStateException("The Scene in an " + ManagedStage.class.getSimpleName() + " must always be an "
                    + TrackingScene.class.getSimpleName() + "!");
        }
    }

    /**
     * Open this stage and wait until it is closed before returning. Primarily
     * used to implement modal dialogs.
     * 
     * <p>Must not be called on the JavaFX thread.</p>
     */
    public final void showAndWait() {
        // Pre-conditions
        FxThread.assertThread(false);

        // Show the stage
        FxThread.runNowOrWait(() -> {
            // Show runs on the FX thread and this thread waits for it before waiting on the lock.
            show();
        });

        // Wait for the stage to be closed
        synchronized (busyLock) {
            // Loops to guard against spurious wakeups; an interrupt ends the wait even if the
            // stage is still open.
            while (true) {
                try {
                    // Checked under the lock so a hide between check and wait still sends a notify
                    // that is not lost.
                    if (!isShowing()) {
                        break;
                    }
                    busyLock.wait();
                } catch (InterruptedException ex) {
                    break;  // Just get out
                }
            }
        }

        // If this is an application modal stage, push the owner to the front
        if ((getModality() == Modality.APPLICATION_MODAL) && (getOwner() != null)) {
            // Raising the owner is queued on the FX thread since this method runs off it.
            FxThread.runLater(() -> {
                Window pWin = getOwner();
                if (pWin instanceof Stage) {
                    ((Stage)pWin).toFront();
                }
            });
        }
    }

    /**
     * The overlay pane that holds this stage's content and shows auxiliary content over it.
     *
     * @see #getContentPane()
     */
    public final OverlayPane getAuxiliaryContent() {
        return getContentPane();
    }

    /**
     * Returns the {@link OverlayPane} instance that is acting as the content
     * pane for the current {@link Scene}.
     * 
     * <p>NOTE: The return value is not guaranteed to be the same {@link OverlayPane}
     * instance if this is called multiple times. These types of references
     * should be avoided.</p>
     *
     * @return <tt>null</tt> if there is no {@link Scene} or its root is not an
     *         {@link OverlayPane}, otherwise the current {@link OverlayPane}. 
     */
    public final OverlayPane getContentPane() {
        // Default to null
        OverlayPane rslt = null;

        // Grab the scene
        Scene s = getScene();

        // If the scene is not null, get the root
        if (s != null) {
            Parent root = s.getRoot();
            if (root instanceof OverlayPane) {
                rslt = (OverlayPane) root;
            }
        }

        // Null when there is no scene or its root is not an OverlayPane.
        return rslt;
    }

    /**
     * The content of this {@link ManagedStage}
     *
     * @param content The content to set.
     * @see {@link ManagedStage#contentProperty()}.
     */
    public final void setContent(Node content) {
        contentProperty().set(content);
    }

    /**
     * Gets the content of this {@link ManagedStage}
     *
     * @return The content.
     * @see {@link ManagedStage#contentProperty()}.
     */
    public final Node getContent() {
        return contentProperty().get();
    }

    /**
     * The {@link Node} by which this {@link ManagedStage} can be dragged
     * around the screen.
     *
     * @return The content property instance.
     */
    public final ObjectProperty<Node> contentProperty() {
        // Created lazily so init and dispose work before any content is set.
        if (contentProperty == null) {
            contentProperty = new SimpleObjectProperty<Node>() {

                /**
                 * Performs the updating of the content node.
                 *
                 * @param node The new content node.
                 */
                public void updateContent(Node node) {

                    // Grab the old node,
                    Node oldNode = get();

                    // Remove any handlers from the old node
                    if (oldNode != null) {
                        oldNode.removeEventHandler(MouseEvent.MOUSE_PRESSED, dragHandler);
                        oldNode.removeEventHandler(MouseEvent.MOUSE_RELEASED, dragHandler);
                        oldNode.removeEventHandler(MouseEvent.MOUSE_DRAGGED, dragHandler);
                        oldNode.setCursor(null);
                    }

                    // Add the new node, if not null
                    if ((oldNode != node) && (node != null)) {

                        // Add the event handler
                        node.addEventHandler(MouseEvent.MOUSE_PRESSED, dragHandler);
                        node.addEventHandler(MouseEvent.MOUSE_RELEASED, dragHandler);
                        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, dragHandler);
                        node.setCursor(Cursor.MOVE);
                    }

                    // Switch the value
                    super.set(node);
                }

                /**
                 * Overridden to update the content node.
                 *
                 * @param node The properties new value.
                 */
                @Override
                public void set(Node node) {
                    updateContent(node);
                }

            };
        }

        return contentProperty;
    }

    /**
     * Constrain the current stage position/size to fit within the screen.
     */
    private void fitToScreen() {

        // Default to the primary screen
        Rectangle2D sb = new Rectangle2D(getX(), getY(), getWidth(), getHeight());
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

        // Union with all the other screens
        for (Screen screen : Screen.getScreens()) {
            // Starts from the primary screen so an empty screen list still gives a bound; the
            // union covers gaps between screens.
            screenBounds = Geometry.union(screenBounds, screen.getVisualBounds());
        }

        // Now constrain
        Rectangle2D bounds = Geometry.fitWithin(sb, screenBounds);
        setX(bounds.getMinX());
        setY(bounds.getMinY());
        setWidth(bounds.getWidth());
        setHeight(bounds.getHeight());
    }

    /**
     * A read-only view of all stages that are currently shown.
     *
     * <p>Must be called from the JavaFX thread!</p>
     *
     * @return All stages that have been shown and not hidden since.
     */
    public static ObservableSet<ManagedStage> openStages() {
        // Pre-conditions
        FxThread.assertThread(true);

        // Return the results
        return openStagesView;
    }

    /**
     * Gets the currently focused {@link ManagedStage} instance, if any.
     *
     * <p>Must be called from the JavaFX thread!</p>
     * 
     * @return <tt>null</tt> if no stage has focus, otherwise the current
     *         {@link ManagedStage} instance which has focus.
     */
    public static ManagedStage focusedStage() {
        // Pre-conditions
        FxThread.assertThread(true);

        // Iterate through all the windows and return the one that is focused
        for (ManagedStage s : openStages()) {
            // Sanity check
            assert s.isShowing();

            // If it's focused, then we're done
            if (s.isFocused()) {
                // Returns the first focused stage in set order.
                return s;
            }
        }
        // return the results
        return null;
    }

    /**
     * Is this stage currently blocked by a modal dialog?
     *
     * <p>Blocked means that another open stage is application modal, or that
     * the stage owns a window modal stage, or owns a stage that is itself
     * blocked.</p>
     * 
     * <p>Must be called from the JavaFX thread!</p>
     *
     * @param target The window to test for blocked state.
     * @return true if the {@link Stage} is blocked by a modal dialog.
     */
    public static final boolean isBlocked(ManagedStage target) {
        // A null target is never blocked
        boolean blocked = false;
        if (target != null) {
            // Scan the siblings to see there is something modal
            for (ManagedStage sib : openStages()) {
                // Skip the target itself
                if (sib == target) {
                    continue;
                }

                // If application modal, then all bets are off
                if (sib.getModality() == Modality.APPLICATION_MODAL) {
                    blocked = true;
                }
                // Modal to us?
                else if (sib.getOwner() == target) {
                    // Fully modal?
                    if (sib.getModality() == Modality.WINDOW_MODAL) {
                        blocked = true;
                    } // Perhaps one of our children
                    else {
                        // A non-modal child blocks us only if it is itself blocked, checked
                        // recursively down the ownership chain.
                        blocked = isBlocked(sib);
                    }
                }

                // Terminate if blocked
                if (blocked) {
                    break;
                }
            }
        }

        return blocked;
    }
}
