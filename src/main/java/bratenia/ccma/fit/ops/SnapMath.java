package bratenia.ccma.fit.ops;

import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.adjust.command.ClusterSnapper;
import bratenia.ccma.fit.ops.SnapTask.SnapContext;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Internal implementation details of the Snap task.
 */
public final class SnapMath {
    /**
     * Static helpers only; the constructor throws so no instance is ever made.
     */
    private SnapMath() { throw new UnsupportedOperationException(); }

    /**
     * Computes (and snaps) a set of compounds
     * @param ids - The compounds to snap
     * @param limitingClusters - if not empty, only these clusters are snapped
     * @param t - The spectrum to snap to
     * @param cx - A context object that tells the routine where to get information
     * @return the clusters and the factors they were snapped with
     */
    public static Map<ClusterKey, Factor> computeForCompounds(Set<Compound> ids,
            Set<ClusterKey> limitingClusters,
            Spectrum2 t,
            final SnapContext cx) {
        Preconditions.checkNotNull(t);
        Preconditions.checkNotNull(ids);

        final SortedSet<ClusterKey> clusters = new TreeSet<>();
        // A null or empty limit means every distinct channel of each loadable compound is snapped.
        final boolean haveLimitingClusters = (limitingClusters == null) ? false : ! limitingClusters.isEmpty();

        if (haveLimitingClusters) {
            for (final ClusterKey ck : limitingClusters) {
                final LoadedCompound compound = loadCompound(ck.getCluster(), cx);
                if (compound == null) {
                    continue;
                }

                clusters.add(ck);
            }
        } else {
            for (final Compound ci : ids) {
                final LoadedCompound compound = loadCompound(ci, cx);
                if (compound == null) { // skip compounds that cannot be loaded
                    continue;
                }

                final Set<ClusterKey> compoundClusters =  SpectrumUtils.distinctChannels(compound);

                clusters.addAll(compoundClusters);
            }
        }
        if (clusters.isEmpty()) {
            return new TreeMap<>();
        }
        return computeSnapshot(clusters, t, cx);
    }

    /**
     * Computes a map of clusters and their associated concentration factors
     *
     * @param selected - the clusters to snap
     * @param t - the spectrum to snap to (must be non-null)
     * @param ctx - if not null, this can be used to provide additional advice for how the various parts snap work
     *
     * @return a map of clusters and associated concentration factors, empty if snapping was canceled
     *
     * @exception IllegalArgumentException if the selection is empty
     */
    public static Map<ClusterKey, Factor> computeSnapshot(
            SortedSet<ClusterKey> selected,
            Spectrum2 t,
            SnapContext ctx) {
        Preconditions.checkNotNull(t);
        Preconditions.checkNotNull(selected);
        Preconditions.checkArgument(! selected.isEmpty());
        
        // A null context means defaults: no progress, never cancelled, no cache or map, and no
        // subtraction.
        final SnapContext cx = ctx == null ? new SnapContext() : ctx;

        Map<ClusterKey, Factor> results = new TreeMap<>();

        final CancelCheck cancelCheck = cx.getCancelCheck();
        final ProgressListener progress = cx.getProgress();
        final ProgressListener subProgress = new SubProgressMonitor(progress, 1.0);

        // Clusters are grouped by compound so each compound is loaded and snapped once, with
        // progress counted per compound.
        final Map<Compound, List<ClusterKey>> byCompound = selected.stream().sorted().collect(Collectors.groupingBy(ClusterKey::getCluster));
        final double totalWork = byCompound.size();
        int posCount = 0;

        // A fresh profile receives the snapped factors, so the caller's profile is not altered
        // here.
        final MetaProfile profile = cx.getExtraScope() == null ? new MetaProfile() : new MetaProfile(cx.getExtraScope());
        profile.setEnabledFor(SnapMath.class.getName(), true);

        for (List<ClusterKey> clusters : byCompound.values()) {

            // After cancellation the loop keeps going but skips work, and results are cleared
            // afterwards.
            if (cancelCheck.isCancelled()) {
                continue;
            }
            final double[] source = t.getFrequencyDomain();
            // Each compound works on its own copy, so subtractions do not build up across
            // compounds.
            final double[] freqDomain = source == null ? null : source.clone();
            Spectrum2 tx = new Spectrum2(t);

            // A spectrum without a frequency domain gets it recomputed.
            if (freqDomain == null) {
                Log.logObject("REPOPULATING THE FREQ DOMAIN!");
                tx.recompute(false, true);
            } else {
                tx.setFrequencyDomain(freqDomain);
            }

            // fetch the compound and initialize it
            final Compound id = clusters.get(0).getCluster();
            final LoadedCompound compound = loadCompound(id, cx);

            if (compound == null) {
                Log.logObject(" *********** WARNING: compound could not be loaded");                
                continue;
            }

            compound.setSpectrum(tx);
            
            // The subtraction changes tx's frequency domain in place, which is the copy made
            // above.
            applySubtraction(tx, cx);
            compound.setProfile(profile);

            new ClusterSnapper(tx, profile, compound, clusters).convolveClusters();

            // Progress rises per compound; with 4 compounds it reports 0, 0.25, 0.5 and 0.75.
            subProgress.setProgress(posCount++ / totalWork);

            // collect the factors of this compound's clusters
            results.putAll(profile.getFactors(id));
        }

        // discard partial results of a cancelled run
        if (cancelCheck.isCancelled()) {
            results.clear();
        } 

        profile.setEnabledFor(SnapMath.class.getName(), false);

        return results;
    }

    /**
     * Sets new factors and returns the factors before, keyed by cluster, for undo.
     */
    static SortedMap<ClusterKey, Factor> applyCompoundResults(Map<ClusterKey, Factor> results, final MetaProfile profile) {
        Preconditions.checkNotNull(profile);
        
        profile.setEnabledFor(SnapTask.class.getName(), true);

        final TreeMap<ClusterKey, Factor> result = new TreeMap<>();

        try {
            // All old factors are captured before any are set, so the restored values are never
            // the new ones.
            results.forEach((ci, factor) -> {
                result.put(ci, profile.getFactor(ci));
            });

            results.forEach((ci, factor) -> {
                profile.setFactor(ci, factor);
            });
        } finally {
            // The enable flag is always cleared, even if a restore or set throws.
            profile.setEnabledFor(SnapTask.class.getName(), false);
        }

        return result;
    }

    /**
     * Loads a compound, copying it when it comes from the cache.  If it cannot be found, null is returned.
     *
     * @param id - the compound to find
     * @param cx - the context that supplies the cache and the compound map
     * @return the loaded compound or null if we couldn't load it
     */
    private static LoadedCompound loadCompound(Compound id, SnapContext cx) {
        LoadedCompound compound = null;
        if (id != null) {
            final LibraryDatabase db = LibraryDatabase.getInstance();
            final Map<Compound, LoadedCompound> map = cx.getCompoundMap();
            final CompoundCache cache = cx.getCache();

            // Cache entries are copied so that setSpectrum and setProfile never change the cached
            // instance; the cache wins over the map.
            if (compound == null && cache != null) {
                compound = cache.getEntry(id);
                if (compound != null) {
                    compound = new LoadedCompound(compound);
                }
            }

            if (compound == null && map != null && map.containsKey(id)) {
                compound = map.get(id);
            }

            if (compound == null && db.containsCompound(id)) {
                compound = db.load(id);
                // Database loads are remembered in the map, when there is one, for later lookups.
                if (compound != null && map != null) {
                    map.put(id, compound);
                }
            }
        }

        return compound;
    }

    /**
     * Subtracts the context's amplitudes and the unsnapped compounds' convolution from t's
     * frequency domain in place.
     */
    public static void applySubtraction(Spectrum2 t, SnapContext cx) {
        final double[] intensities = t.getFrequencyDomain();
        final double[] subtraction = cx.getAmplitudes();

        if (subtraction != null) {
            // Lengths are checked only with assertions on; a shorter subtraction throws
            // ArrayIndexOutOfBoundsException.
            assert(intensities.length == subtraction.length);
            for (int i = 0; i < intensities.length; i++) {
                intensities[i] -= subtraction[i];
            }
        }
        
        final MetaProfile profile = cx.getBaseline();

        if (profile != null) {
            // the convolution of every compound that is not snapped is subtracted as well
            final HashSet<LoadedCompound> clusters = new HashSet<>();
            profile.forEach((id,conc) -> {
                if (! profile.getAnnotations(id).isPeakAnnotated()) {
                    LoadedCompound compound = loadCompound(id, cx);
                    if (compound == null) {
                        return;
                    }
                    compound.setSpectrum(t);
                    compound.setProfile(profile);
                    clusters.add(compound);
                }
            });

            final PeakOverlapTracker subtractionTracker = new PeakOverlapTracker(t, true);
            subtractionTracker.getChangedProfiles(clusters);
            
            final double[] cancelProfile = subtractionTracker.getValues();
            
            for (int i = 0; i <  intensities.length; i++) {
                intensities[i] -= cancelProfile[i];                
            }
        }
    }
    
    /**
     * Returns the total convolution of the profile's compounds from compoundMap, leaving out
     * limitingClusters; missing compounds are skipped.
     */
    public static double[] computeSubtractedSpectrum(Spectrum2 t, MetaProfile m, 
            Set<ClusterKey> limitingClusters, Map<Compound, LoadedCompound> compoundMap) {
        final PeakOverlapTracker subtractionTracker = new PeakOverlapTracker(t, true);
        
        final HashSet<LoadedCompound> clusters = new HashSet<>();
        m.getCompoundIds().forEach(id -> {
            LoadedCompound compound = compoundMap.get(id);
            if (compound == null) {
                return;
            }
            compound.setSpectrum(t);
            compound.setProfile(m);
            clusters.add(compound);
        });
        subtractionTracker.getChangedProfilesExcluding(clusters, limitingClusters);

        return subtractionTracker.getValues();
    }
}
