package bratenia.ccma.a.c.c.selection;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * A background task that gets the selected region as DoubleRange in points, deselects the region, and zooms to the
 * selected region. The region it is given to zoom to is in terms of the fractions of the current canvas width (0.0 at
 * left and 1.0 at the right).
 */
public final class SelectRegionTask extends BackgroundTask {

    protected final ChartContext mParent;

    /**
     * Creates an instance with the specified controller view.
     *
     * @param parent
     */
    public SelectRegionTask(ChartContext parent) {
        super(true, false);
        Preconditions.checkArgument(parent != null);
        mParent = parent;
    }

    @Override
    public void run() {
        super.run();

        // Must run on the FX thread because it reads and changes canvas and settings state.
        FxThread.assertThread(true);

        GraphCanvas view = mParent.getCanvas();
        GraphSettings settings = mParent.getSettings();
        DoubleRange selRgn = settings.selectedRegionIn(Unit.PTS);

        // Converts the region to fractions of the canvas width, e.g. pixels 100 and 300 on a
        // 400-wide canvas give 0.25 and 0.75.
        double leftPosition = view.toBaseCoordinate(selRgn.lowerValue(), true);
        double rightPosition = view.toBaseCoordinate(selRgn.upperValue(), true);
        double width = view.getContentBounds().getWidth();
        double start = leftPosition / width;
        double end = rightPosition / width;

        // Clears the selection before zooming.
        settings.setSelectedRegion((DoubleRange) null, (Unit) null);

        // handle zoom
        PhSample target = view.getZoomModel().getZoom().derive(start, end, 0.0, 1.0);
        mParent.execute(new AutoZoomAction(mParent, target));
    }
}
