package bratenia.ccma.processor;

import bratenia.ccma.dualist.StatusPanel;

import com.google.common.base.Preconditions;

/**
 * The status bar at the bottom of the processor window. The processor's tools report their
 * results and warnings here; the module hands it out as its status bar.
 */
public final class DocumentPane extends StatusPanel {

    DocumentPane(final ProcessorModule processor) {
        // The processor is only checked, not kept.
        Preconditions.checkNotNull(processor);
    }

    /**
     * Empties the bar when the window is torn down.
     */
    public void dispose() {
        clear();
    }
}
