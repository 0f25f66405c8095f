/*
 * A background task whose run calls the base run and then undo on the canvas's zoom model.
 */
package bratenia.ccma.core.view.graph.zoom.action;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Returns the chart to the previous zoom of its zoom history.
 */
public final class UndoZoomAction extends BackgroundTask<Void> {

    private final GraphCanvas canvas;

    public UndoZoomAction(GraphCanvas canvas) {
        super(true, false);
        // A null canvas fails at construction, not later when the task runs.
        Preconditions.checkNotNull(canvas);
        this.canvas = canvas;
    }

    @Override
    public void run() {
        super.run();
        canvas.getZoomModel().undo();
    }
}
