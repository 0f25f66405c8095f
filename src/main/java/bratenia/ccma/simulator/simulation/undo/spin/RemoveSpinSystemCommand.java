package bratenia.ccma.simulator.simulation.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;

/**
 * Removes the selected spin system from the simulation; the last spin system is never removed.
 */
public final class RemoveSpinSystemCommand extends SpinSystemsEditCommand
{
    public RemoveSpinSystemCommand(Simulator simulator)
    {
        super(simulator, true);
        setUndoName(SimulatorMessages.removeSpinSystemUndoMenuName$);
        setRedoName(SimulatorMessages.removeSpinSystemRedoMenuName$);
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);
        runEdit();
    }

    @Override
    protected boolean edit(SimulationOverlay overlay, BoundedSpinSystemCollection spinSystems)
    {
        final int index = overlay.getSelectedSpinSystemIndex();
        // At least one spin system always remains, and an invalid selection edits nothing.
        if (!spinSystems.isValidSpinSystem(index) || (spinSystems.getSpinSystemCount() <= 1))
        {
            return false;
        }

        // The selection is moved to a system that stays valid before the collection changes.
        overlay.selectSpinDef(-1);
        overlay.setSelectedSpinSystem(0);
        spinSystems.removeSpinSystem(index);
        // The system before the removed one becomes the selected one.
        overlay.setSelectedSpinSystem(Math.max(0, index - 1));
        return true;
    }
}
