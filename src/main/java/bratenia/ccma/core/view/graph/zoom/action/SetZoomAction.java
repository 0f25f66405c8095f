package bratenia.ccma.core.view.graph.zoom.action;

import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.graph.animation.ZoomDialog;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Asks the user for a zoom range in the zoom dialog and zooms the chart to it.
 */
public final class SetZoomAction extends BackgroundTask<Void> {

    private final ChartContext context;

    public SetZoomAction(ChartContext context) {
        // Blocking: the dialog waits for the user off the FX thread.
        super(false, false);
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        ZoomDialog dialog = new ZoomDialog(context);
        dialog.show();
        PhSample zoom = dialog.getResult();
        // A cancelled dialog or an empty result leaves the zoom as it is.
        if (!dialog.isCancelled() && zoom != null) {
            // This task runs off the FX thread, so the zoom model is changed through the FX
            // thread, as one history entry.
            FxThread.runNowOrWait(() -> context.getCanvas().getZoomModel().zoomTo(zoom, ZoomController.ZoomMode.SINGLE, true));
        }
    }
}
