/*
 * Keeps one PeakAnnotation widget for each compound marked peak-annotated in the current meta
 * profile, using the same compare-and-sync pattern as CompoundLineLayer. Its own listeners cover
 * annotation flips and batch ends, meta profile changes, and compound cache changes. The cache
 * listener lets compounds that had no cache entry at sync time get a line later. It extends
 * CompoundLineLayer, so the superclass constructor also builds pinned tracks with its own private
 * map and listeners. clearAndDispose tears down this class's lines and listeners first, then the
 * superclass's.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maintains PeakAnnotation objects for each peak-annotated compound.
 *
 */
class PeakLineLayer // NOPMD
extends CompoundLineLayer {

    private final ProfilerWindow owner;
    /**
     * This map is separate from the superclass's private map of pinned tracks; the two layers'
     * widgets share getWidgets().
     */
    private final Map<Compound, PeakAnnotation> linesByCompound = Maps.newHashMap();

    private Callback2 syncTask = null;
    private ProfileListener changeListener;
    private StateListener metaListener;
    private CompoundCacheListener concListener;

    /**
     * Creates a new layer.
     * @param window Profiler window to monitor.
     */
    public PeakLineLayer(final ProfilerWindow window) {
        super(window);
        owner = window;
        registerListeners();
        syncPeakLines(); // Do initial population.
    }

    @Override
    public void clearAndDispose() {
        clearLines();
        unregisterListeners();
        super.clearAndDispose();
    }

    private void registerListeners() {

        changeListener = new NoOpProfileListener() {
            @Override
            public void onAnnChanged(
                    final Compound comp,
                    final Annotations oldA,
                    final Annotations newA,
                    final boolean isBatch) {
                // Only a flip of the peak-annotated flag matters; batched flips wait for
                // onBatch(false).
                final boolean annChange = oldA.isPeakAnnotated() != newA.isPeakAnnotated();

                if (!isBatch && annChange) {
                    syncPeakLines();
                }
            }

            // Finished a batch of changes - update lines.
            @Override
            public void onBatch(final boolean isBatch) {
                if (!isBatch) {
                    syncPeakLines();
                }
            }
        };
        owner.getModel().getOverlayFilter().addListener(false, changeListener);

        metaListener = (StateListener) what -> syncPeakLines();
        owner.getModel().addListener(metaListener, ChangeEvent.METAPROFILE);

        concListener = new CompoundCacheListenerAdapter() {
            @Override
            public void onCompoundChanged(
                    final Compound comp,
                    final boolean isBatch) {
                // Cache changes during loading are ignored; onLoadFinished runs one sync when
                // loading completes.
                if (!owner.getModel().getCompoundModel().isLoading()) {
                    syncPeakLines();
                }
            }

            @Override
            public void onLoadFinished() {
                syncPeakLines();
            }
        };
        owner.getModel().getCompoundModel().addListener(concListener);
    }

    private void unregisterListeners() {
        final OverlaySettings settings = owner.getModel();
        owner.getModel().getOverlayFilter().removeListener(changeListener);
        settings.getCompoundModel().removeListener(concListener);
        settings.removeListener(metaListener);
    }

    private void syncPeakLines() {
        if (syncTask == null) {
            syncTask = new Callback2() {
                @Override
                public void call() {
                    // A copy, because removeLine and addLine modify linesByCompound while this
                    // method is still comparing against the old keys.
                    final Set<Compound> oldLines = new HashSet<>(linesByCompound.keySet());
                    final MetaProfile metaProfile = owner.getModel().getMetaProfile();
                    final Set<Compound> newLines;

                    // With no meta profile, every peak annotation is removed.
                    if (metaProfile == null) {
                        newLines = ImmutableSet.of();
                    } else {
                        newLines = ImmutableSet.copyOf(metaProfile.getAllValues().keySet().stream()
                                .filter(comp -> metaProfile.getAnnotations(comp).isPeakAnnotated())
                                .iterator()
                            );
                    }

                    // Example: lines exist for {A} and {A, B} is annotated now, so only B is
                    // passed to addLine.
                    for (final Compound oldComp : oldLines) {
                        if (!newLines.contains(oldComp)) {
                            removeLine(oldComp);
                        }
                    }

                    for (final Compound newComp : newLines) {
                        if (!oldLines.contains(newComp)) {
                            addLine(newComp);
                        }
                    }
                }
            };
        }
        syncTask.invoke();
    }

    private void addLine(final Compound compound) {
        FxThread.assertThread(true);

        Preconditions.checkArgument(compound != null);
        // A duplicate add fails with IllegalArgumentException; the sync only adds compounds that
        // were not in the old key set.
        Preconditions.checkArgument(!linesByCompound.containsKey(compound));

        // A compound with no cache entry gets no map entry. A later sync, for example after
        // onLoadFinished, therefore sees it as new and tries again.
        if (owner.getModel().getCompoundModel().getEntry(compound) != null) {
            final PeakAnnotation line = new PeakAnnotation(owner, compound);
            linesByCompound.put(compound, line);
            getWidgets().add(line);
        }
    }

    private void removeLine(final Compound compound) {
        FxThread.assertThread(true);

        Preconditions.checkArgument(compound != null);

        final PeakAnnotation line = linesByCompound.get(compound);
        // removeLine is only reached for keys taken from the map, so a line is always there.
        assert line != null : "line should be there to remove!";

        // The annotation is detached from the widgets and the map before dispose.
        getWidgets().remove(line);
        linesByCompound.remove(compound);
        line.dispose();
    }


    private void clearLines() {
        // Iterates over a copy of the keys, since removeLine removes entries from the map during
        // the loop.
        for (final Compound comp : ImmutableSet.copyOf(linesByCompound.keySet())) {
            removeLine(comp);
        }
        assert linesByCompound.isEmpty();
    }
}
