package bratenia.ccma.core.view.graph.export;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Copies a picture of the chart, as it is shown now, to the system clipboard.
 */
public final class CopyGraphToClipboardTask extends BackgroundTask<Void> {

    private final ChartContext context;

    /**
     * A null context fails here rather than later in run.
     */
    public CopyGraphToClipboardTask(ChartContext context) {
        super(true, false);
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        // Current bounds and zoom, every part of the chart, paths styled.
        final WritableImage image = context.getCanvas().snapshotChart(null, null, null, null, true, null);
        final ClipboardContent content = new ClipboardContent();
        // The image is the only content placed, and setContent replaces whatever the clipboard
        // held before.
        content.putImage(image);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
