package bratenia.ccma.i.simulation.undo.spin;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Undoable command that appends a spin definition to a spin system; the undo removes the last
 * definition of that spin system.
 */
public final class AddSpinDefinitionCommand extends BackgroundTask
{
    private Simulator host;
    private final boolean updateCenters;
    private SpinDefinitionState state;
    
    
    
    // === Public Methods =====================================================================================
    
    
    
    /**
     * Creates an AddSpinDefinitionCommand that adds a spin definition with the given value to the selected spin
     * system of the host. The new spin definition is selected once it has been added.
     */
    public AddSpinDefinitionCommand(Simulator h, double value)
    {
        // The state is captured when the command is built, so its index is the definition count of
        // the spin system selected at that moment.
        this(h, SpinDefinitionState.create(h, value), /* undo */false, /* updateCenters */true);
    }
    
    /**
     * Creates an AddSpinDefinitionCommand from a simulator and a spin definition state.
     * 
     * @param update If true, selects the new spin definition after adding it
     */
    private AddSpinDefinitionCommand(Simulator h, SpinDefinitionState s, boolean undo, boolean update)
    {
        // The boolean argument named undo is passed through to BackgroundTask and is what isUndo()
        // later reports.
        super(true, true, /* undo */undo);
        
        Preconditions.checkNotNull(h);
        Preconditions.checkNotNull(s);
        
        setUndoName(SimulatorMessages.addSpinDefinitionUndoMenuName$);
        setRedoName(SimulatorMessages.addSpinDefinitionRedoMenuName$);
        host = h;
        state = s;
        updateCenters = update;
    }
    
    /**
     * Adds the spin definition, or removes it again when undoing.
     */
    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);
        
        SimulationOverlay overlay = host.getModel();
        if (isUndo())
        {
            removeDefinition();
        }
        else
        {
            addDefinition();
        }
        
        // The document is marked modified only when the command did work.
        if (!isNoOp())
        {
            overlay.setSaveNeeded(true);
        }
    }
    
    private void addDefinition()
    {
        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        assert spinSystems != null;
        
        // clear current multi-selection when editing simulation
        
        overlay.setSelectedSpinDefs(null);
        assert state != null;
        applyState(spinSystems, state);
        
        // select the new spin definition; only done by the original command, not by its undo/redo copies
        
        if (updateCenters)
        {
            // The selection is deferred to a later FX pulse so it runs after listeners have
            // reacted to the model change.
            FxThread.runLater(() -> {
                overlay.setSelectedSpinSystem(state.spinIndex);
                overlay.selectSpinDef(state.pointIndex);
            });
        }
    }
    
    private void removeDefinition()
    {
        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        int spinIndex = state.spinIndex;
        assert spinSystems != null;
        assert spinIndex != -1;
        
        // Undo always removes the last definition; this holds only if the added one is still last.
        int defIndex = spinSystems.getSpinDefinitionCount(spinIndex) - 1;
        assert defIndex >= 0;
        
        // capture the actual values of the spinDef we are removing
        
        int protons = spinSystems.getProtons(spinIndex, defIndex);
        double centerPpm = spinSystems.getCenterPpm(spinIndex, defIndex);
        double widthSw = spinSystems.getWidthSw(spinIndex, defIndex);
        
        // update the redo state so it actually represents what was removed
        
        SpinDefinitionState tmp = state;
        // Records what was actually removed, so redo puts back the current values and not the ones
        // from the time of creation.
        state = new SpinDefinitionState(spinIndex, defIndex, protons, centerPpm, widthSw);
        
        // clear current multi-selection when editing simulation
        
        overlay.setSelectedSpinDefs(null);
        // Applies the old state, which still holds the spin index used for the removal.
        applyState(spinSystems, tmp);
    }
    
    private final void applyState(BoundedSpinSystemCollection spinSystems, SpinDefinitionState state)
    {
        if (isUndo())
        {
            int defIndex = spinSystems.getSpinDefinitionCount(state.spinIndex) - 1;
            assert defIndex >= 0;
            spinSystems.removeSpinDefinition(state.spinIndex, defIndex);
        }
        else
        {
            spinSystems.addSpinDefinition(state.spinIndex, state.pointIndex, state.pointCount, state.value, state.scale);
        }
    }
    
    @Override
    public Command createInverse()
    {
        // Inverses pass false for update, so undo and redo never change the selection.
        return new AddSpinDefinitionCommand(host, state, !isUndo(), false);
    }
    
    
    
    // === Nested Types =======================================================================================
    
    
    
    private static class SpinDefinitionState
    {
        private final int spinIndex;
        private final int pointIndex;
        private final int pointCount;
        private final double value;
        private final double scale;
        
        
        private SpinDefinitionState(int spinIndex, int pointIndex, int pointCount, double value, double scale)
        {
            this.spinIndex = spinIndex;
            this.pointIndex = pointIndex;
            this.pointCount = pointCount;
            this.value = value;
            this.scale = scale;
        }
        
        public static SpinDefinitionState create(Simulator h, double value)
        {
            SimulationOverlay overlay = h.getModel();
            BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
            assert spinSystems != null;
            
            int spinIndex = overlay.getSelectedSpinSystemIndex();
            int defCount = spinSystems.getSpinDefinitionCount(spinIndex);
            // The new definition goes at the end of the list, with a point count of 1 and a scale
            // of 1.0.
            return new SpinDefinitionState(spinIndex, defCount, 1, value, 1.0);
        }
    }
}
