package bratenia.ccma.a.c.c.cursor;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.utils.Geometry;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

/**
 * Base for cursor overlays on a graph. It places a transparent hit area over the view that receives the mouse events
 * and tracks the pointer position, clamped to the content bounds of the view.
 */
public abstract class OverlayHandle extends RefreshingGraphNode {

    /**
     * transparent rectangle that can accept mouse events; bound to the bounds of the view.
     */
    private final Rectangle hitArea = new Rectangle();

    /**
     * pointer position updated by the mouse handler, clamped to the content bounds
     */
    private final ReadOnlyObjectWrapper<Point2D> pointerPosition = new UniqueObjectWrapper<Point2D>(Point2D.ZERO) {
                                                                     // Each stored position is clamped to the view's
                                                                     // content bounds, so listeners never see a point
                                                                     // outside the plot area.
                                                                     public void normalize(Point2D p) {
                                                                         p = (p == null) ? Point2D.ZERO : p;
                                                                         super.set(Geometry.clampPoint(p, getView().getContentBounds()));
                                                                     }

                                                                     @Override
                                                                     public void set(Point2D value) {
                                                                         normalize(value);
                                                                     }
                                                                 };

    //If the overlay handle should be active
    private BooleanProperty enabled = new SimpleBooleanProperty(true);

    private MouseHandler mouseHandler;

    private StateListener spectrumListener;

    private KeyHandler escapeFilter;

    /**
     * 
     * @param host
     *        the chart context that holds the view
     */
    public OverlayHandle(ChartContext host) {
        // Runs before the overlay's own handlers are installed; dispose removes them in reverse
        // order before calling super.dispose.
        super(host, false);

        setMouseTransparent(false);

        // The hit area has to exist before the listeners, because installListeners registers
        // handlers on it.
        bindHitArea();
        installListeners();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        removeListeners();
        setEscapeAction(null);
        super.dispose();
    }

    /**
     * Registers the handlers used by this overlay.
     */
    private void installListeners() {
        mouseHandler = event -> {
            // Coordinates are read only after retargeting, so they are in this node's space.
            event = retarget(event);
            Point2D p = new Point2D(event.getX(), event.getY());

            // update pointer position, but clip to the pane bounds
            Rectangle2D rect = getPaneBounds(getPane());
            // Clamped to the pane here, and again to the content bounds when the position is
            // stored.
            if (rect != null) {
                p = Geometry.clampPoint(p, rect);
            }

            pointerPosition.set(p);
        };
        hitArea.addEventHandler(MouseEvent.MOUSE_ENTERED, mouseHandler);
        hitArea.addEventHandler(MouseEvent.MOUSE_MOVED, mouseHandler);
        hitArea.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        hitArea.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseHandler);
        // Each spectrum change from user input reruns registerListeners, which updates the
        // suppression state.
        spectrumListener = c -> registerListeners();
        getEventBus().addListener(spectrumListener, Cause.USER_INPUT, GraphSettings.ChangeKind.SPECTRUM);
    }

    /**
     * Tears down the handlers added in {@link #installListeners()}.
     */
    private void removeListeners() {
        hitArea.removeEventHandler(MouseEvent.MOUSE_ENTERED, mouseHandler);
        hitArea.removeEventHandler(MouseEvent.MOUSE_MOVED, mouseHandler);
        hitArea.removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        hitArea.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseHandler);
        getEventBus().removeListener(spectrumListener);
    }

    /**
     * Binds the hit area to the bounds of the view and adds it as an invisible child.
     */
    private void bindHitArea() {
        ReadOnlyObjectProperty<?> rectangleProperty = getView().boundsProperty();

        hitArea.xProperty().bind(Bindings.selectDouble(rectangleProperty, "minX"));
        hitArea.yProperty().bind(Bindings.selectDouble(rectangleProperty, "minY"));
        hitArea.widthProperty().bind(Bindings.selectDouble(rectangleProperty, "width"));
        hitArea.heightProperty().bind(Bindings.selectDouble(rectangleProperty, "height"));
        // Zero opacity hides the hit area but it still receives mouse events.
        hitArea.setOpacity(0.0);
        getChildren().add(hitArea);
    }

    /** {@inheritDoc} */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        GraphSettings settings = getEventBus();
        // Each flag is suppressed under its own reason, so either condition on its own suppresses
        // the overlay.
        setSuppressed(!settings.isEnabled(), "user-input-disabled");
        setSuppressed((settings.getSpectrum() == null), "no-spectrum-loaded");
    }

    /**
     * @return the property telling whether this overlay handle is active
     */
    protected final BooleanProperty activeProperty() {
        return enabled;
    }

    /**
     * Registers the given action as the 'abort' action. This makes the cursor interpret the ESC keypress.
     * 
     * @param onESC
     *        what to do if ESC is pressed. Pass {@code null} to unset the ESC action.
     */
    protected final void setEscapeAction(Runnable onESC) {
        // Removes any earlier filter first, so at most one ESC filter is ever installed on the
        // scene.
        if (escapeFilter != null) {
            getScene().removeEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
            escapeFilter = null;
        }

        if (onESC != null) {
            // A filter on the scene sees ESC before other handlers do; consuming the event stops
            // it from going further.
            escapeFilter = event -> {
                KeyCombination kc = KeyCombination.valueOf("ESC");
                if (kc.match(event)) {
                    onESC.run();
                    event.consume();
                }
            };
            getScene().addEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
        }
    }

    /**
     * @return the transparent {@code Rectangle} that receives the mouse events of this overlay
     */
    protected final Rectangle getHitArea() {
        return hitArea;
    }

    /**
     * @return the pointer position bound to mouse movements. This property is clipped to the content bounds.
     */
    protected final ReadOnlyProperty<Point2D> pointerPositionProperty() {
        return pointerPosition.getReadOnlyProperty();
    }

}
