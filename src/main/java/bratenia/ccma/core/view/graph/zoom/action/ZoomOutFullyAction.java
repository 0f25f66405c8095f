package bratenia.ccma.core.view.graph.zoom.action;

import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Zooms the chart out to the whole spectrum, as one entry of the zoom history.
 */
public final class ZoomOutFullyAction extends BackgroundTask<Void> {

    private final GraphCanvas canvas;

    public ZoomOutFullyAction(GraphCanvas canvas) {
        super(true, false);
        Preconditions.checkNotNull(canvas);
        this.canvas = canvas;
    }

    @Override
    public void run() {
        super.run();
        // SINGLE mode records the jump to the full spectrum as one history entry, so Undo Zoom
        // returns to the previous view.
        canvas.getZoomModel().zoomTo(PhSample.FULL, ZoomController.ZoomMode.SINGLE, true);
    }
}
