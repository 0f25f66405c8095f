package bratenia.ccma.overlay;

import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.overlay.stack.OverlayStackModel;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/** Base for commands that hold the overlays of a graph: the overlay store, the stack model built on
 *  it and the values kept for each overlay.
 */
public abstract class OverlayCommand extends GraphSettings
{
    /**
     * Identifies which option changed when listeners are notified by the setters below.
     */
    public enum Option { SHOW_STACK_SLIDER, AUTO_COLOR };

    /**
     * Legend key whose children are the overlay lines; identity comparison makes it distinct from
     * any other key.
     */
    public static final Object OVERLAY_CATEGORY = new Object();

    private final OverlayStore store;
    private final OverlayStackModel stackModel;
    private final OverlayValues values;
    private final String label;
    private final boolean stacked;
    private boolean stackSliderShown = false;
    private boolean autoColor = false;

    /** Creates a new instance using the parameters given.
     * @param stacked Pass true if this command is a stacked command; false means non-stacked.
     * @param label A non-null, non-empty, label to use for the user.
     * @throws IllegalArgumentException if label is blank.
     */
    public OverlayCommand(boolean stacked, String label)
    {
        // Checked before any field is set, so a blank label fails before the store and models are
        // built.
        Preconditions.checkArgument(!StringUtils2.isBlank(label));
        this.stacked = stacked;
        this.label = label;
        this.store = new OverlayStore();
        // The stack model and values are both built on the same store, so they see the same
        // overlays.
        this.stackModel = new OverlayStackModel(store);
        this.values = new OverlayValues(store);
    }

    /** Clears the overlay store, then disposes of this command.
     */
    @Override public void dispose()
    {
        // The store is cleared before the superclass disposes, while this command is still intact.
        store.clear();
        super.dispose();
    }

    /** Removes all overlays. */
    @Override public void reset()
    {
        super.reset();
        // Removal runs on the FX thread, waiting when called from elsewhere, so store listeners
        // see changes on that thread.
        FxThread.runNowOrWait(() -> getOverlayStore().removeAll());
    }

    /** Returns the stacked flag given upon construction.
     */
    public final boolean isStacked() { return stacked; }

    /** Returns the label designated for this command upon construction. */
    protected final String getLabel() { return label; }

    /** Returns true if the stack slider is to be shown; false if not.
     */
    public boolean isStackSliderShown() { return stackSliderShown; }

    /**
     * Sets whether the stack slider is shown; listeners are notified only when the value actually
     * changes, and the change is made on the FX thread.
     */
    public void setStackSlider(boolean b)
    {
        FxThread.runNowOrWait(() -> {
            if (stackSliderShown != b) {
                stackSliderShown = b;
                notifyStateChanged(Option.SHOW_STACK_SLIDER);
            }
        });
    }

    public boolean isAutoColor() { return autoColor; }

    /** Sets whether overlays are colored automatically, and notifies listeners when this changes.
     */
    public void setAutoColor(boolean b)
    {
        FxThread.runNowOrWait(() -> {
            if (b != autoColor) {
                autoColor = b;
                notifyStateChanged(Option.AUTO_COLOR);
            }
        });
    }

    /** Returns true while the chart shows a spectrum: one is loaded, with or without data (the
     * Customizer draws a new compound on a spectrum without data until one is laid under it).
     */
    public boolean isSpectrumVisible()
    {
        return getSpectrum() != null;
    }

    /** Provides access to the overlay store.
     */
    public final OverlayStore getOverlayStore()
    {
        assert store != null;
        return store;
    }

    /** Provides access to the overlay stack model.
     */
    public final OverlayStackModel getStackModel()
    {
        assert stackModel != null;
        return stackModel;
    }

    /** Provides access to the overlay values model.
     */
    public final OverlayValues getValues()
    {
        assert values != null;
        return values;
    }
}
