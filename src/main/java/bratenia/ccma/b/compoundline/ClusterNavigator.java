/*
 * Shows one navigator label per cluster of the document's selected compound and refreshes whenever
 * the document reports a compound, spectrum or navigator-visibility change, or the overlay
 * listener reports a peak or position change. Each refresh rebuilds the items in updateContent
 * from the compound's cluster count. Labels show either the cluster id or the formatted ppm,
 * depending on a preference, and phase-sensitive clusters are highlighted. Both checks read the
 * current compound, so they assume one is loaded. A double click selects the cluster and every
 * peak in it through the document.
 */
package bratenia.ccma.b.compoundline;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.a.c.c.valuelabel.ClusterAdapter;
import bratenia.ccma.a.c.c.valuelabel.ClusterPane;
import bratenia.ccma.a.c.c.valuelabel.ValueLabel;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

final class ClusterNavigator extends ClusterPane<Integer> {

    //
    // CONSTANTS
    //

    static final Color highlightColor = ClusterPane.HIGHLIGHT_COLOR;

    //
    // APPLICATION METHODS
    //

    public ClusterNavigator(CustomizerController window) {
        super(window);

        this.window = window;

        // Listeners are attached last, after window is set, because they reach the document store
        // through it.
        attachListeners();
    }


    private void attachListeners() {
        removeMouseHandlers();

        // Any notification, whatever its payload, only schedules a refresh; the list itself is
        // rebuilt later in updateContent.
        compoundListener = ntfr -> requestRefresh();

        OverlayLinesCustomizer doc = window.getDocumentStore();
        doc.addListener(compoundListener, OverlayLinesCustomizer.Change.COMPOUND, ChangeKind.SPECTRUM,
                OverlayLinesCustomizer.Change.SHOW_NAVIGATOR_CS);

        // Each callback ignores its arguments and only requests a refresh, because the whole
        // cluster list is rebuilt anyway.
        navigatorListener = new SelectionListenerAdapter() {
            @Override
            public void peakDataChanged() {
                requestRefresh(); // Watch for invalidation.
            }


            @Override
            public void positionChanged(int compound, int selCount) {
                requestRefresh(); // Watch for invalidation.
            }


            @Override
            public void peaksChanged(int scopeIndex, boolean selected) {
                requestRefresh(); // Watch for invalidation.
            }


            @Override
            public void peakAddedOrRemoved(int compound, int selCount,
                    boolean reconstruct) {
                requestRefresh(); // Watch for invalidation.
            }
        };

        doc.getOverlayListener().addListener(false, navigatorListener);
    }


    /**
     * Detaches the compound listener and the selection listener from the document; it runs both
     * from dispose and at the start of attachListeners.
     */
    private void removeMouseHandlers() {

        OverlayLinesCustomizer doc = window.getDocumentStore();

        // Remove the listener.
        doc.removeListener(compoundListener);

        doc.getOverlayListener().removeListener(navigatorListener);
    }


    @Override
    public void dispose() {
        removeMouseHandlers();
        super.dispose();
    }


    @Override
    protected void registerListeners() {
        super.registerListeners();

        OverlayLinesCustomizer doc = window.getDocumentStore();

        // Two separate suppression reasons: hidden while the navigator preference is off, and
        // hidden while no compound is loaded.
        setSuppressed(!doc.isShowNavigator(), "cluster-navigator-turned-off");
        setSuppressed(null == doc.getDataset(), "no-compound-loaded");
    }


    @Override
    protected String formatLabel(ClusterAdapter<Integer> clusterAdapter, String formattedPpm) {
        String output;

        // With no adapter the label falls back to the compound's name, or null when no compound is
        // loaded.
        if (null == clusterAdapter) {
            OverlayLinesCustomizer doc = window.getDocumentStore();
            Compound compound = doc.getDataset();
            output = (null == compound) ? null : compound.getName();
        } else {
            // When ids are shown, the singular message is filled with the cluster index; otherwise
            // the plural message is filled with formattedPpm. Phase sensitivity only picks which
            // of the two message families is used.
            boolean showClusterIds = Prefs.getBoolean("platform.clusterids.show");

            int clusterIdx = clusterAdapter.getClusterId();
            boolean phSen = isPhaseSensitive(clusterAdapter);

            if (phSen) {
                if (showClusterIds) {
                    // Look it up by cluster ID.
                    output = CustomizerMessages.printf(
                            CustomizerMessages.singular(CustomizerMessages.clusterNavPhSensitiveText$), clusterIdx);
                } else {
                    output = CustomizerMessages.printf(
                            CustomizerMessages.plural(CustomizerMessages.clusterNavPhSensitiveText$), formattedPpm);
                }
            } else {
                if (showClusterIds) {
                    // Look it up by cluster ID.
                    output = CustomizerMessages.printf(
                            CustomizerMessages.singular(CustomizerMessages.clusterNavNotPhSensitiveText$), clusterIdx);
                } else {
                    output = CustomizerMessages.printf(
                            CustomizerMessages.plural(CustomizerMessages.clusterNavNotPhSensitiveText$), formattedPpm);
                }
            }
        }
        return output;
    }


    private SortedSet<ClusterAdapter<Integer>> buildClusters(Compound compound) {

        // Returns an empty set, not null, when compound is null.
        SortedSet<ClusterAdapter<Integer>> results = Sets.newTreeSet();
        if (null != compound) {
            CompoundKey dimKeyBase = compound.getKey();
            int nClusters = compound.getClusterCount();
            for (int i = 0; i < nClusters; ++i) {
                // Indices run from 0 to count minus one, so a compound with 3 clusters yields keys
                // for 0, 1 and 2.
                ClusterKey clKey = new ClusterKey(dimKeyBase, i);
                // Each adapter reads its values back from the document's selected compound, not
                // from the compound passed in here.
                ClusterAdapter cluster = new ClusterCompoundSource(window, clKey);
                results.add(cluster);
            }
        }
        return results;
    }


    @Override
    protected void updateContent() {
        OverlayLinesCustomizer doc = window.getDocumentStore();

        Compound compound = doc.getDataset();
        Spectrum2 spec = doc.getSpectrum();
        SortedSet<ClusterAdapter<Integer>> clusters = null;
        // Clusters are built only when both a compound and a spectrum exist; otherwise the items
        // are set to null rather than to an empty set.
        if (null != compound && null != spec) {
            clusters = buildClusters(compound);
        }

        setItems(clusters);
        super.updateContent();
    }


    @Override
    protected void updateCell(ValueLabel<Integer> label, ClusterAdapter<Integer> clusterAdapter) {
        super.updateCell(label, clusterAdapter);

        // Color phase-sensitive clusters.
        boolean phSen = isPhaseSensitive(clusterAdapter);
        // Clusters that are not phase sensitive get a null highlight, which overwrites any colour
        // set by an earlier call on the same label.
        Color lblColor = phSen ? highlightColor : null;
        label.setHighlight(lblColor);
    }


    private boolean isPhaseSensitive(ClusterAdapter<Integer> ba) {
        OverlayLinesCustomizer doc = window.getDocumentStore();
        Compound cp = doc.getDataset();
        assert null != cp;

        // The assertion records that callers only reach this with a compound loaded.
        return SpectrumUtils.hasPhaseOnly(cp, ba.getClusterId());
    }


    @Override
    protected void onItemClicked(ClusterAdapter<Integer> clusterAdapter, MouseEvent me) {
        if (me.getClickCount() == 2) {
            // Get the cluster to select and the compound.
            OverlayLinesCustomizer doc = window.getDocumentStore();
            Compound currCmpd = doc.getDataset();
            assert null != currCmpd;

            // Select the cluster and all of its peaks.
            Integer selIdx = clusterAdapter.getClusterId();
            Set<Integer> clusterIndices = Sets.newHashSet();
            clusterIndices.add(selIdx);

            // The cluster id goes to setSelectedLineIds first, then the per-peak indices go to
            // setSelectedClusters.
            doc.setSelectedLineIds(clusterIndices);
            // The cast assumes the compound is a PeakClusterSet. For example, cluster 2 with 3
            // peaks gives the indices (2,0), (2,1) and (2,2).
            int pkCount = ((PeakClusterSet) currCmpd).getPeakCount(selIdx);
            Set<CellIndex> peakIndices = Sets.newHashSet();
            for (int i = 0; i < pkCount; ++i) {
                peakIndices.add(new CellIndex(selIdx, i));
            }
            doc.setSelectedClusters(peakIndices);
        }
    }


    //
    // INSTANCE VARIABLES
    //

    private final CustomizerController window;

    private StateListener compoundListener;
    private CompoundListener navigatorListener;

}
