package bratenia.ccma.cache;

import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.PeakSelector;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * PeakCache provides Compound-centric peak information.  Peak analysis is
 * performed on demand as peaks are requested via {@link #getPeakIndices(Compound)}
 * and {@link #hasPeak(Compound, int)}.
 * <p>
 * By attaching listeners to the document, its compound model and its overlay,
 * peaks for a Compound can be computed and cached for reuse. Invalidation happens
 * on a compound-by-compound basis.
 */
public final class PeakCache {


    /** The parent document. */
    final OverlaySettings document;

    /** Keep track of listeners for event propagation. */
    private final Set<CompoundInvalidationListener> listeners = Sets.newHashSet();

    /** Cache for peak indices. */
    private final Map<Compound, ImmutableSet<Integer>> peakIndexCache = Maps.newHashMap();

    /** Cache for model fit quality. */
    private final Map<Compound, Double> areaCache = Maps.newHashMap();

    /** Listener for spectrum and metaprofile changes. */
    private StateListener reloadListener = null;

    /** Listeners for model changes (i.e. concentration, xform, etc.). */
    private ProfileListener modelListener = null;

    /** Listener for changes to the compound model. */
    private CompoundCacheListener metaListener = null;


    /**
     * Constructor.
     *
     * @param doc  The owning document.
     * @throws IllegalArgumentException  Thrown if any parameter is {@code null}.
     */
    public PeakCache(OverlaySettings doc) {

        // A null document is rejected here because every listener attached below dereferences it.
        if (doc == null) {

            throw new IllegalArgumentException();

        } else {

            document = doc;
            // Listeners are attached in the constructor, so a cache that is never disposed stays
            // registered with the document, its compound model and its overlay.
            attach();
        }

    } // end constructor(OverlaySettings)


    /**
     * Dispose of this object and release resources.
     */
    public void dispose() {

        // Listeners are detached before the maps are cleared, so no event can refill a cache that
        // is being disposed.
        detach();
        listeners.clear();
        peakIndexCache.clear();
        areaCache.clear();

    } // end method dispose()


    /**
     * Attach listeners to events that should trigger peak remapping
     * or profile invalidation.
     */
    private void attach() {

        //clear all cached results when the spectrum or metaprofile changes

        reloadListener = c -> {

            // The reload listener clears both maps and then calls invalidateAll, which clears them
            // again; listeners therefore get a single onCacheCleared per spectrum or metaprofile
            // change.
            peakIndexCache.clear();
            areaCache.clear();
            invalidateAll();
        };
        // The reload listener is registered only for SPECTRUM and METAPROFILE changes; other state
        // changes leave the cached peaks in place.
        document.addStateListener(reloadListener,
                                  ChangeKind.SPECTRUM,
                                  MetaProfileSelector.ChangeEvent.METAPROFILE);

        //stay in sync with the compound model

        metaListener = new CompoundCacheListener() {

            @Override
            public void onCompoundChanged(Compound cmp, boolean sspnd) {

                // The suspend flag is ignored here, so every compound model change drops that
                // compound's entries at once, even inside a suspended batch.
                invalidate(cmp);
            }

            @Override
            public void onLoadStarted() {}

            @Override
            public void onLoadFinished() {}
        };
        document.getCompoundModel().addListener(metaListener);

        //stay in sync with the overlay
        modelListener = new NoOpProfileListener() {

            @Override
            public void onBatch(boolean sspnd) {

                // Suspended batch events are skipped; the cache is cleared once, when the batch
                // reports it is no longer suspended.
                if (!sspnd) {

                    invalidateAll();
                }
            }

            @Override
            public void onXformChanged(ClusterKey key,
                                       Factor    old,
                                       Factor    fctr,
                                       boolean   sspnd) {

                if (!sspnd) {

                    // Only the compound that owns the cluster is dropped; the other compounds'
                    // cached peaks and areas are kept.
                    invalidate(key.getCluster());
                }
            }

            @Override
            public void onStateChanged(Compound    cmp,
                                       Concentration old,
                                       Concentration conc,
                                       boolean       sspnd) {

                if (!sspnd) {

                    invalidate(cmp);
                }
            }
        };
        // The overlay listener is registered with a false first argument.
        document.getOverlayFilter().addListener(false, modelListener);

    } // end method attach()


    /**
     * Detach listeners from the document, its compound model and its overlay.
     */
    private void detach() {

        document.removeStateListener(reloadListener);
        document.getCompoundModel().removeListener(metaListener);
        document.getOverlayFilter().removeListener(modelListener);

    } // end method detach()


    /**
     * Get the set of peak indices for the given compound's profile.
     *
     * @param cpd  The compound.
     * @return  A non-{@code null} set of zero or more peak indices.
     * @throws NullPointerException  Thrown if the parameter is
     * {@code null}.
     */
    public ImmutableSet<Integer> getPeakIndices(Compound cpd) {

        // Both caches are plain hash maps with no locking, so reads and fills must stay on the FX
        // thread that also delivers the invalidation events.
        FxThread.assertThread(true);
        Preconditions.checkNotNull(cpd);

        ImmutableSet<Integer> idcs = ImmutableSet.of();

        // containsKey is used rather than a null check on get, so a stored empty set is a cache
        // hit and is not recomputed.
        if (!peakIndexCache.containsKey(cpd)) {

            LoadedCompound profile = document.getCompoundModel().getProfile(cpd);
            Spectrum2      spectrum = document.getSpectrum();

            // The selector result is copied into an immutable set, so callers cannot change the
            // cached value.
            idcs = ImmutableSet.copyOf(
                PeakSelector.selectPeakSites(profile, spectrum));
            peakIndexCache.put(cpd, idcs);

        } else {

            idcs = peakIndexCache.get(cpd);
        }

        return idcs;

    } // end method getPeakIndices(Compound);


    /**
     * Get the area of the given fitted profile.
     *
     * @param cpd  The profile's compound.
     * @return  The area or cached value.
     * @throws NullPointerException  Thrown if the parameter is {@code null}.
     */
    public Double getArea(Compound cpd) {

        FxThread.assertThread(true);
        Preconditions.checkNotNull(cpd);

        // The fit quality computation is only run on a miss; later calls return the stored first
        // element of its result until the compound is invalidated.
        if (!areaCache.containsKey(cpd)) {

            LoadedCompound profile = document.getCompoundModel().getProfile(cpd);
            Spectrum2 spectrum = document.getSpectrum();
            double[] quality = PeakSelector.computeFitQuality(profile, spectrum);
            // Only the first element of the quality array is kept as the area.
            areaCache.put(cpd, quality[0]);
        }

        return areaCache.get(cpd);

    } // end getArea(Compound);


    /**
     * Add the given listener to the invalidation listeners.
     *
     * @param pl  The listener to add.
     */
    public void addListener(CompoundInvalidationListener pl) {

        // Null listeners are ignored rather than rejected; adding the same listener twice has no
        // effect because the listeners are held in a set.
        if (pl != null) {

            listeners.add(pl);
        }

    } // end method addListener(CompoundInvalidationListener)


    /**
     * Remove the given listener from the invalidation listeners.
     *
     * @param pl  The listener to remove.
     */
    public void removeListener(CompoundInvalidationListener pl) {

        if (pl != null) {

            listeners.remove(pl);
        }

    } // end method removeListener(CompoundInvalidationListener)


    /**
     * Flag indicating a peak exists in the profile at the given index.
     *
     * @param cpd  The profile's compound.
     * @param idx  The peak's index in the spectrum.
     * @return  {@code true} if a peak exists at that index.
     */
    public boolean hasPeak(Compound cpd, int idx) {

        // A miss computes and caches the peak set, so hasPeak has the same FX thread and non-null
        // requirements as getPeakIndices.
        return getPeakIndices(cpd).contains(idx);

    } // end method hasPeak(Compound, int)


    /**
     * Invalidate the cache for the given key.
     *
     * @param cpd  The compound to invalidate.
     * @throws IllegalArgumentException  Thrown if the parameter is
     * {@code null}.
     */
    private final void invalidate(Compound cpd) {

        if (cpd == null) {

            // A null compound throws here, before any listener is notified.
            throw new IllegalArgumentException();
        }

        peakIndexCache.remove(cpd);
        areaCache.remove(cpd);
        // Listeners are notified after both maps are updated, so a listener that reads back from
        // this cache gets freshly computed values.
        listeners.forEach(l -> l.onCompoundInvalidated(cpd));

    } // end method invalidate(Compound)


    /**
     * Invalidate the entire cache.
     */
    private final void invalidateAll() {

        peakIndexCache.clear();
        areaCache.clear();
        // Listeners get onCacheCleared instead of one onCompoundInvalidated per compound.
        listeners.forEach(CompoundInvalidationListener::onCacheCleared);

    } // end method invalidateAll()

} // end class PeakCache
