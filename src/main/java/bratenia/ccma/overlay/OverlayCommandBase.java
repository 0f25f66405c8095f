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
        FxThread.runNowOrWait(() -> component.getOverlayLineManager().setWaiting(b, "changing-overlays"));
    }

    protected OverlayLineManager getLineManager() { return component.getOverlayLineManager(); }

    protected Component getComponent() { return component; }

    private final Component component;
    private Object savedSelection = null;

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

    /** Saves the current selection information for later use by {@link #restoreSelection()}.
     */
    protected void saveSelection() { FxThread.runNowOrWait(() -> savedSelection = getLineManager().getZoomController().getSelection()); }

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
                ZoomController zoom = getLineManager().getZoomController();
                zoom.clearSelection();
                // Selecting the empty sample first clears any remaining selection before the saved
                // one is reapplied.
                zoom.select(PhSample.EMPTY, ZoomController.SelectionMode.NONE, false);
                zoom.select(savedSelection, ZoomController.SelectionMode.SINGLE, false);
                savedSelection = null;
                getComponent().getCanvas().refresh(true);
            });
        }
    }
}
