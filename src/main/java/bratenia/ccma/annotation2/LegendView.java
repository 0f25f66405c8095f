/*
 * Draws the profile's sum line as a path widget in a profiler window, computing the line on demand
 * and caching it until something it depends on changes. At construction, three listeners are
 * registered: one on the overlay filter, one on the compound cache, and one on the settings'
 * spectrum and meta-profile changes. Each of them calls requestRefresh, which drops the cached
 * line before the base widget redraws. getModel then rebuilds the line through sumOf the next time
 * it is asked. dispose removes the same three listener instances, so the fields holding them are
 * set once and kept.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.fit.ops.SnapMath;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.range.DoubleRange;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The sum line of the profile: the sum of the lines of every profiled compound at its fitted
 * concentration and transforms, drawn over the spectrum. It follows the profile, the spectrum and
 * the loading of compounds.
 */
public final class LegendView extends AbstractPathWidget {

    private final ProfilerWindow owner;

    /** The line until the next refresh; null means it must be computed again. */
    private LineView cachedLine = null;

    private ProfileListener profileListener;
    private CompoundCacheListener cacheListener;
    private StateListener documentListener;

    public LegendView(final ProfilerWindow owner) {
        super(owner);
        this.owner = owner;
        setLineId(OverlaySettings.LineId.SUM_LINE_ID);
        setId("profile-sum-line");
        // Runs after owner is assigned, because addListeners reads its settings through
        // owner.getModel().
        addListeners();
    }

    @Override
    public void dispose() {
        final OverlaySettings settings = owner.getModel();
        settings.getOverlayFilter().removeListener(profileListener);
        settings.getCompoundModel().removeListener(cacheListener);
        settings.removeStateListener(documentListener);
        super.dispose();
    }

    private void addListeners() {
        final OverlaySettings settings = owner.getModel();
        profileListener = new NoOpProfileListener() {
            @Override
            public void onStateChanged(Compound compound, Concentration oldState, Concentration newState,
                    boolean isUserAction) {
                requestRefresh();
            }

            @Override
            public void onXformChanged(ClusterKey key, Factor oldAdj, Factor newAdj, boolean isUserAction) {
                requestRefresh();
            }

            @Override
            public void onBatch(boolean isUserAction) {
                requestRefresh();
            }
        };
        settings.getOverlayFilter().addListener(false, profileListener);

        cacheListener = new CompoundCacheListenerAdapter() {
            @Override
            public void onCompoundChanged(final Compound compound, final boolean loaded) {
                requestRefresh();
            }

            @Override
            public void onLoadFinished() {
                requestRefresh();
            }
        };
        settings.getCompoundModel().addListener(cacheListener);

        documentListener = event -> requestRefresh();
        // Only these two change kinds clear the cache; other state changes of the settings keep
        // the current line.
        settings.addStateListener(documentListener, ChangeKind.SPECTRUM, MetaProfileSelector.ChangeEvent.METAPROFILE);
    }

    @Override
    protected void requestRefresh() {
        // The cache is cleared before the base refresh, so any getModel call that the refresh
        // leads to finds null and recomputes from current data rather than returning the old line.
        cachedLine = null;
        super.requestRefresh();
    }

    @Override
    public LineView getModel(final DoubleRange notUsed) {
        if (cachedLine == null) {
            cachedLine = new ArrayProfile(sumOf(owner));
        }
        return cachedLine;
    }

    /**
     * Computes the sum line of the profile shown in a profiler.
     *
     * @param profiler the profiler
     * @return the value of the sum line at each point of the spectrum, or null when there is no
     *         spectrum or no profile
     */
    public static double[] sumOf(final ProfilerWindow profiler) {
        final OverlaySettings settings = profiler.getModel();
        final Spectrum2 spectrum = settings.getSpectrum();
        final MetaProfile profile = settings.getMetaProfile();
        if (spectrum == null || profile == null) {
            return null;
        }
        final CompoundCache cache = settings.getCompoundModel();
        final Map<Compound, LoadedCompound> loaded = new HashMap<>();
        // Compounds the cache has no entry for are skipped rather than causing a failure: for
        // example, a profile of three compounds with two loaded yields a map of two.
        for (Compound compound : profile.getConcs()) {
            final LoadedCompound entry = cache.getEntry(compound);
            if (entry != null) {
                loaded.put(compound, entry);
            }
        }
        // The map may be empty while compounds are still loading; the cache listener's load events
        // then clear the line so it is summed again.
        return SnapMath.computeSubtractedSpectrum(spectrum, profile, Collections.emptySet(), loaded);
    }
}
