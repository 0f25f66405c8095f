/*
 * Turns a dragged region selection into a zoom: run cancels the task when the selected region in
 * points has zero width, otherwise maps both ends to fractions of the canvas content width, clears
 * the selection and zooms the view to that span.
 */
package bratenia.ccma.a.c.c.selection;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * A background task that deselects the region and zooms to it. If the selected region is empty, the task is
 * cancelled instead.
 */
public final class SelectRegionFromDragTask extends BackgroundTask {

    private final ChartContext host;

    /**
     * Chooses the zoom mode passed to zoomTo: SINGLE when true, NONE when false.
     */
    private final boolean singleSelect;

    /**
     * Creates an instance that will zoom to the selected region.
     *
     * @param host
     * @param singleSelect
     */
    public SelectRegionFromDragTask(ChartContext host, boolean singleSelect) {
        super(true, false);
        Preconditions.checkArgument(host != null);
        this.host = host;
        this.singleSelect = singleSelect;
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(true);

        GraphCanvas view = host.getCanvas();
        GraphSettings settings = host.getSettings();
        DoubleRange selRgn = settings.selectedRegionIn(Unit.PTS);

        // A region that is still a single point, such as the zero-width range SelectRegionTool
        // sets on a press, cancels the task instead of zooming to no width.
        if (selRgn.isPoint()) {
            setCancelled(true);

        } else {
            double leftPosition = view.toBaseCoordinate(selRgn.lowerValue(), true);
            double rightPosition = view.toBaseCoordinate(selRgn.upperValue(), true);

            double width = view.getContentBounds().getWidth();
            // Fractions of the content width; for example, ends at 100 and 300 pixels on a
            // 400-pixel width give start 0.25 and end 0.75.
            double start = leftPosition / width;
            double end = rightPosition / width;

            settings.setSelectedRegion((DoubleRange) null, (Unit) null);

            // handle zoom
            ZoomController zoomHandler = view.getZoomModel();
            PhSample target = zoomHandler.getZoom().derive(start, end, 0.0, 1.0);
            zoomHandler.zoomTo(target, singleSelect ? ZoomController.ZoomMode.SINGLE : ZoomController.ZoomMode.NONE,
                    true);
        }
    }
}
