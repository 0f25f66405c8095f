package bratenia.ccma.cache;

import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.cache.Repository;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cache for calculated results that should not be recomputed for every comparison in every compound cluster table. Data
 * that will be stored are the compound results and the compound scores. This cache does keyed data invalidation;
 * entries are rebuilt when they are requested again.
 */
public class CompoundDataCache {

    /**
     * Interface to notify clients of certain kinds of changes that require data to be recalculated. These events may
     * arrive for the same compound for more than one of the callbacks, but at the very least a client may need to
     * evaluate all compounds for each:
     * <p>
     * <b>Do not rely on filtering this notification. Rather, act as if all data for all compounds should be
     * recalculated.</b>
     */
    public interface DataListener {

        /**
         * Notification that the compound's reported values (intensities, values, etc) have become invalid. Clients
         * should recalculate or otherwise update their state for <strong>every</strong> compound.
         * 
         * @arg key it cannot be null, and it's hash code will be stable for its life
         */
        void onCompoundInvalidated(Compound key);

        /**
         * Notification that all cached values have been cleared. Clients should recalculate or otherwise update their
         * state for all compounds.
         */
        void onCacheCleared();
    }

    private final ProfilerWindow controller;

    /**
     * Results per compound, filled lazily by getValue and cleared per key on invalidation or in
     * full on clearAll.
     */
    private final Map<Compound, CompoundResult> cache = new HashMap<>();
    private final Set<Compound> invalidated = new HashSet<>();
    /**
     * Scores per compound, filled lazily by getScore; notifyChanged clears all scores, not only
     * the invalidated keys.
     */
    private final Map<Compound, Double> values = new HashMap<>();
    private final Set<Compound> changed = new HashSet<>();
    /**
     * Listeners are called in HashSet order, so no order between dependents can be relied on.
     */
    private Set<DataListener> dependents = new HashSet<>();
    private StateListener stateListener;
    private Repository.Listener repositoryListener;

    public CompoundDataCache(ProfilerWindow controller) {
        this.controller = controller;

        // Must be built on the FX thread; registration is deferred with runLater and so happens
        // after the constructor returns.
        FxThread.assertThread(true);

        FxThread.runLater(this::refresh);
    }

    private void refresh() {
        FxThread.assertThread(true);

        register();
    }

    public void update() {
        // Only detaches listeners; cached results stay as they are and nothing registers again.
        unregister();
    }

    private void register() {
        final OverlaySettings m = controller.getModel();
        final Repository repository = controller.getRepository();

        // Any connection-detail or metaprofile change drops every cached result and score.
        stateListener = e -> clearAll();
        m.addStateListener(stateListener, ChangeEvent.CNX_DETAILS, ChangeEvent.METAPROFILE);

        repositoryListener = new Repository.Listener() {

            @Override
            public void onSpectraChanged(Set<Compound> invalidated) {
                // Each key is invalidated without notifying, then one notifyChanged call reports
                // the whole set together.
                invalidated.forEach(concKey -> CompoundDataCache.this.invalidate(concKey, false));
                CompoundDataCache.this.notifyChanged();
            }

            @Override
            public void onFilterChanged(DoubleRange spectrumRange) {
                // Only a null range clears the cache; a non-null range change keeps cached values.
                if (spectrumRange == null) {
                    CompoundDataCache.this.clearAll();
                }
            }
        };
        repository.addListener(repositoryListener);
    }

    private void unregister() {
        final OverlaySettings m = controller.getModel();
        final Repository repository = controller.getRepository();

        m.removeStateListener(stateListener);
        repository.removeListener(repositoryListener);
    }

    public void addDependent(DataListener observer) {
        if (observer != null) {
            dependents.add(observer);
        }
    }

    public void removeDependent(DataListener observer) {
        if (observer != null) {
            dependents.remove(observer);
        }
    }

    /** @see #addDependent(DataListener) */
    public void addListener(DataListener observer) {
        addDependent(observer);
    }

    /** @see #removeDependent(DataListener) */
    public void removeListener(DataListener observer) {
        removeDependent(observer);
    }

    /** @see #getValue(Compound) */
    public CompoundResult resultFor(Compound key) {
        return getValue(key);
    }

    /**
     * Return the result for the given compound. The value returned is the result of the most recent computation; it is
     * computed again after the compound has been invalidated.
     * <p>
     * <strong>The identity and hash code of the returned CompoundResult instance may not stable between calls for the
     * same compound key.</strong> CompoundResult objects that had been returned will be discarded and be recreated, as
     * necessary. Consumers must provide additional caching that compares CompoundResults using the
     * <code>Object::equals</code> method.
     * 
     * @return CompoundResult instance, or CompoundResult.DEFAULT if data is not available
     * @arg key it cannot be null, and it's hash code will be stable for its life
     */
    public CompoundResult getValue(Compound key) {
        Preconditions.checkNotNull(key);

        CompoundResult result = cache.get(key);
        // A missing entry is computed and stored, including DEFAULT, so unavailable data is not
        // retried until invalidated or cleared.
        if (result == null) {

            final OverlaySettings m = controller.getModel();
            final CompoundCache generalModel = m.getCompoundModel();
            final Spectrum2 spectrum = m.getSpectrum();
            final MetaProfile profile = m.getMetaProfile();

            final LoadedCompound compound = generalModel.getEntry(key);

            result = CompoundResult.DEFAULT;
            // DEFAULT is kept unless the compound is in the metaprofile, a spectrum is set and the
            // compound is loaded in the CompoundCache.
            if (profile != null && profile.containsConc(key) && spectrum != null && compound != null) {
                result = compound.evaluate(null, spectrum);
            }

            cache.put(key, result);
        }
        assert result != null;

        return result;
    }

    public Double getScore(Compound key) {
        Preconditions.checkNotNull(key);
        Double v = values.get(key);

        if (v == null) {

            final OverlaySettings m = controller.getModel();
            final CompoundCache generalModel = m.getCompoundModel();
            final Spectrum2 spectrum = m.getSpectrum();
            final MetaProfile profile = m.getMetaProfile();

            final LoadedCompound compound = generalModel.getEntry(key);

            // Score is 0 when the profile, spectrum or loaded compound is missing; this 0 is
            // cached the same as a real ratio.
            v = 0.;
            if (profile != null && profile.containsConc(key) && spectrum != null && compound != null) {

                v = SpectrumUtils.peakToReferenceRatio(compound, spectrum);
            }

            values.put(key, v);
        }
        assert v != null;

        return v;
    }

    private void invalidate(Compound key, boolean notify) {
        FxThread.assertThread(true);
        Preconditions.checkNotNull(key);

        // Both maps drop the key so getValue and getScore compute again; the key is recorded for
        // the next notifyChanged.
        cache.remove(key);
        invalidated.add(key);
        values.remove(key);
        changed.add(key);
        if (notify) {
            notifyChanged();
        }
    }

    private void clearAll() {
        FxThread.assertThread(true);

        cache.clear();
        invalidated.clear();
        values.clear();
        changed.clear();

        // Dependents get onCacheCleared even when nothing was cached.
        for (DataListener observer : dependents) {
            observer.onCacheCleared();
        }
    }

    private void notifyChanged() {
        FxThread.assertThread(true);

        // Copied before clearing so dependents see a fixed set, even if a callback invalidates
        // more keys.
        final Set<Compound> localChanged = invalidated.isEmpty() ? Collections.emptySet() : ImmutableSet
                .copyOf(invalidated);
        invalidated.clear();
        values.clear();
        changed.clear();
        // Each dependent is called once per invalidated key; with no invalidations nothing is
        // sent.
        for (Compound key : localChanged) {

            for (DataListener observer : dependents) {
                observer.onCompoundInvalidated(key);
            }
        }
    }
}
