package bratenia.ccma.core.view.graph.zoom.action;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Moves the chart to the zoom that the last undo of its zoom history left.
 */
public final class RedoZoomAction extends BackgroundTask<Void> {

    private final GraphCanvas canvas;

    public RedoZoomAction(GraphCanvas canvas) {
        super(true, false);
        Preconditions.checkNotNull(canvas);
        this.canvas = canvas;
    }

    @Override
    public void run() {
        super.run();
        // No check for an empty redo history here; the zoom model alone decides what a redo does
        // then.
        canvas.getZoomModel().redo();
    }
}
