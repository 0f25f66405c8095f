package bratenia.ccma.ui.window;

import bratenia.ccma.application.JavaFX;
import bratenia.ccma.application.debugkeys.DebugKeyHandler;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;
import bratenia.ccma.ui.input.KeyComboSuppressor;

import com.google.common.base.Preconditions;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.stage.Window;

/**
 * Overrides the {@link Scene} to configure the parent-scene relationship that
 * exists between {@link TrackingScene} and {@link OverlayPane}, and supply
 * additional state tracking functionality.
 * 
 */
public class TrackingScene extends Scene {

    private ReadOnlyBooleanWrapper shortcutDown = new ReadOnlyBooleanWrapper(false);
    private ReadOnlyBooleanWrapper shiftDown = new ReadOnlyBooleanWrapper(false);
    private ReadOnlyBooleanWrapper altDown = new ReadOnlyBooleanWrapper(false);
    /**
     * Unique wrapper so repeated moves over the same point, or repeated nulls while outside, fire
     * no change.
     */
    private ReadOnlyObjectWrapper<Point2D> mousePosition = new UniqueObjectWrapper<>();

    private ChangeListener<Parent> rootListener = null;
    private ChangeListener<Window> windowListener = null;
    private ChangeListener<Boolean> focusListener = null;
    private WeakChangeListener<Boolean> weakFocusListener = null;
    private KeyHandler keyFilter = null;
    private MouseHandler mouseFilter = null;

    /**
     * Constructor.
     *
     * @param root The root of the {@link TrackingScene}.
     */
    public TrackingScene(OverlayPane root) {
        super(root);
        init();
    }

    /**
     * Constructor.
     *
     * @param root The root of the {@link TrackingScene}.
     * @param paint The fill for the scene's background.
     */
    public TrackingScene(OverlayPane root, Paint paint) {
        super(root, paint);
        init();
    }

    /**
     * Shared initialization code.
     */
    private void init() {
        // Install the styling
        getStylesheets().addAll(JavaFX.getStylesheets());

        // Register listeners
        registerListeners();
    }

    /**
     * Register listeners for updating the state.
     */
    private void registerListeners() {

        // Make sure that the root is always OverlayPane
        rootListener = (src, oldRoot, newRoot) -> {
            // Throws from inside the root change, so any setRoot with a non-OverlayPane fails at
            // once.
            checkRoot();
        };
        rootProperty().addListener(rootListener);

        // Install a handler for debug key events if that is enabled
        if (ResourceUtils.isDebugMode()) {
            DebugKeyHandler.register(this);
        }

        // Install the keyboard suppression logic
        KeyComboSuppressor.install(this);

        // When the window focus disappears, be sure to turn off the modifiers
        focusListener = (src, oldFocus, newFocus) -> {
            // Focus loss clears the modifiers because the matching key release may go to another
            // window and never arrive here.
            if ((newFocus == null) || (newFocus == false)) {
                shortcutDown.set(false);
                shiftDown.set(false);
                altDown.set(false);
            }
        };
        // Weak wrapper so a window that outlives this scene does not keep the listener, and the
        // scene, reachable; the strong field keeps it alive meanwhile.
        weakFocusListener = new WeakChangeListener<>(focusListener);

        // Keep track of the current window, so we can keep its focus property
        windowListener = (src, oldWindow, newWindow) -> {
            // Moves the focus listener along with the window so only the current window's focus
            // resets the modifiers.
            if (oldWindow != null) {
                oldWindow.focusedProperty().removeListener(weakFocusListener);
            }
            if (newWindow != null) {
                newWindow.focusedProperty().addListener(weakFocusListener);
            }
        };
        windowProperty().addListener(windowListener);

        // State tracking for the modifiers
        keyFilter = (KeyEvent event) -> {
            // Taken from every press and release, so the state follows the event's own flags
            // rather than counting keys.
            shortcutDown.set(event.isShortcutDown());
            shiftDown.set(event.isShiftDown());
            altDown.set(event.isAltDown());
        };
        addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);

        // State tracking for the mouse position
        mouseFilter = (MouseEvent mouseEvent) -> {
            // Figure out the position
            Point2D pos = null;
            // Null when hidden or on exit, so getMousePosition returns null whenever the pointer
            // is not known to be over a showing scene.
            if (((getWindow() != null) && getWindow().isShowing()) &&        // Only while the window is showing
                    (mouseEvent.getEventType() != MouseEvent.MOUSE_EXITED)) {  // and the mouse has not left the scene
                // Extract out the x and y
                pos = new Point2D(mouseEvent.getSceneX(), mouseEvent.getSceneY());
            }
            mousePosition.set(pos);
        };
        addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);
    }

    /**
     * Verifies that the root of the {@link Scene} is a {@link OverlayPane}.
     */
    private void checkRoot() {
        if (!(getRoot() instanceof OverlayPane)) {
            throw new IllegalStateException("The root of an " + TrackingScene.class.getSimpleName() + " must always be a "
                    + OverlayPane.class.getSimpleName() + "!");
        }
    }

    /**
     * The read-only binding version of {@link #isShortcutDown()}.
     *
     * @return A {@link ReadOnlyBooleanProperty} representing the current state
     *         of the system-dependent shortcut key held down (typically Ctrl or
     *         Meta).
     * @see #isShortcutDown() 
     */
    public final ReadOnlyBooleanProperty shortcutDownProperty() {
        return shortcutDown.getReadOnlyProperty();
    }

    /**
     * Returns the state of the system-dependent shortcut key.
     *
     * @return True if the system-dependend shortcut key is held down
     * (i.e. control or meta).
     * @see #shortcutDownProperty()
     */
    public final boolean isShortcutDown() {
        return shortcutDownProperty().get();
    }

    /**
     * The read-only binding version of {@link #isShiftDown()}.
     *
     * @return A {@link ReadOnlyBooleanProperty} representing the current state
     *         of the Shift key.
     * @see #isShiftDown() 
     */
    public final ReadOnlyBooleanProperty shiftDownProperty() {
        return shiftDown.getReadOnlyProperty();
    }

    /**
     * Returns the state of the Shift key.
     *
     * @return True if Shift is held down.
     * @see #shiftDownProperty()
     */
    public final boolean isShiftDown() {
        return shiftDownProperty().get();
    }

    /**
     * The read-only binding version of {@link #getMousePosition()}.
     *
     * @return The position of the mouse, relative to this {@link Scene}. Will
     *         be <tt>null</tt> if the mouse is not over the scene.
     * @see #getMousePosition() 
     */
    public final ReadOnlyObjectProperty<Point2D> mousePositionProperty() {
        return mousePosition.getReadOnlyProperty();
    }

    /**
     * Returns the {@linkplain #mousePositionProperty() position} of the mouse,
     * relative to this {@link Scene}.
     *
     * @return The position of the mouse, relative to this {@link Scene}. Will
     *         be <tt>null</tt> if the mouse is not over the scene.
     * @see #mousePositionProperty() 
     */
    public final Point2D getMousePosition() {
        return mousePositionProperty().get();
    }

    /**
     * Helper to get the {@linkplain #getMousePosition() current mouse location}
     * in another {@link Node}'s coordinate system.
     *
     * @param node The {@link Node} in whose coordinate system you wish to get
     *             the mouse position.
     * @return The converted position of the mouse, relative to the specified
     *         {@link Node}. Will be <tt>null</tt> if the mouse is not over
     *         the scene.
     * @throws NullPointerException If <tt>node</tt> is <tt>null</tt>.
     * @see #getMousePosition()
     */
    public final Point2D getMousePositionIn(Node node) {
        Preconditions.checkNotNull(node);

        // Grab the position
        Point2D pos = getMousePosition();

        // If there isn't a position, just return null
        if (pos == null) {
            // Null passes through instead of being converted.
            return null;
        }

        // Otherwise, do the conversion
        return node.sceneToLocal(pos);

    }

}
