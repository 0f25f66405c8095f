/*
 * Mirrors the overlay settings' selected and hovered clusters into the inherited
 * selected-cluster-id property and back again. It also sets the inherited meta-compound to the
 * library entry of the selected compound, and copies the selection line's legend color into the
 * inherited stroke color. The constructor registers four listeners: on the settings, the id
 * property, the legend item and the meta-compound manager. It then runs both updates once, so the
 * state matches the settings before any event arrives. dispose removes the listeners before the
 * base class is disposed.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.compound.AbstractPeakList;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.common.ui.sync.SelectionSync;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.overlay.OverlaySettings.LineId;
import bratenia.ccma.profiler.overlay.OverlaySettings.SettingKey;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

/**
 * Keeps peak table in sync with currently selected cluster.
 *
 */
final class PeakSelectionSync extends SelectionSync {
    /**
     * The context.
     */
    private final ProfilerWindow context;

    /**
     * The settings listener.
     */
    private StateListener compoundListener;

    /**
     * The listener for highlight/select color.
     */
    private LegendItemListener highlightListener;

    /**
     * The meta-compound listener.
     */
    private MetaCompoundListener clusterListener;

    /**
     * The peak listener.
     */
    private ChangeListener<Set<Integer>> peakListener;

    /**
     * Constructor. Instantiates a <code>PeakSelectionSync</code> and registers its listeners.
     * 
     * @param context The context.
     */
    @SuppressWarnings("synthetic-access")
    public PeakSelectionSync(final ProfilerWindow context) {
        super(context);
        
        Preconditions.checkNotNull(context);
        
        this.context = context;
        
        // Registration comes first, so the initial write to the selected-cluster ids below can
        // already reach the id listener, which writes the clusters back to the settings.
        this.registerListeners();
        
        // Initial update
        this.updateSelectedCompounds();
        this.updateSelectedLine();
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.common.ui.sync.SelectionSync#dispose()
     */
    @Override
    public void dispose() {
        // Listeners are removed first, so no settings, legend or meta-compound event reaches this
        // object while the base class tears down.
        this.unregisterListeners();
        super.dispose();
    }

    /**
     * Initializes all event listeners.
     */
    @SuppressWarnings("synthetic-access")
    private void registerListeners() {
        final OverlaySettings settings = this.context.getModel();

        // One listener serves four keys. A new selected compound re-resolves the meta-compound
        // through its library id, and a spectrum change resets it to UNKNOWN. Both then rebuild
        // the selected-cluster ids, as a change of cluster selection or hover does on its own.
        this.compoundListener = (t) -> {
            if (SettingKey.SELECTED_COMPOUNDS_PR.equals(t)) {
                this.setMetaCompound(MetaCompoundManager.getById(this.findCompoundId(settings.getSelectedCompound())));
                this.updateSelectedCompounds();
            }
            else if (ChangeKind.SPECTRUM.equals(t)) {
                this.setMetaCompound(MetaCompound.UNKNOWN);
                this.updateSelectedCompounds();
            }
            else if (SettingKey.SELECTED_CLUSTERS_PR.equals(t) || SettingKey.HOVERED_CLUSTER.equals(t)) {
                this.updateSelectedCompounds();
            }
        };

        settings.addListener(this.compoundListener, SettingKey.HOVERED_CLUSTER, SettingKey.SELECTED_COMPOUNDS_PR,
            SettingKey.SELECTED_CLUSTERS_PR, ChangeKind.SPECTRUM);

        // Maps the selected indices back to cluster keys of the current peak list. An index with
        // no peak in that list is dropped, and with no peak list the resulting selection is empty.
        this.peakListener = (observable, oldValue, newValue) -> {
            final AbstractPeakList peakList = settings.getCompoundData();
            final Set<ClusterKey> result = Sets.newTreeSet();

            if (peakList != null) {
                for (final Integer chemicalShiftIndex : newValue) {
                    if (peakList.hasPeak(chemicalShiftIndex)) {
                        final ClusterKey clusterKey = new ClusterKey(peakList.getBaseModel(), chemicalShiftIndex);

                        result.add(clusterKey);
                    }
                }
            }

            // updateSelectedCompounds adds the hovered index to the ids only so that it shows, and
            // removing it here keeps a hover from turning into a selection. Example: selected
            // clusters {3} and hovered 8 give ids {3, 8}, and this listener writes back {3}; if 8
            // was already selected, it stays.
            final ClusterKey hoveredCluster = settings.getHoveredCluster();
            final boolean hoveredClusterNotSelected = (hoveredCluster != null) && !settings.getSelectedClusters().contains(hoveredCluster);

            if (hoveredClusterNotSelected) {
                result.remove(hoveredCluster);
            }

            settings.setSelectedClusters(result);
        };
        this.getSelectedClusterIds().addListener(this.peakListener);

        // A change of the selection legend item and a change of its color both re-read the color.
        this.highlightListener = new LegendListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void itemChanged(final Object lineId, final Object self) {
                PeakSelectionSync.this.updateSelectedLine();
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void colorChanged(final Object lineId, final Object self, final Color color) {
                PeakSelectionSync.this.updateSelectedLine();
            }
        };
        this.context.getModel().getLegend().addItemListener(LineId.SEL_LINE_ID, this.highlightListener);
        
        // Any meta-compound change, whatever was changed, added or removed, re-resolves the
        // meta-compound of the selected compound, so edits in the manager show without a new
        // selection.
        this.clusterListener = (changed, added, removed) -> {
            this.setMetaCompound(MetaCompoundManager.getById(this.findCompoundId(settings.getSelectedCompound())));
        };
        
        MetaCompoundManager.addListener(this.clusterListener);
    }
    
    /**
     * Unregisters all listeners.
     */
    @SuppressWarnings("synthetic-access")
    private void unregisterListeners() {
        // Only the settings listener is null-checked and cleared; the other three are removed as
        // they are.
        if (this.compoundListener != null) {
            this.context.getModel().removeListener(this.compoundListener);
            
            this.compoundListener = null;
        }

        this.getSelectedClusterIds().removeListener(this.peakListener);
        this.context.getModel().getLegend().removeItemListener(this.highlightListener);
        
        MetaCompoundManager.removeListener(this.clusterListener);
    }
    
    /**
     * Updates the currently selected compounds.
     */
    @SuppressWarnings("synthetic-access")
    private void updateSelectedCompounds() {
        final OverlaySettings settings = this.context.getModel();
        // Built from the indices of the selected clusters. The hovered cluster's index is added so
        // it shows as selected too, and the tree set keeps the indices ascending and free of
        // duplicates.
        final Set<Integer> peaksWithSelection = Sets.newTreeSet(Collections2.transform(settings.getSelectedClusters(), cluster -> cluster.getIndex()));
        
        if (settings.getHoveredCluster() != null) {
            peaksWithSelection.add(settings.getHoveredCluster().getIndex());
        }

        // Setting the ids can fire the id listener registered above, which writes clusters back to
        // the settings.
        this.getSelectedClusterIds().set(peaksWithSelection);
    }
    
    /**
     * Updates the currently selected line and passes the color along.
     */
    @SuppressWarnings("synthetic-access")
    private void updateSelectedLine() {
        final LegendModel legend = this.context.getModel().getLegend();

        // Without the selection line in the legend, the stroke color keeps its last value.
        if (legend.contains(LineId.SEL_LINE_ID)) {
            this.getStrokeColor().set(legend.getColor(LineId.SEL_LINE_ID));
        }
    }

    /**
     * Obtains the identifier of the compound as currently selected by user from
     * the static library, if it couldn't be found then it will return -1.
     * 
     * @param compound The selected compound, may be <code>null</code>.
     * @return The identifier of the compound.
     */
    private long findCompoundId(final Compound compound) {
        // -1 is returned for a null compound and for one found neither by key nor by name.
        long id = -1L;
        final ItemLibrary compounds = LibraryDatabase.getCompounds();

        if (compound != null) {
            BaseCompound baseCompound = null;

            // The lookup tries the compound itself first, then its name, so a compound object that
            // is not a library key still maps to the entry of the same name. Example: a compound
            // named X that is not a key, with a library compound named X of id 42, gives 42.
            if (compounds.containsKey(compound)) {
                baseCompound = compounds.getItem(compound);
            }

            if (baseCompound == null) {
                final Compound namedCompound = compounds.findCompound(compound.getName());

                if (namedCompound != null) {
                    baseCompound = compounds.getItem(namedCompound);
                }
            }

            if (baseCompound != null) {
                id = baseCompound.getId();
            }
        }

        return id;
    }
}
