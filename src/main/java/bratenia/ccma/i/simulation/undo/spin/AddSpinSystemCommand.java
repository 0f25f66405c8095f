/*
 * Undoable command that appends a spin system to the simulation and, on undo, removes it again.
 * The public constructor builds the forward command, which selects the new system; createInverse
 * builds the opposite command carrying previousCount, the index the added system took, which
 * removeSpinSystem then deletes. The forward run must come before createInverse, because
 * previousCount stays -1 until addSpinSystem records it.
 */
package bratenia.ccma.i.simulation.undo.spin;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

/**
 * Adds a spin system to the simulation; undoing removes the added spin system again.
 */
public final class AddSpinSystemCommand extends BackgroundTask
{
    private final Simulator host;
    private final boolean selectNew;
    /**
     * Spin system count before the add, which is also the index of the appended system; -1 until a
     * forward run sets it.
     */
    private int previousCount;
    
    
    
    // === Public Methods #2 ===================================================================================
    
    
    
    /**
     * Creates a new AddSpinSystemCommand.
     * <p>
     * Selection will be updated for this command.
     */
    public AddSpinSystemCommand(Simulator simulatorModule)
    {
        // A count of -1 marks that no add has happened yet.
        this(simulatorModule, /* count */-1, /* isUndo */false, /* selectNew */true);
    }
    
    
    /**
     * Creates a new AddSpinSystemCommand.
     */
    private AddSpinSystemCommand(Simulator s, int spinCount, boolean undo, boolean selectNew)
    {
        super(true, true, undo);
        
        if (s == null)
        {
            throw new IllegalArgumentException();
        }
        
        setUndoName(SimulatorMessages.addSpinSystemUndoMenuName$);
        setRedoName(SimulatorMessages.addSpinSystemRedoMenuName$);
        
        host = s;
        previousCount = spinCount;
        this.selectNew = selectNew;
    }
    
    
    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);
        
        SimulationOverlay overlay = host.getModel();
        if (isUndo())
        {
            removeSpinSystem();
        }
        else
        {
            addSpinSystem();
        }
        
        overlay.setSaveNeeded(true);
    }
    
    
    private void addSpinSystem()
    {
        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        
        assert spinSystems != null;
        
        int count = spinSystems.getSpinSystemCount();
        
        // clear selection when adding new spin system
        
        overlay.selectSpinDef(-1);
        // The spin definition and spin system selection is reset before the model changes.
        overlay.setSelectedSpinSystem(0);
        
        // update the model(s)
        
        spinSystems.addSpinSystem(-1);
        
        // Only the original command selects the new system; inverse copies are built with
        // selectNew false. With 3 systems, the new one has index 3.
        if (selectNew)
        {
            overlay.setSelectedSpinSystem(count);
        }
        
        // Recorded after the add so the inverse knows which index to remove, e.g. 3 when there
        // were 3 systems.
        previousCount = count;
    }
    
    
    private void removeSpinSystem()
    {
        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        
        assert spinSystems != null;
        
        int count = spinSystems.getSpinSystemCount();
        
        assert previousCount != -1;
        // Removal expects at least two systems and that the recorded index exists, so one system
        // is always left.
        assert count > 1;
        assert previousCount < count : "no spinsystem to remove";
        
        // clear current multi-selection when removing spin system
        
        overlay.selectSpinDef(-1);
        // Selection is reset to the first system before the removal changes the indices.
        overlay.setSelectedSpinSystem(0);
        
        // update the model(s)
        
        spinSystems.removeSpinSystem(previousCount);
    }
    
    
    @Override
    public Command createInverse()
    {
        assert previousCount != -1;
        // The inverse flips the undo flag and never changes selection.
        return new AddSpinSystemCommand(host, previousCount, !isUndo(), false);
    }
}
