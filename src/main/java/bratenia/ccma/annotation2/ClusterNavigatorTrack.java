/*
 * Shows one navigator entry per cluster of the loaded compound and keeps the entries current. Four
 * listeners are created in the constructor and removed in dispose; each one requests a refresh
 * when settings, the selected compound, transforms or the cluster cache change. updateContent
 * rebuilds the entries only when compound data, a spectrum and a meta profile are all present.
 * Each cell's colour and lock mark come from the selected compound and the meta profile's
 * transform, and a double-click runs an undoable transform-lock command through the window.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.valuelabel.ClusterAdapter;
import bratenia.ccma.a.c.c.valuelabel.ClusterPane;
import bratenia.ccma.a.c.c.valuelabel.ValueLabel;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.cache.CompoundInvalidationListener;
import bratenia.ccma.adjust.command.TransformAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.SortedSet;

import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

final class ClusterNavigatorTrack extends ClusterPane<Integer> {
    /**
     * Text colour for cells whose cluster holds a peak of the selected compound; unmatched cells
     * get a null colour instead.
     */
    static final Color selectedColor = HIGHLIGHT_COLOR;
    private final ProfilerWindow context;
    /**
     * The four listener fields are kept so that removeMouseHandlers can detach the same instances
     * that createListeners attached.
     */
    private StateListener refreshListener;
    private CompoundCacheListener navigatorListener;
    private ProfileListener compoundListener;
    private CompoundInvalidationListener clusterListener;


    public ClusterNavigatorTrack(ProfilerWindow context) {
        super(context);

        this.context = context;
        createListeners();
    }

    private void createListeners() {
        // Every watched change only requests a refresh, so several changes can lead to one rebuild
        // through updateContent.
        refreshListener = change -> requestRefresh();
        final OverlaySettings settings = context.getModel();
        // Only these four keys trigger a refresh: meta profile, spectrum, the selected compounds
        // and the show-navigator setting.
        settings.addStateListener(refreshListener,
                MetaProfileSelector.ChangeEvent.METAPROFILE,
                GraphSettings.ChangeKind.SPECTRUM,
                OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR,
                OverlaySettings.SettingKey.SHOW_NAVIGATOR_PR);

        navigatorListener = new CompoundCacheListenerAdapter() {
            @Override
            public void onCompoundChanged(Compound compound, boolean bulk) {
                Compound selected = settings.getSelectedCompound();
                // Changes to compounds other than the selected one are ignored, because the
                // navigator only shows the selected compound's clusters.
                if (compound.equals(selected))
                    requestRefresh();
            }
        };
        settings.getCompoundModel().addListener(navigatorListener);

        compoundListener = new NoOpProfileListener() {
            @Override
            public void onXformChanged(ClusterKey index, Factor oldTransform, Factor newTransform, boolean abatch) {
                // A transform change inside a batch is skipped here; the refresh comes once, from
                // onBatch(false), when the batch ends.
                if (!abatch)
                    requestRefresh();
            }

            @Override
            public void onBatch(boolean batch) {
                if (!batch)
                    requestRefresh();
            }
        };
        // The compound listener is registered on the overlay filter with a false flag and removed
        // from that same filter on dispose.
        settings.getOverlayFilter().addListener(false, compoundListener);

        // This listener is attached to the cluster model below.
        clusterListener = new CompoundInvalidationListener() {
            @Override
            public void onCacheCleared() {
                requestRefresh();
            }

            @Override
            public void onCompoundInvalidated(Compound compound) {
                Compound selected = settings.getSelectedCompound();
                // Unlike onCacheCleared, which always refreshes, an invalidation only refreshes
                // when it hits the selected compound; with no selection nothing happens.
                if (selected != null && ObjectUtils.equal(compound, selected))
                    requestRefresh();
            }
        };
        settings.getClusterModel().addListener(clusterListener);
    }

    /**
     * Detaches all four listeners from the same sources they were added to. Without this, the
     * models would keep calling requestRefresh on a disposed track.
     */
    private void removeMouseHandlers() {
        OverlaySettings settings = context.getModel();
        settings.removeStateListener(refreshListener);
        settings.getCompoundModel().removeListener(navigatorListener);
        settings.getOverlayFilter().removeListener(compoundListener);
        settings.getClusterModel().removeListener(clusterListener);
    }

    @Override
    public void dispose() {
        // Listeners are removed before the base disposes, so no refresh can be requested during or
        // after teardown.
        removeMouseHandlers();
        super.dispose();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        // The two setSuppressed calls below use different reason keys. The navigator is hidden
        // when the preference is off, and also when there is no meta profile or no compound data.
        final OverlaySettings settings = context.getModel();

        // Suppress if "show navigator" preference is off
        setSuppressed(!settings.isShowNavigator(), "cluster-navigator-turned-off");

        // Suppress if no profile or compound data
        setSuppressed(settings.getMetaProfile() == null || settings.getCompoundData() == null, "no-single-selected-compound");
    }

    @Override
    protected String formatLabel(ClusterAdapter<Integer> cluster, String fitType) {
        String result;
        if (cluster == null) {
            LoadedCompound compound = context.getModel().getCompoundData();
            result = compound == null ? null : compound.getName();
        } else {
            // The preference is read on every call, so a change shows on the next label format
            // without any listener.
            boolean showClusterIds = Prefs.getBoolean("platform.clusterids.show");
            int clusterIndex = cluster.getClusterId();

            if (isMatched(cluster)) {
                // Cluster matched
                if (showClusterIds) {
                    result = ProfilerMessages.printf(ProfilerMessages.singular(ProfilerMessages.clusterNavMatchedText$), clusterIndex);
                } else {
                    result = ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.clusterNavMatchedText$), fitType);
                }
            } else {
                // Cluster not matched
                if (showClusterIds) {
                    result = ProfilerMessages.printf(ProfilerMessages.singular(ProfilerMessages.clusterNavNotMatchedText$), clusterIndex);
                } else {
                    result = ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.clusterNavNotMatchedText$), fitType);
                }
            }
        }
        return result;
    }

    @Override
    protected void onItemDoubleClicked(ClusterAdapter<Integer> cluster, MouseEvent event) {
        // Toggle the transform lock of the clicked cluster
        OverlaySettings settings = context.getModel();
        // The cast holds because buildEntries adds only ClusterEntry instances; the compound it
        // resolves supplies the key for the new ClusterKey.
        LoadedCompound compound = ((ClusterEntry)cluster).updateValues();
        assert compound != null;
        ClusterKey index = new ClusterKey(compound.getKey(), cluster.getClusterId());
        MetaProfile profile = settings.getMetaProfile();
        // lock is true when the current transform is non-zero. A non-zero transform gets the
        // add-lock command names; a zero transform gets the clear-lock names.
        boolean lock = !profile.transformOf(index).isZero();
        HashMap<ClusterKey, Factor> xforms = new HashMap<>();
        xforms.put(index, Factor.withLock(profile.transformOf(index), lock));
        TransformAdjustCommand command = TransformAdjustCommand.forSelection(context, xforms);
        // The map always has exactly one entry here, so multiCompound is false and the singular
        // command names are chosen.
        boolean multiCompound = xforms.size() > 1;

        if (lock) {
            command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustTransfLocksRedoAddLockMenuName$, multiCompound));
            command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustTransfLocksUndoAddLockMenuName$, multiCompound));
        } else {
            command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.clearTransformLockRedoAdjustMenuName$, multiCompound));
            command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.clearTransformLockUndoAdjustMenuName$, multiCompound));
        }

        context.execute(command);
    }

    @Override
    protected void updateContent() {
        OverlaySettings settings = context.getModel();
        LoadedCompound compound = settings.getCompoundData();
        Spectrum2 spectrum = settings.getSpectrum();
        MetaProfile profile = settings.getMetaProfile();
        SortedSet<ClusterAdapter<Integer>> items = null;
        if (compound != null && spectrum != null && profile != null)
            items = buildEntries(compound);

        setItems(items);
        super.updateContent();
    }

    @Override
    protected void updateCell(ValueLabel<Integer> cell, ClusterAdapter<Integer> cluster) {
        super.updateCell(cell, cluster);
        cell.setTextColor(isMatched(cluster) ? selectedColor : null);
        cell.setLocked(isLocked(cluster));
    }

    /**
     * Asks the cluster model whether the selected compound has a peak in this cluster id. A
     * selected compound must exist, which the assertion checks.
     */
    private boolean isMatched(ClusterAdapter<Integer> cluster) {
        OverlaySettings settings = context.getModel();
        Compound selected = settings.getSelectedCompound();
        assert selected != null;
        return settings.getClusterModel().hasPeak(selected, cluster.getClusterId());
    }

    private boolean isLocked(ClusterAdapter<Integer> cluster) {
        OverlaySettings settings = context.getModel();
        Compound compound = settings.getSelectedCompound();
        assert compound != null;
        int clusterIndex = cluster.getClusterId();
        ClusterKey index = new ClusterKey(compound, clusterIndex);
        // Reports locked when the meta profile's transform for the selected compound and this
        // cluster is zero.
        return settings.getMetaProfile().transformOf(index).isZero();
    }

    /**
     * Returns a TreeSet, so entries are ordered by the ClusterAdapter natural ordering, and
     * entries that compare equal collapse into one. A compound with 3 clusters yields keys 0, 1
     * and 2 under compound.getKey().
     */
    private SortedSet<ClusterAdapter<Integer>> buildEntries(LoadedCompound compound) {
        SortedSet<ClusterAdapter<Integer>> entries = Sets.newTreeSet();

        if (compound != null) {
            Compound keyCompound = compound.getKey();

            // Create an entry for each cluster in the selected compound
            for (int i = 0, end = compound.getClusterCount(); i < end; i++) {
                ClusterKey index = new ClusterKey(keyCompound, i);
                entries.add(new ClusterEntry(context, index));
            }
        }
        return entries;
    }
}
