package bratenia.ccma.customizer;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.graph.canvas.GraphStatusBar;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import javafx.scene.control.Label;

/**
 * StatusBarPresenter shows the cluster and peak counts of the current compound in the status bar.
 */
final class StatusBarPresenter extends GraphStatusBar {

    private final CustomizerController context;

    /** Label showing the cluster and peak counts */
    private final Label statusLabel = new Label();

    /** Listens for a change of the compound */
    private StateListener compoundListener;

    /** Listens for selection changes of the compound */
    private CompoundListener peakListener;

    /**
     * <code>StatusBarPresenter</code> presents status information related to the compound in model
     * @param controller the Controller of the Customizer module
     */
    StatusBarPresenter(final CustomizerController controller) {
        super(controller);
        this.context = controller;

        // Structure
        fitLabelWidth(statusLabel, CustomizerMessages.printf(CustomizerMessages.plural(CustomizerMessages.statusBarPeaksText$), 999));
        // Index 0 puts the count label before the other status nodes.
        getNodes().add(0, statusLabel);

        // Behavior
        attachListeners();
    }

    /** Clean up listeners attached to the model when removed from scene. */
    @Override
    public void dispose() {
        detachListeners();
        super.dispose();
    }

    /** Wire up the model to send updates to the view. */
    private void attachListeners() {

        // Listen for compound changes
        //
        OverlayLinesCustomizer lines = context.getDocumentStore();
        compoundListener = change -> updateClusterCounts();
        lines.addStateListener(compoundListener, OverlayLinesCustomizer.Change.COMPOUND);
        peakListener = new SelectionListenerAdapter() {

            @Override
            public void peaksChanged(final int index, final boolean selected) {
                updateClusterCounts();
            }

            @Override
            public void peakAddedOrRemoved(final int from, final int to, final boolean selected) {
                updateClusterCounts();
            }
        };
        lines.getOverlayListener().addListener(false, peakListener);
    }

    /**
     * Detach the model listeners.
     */
    private void detachListeners() {
        final OverlayLinesCustomizer lines = context.getDocumentStore();
        lines.removeStateListener(compoundListener);
        lines.getOverlayListener().removeListener(peakListener);
    }

    /**
     * Shows the number of clusters and peaks of the compound, or clears the label when there are no clusters.
     */
    private final void updateClusterCounts() {
        int numClusters = 0;
        Compound compound = context.getDocumentStore().getDataset(); // Compound may be non-existent
        if (compound != null) {
            numClusters = compound.getClusterCount();
        }
        // With no compound, or a compound with no clusters, the label is left empty and peaks are
        // not counted.
        if (numClusters == 0) {
            statusLabel.setText("");
        }
        else {
            // Singular text is used only for a count of exactly 1. For example, 2 clusters and 1
            // peak give the plural cluster text followed by the singular peak text.
            String item = CustomizerMessages.pluralize(CustomizerMessages.statusBarClustersText$, numClusters != 1);
            String text = CustomizerMessages.printf(item, numClusters);
            int numPeaks = compound.getTotalPeakCount();
            item = CustomizerMessages.pluralize(CustomizerMessages.statusBarPeaksText$, numPeaks != 1);
            text += CustomizerMessages.printf(item, numPeaks);
            statusLabel.setText(text);
        }
    }
}
