/*
 * Keeps the store's selected lines and peaks pointing at the same data when peaks or clusters are
 * inserted or removed, by rewriting the (cluster, peak) indices held in the selection. Each
 * callback copies the selection into a TreeSet, removes the affected range, re-adds the moved
 * entries with one index shifted by one, and writes the result back to the store.
 * checkSelectionSanity then throws IllegalStateException if any selected line or peak is invalid
 * for the current dataset. The listener is registered by the constructor and removed by dispose.
 */
package bratenia.ccma.ui.selection;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class SelectionShiftTracker {

    private       CompoundListener selectionListener;
    private final CustomizerController  app;

    public SelectionShiftTracker(final CustomizerController app) {
        Preconditions.checkNotNull(app);
        this.app = app;
        attach();
    }

    /************************************************************************************
     * Public Methods
     ************************************************************************************/

    /** Releases all resources */
    public void dispose() {
        detach();
    }

    /************************************************************************************
     * Private Methods
     ************************************************************************************/

    private void attach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();

        selectionListener = new SelectionListenerAdapter() {

            /** {@inheritDoc} */
            @Override
            public void peakAddedOrRemoved(
                    final int     index,
                    final int     offset,
                    final boolean shift) {

                final Compound compound = customizer.getDataset();

                // When shift is true, a peak was inserted at offset in cluster index. Selected
                // peaks from offset onward in that cluster move up one: {(2,1),(2,3)} becomes
                // {(2,2),(2,4)}. If offset is the cluster's last peak index, the selection is left
                // as it is.
                if (shift) {
                    if (offset < compound.getPeakCount(index) - 1) {
                        final SortedSet<CellIndex> peaks = new TreeSet<>(customizer.getSelectedClusters());
                        final CellIndex        first = new CellIndex(index, offset);
                        // The range runs from (index, offset) up to, but not including, (index +
                        // 1, 0). It is copied because subSet is a live view of peaks, and
                        // removeAll below would otherwise empty it.
                        final Set<CellIndex>   slice = new HashSet<>(peaks.subSet(first, new CellIndex(index + 1, 0)));

                        // All old entries are removed before the shifted ones are added, so moving
                        // (2,1) to (2,2) cannot clash with the (2,2) that is itself still waiting
                        // to move.
                        peaks.removeAll(slice);
                        for (final CellIndex old : slice) {
                            peaks.add(new CellIndex(old.getClusterIndex(), old.getPeakIndex() + 1));
                        }
                        customizer.setSelectedClusters(peaks);
                    }
                } else {
                    // When shift is false, the peak at offset was removed. Its own selection is
                    // dropped and later selected peaks in the same cluster move down one:
                    // {(2,1),(2,3)} becomes {(2,2)}.
                    final SortedSet<CellIndex> peaks = new TreeSet<>(customizer.getSelectedClusters());
                    final CellIndex        first = new CellIndex(index, offset);
                    final SortedSet<CellIndex> slice = new TreeSet<>(peaks.subSet(first, new CellIndex(index + 1, 0)));

                    peaks.removeAll(slice);
                    slice.remove(first);
                    for (final CellIndex old : slice) {
                        peaks.add(new CellIndex(old.getClusterIndex(), old.getPeakIndex() - 1));
                    }
                    customizer.setSelectedClusters(peaks);
                }
                checkSelectionSanity();
            }

            /** {@inheritDoc} */
            @Override
            public void peaksChanged(
                    final int     index,
                    final boolean shift) {

                final Compound compound = customizer.getDataset();

                if (shift) {
                    // When shift is true, a cluster was inserted at index. Selected peaks and line
                    // ids from that cluster onward move up by one cluster; when index is the last
                    // cluster index, nothing changes.
                    if (index < compound.getClusterCount() - 1) {
                        {
                            //  Move selected peaks from this cluster on up by one cluster
                            final SortedSet<CellIndex> peakIndexes = new TreeSet<>(customizer.getSelectedClusters());
                            Set<CellIndex> slice = new HashSet<>(peakIndexes.tailSet(new CellIndex(index, 0)));
                            peakIndexes.removeAll(slice);
                            for (final CellIndex old : slice) {
                                peakIndexes.add(new CellIndex(old.getClusterIndex() + 1, old.getPeakIndex()));
                            }
                            //  Move selected clusters from this one on up by one
                            final SortedSet<Integer> lines2Selected = new TreeSet<>(customizer.getSelectedLineIds());
                            final Integer indexWrapper = index;
                            Set<Integer> linesToChange = new HashSet<>(lines2Selected.tailSet(indexWrapper));
                            lines2Selected.removeAll(linesToChange);
                            for (final Integer old : linesToChange) {
                                lines2Selected.add(old + 1);
                            }
                            // Lines and peaks are written back in one setSelection call, so the
                            // store never holds a shifted peak set together with unshifted line
                            // ids.
                            customizer.setSelection(lines2Selected, peakIndexes);
                        }
                    }
                } else {
                    //  Cluster removed: drop its selection and move later ones down by one
                    final SortedSet<CellIndex> peakIndexes = new TreeSet<>(customizer.getSelectedClusters());
                    // Selected peaks of the removed cluster are dropped, and those in later
                    // clusters move down one cluster, so (4,2) becomes (3,2).
                    Set<CellIndex> peaksInRemovedSpectrum = new HashSet<>(peakIndexes.subSet(new CellIndex(index, 0), new CellIndex(index + 1, 0)));
                    Set<CellIndex> peaksInOlderSpectra    = new HashSet<>(peakIndexes.tailSet(new CellIndex(index + 1, 0)));

                    peakIndexes.removeAll(peaksInRemovedSpectrum);
                    peakIndexes.removeAll(peaksInOlderSpectra);
                    for (final CellIndex old : peaksInOlderSpectra) {
                        peakIndexes.add(new CellIndex(old.getClusterIndex() - 1, old.getPeakIndex()));
                    }

                    final SortedSet<Integer> lines2Selected = new TreeSet<>(customizer.getSelectedLineIds());
                    final Integer indexWrapper = index;
                    SortedSet<Integer> linesToChange = new TreeSet<>(lines2Selected.tailSet(indexWrapper));

                    lines2Selected.removeAll(linesToChange);
                    // The removed line id is dropped and higher ids are decremented: removing 3
                    // from {1,3,4} gives {1,3}.
                    linesToChange.remove(indexWrapper);
                    for (final Integer old : linesToChange) {
                        lines2Selected.add(old - 1);
                    }
                    customizer.setSelection(lines2Selected, peakIndexes);
                }
                checkSelectionSanity();
            }
        };

        customizer.getOverlayListener().addListener(true, selectionListener);
    }

    private void detach() {
        app.getDocumentStore().getOverlayListener().removeListener(selectionListener);
    }

    /**
     * ANDs validity over every selected line id and every selected peak; with no dataset, check
     * stays true and nothing is thrown.
     */
    private void checkSelectionSanity() {
        boolean check = true;
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        final Compound compound = customizer.getDataset();

        if (compound != null) {
            for (final Integer index : customizer.getSelectedLineIds()) {
                check &= compound.isValidCluster(index);
            }

            for (final CellIndex item : customizer.getSelectedClusters()) {
                check &= compound.isValidPeak(item.getClusterIndex(), item.getPeakIndex());
            }
        }
        Preconditions.checkState(check, "selection sanity check");
    }
}
