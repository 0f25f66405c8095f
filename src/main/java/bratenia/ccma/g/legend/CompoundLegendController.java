package bratenia.ccma.g.legend;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.core.model.compound.CompoundEntry;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.ui.subtraction.SubtractionLine;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.Callback2;

import java.text.Collator;
import java.text.Format;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.scene.paint.Color;

/**
 * Keeps the compound lines of the legend in step with the pinned and selected
 * compounds of the cluster model.
 */

abstract public class CompoundLegendController extends SubtractionLine {
    /**
     * One format shared by every legend description, so pinned and selected lines show masses the
     * same way.
     */
    private static final Format valueFormat = Ranges.CONDITIONAL_RANGE.getFormat();
    /**
     * Sorts legend lines by their display name with the default locale's collation rules.
     */
    private final Comparator<Object> comparator = new LegendComparator();
    private ProfileListener selectionListener;
    private StateListener updateListener;
    private CompoundCacheListener colorChangeListener;
    private PreferenceListener colorListener;

    public CompoundLegendController(ProfilerWindow profiler, String iconText, String shortCut, String tooltip) {
        super(profiler, iconText, shortCut, tooltip);
        // Listeners are added here and removed in dispose(); the fields keep the exact instances
        // so removal finds them.
        registerListeners();
    }

    @Override
    public void dispose() {
        // Listeners go before the parent is disposed, so no callback runs against a disposed host.
        unregisterListeners();
        super.dispose();
    }

    protected ProfilerWindow getHost() {
        return (ProfilerWindow) super.resolveColor();
    }
    
    /**
     * Add state, profile, compound cache and preference listeners.
     */
    private void registerListeners() {
        final OverlaySettings overlay = getHost().getClusterModel();

        // Define a callback to fire on selection change, model update, or color change.
        final Callback2 callback = new Callback2() {
            @Override
            public void call() {
                updateLegend();
            }
        };

        // call updateLegend() when the selected compounds change.
        updateListener = o -> callback.invoke();
        overlay.addListener(updateListener, 
                            MetaProfileSelector.ChangeEvent.METAPROFILE, 
                            OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR);

        // call updateLegend() when we receive certain profile events.
        selectionListener = new NoOpProfileListener() {
            @Override public void onAnnChanged(Compound k, Annotations newAnnotations, Annotations oldAnnotations, boolean anchor) {
                if (!anchor) {
                    callback.invoke();
                }
            }
            @Override public void onBatch(boolean anchor) {
                if (!anchor) {
                    callback.invoke();
                }
            }
        };
        overlay.getOverlayFilter().addListener(false, selectionListener);

        // call updateLegend() when colors change for compounds displayed in the legend.
        colorChangeListener = new CompoundCacheListenerAdapter() {
            @Override
            public void onCompoundChanged(Compound key, boolean anchor) {
                MetaProfile profile = overlay.getMetaProfile();
                Compound selComp = overlay.getSelectedCompound();
                if (profile == null || profile.getAnnotations(key).isPinned() || ObjectUtils.equals(selComp, key)) {
                    callback.invoke();
                }
            }
        };
        overlay.getCompoundCache().addListener(colorChangeListener);

        // Update the legend color item when the "selection color" changes.
        colorListener = s -> updateLegendColors();
        Prefs.addListenerFor(colorListener, "profiler.color.selectline");
    }

    /**
     * Remove the listeners added by registerListeners().
     */
    private void unregisterListeners() {
        getHost().getClusterModel().removeListener(updateListener);
        getHost().getClusterModel().getOverlayFilter().removeListener(selectionListener);
        getHost().getClusterModel().getCompoundCache().removeListener(colorChangeListener);
        Prefs.removeListener(colorListener);
    }

    /**
     * Create legend entries associated with pinned compounds, as well as the 'selection' compound
     * (if there is one).
     */
    private void updateLegend() {
        OverlaySettings overlay = getHost().getClusterModel();
        MetaProfile profile = overlay.getMetaProfile();
        CompoundCache cache = overlay.getCompoundCache();
        LegendModel legend = overlay.getLegend();
        CompoundEntry selComp = overlay.getCompoundData();

        // Collect all pinned compounds, other than the selected one, for which we can create legend lines.
        Map<Compound, CompoundEntry> compounds = new TreeMap<>();
        // With no profile or no selection, the map stays empty and every pinned line below is
        // removed.
        if (profile != null && overlay.getSelectedCompounds() != null) {
            Map<Compound, Annotations> anns = profile.getAnnotationMap();
            for (Compound key : anns.keySet()) {
                Annotations locals = anns.get(key);
                CompoundEntry compound = cache.getEntry(key);
                // The selected compound gets its own line, so it is left out here even when
                // pinned, to avoid showing it twice.
                boolean isSelectedLine = (selComp != null && selComp.getKey().equals(key));
                if (compound != null && locals.isPinned() && !isSelectedLine) {
                    compounds.put(key, compound);
                }
            }
        }

        List<Object> children = new ArrayList<>();
        if (legend.hasChildren(OverlaySettings.SELECTION_LOCK)){
            children = legend.getChildren(OverlaySettings.SELECTION_LOCK);
        }
        // Remove legend entries for compounds that are no longer collected above, and the
        // selection entry when nothing is selected.
        for (Object child : children){
            if (child instanceof PinnedCompoundKey){
                PinnedCompoundKey info = (PinnedCompoundKey)child;
                if (!compounds.keySet().contains(info.getCompound())){
                    legend.remove(info);
                }
            } else {
                // Any child that is not a PinnedCompoundKey is taken to be the single selection line.
                assert OverlaySettings.LineId.SEL_LINE_ID == child;
                if (selComp == null){
                    legend.remove(child);
                }
            }
        }

        // Create legend entries as needed for all pinned compounds.
        for (Compound key : compounds.keySet()) {
            // A new key is built only to probe the legend; PinnedCompoundKey compares by its compound,
            // so it matches an existing line.
            PinnedCompoundKey pinLeg = new PinnedCompoundKey(key);
            // Lines already present are kept as they are, so a rebuild adds only what is missing.
            if (!legend.contains(pinLeg)){
                CompoundEntry compound = compounds.get(key);
                legend.add(pinLeg,
                        OverlaySettings.SELECTION_LOCK,
                        compound.getName(),
                        ProfilerMessages.printf(ProfilerMessages.legendCompoundDescriptionText$, 
                               valueFormat.format(compound.getValue())),
                        Color.BLACK,
                        true);
            }
        }

        // Add a legend line if there is one selected line.
        if ((selComp != null) && !legend.contains(OverlaySettings.LineId.SEL_LINE_ID)) {
            legend.add(OverlaySettings.LineId.SEL_LINE_ID,
                    OverlaySettings.SELECTION_LOCK,
                    selComp.getName(),
                    ProfilerMessages.printf(
                    ProfilerMessages.legendSelectedCompoundDescriptionText$, 
                    ProfilerMessages.printf(
                    ProfilerMessages.legendCompoundDescriptionText$, 
                    valueFormat.format(selComp.getValue()))),
                    Prefs.getColor("profiler.color.selectline"),
                    null);
        }
        // Descriptions and colors are refreshed for every line, old or new, before sorting.
        updateLegendColors();
        // Sorting by name last means lines added or removed above never leave the order stale.
        if (legend.hasChildren(OverlaySettings.SELECTION_LOCK)){
            children = legend.getChildren(OverlaySettings.SELECTION_LOCK);
            children.sort(comparator);
            legend.setChildren(OverlaySettings.SELECTION_LOCK, children);
        }
    }

    /**
     * Update the description of compound and selected compound legend entries
     * to include updated values (as they change dynamically), and set colors from
     * the annotations of the meta profile.
     */
    private void updateLegendColors() {
        OverlaySettings overlay = getHost().getClusterModel();
        CompoundCache cache = overlay.getCompoundCache();
        LegendModel legend = overlay.getLegend();
        if (legend.hasChildren(OverlaySettings.SELECTION_LOCK)){
            List<Object> children = legend.getChildren(OverlaySettings.SELECTION_LOCK);
            Compound key;
            for (Object child : children){
                if (child instanceof PinnedCompoundKey){
                    PinnedCompoundKey info = (PinnedCompoundKey)child;
                    key = info.getCompound();
                    // A pinned compound that is also in the selected set gets the
                    // selected-compound wording around its mass.
                    Set<Compound> selected = overlay.getSelectedCompounds();
                    CompoundEntry compound = cache.getEntry(key);
                    // Entries missing from the cache keep their old description but still get a
                    // color below.
                    if (compound != null) {
                        if (selected.contains(key)) {
                            legend.setDescription(info,
                                    ProfilerMessages.printf(ProfilerMessages.legendSelectedCompoundDescriptionText$, 
                                           ProfilerMessages.printf(ProfilerMessages.legendCompoundDescriptionText$, 
                                                  valueFormat.format(compound.getValue())))); 
                        } else {
                            legend.setDescription(info,
                                    ProfilerMessages.printf(ProfilerMessages.legendCompoundDescriptionText$, 
                                           valueFormat.format(compound.getValue()))); 
                        }
                    }
                } else {
                    assert OverlaySettings.LineId.SEL_LINE_ID == child;
                    // The selection line's name follows the current compound data, since the
                    // selected compound can change without the line being re-added.
                    CompoundEntry compound = overlay.getCompoundData();
                    key = compound.getKey();
                    legend.setName(child, compound.getName());
                }
                MetaProfile profile = getHost().getClusterModel().getMetaProfile();
                Color color = profile == null ? null : profile.getAnnotations(key).getColor();
                // A compound with no color of its own falls back to the selection color
                // preference.
                legend.setColor(child, color == null ? Prefs.getColor("profiler.color.selectline") : color);
            }
        }
    }
    
    @Override
    protected FilesHost resolveColor() {
        return getHost();
    }

    @Override
    protected Component getContext() {
        return getHost();
    }
    
    /**
     * An inner class, so each compare reads names from the host's current legend model.
     */
    private class LegendComparator implements Comparator<Object> {
        private final Collator collator;

        private LegendComparator(){
            collator = Collator.getInstance();
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            LegendModel legend = getHost().getClusterModel().getLegend();
            return collator.compare(legend.getName(lhs), legend.getName(rhs));
        }

    }
}
