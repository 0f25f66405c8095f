/*
 * Builds and caches the peak annotations for one compound and keeps them current as that compound
 * and its spectrum change. The constructor stores the host window and installs three listeners.
 * Transform or state changes on this compound, changes to its cached entry, and spectrum or
 * meta-profile events all call requestRefresh, which drops the cached LineView.
 * getModel(DoubleRange) then rebuilds a PeakListBuilder on demand from the loaded entry and the
 * cluster keys that subclasses supply. registerListeners marks the overlay suppressed while the
 * compound is not loaded or no spectrum exists.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>
 * Abstract superclass for widgets that add certain annotations to one compound
 * in the currently loaded set of 0 or more compounds, as in the case of a peak
 * location.
 * </p>
 */
abstract class CompoundOverlay extends AbstractPathWidget
{
    // -----------------------------INSTANCE DATA------------------------------
    private final ProfilerWindow owner;
    /**
     * Lazily built by getModel(DoubleRange) and reset to null by requestRefresh; null means the
     * next call must rebuild it.
     */
    private LineView cachedResult = null;

    /**
     * Listens on the overlay filter for transform and state changes; kept so removeListeners can
     * detach it.
     */
    private ProfileListener compoundListener;

    /**
     * Listens on the compound model for changes to this compound's cached entry.
     */
    private CompoundCacheListener peakListener;

    /**
     * Refreshes on workspace spectrum or meta-profile events.
     */
    private StateListener spectrumListener;

    // -----------------------------CONSTRUCTORS-------------------------------
    CompoundOverlay(
                    final ProfilerWindow host,
                    final boolean hiRes
                    )
    {
        super(host, hiRes);
        this.owner = host;
        // Must run after owner is assigned, since installListeners reads this.owner;
        // registerListeners then sets the initial suppression guards.
        installListeners();
        this.registerListeners();
    }

    // -----------------------------CLEANUP------------------------------------
    @Override
    public void dispose()
    {
        // Detach first so no listener calls back into a widget the superclass has already
        // disposed.
        this.removeListeners();
        super.dispose();
    }

    private void installListeners()
    {
        // Detaches listeners from any earlier install so each source holds at most one listener
        // from this widget.
        this.removeListeners();

        /*
         * Metadata:
         */
        final OverlaySettings settings = this.owner.getModel();

        this.compoundListener = new NoOpProfileListener()
        {
            @Override
            public void onXformChanged(final ClusterKey key, final Factor old, final Factor current, boolean forPlayback)
            {
                // refresh when a transform gets applied to or removed from a
                // cluster of this compound.
                final OverlaySettings settings = CompoundOverlay.this.owner.getModel();
                final Compound cpd = key.getCluster();

                // Both checks must pass: the key's cluster is this overlay's compound, and that
                // compound still has a loaded entry.
                if (cpd.equals(CompoundOverlay.this.getCompound()) && (settings.getCompoundModel().getCompound(cpd) != null))
                {
                    CompoundOverlay.this.requestRefresh();
                }
            }

            @Override
            public void onStateChanged(final Compound cpd, final Concentration old, final Concentration current, boolean forPlayback)
            {
                // refresh when this compound's state changes.
                final OverlaySettings settings = CompoundOverlay.this.owner.getModel();

                if (cpd.equals(CompoundOverlay.this.getCompound()) && (settings.getCompoundModel().getCompound(cpd) != null))
                {
                    CompoundOverlay.this.requestRefresh();
                }
            }
        };

        settings.getOverlayFilter().addListener(false, this.compoundListener);

        this.peakListener = new CompoundCacheListenerAdapter()
        {
            @Override
            public void onCompoundChanged(Compound cpd, boolean forPlayback)
            {
                // Entry changes to other compounds are ignored; only this overlay's compound
                // triggers a rebuild.
                if (cpd.equals(CompoundOverlay.this.getCompound()))
                {
                    CompoundOverlay.this.requestRefresh();
                }
            }
        };

        settings.getCompoundModel().addListener(this.peakListener);

        /*
         * Data:
         */
        this.spectrumListener = (ev) -> this.requestRefresh();
        // Registered for two change kinds, so either a new spectrum or a new meta profile
        // invalidates the cached result.
        this.getWorkspace().addStateListener(
                                             this.spectrumListener,
                                             ChangeKind.SPECTRUM,
                                             MetaProfileSelector.ChangeEvent.METAPROFILE
                                             );
    }

    private void removeListeners()
    {
        /*
         * Metadata:
         */
        final OverlaySettings settings = this.owner.getModel();

        settings.getOverlayFilter().removeListener(this.compoundListener);
        settings.getCompoundModel().removeListener(this.peakListener);

        /*
         * Data:
         */
        settings.removeStateListener(this.spectrumListener);
    }

    // -----------------------------ABSTRACT SUPERCLASS OVERRIDES--------------
    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        // Each guard is keyed by its own reason string, and the overlay is suppressed while the
        // compound lacks a loaded entry.
        this.setSuppressed(this.getWorkspace().getCompoundModel().getCompound(this.getCompound()) == null,
                           "compound-not-loaded");
        // The second guard suppresses the overlay while the workspace has no spectrum.
        this.setSuppressed(this.getWorkspace().getSpectrum() == null,
                           "no-spectrum-available");
    }

    protected abstract Compound getCompound();

    protected abstract Set<ClusterKey> getClusters();

    @Override
    protected void requestRefresh()
    {
        // Cleared before the superclass schedules a redraw, so that redraw reaches getModel with
        // no cache and rebuilds from current data.
        this.cachedResult = null;
        super.requestRefresh();
    }

    /**
     * Subclasses may replace the loaded entry; returning null makes getModel build an empty
     * PeakListBuilder, just as when the compound is not loaded.
     */
    protected LoadedCompound getModel(final LoadedCompound cpd)
    {
        // hook for subclasses; returns the entry unchanged by default
        return cpd;
    }

    @Override
    public LineView getModel(DoubleRange notUsed)
    {
        // The range argument is ignored; the result depends only on the compound, its clusters and
        // the loaded entry until the next requestRefresh.
        if (this.cachedResult == null)
        {
            OverlaySettings settings = this.owner.getModel();
            Compound cpd = this.getCompound();
            Set<ClusterKey> keys = this.getClusters();
            LoadedCompound ent = settings.getCompoundModel().getCompound(cpd);

            ent = (ent == null) ? null : this.getModel(ent);

            // Three cases follow: no entry gives a builder with neither entry nor cells, null keys
            // give the whole entry with a null cell set, and otherwise only the listed clusters'
            // peaks are used.
            if (ent == null)
            {
                this.cachedResult = new PeakListBuilder(null, null, this.getOwner());
            }
            else if (keys == null)
            {
                this.cachedResult = new PeakListBuilder(ent, null, this.getOwner());
            }
            else
            {
                final Set<CellIndex> cids = Sets.newHashSet();

                for (final ClusterKey key : keys)
                {
                    // Every key must belong to the compound returned by getCompound, otherwise an
                    // IllegalStateException ends the build and nothing is cached.
                    if (!key.getCluster().equals(cpd))
                    {
                        throw new IllegalStateException(
                                                        "wrong backing compound: " + key.getCluster() + " vs. " + cpd
                        );
                    }
                    final int i = key.getIndex();
                    // Each cluster index i contributes one CellIndex per peak; for example, keys
                    // with indices 2 and 5 having 3 and 1 peaks give cells (2,0), (2,1), (2,2) and
                    // (5,0).
                    final int peakCount = ((Compound) ent).getPeakCount(i);

                    for (int j = 0; j < peakCount; j++)
                    {
                        cids.add(new CellIndex(i, j));
                    }
                }

                this.cachedResult = new PeakListBuilder(ent, cids, this.getOwner());
            }
        }
        assert this.cachedResult != null;
        return this.cachedResult;
    }

    public ProfilerWindow getOwner()
    {
        // Uses super.getContext rather than this.getContext, because the override below delegates
        // to getOwner and would otherwise recurse.
        return (ProfilerWindow) super.getContext();
    }

    public OverlaySettings getWorkspace()
    {
        // Calls super.getEventBus for the same reason, since this class's getEventBus returns
        // getWorkspace.
        return (OverlaySettings) super.getEventBus();
    }

    @Override
    public GraphSettings getEventBus()
    {
        return this.getWorkspace();
    }

    @Override
    public ChartContext getContext()
    {
        return this.getOwner();
    }
}
