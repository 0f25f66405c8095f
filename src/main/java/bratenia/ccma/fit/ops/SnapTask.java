/*
 * Builds and runs the undoable snap command for the profiler window, in one of two modes. Commands
 * from createFromSelection or createForRegion hold a set of cluster keys. When run, such a command
 * checks for a profiler restriction, computes factors through SnapMath.computeSnapshot, and
 * applies them on the FX thread. Applying builds a second SnapTask that holds the factors the
 * clusters had before. That inverse holds only a result map and, when run, applies it and builds
 * its own inverse, so undo and redo keep trading stored factor maps. During a run the window's key
 * combination is suppressed, and while computing, the overlay model is locked.
 */
package bratenia.ccma.fit.ops;

import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.input.KeyComboSuppressor;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class SnapTask extends BackgroundTask {
    private final ProfilerWindow profilerWindow;
    private final MetaProfile domain;
    /**
     * Clusters to snap in compute mode, or null in replay mode.
     */
    private final SortedSet<ClusterKey> selected;
    /**
     * The distinct compounds of the selected keys, or null when selected is null.
     */
    private final Set<Compound> compoundIds;
    static boolean subtract;
    /**
     * Factors to write back in replay mode; the constructor rejects an empty map.
     */
    private final Map<ClusterKey, Factor> results;
    /**
     * True when more than one cluster was selected; reportResults uses it to choose between a
     * status-bar line and a dialog.
     */
    private final boolean multiSelect;
    /**
     * The inverse command; stays null until a run actually applies factors.
     */
    private Command result = null;

    /**
     * Selected clusters win over selected compounds; only when no cluster is selected are all
     * distinct channels of each selected compound used.
     */
    public static final Command createFromSelection(final ProfilerWindow pw, boolean subtract) {
        final OverlaySettings ps = pw.getModel();
        final MetaProfile profile = ps.getMetaProfile();
        final SortedSet<ClusterKey> selected = new TreeSet<>();
        if (ps.getSelectedClusters().size() > 0) {
            selected.addAll(ps.getSelectedClusters());
            // Keys whose compound has no entry in the compound model are dropped before snapping.
            selected.removeIf(c -> ps.getCompoundModel().getEntry(c.getCluster()) == null);
            // When every selected cluster was dropped there is nothing to snap, and no command is made.
            if (selected.isEmpty()) {
                return null;
            }
        } else {
            for (final Compound ci : ps.getSelectedCompounds()) {
                final LoadedCompound compound = ps.getCompoundModel().getEntry(ci);
                if (compound == null) {
                    Log.logObject("WARNING: can't fetch " + ci + " from cache");
                    continue;
                }

                // An empty compound selection still yields a task; computeAndApply then shows the
                // no-valid-compound warning.
                selected.addAll(SpectrumUtils.distinctChannels(compound));
            }
        }
        return new SnapTask(pw, profile, selected, null, subtract, selected.size() > 1, false);
    }

    /**
     * Collects, from every compound in the table with a cache entry, the key of each cluster whose
     * range overlaps r; each entry must be a PageModel or the cast throws ClassCastException.
     */
    public static final Command createForRegion(final ProfilerWindow pw, final DoubleRange r, boolean subtract) {
        final OverlaySettings ps = pw.getModel();
        final CompoundCache cache = ps.getCompoundModel();
        final MetaProfile profile = ps.getMetaProfile();
        final SortedSet<ClusterKey> selected = new TreeSet<>();
        for (final Compound ci : pw.getCompoundTable().getCompounds()) {
            final LoadedCompound compound = cache.getEntry(ci);
            if (compound == null) {
                continue;
            }
            compound.forEachCluster(ci1 -> {

                if ( ((PageModel)compound).getClusterRange(ci1, false).overlaps(r)) {
                    selected.add(compound.getClusterKey(ci1));
                }
            });
        }
        return new SnapTask(pw, profile, selected, null, subtract, selected.size() > 1, false);
    }
    private SnapTask(final ProfilerWindow pw, MetaProfile domain,
            final SortedSet<ClusterKey> selected, final Map<ClusterKey, Factor> results,
            boolean subtract, boolean multiSelect, boolean cancelable) {
        super(false, true, cancelable);

        Preconditions.checkNotNull(pw);
        // Keeps compute mode (selected) and replay mode (results) apart; if both are null,
        // computeAndApply later fails on the null compoundIds.
        Preconditions.checkArgument(selected == null || results == null);
        Preconditions.checkArgument(results == null || results.size() > 0);

        this.profilerWindow = pw;
        this.domain = domain;
        this.selected = selected;
        this.results = results;
        this.multiSelect = multiSelect;
        this.subtract = subtract;

        if (selected != null ) {
            // Example: keys A/0, A/2 and B/1 give compoundIds {A, B}.
            HashSet<Compound> compounds = new HashSet<>();
            this.selected.forEach(key -> compounds.add(key.getCluster()));
            this.compoundIds = compounds;
        } else {
            this.compoundIds = null;
        }

        setUndoName(ProfilerMessages.autofitUndoMenuName$);
        setRedoName(ProfilerMessages.autofitRedoMenuName$);
    }


    @Override
    public void run() {
        super.run();

        if (isCancelled()) {
            return;
        }

        try {
            // The finally block below restores the key combination even if snapping throws.
            KeyComboSuppressor.suppress(profilerWindow.getProfilerState().keyHandler.getKeyCombination());

            if (this.results == null) {
                assert ! profilerWindow.getModel().getCompoundModel().isLoading();

                // The boxed Boolean from the supplier is unboxed here; when a restriction applies,
                // the task is marked cancelled and nothing is computed.
                final boolean needsProfilerRestriction = (Boolean) new FxSupplier() {
                    protected Boolean needsRestriction() {
                        return ConcentrationCommand.needsProfilerRestriction(profilerWindow, compoundIds);
                    }

                    @Override
                    protected Object compute() {
                        return needsRestriction();
                    }
                }.evaluate();

                if (needsProfilerRestriction) {
                    setCancelled(true);
                } else {
                    computeAndApply();
                }
            } else {
                // Replay mode, used when running an inverse made by a previous run.
                applyStoredResults();
            }
        } finally {
            KeyComboSuppressor.unsuppress(profilerWindow.getProfilerState().keyHandler.getKeyCombination());
        }
    }

    /**
     * Writes the stored factors into domain on the FX thread and keeps the factors they replaced
     * as the next inverse; passing !isUndo() as cancelable means undo and redo alternate which of
     * the pair may be cancelled.
     */
    private void applyStoredResults() {
        assert this.results != null;

        final OverlaySettings ps = profilerWindow.getModel();

        Preconditions.checkNotNull(ps.getSpectrum());

        FxThread.runNowOrWait(() -> {
            if (results.isEmpty()) {
                setCancelled(true);
                result = null;
            } else {
                final SortedMap<ClusterKey, Factor> removed = SnapMath.applyCompoundResults(results, domain);

                // the inverse command restores the factors the clusters had before
                result = new SnapTask(profilerWindow, domain, null, removed, subtract, false, ! isUndo());
                // Marks the overlay model modified so the change is seen as unsaved.
                ps.setChanged(true);
            }
        });
    }

    /**
     * Runs the snap off the FX thread and hands the outcome to the FX thread to apply; the early
     * return on an empty compound set leaves result null.
     */
    private void computeAndApply() {
        assert this.results == null;

        final OverlaySettings ps = profilerWindow.getModel();
        final Spectrum2 s = ps.getSpectrum();

        Preconditions.checkNotNull(s);
        Preconditions.checkNotNull(this.compoundIds);
        // Example: three clusters of one compound use ProgressHandle.EMPTY and get no cancel
        // dialog, while clusters from two compounds get a cancellable progress dialog.
        final boolean singleCompoundMode = (compoundIds.size() == 1);
        if (compoundIds.isEmpty()) {
            MessageDialog.showMessage(profilerWindow.getStage(),
                    ProfilerMessages.snapSelNoValidCompound$, ProfilerMessages.snapSelNoValidCompoundTitle$, MessageDialog.warningIcon, true);
            return;
        }

        // The lock is keyed by this class name and released in the outer finally, whatever the
        // outcome.
        ps.requestLock(getClass().getName());
        try {
            String baseMessage = ProfilerMessages.snapExpLine$;
            if (subtract) {
                baseMessage = ProfilerMessages.snapSubtractionLine$;
            }
            final ProgressHandle ph = (singleCompoundMode ? ProgressHandle.EMPTY
                    : ProgressHandle.create(ProfilerMessages.snapDelayDialog$ + baseMessage, profilerWindow.getStage(), ProgressHandle.CancelMode.CANCEL, false));

                double[] amplitudes = null;
                if (subtract) {
                    // The clone leaves the tracker's array untouched; subtractCompounds removes
                    // the selected clusters' own peaks from the copy, and
                    // SnapMath.applySubtraction subtracts what remains from each spectrum copy
                    // before snapping.
                    final double[] freqDomain = profilerWindow.getRepository().getOverlapTracker().getValues();

                    amplitudes = freqDomain.clone();
                    subtractCompounds(selected, amplitudes, true);
                }

                final Map<ClusterKey, Factor> result;
                try {
                    // No compound map and no subtracted profile are passed, so compounds come from
                    // the model's cache or the library database, and the meta profile seeds the
                    // working profile.
                    result = SnapMath.computeSnapshot(selected, s,
                        new SnapContext(ph.getProgressSource(), ph.getCancelHandler(), null, ps.getCompoundModel(), amplitudes, null, ps.getMetaProfile()));
                } finally {
                    // Closed in finally so the progress dialog goes away even if snapping throws.
                    ph.close();
                }

                // A cancel wins over any partial result; an empty map also marks the task
                // cancelled and leaves no inverse.
                FxThread.runNowOrWait(() -> {
                    if (ph.getCancelHandler().isCancelled()) {
                        setCancelled(true);
                    } else if (result != null && ( ! result.isEmpty())) {
                        final MetaProfile profile = ps.getMetaProfile();
                        final SortedMap<ClusterKey, Factor> removed = SnapMath.applyCompoundResults(result, profile);

                        this.result =  new SnapTask(profilerWindow, profile, null, removed,subtract, false, ! isUndo());
                        ps.setChanged(true);
                    } else {
                        this.result = null;
                        setCancelled(true);
                    }
                });
                // A cancelled run is reported as null, which shows the no-compound-snapped status
                // message.
                reportResults(ph.getCancelHandler().isCancelled() ? null : result);
        } finally {
            ps.releaseLock(getClass().getName());
        }
    }

    /**
     * An empty map shows nothing; null shows the failure message; otherwise counts of clusters and
     * compounds go to the status bar or a dialog.
     */
    private void reportResults(final Map<ClusterKey, Factor> result) {
        Preconditions.checkArgument(this.results == null);

        if (null == result) {
            profilerWindow.getStatusBar().setMessage(ProfilerMessages.printf(ProfilerMessages.snapNoCompoundSnapped$));
        } else if ( ! result.isEmpty()) {
            final Map<Compound, List<ClusterKey>> byCompound = 
                    result.keySet().stream().sorted().collect(Collectors.groupingBy(ClusterKey::getCluster));
            final int removedCompoundsCount = byCompound.size();
            final int removedClusterCount = result.size();
            String title = "";
            String message = "";

            @SuppressWarnings("unused")
            final Set<ClusterKey> failed = new HashSet<>(selected);
            failed.removeAll(result.keySet());

            @SuppressWarnings("unused")
            final Set<Compound> failedCompounds = new HashSet<>(compoundIds);
            failedCompounds.removeAll(byCompound.keySet());

            // Example: four snapped clusters from two compounds, with four selected, show a dialog
            // with the numbers 4, 4 and 2; a single compound or a single cluster gets a status-bar
            // line instead.
            if (multiSelect) {
                if ((compoundIds.size() == 1) || (removedClusterCount == 1)) {
                    // The first key in the sorted selection supplies the compound name shown.
                    final Compound first = selected.first().getCluster();
                    final String name = first.getName();
                    profilerWindow.getStatusBar().setMessage(
                            ProfilerMessages.printf(
                                    ProfilerMessages.pluralize(ProfilerMessages.snapSuccessStatusText$, removedClusterCount > 1),
                                                        removedClusterCount, name));
                } else {
                    message = ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.snapSuccessDialogText$, result.size() > 1),
                                                        removedClusterCount, selected.size(), removedCompoundsCount);
                    title = ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.snapSuccessDialogTitle$, result.size() > 1), removedCompoundsCount);
                    MessageDialog.showMessage(profilerWindow.getStage(), message, title, MessageDialog.infoIcon, true);
                }
            }
            else if (compoundIds.size() == 1 ) {
                final Compound first = selected.first().getCluster();
                final String name = first.getName();
                profilerWindow.getStatusBar().setMessage( ProfilerMessages.printf(
                                                ProfilerMessages.pluralize(ProfilerMessages.snapSuccessStatusText$, removedClusterCount > 1), removedClusterCount, name));
            } else  {
                profilerWindow.getStatusBar().setMessage(ProfilerMessages.printf(
                                                    ProfilerMessages.pluralize(ProfilerMessages.snapSuccessDialogText$, result.size() > 1),
                                                                            removedClusterCount, selected.size(), removedCompoundsCount));
            }
        }
    }



    /**
     * Null until a run has applied factors, which tells the command framework there is nothing to
     * undo.
     */
    @Override
    public Command getInverse() {
        return result;
    }


    /**
     * Snaps and applies factors without building an inverse; the previous factors returned by
     * applyCompoundResults are discarded.
     */
    public static void computeAll(
            final Set<Compound> selected,
            final Set<ClusterKey> clusters,
            final Spectrum2 t,
            final SnapContext cx,
            final MetaProfile domain) {

        FxThread.assertThread(false);

        Preconditions.checkNotNull(t);
        Preconditions.checkNotNull(selected);
        Preconditions.checkNotNull(domain);

        // A non-empty clusters set limits snapping to those keys instead of every channel of the
        // selected compounds.
        final Map<ClusterKey, Factor> result = SnapMath.computeForCompounds(selected, clusters, t, cx);
        FxThread.runNowOrWait(() -> SnapMath.applyCompoundResults(result, domain));
    }

    /**
     * Convolves the given clusters and subtracts them from the provided amplitude array
     * @param selected - The clusters to convolve
     * @param amplitudes - The data that will have the convolutions subtracted, modified in place
     * @param preResidual - passed on to the baseline subtraction
     */
    public void subtractCompounds(Collection<ClusterKey> selected, double[] amplitudes, boolean preResidual) {

        // Compounds missing from the current meta profile or from the compound cache are skipped
        // silently.
        final OverlaySettings ps = profilerWindow.getModel();
        final Spectrum2 s = ps.getSpectrum();
        final MetaProfile domain = ps.getMetaProfile();
        double hzToPts = s.getHzToPts();
        double secToPts = s.getSecToPts();

        final Map<Compound, List<ClusterKey>> byCompound = selected.stream().sorted().collect(Collectors.groupingBy(ClusterKey::getCluster));
        byCompound.forEach((compound, keys) -> {
            if (domain.contains(compound)) {
                final LoadedCompound loaded = ps.getCompoundModel().getEntry(compound);
                if (loaded == null) {
                    return;
                }

                for (ClusterKey k : keys) {
                    final int clus = k.getIndex();
                    DoubleRange peakwidth = null;

                    List<Peak> peaks = new ArrayList<>();

                    for (int peak = 0; peak < loaded.getPeakCount(clus); peak++) {
                        // Heights and widths are scaled into point units, and locations are
                        // converted from PPM to points. Example: with hzToPts 2, a stored height
                        // of 5 becomes 10.
                        final double height = hzToPts * loaded.getPeakHeight(clus, peak);
                        final double width = secToPts * loaded.getPeakWidth(clus, peak);
                        final double loc = s.convert(Unit.PPM, Unit.PTS, loaded.getPeakLocation(clus, peak));

                        DoubleRange range = RangeFactory.forPeak(loc, width, Peak.RANGE_FRACTION);
                        if (peakwidth == null) {
                            peakwidth = range;
                        } else {
                            peakwidth = peakwidth.union(range);
                        }

                        peaks.add(Peak.create(height, loc, width));
                    }

                    Peak[] pArray = peaks.toArray(new Peak[peaks.size()]);
                    // Each cluster's peaks form one Baseline, which subtracts from amplitudes in
                    // place through a single-row array.
                    final Baseline bl = new Baseline(pArray);
                    bl.subtractFrom(preResidual, new double[][]{ amplitudes });
                }
            }
        });
    }


    /**
     * A configuration object that controls various aspects of snapping
     */
    public static class SnapContext {
        /**
         * Progress and cancelCheck are replaced by NONE and NEVER when null, so SnapMath can call
         * them without null checks.
         */
        private final ProgressListener progress;
        private final CancelCheck cancelCheck;
        private final CompoundCache cache;
        private final Map<Compound, LoadedCompound> compoundMap;
        private final double[] amplitudes;
        private MetaProfile baseline;
        private final MetaProfile extraScope;

        /**
         * With every part null, loadCompound falls through to the library database alone, and no
         * subtraction is applied.
         */
        public SnapContext() {
            this(null, null, null, null, null, null, null);
        }

        public SnapContext(ProgressListener progress, CancelCheck cancelCheck,
                Map<Compound, LoadedCompound> map, CompoundCache cache,
                        double[] subtractedAmplitudes, MetaProfile subtractedProfile, MetaProfile extraScope) {
            this.progress = progress == null ? ProgressListener.NONE :  progress;
            this.cancelCheck = cancelCheck == null ?  CancelCheck.NEVER : cancelCheck;

            this.cache = cache;
            this.compoundMap = map;
            this.amplitudes = subtractedAmplitudes;
            this.baseline = subtractedProfile;
            this.extraScope = extraScope;
        }

        /**
         * used to report progress
         */
        public ProgressListener getProgress() {
            return progress;
        }

        /**
         * Used for cancelling the snapping operation
         */
        public CancelCheck getCancelCheck() {
            return cancelCheck;
        }

        /**
         * Mapping of compound ids to already loaded compounds
         * @return a map of compound ids to compounds or null if no map is used
         */
        public Map<Compound, LoadedCompound> getCompoundMap() {
            return compoundMap;
        }

        /**
         * A cache of loaded compounds
         * @return a cache object or null if no cache is to be used
         */
        public CompoundCache getCache() {
            return cache;
        }

        /**
         * Per-point values subtracted from each spectrum copy; when present, the length must equal
         * the frequency domain's, as applySubtraction asserts.
         */
        public double[] getAmplitudes() {
            return amplitudes;
        }

        /**
         * Profile whose compounds without peak annotations are convolved and subtracted; null
         * skips that step.
         */
        public MetaProfile getBaseline() {
            return baseline;
        }

        /**
         * Seeds the MetaProfile that computeSnapshot creates; null gives a fresh, empty one.
         */
        public MetaProfile getExtraScope() {
            return extraScope;
        }

    }
}
