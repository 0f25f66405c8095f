package bratenia.ccma.customizer;

import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlay.OverlayRefresher;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;

/**
 * NOTE: This class must be disposed to prevent memory leaks.
 */
final class PeakSelectionRefresher extends OverlayRefresher {
    /**
     * Both listeners are kept in fields so the same instances can be removed in removeListeners.
     */
    private StateListener selectionListener = null;
    private CompoundListener peakListener = null;

    /**
     * Creates an PeakSelectionRefresher.
     * NOTE: When finished, callers must call dispose to remove the event handlers.
     *
     * @param controller - The customizer controller.
     */
    public PeakSelectionRefresher(CustomizerController controller) {
        super(controller);
        addListeners();
    }

    /**
     * Clears all event handlers.
     * NOTE: This must be called prior to discarding an PeakSelectionRefresher, or memory leaks will occur.
     */
    @Override
    public void dispose() {
        // Listeners are removed before the superclass clears, while getOverlay still returns the
        // overlay they were added to.
        removeListeners();
        super.dispose();
    }

    /**
     * Causes the track to observe selection mode and peak selection changes.
     */
    private void addListeners() {
        OverlayLinesCustomizer overlay = (OverlayLinesCustomizer)getContext();

        // Compound replacement and peak or cluster selection changes each trigger a refresh.
        this.selectionListener = (s) -> updateMirror(false);
        overlay.addListener(selectionListener, Change.COMPOUND, Change.SELECTED_PEAKS_CS, Change.SELECTED_CLUSTERS_CS);

        // Every kind of change to the compound's clusters and peaks, including a change of its
        // peak data as a whole, triggers the same updateMirror(false).
        this.peakListener = new SelectionListenerAdapter() {
            @Override
            public void peaksChanged(int index, boolean selected) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void centerExpnChanged(int index) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void heightChanged(int startIndex, int endIndex) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void widthChanged(int startIndex, int endIndex) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void peakAddedOrRemoved(int index, int endIndex, boolean itemsWereAdded) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void positionChanged(int startIndex, int endIndex) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void widthExpnChanged(int index) {
                PeakSelectionRefresher.this.updateMirror(false);
            }

            @Override
            public void peakDataChanged() {
                PeakSelectionRefresher.this.updateMirror(false);
            }
        };
        overlay.getOverlayListener().addListener(false, peakListener);
    }

    /**
     * Stops observing the selection mode and peak selection.
     */
    private void removeListeners() {
        OverlayLinesCustomizer overlay = (OverlayLinesCustomizer)getContext();
        overlay.removeListener(selectionListener);
        overlay.getOverlayListener().removeListener(peakListener);
    }
}
