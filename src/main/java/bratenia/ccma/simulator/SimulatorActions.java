package bratenia.ccma.simulator;

import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.core.view.module.ModuleAction;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.undo.SimulationUndoFactory;
import bratenia.ccma.simulator.action.model.export.ExportSubtractionTask;
import bratenia.ccma.simulator.action.model.document.SimulatorCloseCommand;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.ccma.simulator.action.model.document.SimulatorSaveTask;
import bratenia.ccma.simulator.action.model.spindef.SelectAllSpinDefsTask;
import bratenia.ccma.i.simulation.undo.spin.AddSpinSystemCommand;
import bratenia.ccma.simulator.simulation.undo.spin.ReassignSpinDefinitionCommand;
import bratenia.ccma.simulator.simulation.undo.spin.RemoveSpinDefinitionCommand;
import bratenia.ccma.simulator.simulation.undo.spin.RemoveSpinSystemCommand;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.AddJModifierCommand;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.EditJModifierCommand;
import bratenia.ccma.jcoupling.command.GroupSplitsCommand;
import bratenia.ccma.jcoupling.command.RemoveJCouplingCommand;
import bratenia.ccma.jcoupling.command.UncoupleJCouplingCommand;
import bratenia.ccma.simulator.action.toggle.ToggleAddModeIntroAction;
import bratenia.ccma.simulator.action.toggle.ToggleFirstOptionAction;
import bratenia.ccma.simulator.action.toggle.ToggleSecondOptionAction;
import bratenia.ccma.document.command.ExitModuleCommand;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;

/**
 * Action handlers of the spectrum simulator, as seen in the menu and tool bars of the module.
 */
public final class SimulatorActions extends OverlayToolbar
{
    /**
     * Assigned only at the end of the constructor; the action handlers read it only when fired,
     * which is after construction.
     */
    private Simulator simulator = null;

    /** Creates a new simulation. */
    public final Action newAction = ActionBuilder.builder()
            .text(SimulatorMessages.openSimulationNewActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/new.png")
            .acceleratorFromText(SimulatorMessages.openSimulationNewActionHotKey$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(SimulationSampleAction.createDefault(simulator))).create();

    /** Opens a simulation file. */
    public final Action openAction = ActionBuilder.builder()
            .text(SimulatorMessages.openSimulationFileOpenActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/open.png")
            .acceleratorFromText(SimulatorMessages.openSimulationFileOpenActionHotKey$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new SimulationSampleAction(simulator,
                                                                                                 new SimulationOptions()))).create();

    /** Closes the current simulation. */
    public final Action closeAction = ActionBuilder.builder()
            .text(SimulatorMessages.closeSimulationActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/folder.closed.png")
            .acceleratorFromText(SimulatorMessages.closeSimulationActionHotKey$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new SimulatorCloseCommand(simulator, true))).create();

    /** Saves the current simulation. */
    public final Action saveAction = ActionBuilder.builder()
            .text(SimulatorMessages.saveSimulationFileSaveActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/save.png")
            .acceleratorFromText(SimulatorMessages.saveSimulationFileSaveActionHotKey$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new SimulatorSaveTask(simulator, false))).create();

    /** Saves the current simulation under a new name. */
    public final Action saveAsAction = ActionBuilder.builder()
            .text(SimulatorMessages.saveSimulationFileSaveAsActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/save.as.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new SimulatorSaveTask(simulator, true))).create();

    /** Exits the simulator. */
    public final Action exitAction = ActionBuilder.builder()
            .text(SimulatorMessages.exitSimulatorActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/exit.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(ExitModuleCommand.closing(simulator, () -> new SimulationUndoFactory(simulator)))).create();

    /** Selects all spin definitions of the selected spin system. */
    public final Action selectAllAction = ActionBuilder.builder()
            .text(SimulatorMessages.selectAllActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/select.all.png")
            .acceleratorFromText(SimulatorMessages.selectAllActionHotKey$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new SelectAllSpinDefsTask(simulator))).create();

    /** Toggle action handler for the spin navigator. */
    public final Action toggleSpinNavigatorAction = ActionBuilder.builder()
            .text(SimulatorMessages.toggleSpinNavigatorActionName$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new ToggleSecondOptionAction(simulator))).create();

    /** Toggle action handler for the J values dragger. */
    public final Action toggleJValuesDraggerAction = ActionBuilder.builder()
            .text(SimulatorMessages.toggleJValuesDraggerActionName$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new ToggleFirstOptionAction(simulator))).create();

    /** Adds a spin system to the simulation. */
    public final Action addSpinSystemAction = ActionBuilder.builder()
            .text(SimulatorMessages.addSpinSystemActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/add.spinsys.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new AddSpinSystemCommand(simulator))).create();

    /** Action handler for removing the selected spin system from the simulation model. Not usable if there is only one spin system. */
    public final Action removeSpinSystemAction = ActionBuilder.builder()
            .text(SimulatorMessages.removeSpinSystemActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/remove.spinsys.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new RemoveSpinSystemCommand(simulator))).create();

    /** Toggles the mode for adding spin definitions to the selected spin system. */
    public final Action toggleAddModeAction;

    /** Action handler for re-assigning selected spin definitions from one spin system to another. */
    public final Action reassignSpinDefAction = ActionBuilder.builder()
            .text(SimulatorMessages.reassignSpinDefActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/reassign.spindef.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new ReassignSpinDefinitionCommand(simulator))).create();

    /** Removes the selected spin definitions. */
    public final Action removeSpinDefAction = ActionBuilder.builder()
            .text(SimulatorMessages.removeSpinDefinitionActionName$)
            .acceleratorFromText(SimulatorMessages.removeSpinDefinitionActionHotKey$)
            .graphicFromPath("/graphics/icons/simulator/24x24/remove.spindef.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new RemoveSpinDefinitionCommand(simulator))).create();

    /** Action handler for adding a J modifier to a single spin definition. */
    public final Action addJModifierAction = ActionBuilder.builder()
            .text(SimulatorMessages.addJModifierActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/add.jmodifier.png")
            .tooltipText(SimulatorMessages.addJModifierActionToolTip$)
            .acceleratorFromText(SimulatorMessages.addJModifierActionHotKey$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new AddJModifierCommand(simulator))).create();

    /** Action handler for editing the selected J modifier. */
    public final Action editJModifierAction = ActionBuilder.builder()
            .text(SimulatorMessages.editJModifierActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/edit.jmodifier.png")
            .tooltipText(SimulatorMessages.editJModifierActionToolTip$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new EditJModifierCommand(simulator))).create();

    /** Action handler for removing the J modifiers on a selection. */
    public final Action removeJModifierAction = ActionBuilder.builder()
            .text(SimulatorMessages.removeJModifierActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/remove.jmodifier.png")
            .tooltipText(SimulatorMessages.removeJModifierActionToolTip$)
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new RemoveJCouplingCommand(simulator))).create();

    /** Uncouples the selected J modifier. */
    public final Action uncoupleJModifierAction = ActionBuilder.builder()
            .text(SimulatorMessages.uncoupleJModifierActionName$)
            .graphicFromPath("/graphics/icons/simulator/24x24/jsplit.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new UncoupleJCouplingCommand(simulator))).create();

    /** Groups or ungroups the selected splits. */
    public final Action groupJModifierAction;

    /** Exports the subtraction line. */
    public final Action exportSubtractionLineAction = ActionBuilder.builder()
            .text("Export Subtraction Line...")
            .graphicFromPath("/graphics/icons/common/24x24/debug.yellow.png")
            .onAction((EventHandler<ActionEvent>) event -> simulator.execute(new ExportSubtractionTask(simulator))).create();

    /**
     * Constructor, which also sets the text of the cluster zoom actions.
     *
     * @param simulator - the simulation module for which these actions apply
     */
    public SimulatorActions(Simulator simulator)
    {
        // The parent constructor runs before the field initializers of this class, so the actions
        // declared above are built after it returns.
        super(simulator);

        // These two actions are built in the constructor because they take the module; they hold
        // model observers and are released in dispose().
        groupJModifierAction = new GroupJModifierAction(simulator);
        toggleAddModeAction = new ToggleAddModeAction(simulator);
        // zoomToClusterPrevAction and zoomToClusterNextAction come from the parent; only their
        // text is set here.
        zoomToClusterPrevAction.setText(SimulatorMessages.zoomToClusterPrevName$);
        zoomToClusterNextAction.setText(SimulatorMessages.zoomToClusterNextName$);

        // The module is checked for null only after it has already been passed to the parent and
        // to both actions.
        this.simulator = simulator;
        Preconditions.checkNotNull(this.simulator);
    }

    /**
     * Cleans up objects referenced by this object.
     *
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        // The two actions built in the constructor are disposed here; the parent then disposes its
        // own.
        groupJModifierAction.dispose();
        toggleAddModeAction.dispose();

        super.dispose();
    }

    /**
     * Configures the state of the action handlers based on the state of the simulation model. As a rule of thumb, if no simulation is active then most actions
     * are disabled.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onStateChanged()
    {
        // Must execute on the FX thread.
        FxThread.assertThread(true);

        // The parent updates its own actions first; the helpers below then set the actions of the
        // simulator.
        super.onStateChanged();

        // Move most of the processing to separate sub-behaviors.
        updateFileActions(); // File actions.
        updateSelectAllAction(); // Selection.
        updateNavigatorActions(); // Navigator, dragger and cluster zoom.
        updateEditActions(); // How to edit a spin system, what can be removed, what can be added.
        updateLegendActions(); // Subtraction line export.
    }

    /**
     * Enables the file actions.
     */
    private void updateFileActions()
    {
        // New and open depend only on an active simulation; close and the save actions also need a
        // spin system collection.
        SimulationOverlay overlay = simulator.getModel();

        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        boolean active = overlay.isEnabled();
        boolean newFile = overlay.isSaveNeeded();
        boolean ready = active && spinSystems != null;

        boolean autosaved = overlay.isSaveProhibited();

        newAction.setEnabled(active);
        openAction.setEnabled(active);
        closeAction.setEnabled(ready);
        // Plain save is enabled only for a new file that is not autosaved; save as needs only a
        // loaded, not autosaved simulation.
        saveAction.setEnabled(ready && newFile && !autosaved);
        saveAsAction.setEnabled(ready && !autosaved);
    }

    /**
     * Enables the select all action while the selected spin system has spin definitions that are not selected.
     */
    private void updateSelectAllAction()
    {
        SimulationOverlay overlay = simulator.getModel();

        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        // The index may be -1 or out of range, so it is checked against the spin system count
        // before use.
        int index = overlay.getSelectedSpinSystemIndex();
        boolean active = overlay.isEnabled();
        Set selections = overlay.getSelectedSpinDefs();

        int count = 0;
        int definitionCount = 0;
        if (spinSystems != null)
        {
            count = spinSystems.getSpinSystemCount();
            // Only an index in range gives a spin definition count; otherwise it stays 0.
            if (0 <= index && index < count)
            {
                definitionCount = spinSystems.getSpinDefinitionCount(index);
            }
        }

        // The count check comes after the index check, so getSpinDefinitionCount is never reached
        // with an index out of range.
        boolean selectedSpinSystem = (active && spinSystems != null && index != -1 && index < count && spinSystems.getSpinDefinitionCount(index) > 0);

        // Enabled while some definitions are not selected; for example 3 definitions with 2
        // selected gives 3 > 2, so it is enabled.
        selectAllAction.setEnabled(selectedSpinSystem && definitionCount > selections.size());
    }

    /**
     * Enables the spin navigator, J values dragger and cluster zoom actions.
     */
    private void updateNavigatorActions()
    {
        SimulationOverlay overlay = simulator.getModel();

        boolean active = overlay.isEnabled();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        boolean ready = active && spinSystems != null;
        toggleSpinNavigatorAction.setEnabled(ready);
        toggleJValuesDraggerAction.setEnabled(ready);

        // Cluster zoom needs a selected spin system and at least one spin definition.
        int index = overlay.getSelectedSpinSystemIndex();
        int count = (spinSystems != null ? spinSystems.getSpinSystemCount() : 0);
        int systemCount = 0;
        if (spinSystems != null)
        {
            // This adds the definitions of every spin system, not only the selected one; for
            // example counts of 0 and 2 give 2, so zoom can be enabled even when the selected
            // system is empty.
            for (int i = 0; i < spinSystems.getSpinSystemCount(); i++)
            {
                systemCount += spinSystems.getSpinDefinitionCount(i);
            }
        }

        boolean selectedSpinSystem = (active && spinSystems != null && index != -1 && index < count && systemCount > 0);
        // Cluster zoom also needs the spin navigator to be visible.
        boolean enableSS = overlay.isShowNavigator();
        zoomToClusterNextAction.setEnabled(selectedSpinSystem && enableSS);
        zoomToClusterPrevAction.setEnabled(selectedSpinSystem && enableSS);
    }

    /**
     * Enables or disables GUI elements for action handlers that depend on changes in what is selected in the module.
     */
    private void updateEditActions()
    {
        SimulationOverlay overlay = simulator.getModel();

        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        boolean active = overlay.isEnabled();
        Set selectedSplits = overlay.getSelectedSpinDefs();
        boolean addMode = overlay.isAddingMode();

        // Lines are the selected splits and modifierCount the selected modifiers; one edit or
        // remove selection counts both together.
        int lines = overlay.getSelectedSplits().size();
        int modifierCount = overlay.getSelectedCouplings().size();
        int selectionSet = modifierCount + lines;

        addSpinSystemAction.setEnabled(active && spinSystems != null);
        // Removing a spin system needs at least two, so the simulation is never left without one.
        removeSpinSystemAction.setEnabled(active && spinSystems != null && spinSystems.getSpinSystemCount() > 1);
        toggleAddModeAction.setEnabled(active && spinSystems != null);
        // While in adding mode, every action that edits a selection is disabled.
        reassignSpinDefAction.setEnabled(active && spinSystems != null && !addMode && selectedSplits.size() > 0);
        removeSpinDefAction.setEnabled(active && spinSystems != null && !addMode && selectedSplits.size() > 0);
        // A J modifier is added only when exactly one spin definition is selected.
        addJModifierAction.setEnabled(active && spinSystems != null && !addMode && selectedSplits.size() == 1);
        // Editing needs exactly one selected split or modifier; for example 1 modifier and 0
        // splits gives 1.
        editJModifierAction.setEnabled(active && spinSystems != null && !addMode && selectionSet == 1);
        removeJModifierAction.setEnabled(active && spinSystems != null && !addMode && selectionSet > 0);
        // Uncoupling needs one modifier and no splits at all.
        uncoupleJModifierAction.setEnabled(active && spinSystems != null && !addMode && modifierCount == 1 && lines == 0);
        groupJModifierAction.setEnabled(active && spinSystems != null && !addMode && GroupSplitsCommand.canApply(simulator));
    }

    /**
     * Enables exporting the subtraction line only when a simulation is active, has spin systems,
     * and has a data set to subtract from.
     */
    private void updateLegendActions()
    {
        SimulationOverlay overlay = simulator.getModel();

        boolean ready = overlay.isEnabled();
        boolean showLegend = (overlay.getSpinSystem() != null ? true : false);
        // getOverlayStore() is called without a null check, so the model must always return a
        // store.
        boolean showSubtraction = (overlay.getOverlayStore().size() > 0 ? true : false);

        exportSubtractionLineAction.setEnabled(ready && showLegend && showSubtraction);
    }

    /**
     * Action handler for grouping and un-grouping the selected splits.
     */
    public static class GroupJModifierAction extends ModuleAction
    {
        public GroupJModifierAction(Simulator simulator)
        {
            // The change kind is also given to the parent constructor before bindSetting() is called
            // on the model.
            super(simulator, SimulationOverlay.ChangeKind.SELECTED_SPLITS);
            setText(SimulatorMessages.ungroupJModifierActionName$);
            setGraphic(ImageUtils.loadImage("/graphics/icons/simulator/24x24/group.jmodifier.png"));

            bindSetting(simulator.getModel(), SimulationOverlay.ChangeKind.SELECTED_SPLITS);

            // Whether the command groups or ungroups is left to GroupSplitsCommand; this action
            // only follows the selection to set its text.
            addActionHandler((EventHandler) event -> simulator.execute(new GroupSplitsCommand(simulator)));
        }

        @Override
        protected void updateState(ModuleState model, Object value)
        {
            // More than one selected split shows the group text; otherwise the ungroup text is
            // shown. For example 2 splits show group and 1 shows ungroup.
            boolean canGroup = ((SimulationOverlay) model).getSelectedSplits().size() > 1;

            if (canGroup)
            {
                setText(SimulatorMessages.groupJModifierActionName$);

            }
            else
            {
                setText(SimulatorMessages.ungroupJModifierActionName$);
            }
        }
    }

    /**
     * Action handler that toggles the mode for adding spin definitions to the selected spin system. Its text and icon follow the adding mode state.
     */
    public static class ToggleAddModeAction extends ModuleAction
    {
        /**
         * The icons are static, so they are loaded once and shared by every instance.
         */
        private static final Image spinDefOnIcon = ImageUtils.loadImage("/graphics/icons/simulator/24x24/add.spindef.on.png");
        private static final Image spinDefOffIcon = ImageUtils.loadImage("/graphics/icons/simulator/24x24/add.spindef.off.png");

        /**
         * Initializes this action with the module for update, the key combination for going into and exiting the adding mode, the way to update the view when
         * the state in the model changes, and the behavior to execute.
         *
         * @param simulator - the simulator module that uses the adding mode
         */
        public ToggleAddModeAction(Simulator simulator)
        {
            // This passes the adding mode and simulation change kinds to the parent, but bindSetting()
            // below registers only adding mode.
            super(simulator, SimulationOverlay.ChangeKind.ADDING_MODE_SS, SimulationOverlay.ChangeKind.SIMULATION);
            setAccelerator(KeyCombination.valueOf(SimulatorMessages.toggleAddModeActionHotKey$));

            bindSetting(simulator.getModel(), SimulationOverlay.ChangeKind.ADDING_MODE_SS);

            addActionHandler((EventHandler) event -> simulator.execute(new ToggleAddModeIntroAction(simulator)));
        }

        /**
         * Switches the action text and icon in accordance with the adding mode state.
         *
         * {@inheritDoc}
         */
        @Override
        protected void updateState(ModuleState model, Object value)
        {
            // Switch the action text and action icon based on whether adding mode is enabled.
            if (((SimulationOverlay) model).isAddingMode())
            {
                setText(SimulatorMessages.toggleAddSpinDefModeOffActionName$);
                // While in adding mode the action offers to turn it off, so its text and icon show
                // the off state.
                setGraphic(spinDefOffIcon);
            }
            else
            {
                setText(SimulatorMessages.toggleAddSpinDefModeOnActionName$);
                setGraphic(spinDefOnIcon);

            }
        }
    }
}
