/*
 * Keeps one CompoundSelectionTrack widget for each compound whose annotations are pinned in the
 * current meta profile. Listeners on the overlay filter and on meta profile changes call
 * syncPinnedTracks. That method compares the compounds already in the map with the pinned set and
 * adds or removes tracks to match. The constructor registers the listeners before the first sync,
 * so changes made after construction are not missed. clearAndDispose removes every track, then
 * detaches the listeners, then hands off to the superclass.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maintains CompoundSelectionTrack objects for each pinned compound.
 *
 */
class CompoundLineLayer // NOPMD
        extends SubtractionController
{
    private final ProfilerWindow owner;
    /**
     * Owns the tracks: each key here has exactly one track in getWidgets(), and removeLine keeps
     * the two in step.
     */
    private final Map<Compound, CompoundSelectionTrack> linesByCompound = Maps.newHashMap();

    /**
     * Built on the first sync and reused for every later one, so each listener triggers the same
     * callback instance.
     */
    private Callback2 syncTask = null;
    private ProfileListener changeListener;
    private StateListener metaListener;

    /**
     * Creates a new layer.
     * @param window Profiler window to monitor.
     */
    public CompoundLineLayer(final ProfilerWindow window) {
        super(window);
        owner = window;
        registerListeners();
        syncPinnedTracks(); // Do initial population.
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
                // Only a flip of the pinned flag matters; batched flips are picked up once by
                // onBatch(false) rather than one at a time.
                final boolean annChange = oldA.isPinned() != newA.isPinned();
                if (!isBatch && annChange) {
                    syncPinnedTracks();
                }
            }

            // Finished a batch of changes - update selection line.
            @Override
            public void onBatch(final boolean isBatch) {
                if (!isBatch) {
                    syncPinnedTracks();
                }
            }
        };
        owner.getModel().getOverlayFilter().addListener(false, changeListener);

        // A new meta profile can change the whole pinned set, so any meta profile event triggers a
        // full sync.
        metaListener = (StateListener) what -> syncPinnedTracks();
        owner.getModel().addListener(metaListener, ChangeEvent.METAPROFILE);
    }

    private void unregisterListeners() {
        owner.getModel().getOverlayFilter().removeListener(changeListener);
        owner.getModel().removeListener(metaListener);
    }

    private void syncPinnedTracks() {
        if (syncTask == null) {
            syncTask = new Callback2() {
                @Override
                public void call() {
                    // A copy, because removeLine and addLine modify linesByCompound while this
                    // method is still comparing against the old keys.
                    final Set<Compound> oldLines = new HashSet<>(linesByCompound.keySet());
                    final MetaProfile metaProfile = owner.getModel().getMetaProfile();
                    final Set<Compound> newLines;

                    // With no meta profile, nothing counts as pinned and every existing track is
                    // removed.
                    if (metaProfile == null) {
                        newLines = ImmutableSet.of();
                    } else {
                        newLines = ImmutableSet.copyOf(metaProfile.getAllValues().keySet().stream()
                                .filter(comp -> metaProfile.getAnnotations(comp).isPinned())
                                .iterator()
                            );
                    }

                    // Example: tracks exist for {A, B} and {B, C} is pinned now, so A is removed,
                    // C is added and B's track is left untouched.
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
        // Must run on the FX thread because it changes the widget list.
        FxThread.assertThread(true);

        Preconditions.checkArgument(compound != null);
        // A duplicate add fails with IllegalArgumentException; syncPinnedTracks avoids this by
        // adding only compounds that were not in the old key set.
        Preconditions.checkArgument(!linesByCompound.containsKey(compound));

        final CompoundSelectionTrack line = new CompoundSelectionTrack(owner, compound);
        linesByCompound.put(compound, line);
        getWidgets().add(line);
    }

    private void removeLine(final Compound compound) {
        FxThread.assertThread(true);

        Preconditions.checkArgument(compound != null);

        final CompoundSelectionTrack line = linesByCompound.get(compound);
        assert line != null : "line should be there to remove!";

        // The track is detached from the widgets and the map before dispose, so nothing still
        // refers to a disposed track.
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
