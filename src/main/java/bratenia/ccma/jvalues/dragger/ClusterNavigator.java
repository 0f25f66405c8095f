/*
 * Shows one navigator item for each spin definition of each spin system, and lets a double-click
 * select that definition. Model change events and line-tracker spin-system events only request a
 * refresh, and updateContent then rebuilds the whole item set from the current spin systems.
 * registerListeners hides the pane when the selected spin system has no definitions or the
 * navigator is switched off. formatLabel names items by definition index and adds the system index
 * only when several systems exist. The listeners are created in the constructor and removed in
 * dispose.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.a.c.c.valuelabel.ClusterAdapter;
import bratenia.ccma.a.c.c.valuelabel.ClusterPane;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.common.model.spinsystem.SpinPosition;
import bratenia.ccma.simulator.dragger.Repository;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.TreeSet;

import javafx.scene.input.MouseEvent;

/**
 * Navigator showing one item for each spin definition of each spin system in the simulation.
 */
final class ClusterNavigator extends ClusterPane<SpinPosition> {

    /** Parent simulator */
    private final Simulator simulator;

    /**
     * Kept so the same listener instances can be removed when the navigator is disposed.
     */
    private StateListener simulationListener = null;
    private SpinSystemListener clusterListener = null;

    /**
     * Construct the plot with specified parameters.
     *
     * @param simulator  Parent simulator
     */
    public ClusterNavigator(final Simulator simulator) {
        super(simulator);

        this.simulator = simulator;
        this.setId("simulator-cluster-navigator");

        addListeners();
    }

    /**
     * Register the listeners that refresh the navigator.
     */
    private void addListeners() {
        SimulationOverlay model = this.simulator.getModel();

        // Any of the five change kinds below just schedules a refresh; the navigator rebuilds its
        // items rather than patching them (a new spectrum gives them new points).
        this.simulationListener = s -> this.requestRefresh();
        model.addListener(this.simulationListener,
                SimulationOverlay.ChangeKind.SIMULATION,
                SimulationOverlay.ChangeKind.SELECTED_SPINSYS,
                SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                SimulationOverlay.ChangeKind.SHOW_NAVIGATOR_SS,
                GraphSettings.ChangeKind.SPECTRUM);

        // Only additions and removals of spin systems and definitions, and center changes, are
        // overridden here, since they change the item count or positions.
        this.clusterListener = new SpinSystemAdapter() {
            @Override
            public void spinSystemAdded(final int spinsys) {
                ClusterNavigator.this.requestRefresh();
            }

            @Override
            public void spinSystemRemoved(final int spinsys) {
                ClusterNavigator.this.requestRefresh();
            }

            @Override
            public void centerPpmChanged(final int spinsys, final int spinDef) {
                ClusterNavigator.this.requestRefresh();
            }

            @Override
            public void spinDefAdded(final int spinsys, final int spinDef) {
                ClusterNavigator.this.requestRefresh();
            }

            @Override
            public void spinDefRemoved(final int spinsys, final int spinDef) {
                ClusterNavigator.this.requestRefresh();
            }
        };
        // The spin-system listener is added to the model's line tracker, not to the model itself.
        model.getLineTracker().addPair(this.clusterListener);
    }

    /**
     * Remove the listeners that we had added in the constructor.
     */
    private void removeMouseHandlers() {
        // Removes both listeners added by addListeners; dispose calls it before the superclass
        // cleanup.
        SimulationOverlay model = this.simulator.getModel();

        model.removeListener(this.simulationListener);
        model.getLineTracker().removePair(this.clusterListener);
    }

    @Override
    public void dispose() {
        this.removeMouseHandlers();
        super.dispose();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        SimulationOverlay model = this.simulator.getModel();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        int spinSysIndex = model.getSelectedSpinSystemIndex();

        // No spin system, no selected system (index -1), or a selected system without definitions
        // hides the pane under one reason. The navigator switch uses a second reason, so the two
        // conditions are set independently.
        this.setSuppressed(spinSys == null
                || spinSysIndex == -1
                || spinSys.getSpinDefinitionCount(spinSysIndex) == 0, "no-spindefs-available");
        this.setSuppressed(!model.isShowNavigator(), "cluster-navigator-turned-off");
    }

    @Override
    protected String formatLabel(final ClusterAdapter<SpinPosition> item, final String text) {
        String label;
        // A null item gets the navigator's title instead of an item label.
        if (item == null) {
            label = SimulatorMessages.clusterNavigatorTitle$;
        }
        else {
            SpinPosition key = item.getClusterId();

            int spinDef = key.getSpinDefIndex();
            int spinSys = key.getSpinSystemIndex();

            BoundedSpinSystemCollection spinSysModel = this.simulator.getModel().getSpinSystem();
            // The system index is shown only when there is more than one spin system; with a
            // single system, the label names just the definition.
            if (spinSysModel.getSpinSystemCount() > 1) {
                label = SimulatorMessages.printf(SimulatorMessages.clusterNavSpinSysHoverTitle$, spinSys,
                        spinDef);
            }
            else {
                label = SimulatorMessages.printf(SimulatorMessages.clusterNavHoverTitle$, spinDef);
            }
        }
        return label;
    }

    @Override
    protected void onItemClicked(final ClusterAdapter<SpinPosition> item, final MouseEvent event) {
        // Single clicks are ignored; only a double-click changes the selection.
        if (event.getClickCount() == 2) {
            SimulationOverlay model = this.simulator.getModel();
            // The definition selection is emptied before the spin system changes. The clicked
            // definition is then selected once its own system is current, so a definition index is
            // never paired with the previously selected system.
            Set<Integer> indices = Sets.newTreeSet();
            model.setSelectedSpinDefs(indices);
            SpinPosition key = item.getClusterId();
            model.setSelectedSpinSystem(key.getSpinSystemIndex());
            indices.add(key.getSpinDefIndex());
            model.setSelectedSpinDefs(indices);
        }
    }

    @Override
    protected void updateContent() {
        BoundedSpinSystemCollection spinSystem = this.simulator.getModel().getSpinSystem();
        Set<ClusterAdapter<SpinPosition>> items = new TreeSet<>();
        // With no spin system, or a collection with no systems in it, the empty set is still
        // passed on, so any old items are cleared.
        if ((spinSystem != null) && (spinSystem.getSpinSystemCount() != 0)) {
            int spinSysCount = spinSystem.getSpinSystemCount();
            for (int index1 = 0; index1 < spinSysCount; index1++) {
                int spinDefCount = spinSystem.getSpinDefinitionCount(index1);
                for (int index2 = 0; index2 < spinDefCount; index2++) {
                    // Adds one item per system and definition pair; for example, two systems with
                    // 3 and 2 definitions give 5 items, kept in the TreeSet's sorted order.
                    items.add(new Repository(this.simulator, index1, index2));
                }
            }
        }
        this.setItems(items);
        super.updateContent();
    }

}
