package bratenia.ccma.module;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.Geometry;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

/**
 * Stage that stores its bounds in the preferences under a preference key and restores them when shown.
 */
public class PersistentStage extends ManagedStage {

    // Members --------------------------------------------------------------------------------------------------------

    // the default size is used if no stored size can be found; it can be changed
    // using #setDefaultSize(Dimension2D).
    public static final Dimension2D DEFAULT_SIZE = new Dimension2D(UiScale.scale(97.0), UiScale.scale(59.0));

    // size used when no bounds are stored
    private Dimension2D defaultSize = DEFAULT_SIZE;

    // if a preference-key is set then the size and location of this Stage are persisted under that key
    private String prefKey = null;

    // when true only a stored location is restored, not the size
    private boolean sizeLocked = false;

    /**
     * The callback calls saveBounds(), which writes the current bounds to the preferences.
     */
    private Callback2 boundsSaver = new Callback2() {
        @Override
        public void call() {
            saveBounds();
        }
    };

    // Listeners for saving and restoring the bounds.
    private PreferenceListener prefListener = null;
    private ChangeListener<Number> boundsChangeListener = null;
    private ChangeListener<Boolean> maximizedListener = null;
    private EventHandler<WindowEvent> showingHandler = null;
    private EventHandler<WindowEvent> hiddenHandler = null;

    // Constructors -----------------------------------------------------------------------------------------------

    public PersistentStage() {

        super();
        init();
    }

    // Lifecycle Methods ------------------------------------------------------------------------------------------------

    @Override
    public void dispose() {
        removeBoundsListeners();
        super.dispose();
    }

    // Listener Methods -------------------------------------------------------------------------------------------------

    private void init() {

        // restore the stored bounds when the stage is about to be shown
        showingHandler = event -> restoreBounds();
        // Before the stage is shown, restoreBounds() applies the stored bounds or the default
        // size.
        this.addEventHandler(WindowEvent.WINDOW_SHOWING, showingHandler);

        // save the bounds when the stage is hidden
        hiddenHandler = event -> saveBounds();
        this.addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);

        this.prefListener = key -> saveBounds();
        // The bounds are written just before the preferences are saved.
        Prefs.addListenerFor(this.prefListener, "prefs.about.to.save");

        // Any move or resize schedules a save of the bounds.
        this.boundsChangeListener = (observable, oldValue, newValue) -> boundsSaver.invoke();
        this.xProperty().addListener(boundsChangeListener);
        this.yProperty().addListener(boundsChangeListener);
        this.widthProperty().addListener(boundsChangeListener);
        this.heightProperty().addListener(boundsChangeListener);

        this.maximizedListener = (observable, oldValue, newValue) -> boundsSaver.invoke();
        this.maximizedProperty().addListener(maximizedListener);
    }

    private void removeBoundsListeners() {
        this.setOnShowing(null);

        Prefs.removeListener(this.prefListener);

        this.xProperty().removeListener(boundsChangeListener);
        this.yProperty().removeListener(boundsChangeListener);
        this.widthProperty().removeListener(boundsChangeListener);
        this.heightProperty().removeListener(boundsChangeListener);

        this.maximizedProperty().removeListener(maximizedListener);
    }

    // Resizing Methods -------------------------------------------------------------------------------------------------

    protected void saveBounds() {
        // Nothing is written without a key, while the stage is hidden, or while it is iconified.
        if (prefKey == null || !isShowing() || isIconified()) {
            return;
        }
        final Rectangle2D bounds = new Rectangle2D(getX(), getY(), getWidth(), getHeight());
        final WindowBounds windowBounds = new WindowBounds(bounds, isMaximized());
        Prefs.setValue(prefKey, windowBounds.toPrefString());
    }

    protected void restoreBounds() {
        if (!StringUtils2.isBlank(prefKey)) {
            // set the size based on the pref
            assert(defaultSize != null);
            // The bounds come from the stored value or, failing that, from the default size
            // centred on the screen, clipped to the displays.
            final WindowBounds windowBounds = computeBounds(prefKey, defaultSize);
            final Rectangle2D bounds = windowBounds.getBounds();
            if (sizeLocked) {
                // size is locked: restore only a stored location
                if (!Prefs.isUsingDefault(prefKey)) {
                    setX(bounds.getMinX());
                    setY(bounds.getMinY());
                }
            } else if (windowBounds.isMaximized()) {
                setX(bounds.getMinX());
                setY(bounds.getMinY());
                // A maximized stage gets the default size centred on screen, so that size is what
                // it returns to when un-maximized.
                setWidth(defaultSize.getWidth());
                setHeight(defaultSize.getHeight());
                centerOnScreen();
                setMaximized(true);
            } else {
                setX(bounds.getMinX());
                setY(bounds.getMinY());
                setWidth(bounds.getWidth());
                setHeight(bounds.getHeight());
                setMaximized(false);
            }
        } else if (!sizeLocked) {
            // set the size to the default
            setWidth(defaultSize.getWidth());
            setHeight(defaultSize.getHeight());
            // no stored position, so center the stage
            centerOnScreen();
        }
    }

    protected void setPrefKey(final String newPrefKey) {
        // blank keys are ignored
        if (!StringUtils2.isBlank(newPrefKey)) {
            // The key must be declared in Prefs; a blank key leaves the current key in place.
            if (!Prefs.isDeclared(newPrefKey)) {
                throw new IllegalArgumentException("invalid pref!");
            }
            this.prefKey = newPrefKey;
        }
    }

    protected void setDefaultSize(final Dimension2D newSize) {

        Dimension2D size = newSize;
        // Null, zero or negative sizes fall back to DEFAULT_SIZE.
        if (size == null || size.getHeight() <= 0.0 || size.getWidth() <= 0.0) {
            size = DEFAULT_SIZE;
        }

        this.defaultSize = size;
    }

    protected void setSizeLocked(final boolean is) {
        this.sizeLocked = is;
    }

    // Utilities for this Class -----------------------------------------------------------------------------------------

    /**
     * Find a Rectangle2D that is either:
     * <ol>
     *   <li>Remembered under the Stage's prefKey</li>
     *   <li>Of the given size, centered on the primary screen</li>
     * </ol>
     *
     * In all cases the rectangle returned is clipped to the combined space of all {@link Screen}.
     *
     * @return  the bounds and maximized state to use
     */
    private static final WindowBounds computeBounds(final String prefKey, Dimension2D size) {

        if (size == null) {
            size = DEFAULT_SIZE;
        }

        WindowBounds windowBounds = null;
        Rectangle2D bounds = null;
        boolean maximized = false;

        // retrieve the stored bounds
        if (prefKey != null) {
            windowBounds = WindowBounds.fromPrefString(Prefs.getString(prefKey));
        }

        bounds = (windowBounds == null) ? null : windowBounds.getBounds();
        maximized = (windowBounds == null) ? false : windowBounds.isMaximized();

        // without usable stored bounds, center the given size on the primary screen
        if (bounds == null || Geometry.isEmpty(bounds)) {
            final Rectangle2D primaryBounds = Screen.getPrimary().getVisualBounds();
            double x = primaryBounds.getMinX();
            // The size is centred only when it fits on the screen; otherwise it starts at the
            // screen edge. For example, a width of 800 on a 1920-wide screen gives x = minX + 560.
            if (primaryBounds.getWidth() > size.getWidth()) {
                x += (primaryBounds.getWidth() - size.getWidth()) / 2;
            }
            double y = primaryBounds.getMinY();
            if (primaryBounds.getHeight() > size.getHeight()) {
                y += (primaryBounds.getHeight() - size.getHeight()) / 2;
            }
            bounds = new Rectangle2D(x, y, size.getWidth(), size.getHeight());
        }

        // clip the rectangle to the union of all display bounds
        Rectangle2D unionBounds = Screen.getPrimary().getVisualBounds();
        for (final Screen screen : Screen.getScreens()) {
            // The union spans all screens, so bounds stored on a secondary display are kept.
            unionBounds = Geometry.union(new Rectangle2D[]{unionBounds, screen.getVisualBounds()});
        }
        // Clipping keeps the window within the display area; a rectangle lying wholly off-screen
        // falls back to the given size centred on the primary screen.
        Rectangle2D fitBounds = Geometry.intersection(bounds, unionBounds);
        if (fitBounds == null) {
            fitBounds = computeBounds(null, size).getBounds();
        }
        assert(fitBounds != null);

        return new WindowBounds(fitBounds, maximized);
    }

    // Data Object -------------------------------------------------------------------------------------------------------

    static final class WindowBounds {

        private final boolean maximized;
        private final Rectangle2D bounds;

        public WindowBounds(final Rectangle2D bounds, final boolean maximized) {

            Preconditions.checkNotNull(bounds);
            this.maximized = maximized;
            this.bounds = bounds;
        }

        public Rectangle2D getBounds() { return this.bounds; }

        public boolean isMaximized() { return this.maximized; }

        public String toPrefString() {
            final Rectangle2D rect = this.bounds;
            StringBuilder sb = new StringBuilder()
                .append((int) rect.getMinX())
                .append(",").append((int) rect.getMinY())
                .append(",").append((int) rect.getWidth()  / UiScale.BASE_SIZE)
                .append(",").append((int) rect.getHeight() / UiScale.BASE_SIZE)
                .append(maximized ? ",max" : "");
            return sb.toString();
        }

        @Override
        public String toString() {
            return new StringBuilder("[")
                .append(this.getClass().getSimpleName()).append(": ").append(this.bounds)
                .append(" : maximized=").append(this.maximized)
                .append("]")
                .toString();
        }

        @Override
        public boolean equals(Object that) {
            boolean isequal = false;
            if (that instanceof WindowBounds) {
                final WindowBounds thatBounds = (WindowBounds) that;
                isequal = thatBounds.bounds.equals(this.bounds) && (thatBounds.maximized == this.maximized);
            }
            return isequal;
        }

        @Override
        public int hashCode() { return this.bounds.hashCode() * (this.maximized ? 1 : 7); }

        public static WindowBounds fromPrefString(String prefString) {
            Preconditions.checkNotNull(prefString);

            Rectangle2D bounds = null;
            boolean maximized = false;

            // format: x,y,width,height[,max]
            final String[] pieces = prefString.split(",");

            try {
                // Only 4 or 5 pieces are accepted; any other count yields null.
                if ((pieces.length == 4) || (pieces.length == 5)) {
                    final double x = Double.parseDouble(pieces[0]);
                    final double y = Double.parseDouble(pieces[1]);
                    final double width  = UiScale.scale(Double.parseDouble(pieces[2]));
                    final double height = UiScale.scale(Double.parseDouble(pieces[3]));
                    bounds = new Rectangle2D(x, y, width, height);

                    if (pieces.length == 5) {
                        // A fifth piece other than "max" rejects the whole value.
                        if ("max".equals(pieces[4].trim())) {
                            maximized = true;
                        } else {  // maximized tag is malformed
                            bounds = null;
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                // Non-numeric pieces yield null, and computeBounds() then falls back to centring
                // the default size.
                bounds = null;
            }

            if (bounds == null) {
                return null;
            }
            return new WindowBounds(bounds, maximized);
        }
    }
}
