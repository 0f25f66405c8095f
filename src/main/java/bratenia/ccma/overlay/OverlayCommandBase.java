package bratenia.ccma.overlay;

import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/** Base type for commands that manage the overlays on a graph panel. This class provides the ability
 *  to capture and restore the overlay graph panel selection information when executed.
 */
abstract class OverlayCommandBase extends BackgroundTask
{
    protected boolean isStacked() { return component.getOverlayCommand().isStacked(); }

    protected void setBusy(boolean b)
    {
        // Waiting state is set on the FX thread under the key "changing-overlays".
        FxThread.runNowOrWait(() -> component.getOverlayLineManager().setLoading(b, "changing-overlays"));
    }

    protected OverlayLineManager getLineManager() { return component.getOverlayLineManager(); }

    protected Component getComponent() { return component; }

    private final Component component;
    private PhSample savedSelection = null;

    /**
     * Creates a new instance using the parameters given.
     *
     * @param component A non-null reference to the component on which this command will operate.
     * @throws NullPointerException if the parameter is null.
     */
    public OverlayCommandBase(Component component) {
        super(false, false);
        Preconditions.checkNotNull(component);
        this.component = component;
    }

    /** Saves the current view (zoom) for later use by {@link #restoreSelection()}.
     */
    protected void saveSelection() { FxThread.runNowOrWait(() -> savedSelection = getLineManager().getZoomModel().getZoom()); }

    /** Restores the selection at the time of the call to {@link #saveSelection()} on the GUI
     *  thread.
     */
    protected void restoreSelection()
    {
        if (savedSelection != null)
        {
            // Runs later on the FX thread without waiting, so the restore may happen after the
            // command returns.
            FxThread.runLater(() -> {
                ZoomController zoom = getLineManager().getZoomModel();
                zoom.clearHistory();
                // Going back to the full view first, outside the history, so the saved view is
                // reapplied as the one history entry.
                zoom.zoomTo(PhSample.FULL, ZoomController.ZoomMode.NONE, false);
                zoom.zoomTo(savedSelection, ZoomController.ZoomMode.SINGLE, false);
                savedSelection = null;
                getComponent().getCanvas().requestLayout();
            });
        }
    }
}
