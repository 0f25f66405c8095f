package bratenia.ccma.core.view.graph.zoom.action;

import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Zooms the chart in or out by one step on one axis. Zooming in uses the zoom controller's own
 * steps (it keeps the y-range anchored at zero); zooming out widens the view by the same fraction,
 * but never beyond the whole spectrum.
 */
public final class ZoomStepAction extends BackgroundTask<Void> {

    /** The fraction of the view that one step takes away or adds. */
    private static final double STEP = 0.2;

    private final GraphCanvas canvas;
    private final boolean increase;
    private final boolean vertical;

    /**
     * @param canvas the chart's canvas
     * @param increase true to zoom in, false to zoom out
     * @param vertical true for the y axis, false for the x axis
     */
    public ZoomStepAction(GraphCanvas canvas, boolean increase, boolean vertical) {
        super(true, false);
        Preconditions.checkNotNull(canvas);
        this.canvas = canvas;
        this.increase = increase;
        this.vertical = vertical;
    }

    /** @return true if the step can be taken from the current zoom of the canvas */
    public static boolean canZoom(GraphCanvas canvas, boolean increase, boolean vertical) {
        ZoomController zoom = canvas.getZoomModel();
        if (increase) {
            return vertical ? zoom.canZoomIn(STEP) : zoom.canZoomOut(STEP);
        }
        PhSample current = zoom.getZoom();
        // Zooming out is possible until that axis already shows the whole spectrum.
        return vertical ? !current.isFullY() : !current.isFullX();
    }

    @Override
    public void run() {
        super.run();
        ZoomController zoom = canvas.getZoomModel();
        if (increase) {
            if (vertical) {
                zoom.zoomIn(STEP, ZoomController.ZoomMode.SERIAL, true);
            } else {
                zoom.zoomOut(STEP, ZoomController.ZoomMode.SERIAL, true);
            }
        } else if (!vertical) {
            // The x axis zooms out through the controller's own step.
            zoom.zoomBy(STEP, ZoomController.ZoomMode.SERIAL, true);
        } else if (canZoom(canvas, false, true)) {
            double half = STEP / 2;
            // With STEP 0.2, half is 0.1: x keeps its span (0 to 1), and y grows from -0.1 to 1.1
            // of the current view, 20% in all. Constrain then clips the result to the whole
            // spectrum.
            zoom.zoomTo(zoom.getZoom().derive(0, 1, -half, 1 + half).constrain(0, 1, 0, 1), ZoomController.ZoomMode.SERIAL, true);
        }
    }
}
