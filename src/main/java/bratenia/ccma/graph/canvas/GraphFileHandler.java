/*
 * Opens a document into a chart and then chooses the chart's zoom. Before opening, checkPath
 * records the current zoom range if the options ask to preserve zoom. After opening,
 * checkOpenedPath resets the zoom on the JavaFX thread. It then restores the recorded range, or
 * falls back to an auto-fitted view or the default view.
 */
package bratenia.ccma.graph.canvas;

import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.ZoomOptions;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.utils.fxthread.FxThread;

import bratenia.ccma.document.command.AutosaveModule;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public abstract class GraphFileHandler extends OpenDocumentCommand {
    private final ChartContext graph;
    private Object savedRange;

    public GraphFileHandler(ChartContext graph, ZoomOptions document) {
        // The chart context is the module that opens the document.
        super((AutosaveModule) graph, document);
        Preconditions.checkNotNull(graph);
        this.graph = graph;
    }

    /**
     * This calls the superclass getter rather than getFileSource, because the override of
     * getFileSource delegates back here and calling it would recurse without end. The cast holds
     * because the constructor passes a ZoomOptions up to the superclass.
     */
    protected ZoomOptions getFileDocument() {
        return (ZoomOptions) super.getFileSource();
    }

    @Override
    protected void checkPath(Path file) {
        super.checkPath(file);
        // The range is read while the previous content is still shown, so checkOpenedPath can
        // apply it to the new document. When preserve zoom is off, savedRange is not written here.
        if (getFileDocument().isPreserveZoom()) savedRange = graph.getCanvas().getZoomModel().getZoomRange();
    }

    @Override
    protected void checkOpenedPath(Path file) {
        super.checkOpenedPath(file);
        FxThread.runNowOrWait(() -> {
            ZoomController zoomController = graph.getCanvas().getZoomModel();
            // The history is cleared and the view reset to the full range before any zoom is
            // chosen below. The new document therefore starts from a known state, without zoom
            // steps from before the open.
            zoomController.clearHistory();
            zoomController.zoomTo(PhSample.FULL, ZoomController.ZoomMode.NONE, false);

            if (savedRange != null) {
                zoomController.zoomToRange(savedRange, ZoomController.ZoomMode.SINGLE, true);
            } else {
                boolean autoZoomOnOpen = Prefs.getBoolean("platform.graphs.autozoom.on.open");
                if (autoZoomOnOpen) {
                    // Measure the fitted range, restore the full range, then apply the fit as an action
                    zoomController.zoomToDefault(ZoomController.ZoomMode.NONE, false);
                    PhSample range = zoomController.getZoom();
                    zoomController.zoomTo(PhSample.FULL, ZoomController.ZoomMode.NONE, false);
                    graph.execute(new AutoZoomAction(graph, range));
                } else {
                    zoomController.zoomToDefault(ZoomController.ZoomMode.SINGLE, true);
                }
            }
        });
    }

    @Override
    protected BaseOptions getFileSource() {
        return getFileDocument();
    }
}
