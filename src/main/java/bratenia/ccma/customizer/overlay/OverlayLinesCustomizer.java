package bratenia.ccma.customizer.overlay;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.utils.range.DoubleRange;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

/**
 * <code>OverlayLinesCustomizer</code> is the document storage class for the overlay lines customizer.
 */
public final class OverlayLinesCustomizer extends SubtractionPair {

    public enum Change {
        COMPOUND,
        SELECTED_CLUSTERS_CS,
        SELECTED_PEAKS_CS,
        ADDING_MODE_CS,
        SELECTION_MODE,
        SHOW_NAVIGATOR_CS,
        FORCE_COMP_DETAILS
    }

    public enum SelectionMode2 {PEAK, CLUSTER}

    public enum LineId {
        COMP_LINE_ID, SEL_LINE_ID
    }

    private static final Compound NO_DATASET = null;
    private static final ImmutableSortedSet<Integer> EMPTY_LINE_IDS = ImmutableSortedSet.of();
    private static final ImmutableSortedSet<CellIndex> EMPTY_CLUSTERS = ImmutableSortedSet.of();

    private final OverlayListener overlayListener;

    private boolean showNavigator;
    private final SettingsPersister settings;
    private final ListenerAdapter handler = new ListenerAdapter();

    private Compound dataset = NO_DATASET;
    private SelectionMode2 selectionMode;
    private ImmutableSortedSet<Integer> selectedLineIds = EMPTY_LINE_IDS;
    private ImmutableSortedSet<CellIndex> selectedClusters = EMPTY_CLUSTERS;
    private boolean addingMode = false;

    private boolean forceCompDetails = false;

    /**
     * Creates a new empty {@code OverlayLinesCustomizer}.
     */
    public OverlayLinesCustomizer() {
        super(false, "customizer.color.overlaylines");
        selectionMode = SelectionMode2.PEAK;
        showNavigator = true;
        overlayListener = new OverlayListener(this);
        settings = new SettingsPersister();
        attachListeners();
    }

    @Override
    public void dispose() {
        setDataset((Compound) null);
        setAddingMode(false);
        detachListeners();
        overlayListener.onDispose();
        super.dispose();
    }

    @Override
    public void reset() {
        setSelectedClusters(EMPTY_CLUSTERS);
        setSelectedLineIds(EMPTY_LINE_IDS);
        setAddingMode(false);
        setDataset(NO_DATASET);
        setForceCompDetails(false);
        super.reset();
    }

    private void attachListeners() {
        settings.register();
        getOverlayListener().addListener(false, handler);
    }

    private void detachListeners() {
        settings.unregister();
        getOverlayListener().removeListener(handler);
    }

    /** Returns overlay listener for the module. */
    public OverlayListener getOverlayListener() {
        return overlayListener;
    }

    /** Returns a {@code Compound} instance. */
    public Compound getDataset() {
        return dataset;
    }

    /** Sets the compound dataset; a changed dataset clears the selection. */
    public void setDataset(final Compound dataset) {
        FxThread.runNowOrWait(() -> {
            // The change event is fired on the incoming dataset even when it equals the current
            // one.
            if (dataset != null) {
                dataset.getListeners().fireAll(CompoundListener::peakDataChanged);
            }
            if (!ObjectUtils.areEqual(dataset, OverlayLinesCustomizer.this.dataset)) {
                // The selection is cleared while the old dataset is still current, so
                // checkSelection sees an empty selection and passes.
                setSelection((Set<Integer>) null, null);
                OverlayLinesCustomizer.this.dataset = dataset;
                notifyStateChanged(Change.COMPOUND);
            }
        });
    }

    /** Returns an unmodifiable view of the set of currently selected peak IDs. */
    public SortedSet<Integer> getSelectedLineIds() {
        return selectedLineIds;
    }

    /** Sets the selected peak IDs to the specified set. */
    public void setSelectedLineIds(Set<Integer> selectedLineIds) {
        setSelection(selectedLineIds, selectedClusters);
    }

    /** Returns an unmodifiable view of the set of currently selected cluster IDs. */
    public SortedSet<CellIndex> getSelectedClusters() {
        return selectedClusters;
    }

    /** Sets the selected cluster IDs to the specified set. */
    public void setSelectedClusters(Set<CellIndex> selectedClusters) {
        setSelection(selectedLineIds, selectedClusters);
    }

    /**
     * Sets the set of selected line or peak IDs and cluster indices to the specified sets.
     * Either set can be null.
     */
    public void setSelection(Set<Integer> lineIds, Set<CellIndex> clusters) {
        FxThread.runNowOrWait(() -> {
            // Throws IllegalStateException before any field changes, so a rejected selection
            // leaves the old one in place.
            checkSelection(lineIds, clusters);
            // A null argument never equals a set, so null always counts as a change.
            boolean clusterCIsChanged =  !selectedClusters.equals(clusters);
            if (clusterCIsChanged) {
                selectedClusters = (clusters == null) ? ImmutableSortedSet.of() : ImmutableSortedSet.copyOf(clusters);
            }
            boolean lineIdsChanged = !selectedLineIds.equals(lineIds);
            if (lineIdsChanged) {
                selectedLineIds = (lineIds == null) ? ImmutableSortedSet.of() : ImmutableSortedSet.copyOf(lineIds);
            }
            // Line-id changes are announced as SELECTED_CLUSTERS_CS and cluster changes as
            // SELECTED_PEAKS_CS; listeners depend on this pairing as it stands.
            if (lineIdsChanged) {
                notifyStateChanged(Change.SELECTED_CLUSTERS_CS);
            }
            if (clusterCIsChanged) {
                notifyStateChanged(Change.SELECTED_PEAKS_CS);
            }
        });
    }

    private void checkSelection(Set<Integer> lineIds, Set<CellIndex> clusters) {
        Set<Integer> lineIdsToBeValidated = (lineIds == null) ? ImmutableSet.of() : lineIds;
        Set<CellIndex> clusterCIsToBeValidated = (clusters == null) ? ImmutableSet.of() : clusters;

        Compound data = getDataset();
        // A non-empty selection requires a dataset.
        if (data == null && (!clusterCIsToBeValidated.isEmpty() || !lineIdsToBeValidated.isEmpty())) {
            throw new IllegalStateException();
        }
        if (data != null) {
            // Every line id must name a peak and every cluster index a cluster of the current
            // dataset.
            for (Integer id : lineIdsToBeValidated) {
                if (!data.hasPeak(id)) {
                    throw new IllegalStateException();
                }
            }
            for (CellIndex ci : clusterCIsToBeValidated) {
                if (!data.hasCluster(ci)) {
                    throw new IllegalStateException();
                }
            }
        }
    }

    /** Returns whether adding mode is active. */
    public boolean isAddingMode() {
        return addingMode;
    }

    /** Sets adding mode; region mode is enabled only while adding mode is off. */
    public void setAddingMode(final boolean flag) {
        FxThread.runNowOrWait(() -> {
            if (addingMode != flag) {
                addingMode = flag;
                // Region mode is the inverse of adding mode.
                setRegionModeEnabled(!addingMode);
                notifyStateChanged(Change.ADDING_MODE_CS);
            }
        });
    }

    public SelectionMode2 getSelectionMode() {
        return selectionMode;
    }

    /** Sets the selection mode. */
    public void setLeftItem(final SelectionMode2 mode) {
        Preconditions.checkNotNull(mode);
        FxThread.runNowOrWait(() -> {
            if (selectionMode != mode) {
                selectionMode = mode;
                notifyStateChanged(Change.SELECTION_MODE);
            }
        });
    }

    /** Returns the flag that indicates whether the module should show the bottom navigator portion or not. */
    public boolean isShowNavigator() {
        return showNavigator;
    }

    /** Sets the flag that indicates whether the module should show the bottom navigator portion or not. */
    public void setShowNavigator(final boolean flag) {
        FxThread.runNowOrWait(() -> {
            if (flag != showNavigator) {
                showNavigator = flag;
                notifyStateChanged(Change.SHOW_NAVIGATOR_CS);
            }
        });
    }

    /** Returns the one and only cluster index in the collection of peaks set as {@linkplain #getSelectedClusters()
     * selected}.
     * If there are no selected clusters, or more than one cluster, or not exactly one selected line ID, or if not all
     * peaks in the selected cluster(s) are selected, then this method returns -1. */
    public int getSingleClusterIndex() {
        final Compound data = getDataset();
        if (data == null) {
            return -1;
        }
        Set<CellIndex> cis = getSelectedClusters();
        int selCount = 0;
        int clusterCount = 0;
        int clusterIndex = -1;
        // The loop stops once a second distinct cluster index is seen; indices are compared only
        // with the previous one, which works because the set is sorted.
        for (Iterator<CellIndex> i = cis.iterator(); i.hasNext() && clusterCount <= 1; ) {
            CellIndex ci = i.next();
            selCount++;
            if (clusterIndex != ci.getClusterIndex()) {
                clusterIndex = ci.getClusterIndex();
                clusterCount++;
            }
        }
        // Example: cells (3,a) and (3,b) selected, one line id, and cluster 3 holding exactly 2
        // peaks gives 3; a third peak in cluster 3 gives -1.
        if (clusterCount == 1 && getSelectedLineIds().size() == 1) {
            // Assumes every dataset here is also a PeakClusterSet; another type throws
            // ClassCastException.
            if (selCount == ((PeakClusterSet) data).getPeakCount(clusterIndex)) {
                assert clusterIndex != -1;
                return clusterIndex;
            }
        }
        return -1;
    }

    /** Sets the flag that indicates whether to show composition details or not even when no peaks are selected. */
    public void setForceCompDetails(final boolean flag) {
        FxThread.runNowOrWait(() -> {
            if (flag != forceCompDetails) {
                forceCompDetails = flag;
                notifyStateChanged(Change.FORCE_COMP_DETAILS);
            }
        });
    }

    /** Returns the flag that indicates whether to show composition details or not even when no peaks are selected. */
    public boolean isForceCompDetails() {
        return forceCompDetails;
    }

    @Override
    public SpectrumController getGraphModel() {
        return getOverlayListener();
    }

    // === Names the customizer's tasks use =============================================================================

    /** @see #getDataset() */
    public Compound getCurrentCompound() {
        return getDataset();
    }

    /** @see #getDataset() */
    public Compound getCompoundEntry() {
        return getDataset();
    }

    /** Returns the spectrum the compound is shown against; see {@link #getSpectrum()}. */
    public Spectrum2 getSettings() {
        return getSpectrum();
    }

    /** @see #getSettings() */
    public Spectrum2 getConfig() {
        return getSpectrum();
    }

    /** @see #getOverlayStore() */
    public OverlayStore overlays() {
        return getOverlayStore();
    }

    /** @see #getOverlayStore() */
    public OverlayStore getOverlays() {
        return getOverlayStore();
    }

    /** Returns the selected region in the given unit, or null; see {@link #selectedRegionIn(Unit)}. */
    public DoubleRange rangeIn(final Unit unit) {
        return selectedRegionIn(unit);
    }

    /** @see #rangeIn(Unit) */
    public DoubleRange getRangeIn(final Unit unit) {
        return selectedRegionIn(unit);
    }

    /** Returns whether the spectra are overlaid as a stack rather than shown one at a time. */
    public boolean isOverlayMode() {
        return isStacked();
    }

    /** Locks the document for the given reason; see {@link #requestLock(String)}. */
    public void acquireLock(final String reason) {
        requestLock(reason);
    }

    /** @see #setSaveNeeded(boolean) */
    public void setChanged(final boolean changed) {
        setSaveNeeded(changed);
    }

    /** @see #getFile() */
    public DocumentLocation getDocumentLocation() {
        return getFile();
    }

    /** @see #setFile(DocumentLocation) */
    public void setDocumentLocation(final DocumentLocation location) {
        setFile(location);
    }

    /**
     * Tells the views of the compound that its peaks were rewritten, and marks the document as
     * needing a save when they changed it.
     *
     * @param changed whether the compound was changed
     */
    public void refresh(final boolean changed) {
        FxThread.runNowOrWait(() -> {
            final Compound data = getDataset();
            if (data != null) {
                data.getListeners().fireAll(CompoundListener::peakDataChanged);
            }
            if (changed) {
                setSaveNeeded(true);
            }
        });
    }

    // === Listeners ===================================================================================================

    private final class ListenerAdapter extends SelectionListenerAdapter {

        @Override
        public void peakWidthChanged() {
            Compound data = getDataset();
            if (data != null) {
                data.getListeners().fireAll(CompoundListener::peakDataChanged);
            }
        }

        // an edited peak changes the compound's line, as a new peak width does

        @Override
        public void peakChanged(int peakIndex, int clusterIndex) {
            peakWidthChanged();
        }

        @Override
        public void peakShifted(int peakIndex, int clusterIndex) {
            peakWidthChanged();
        }

        // a peak or cluster added or removed is told once the other listeners have it: the cluster
        // and peak lists hold the old indices until then

        @Override
        public void peakAddedOrRemoved(int clusterIndex, int peakIndex, boolean added) {
            FxThread.runLater(this::peakWidthChanged);
        }

        @Override
        public void peaksChanged(int clusterIndex, boolean added) {
            FxThread.runLater(this::peakWidthChanged);
        }
    }

    private class SettingsPersister implements StateListener {

        public SettingsPersister() {
            // An unknown or missing preference key falls back to PPM, and likewise SI for the y
            // scale.
            Unit xScale = Unit.fromKey(Prefs.getString("customizer.xscale"));
            xScale = (xScale == null) ? Unit.PPM : xScale;
            setXScale(xScale);

            UnitSystem yScale = UnitSystem.fromKey(Prefs.getString("customizer.yscale"));
            yScale = (yScale == null) ? UnitSystem.SI : yScale;
            setYScale(yScale);

            setLeftSidebarVisible(Prefs.getBoolean("customizer.show.sidebar.left"));
            setRightSidebarVisible(Prefs.getBoolean("customizer.show.sidebar.right"));
            setShowOverview(Prefs.getBoolean("customizer.show.overview"));
            setRegionMode(false);
            setShowNavigator(Prefs.getBoolean("customizer.show.navigator"));
            setShowGridlines(Prefs.getBoolean("customizer.show.gridlines"));

            // Calls setLeftItem during construction, which needs the outer instance's fields
            // already set.
            if (Prefs.getBoolean("customizer.select.by.cluster")) {
                setLeftItem(SelectionMode2.CLUSTER);
            } else {
                setLeftItem(SelectionMode2.PEAK);
            }
        }

        public void register() {
            // Only the listed change kinds are written back to preferences by stateChanged.
            addStateListener(this, ChangeKind.XSCALE, ChangeKind.YSCALE, Change.SHOW_NAVIGATOR_CS, Change.SELECTION_MODE,
                SidebarAction.SHOW_LEFT_SIDEBAR, SidebarAction.SHOW_RIGHT_SIDEBAR, ChangeKind.SHOW_OVERVIEW,
                ChangeKind.SHOW_GRIDLINES);
        }

        public void unregister() {
            removeStateListener(this);
        }

        @Override
        public void stateChanged(Object changeType) {
            if (ChangeKind.XSCALE.equals(changeType)) {
                Unit xScale = getXScale();
                if (xScale != null) {
                    Prefs.setValue("customizer.xscale", xScale.getKey());
                }
            } else if (ChangeKind.YSCALE.equals(changeType)) {
                UnitSystem yScale = getYScale();
                if (yScale != null) {
                    Prefs.setValue("customizer.yscale", yScale.getKey());
                }
            } else if (Change.SHOW_NAVIGATOR_CS.equals(changeType)) {
                Prefs.setBoolean("customizer.show.navigator", isShowNavigator());
            } else if (Change.SELECTION_MODE.equals(changeType)) {
                Prefs.setBoolean("customizer.select.by.cluster", getSelectionMode() == SelectionMode2.CLUSTER);
            } else if (SidebarAction.SHOW_LEFT_SIDEBAR.equals(changeType)) {
                Prefs.setBoolean("customizer.show.sidebar.left", isLeftSidebarVisible());
            } else if (SidebarAction.SHOW_RIGHT_SIDEBAR.equals(changeType)) {
                Prefs.setBoolean("customizer.show.sidebar.right", isRightSidebarVisible());
            } else if (ChangeKind.SHOW_OVERVIEW.equals(changeType)) {
                Prefs.setBoolean("customizer.show.overview", isShowOverview());
            } else if (ChangeKind.SHOW_GRIDLINES.equals(changeType)) {
                Prefs.setBoolean("customizer.show.gridlines", isShowGridlines());
            }
        }
    }

}
