/*
 * Undoable command that sets the proton count of one spin definition in one spin system of the
 * simulator's model, on the graphics thread. run records the current count before writing the new
 * one and marks the model as needing a save, or flags itself as a no-op when the count is
 * unchanged. createInverse builds a command holding the recorded count with the undo flag flipped,
 * so it is only meaningful after run. canApply lets a caller test a count first on a copy, without
 * touching the model.
 */
package bratenia.ccma.simulator.actions.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Sets the proton count of a spin definition; undoing restores the previous count.
 */
public final class SetProtonCountCommand extends BackgroundTask
{
    private final Simulator host;
    private final int spinSystemIndex;
    private final int spinDefIndex;
    private final int protons;
    /**
     * Stays -1 until run records the count, so an inverse made before run would carry -1.
     */
    private int previous = -1;

    public SetProtonCountCommand(Simulator simulator, int spinSystemIndex, int spinDefIndex, int protons)
    {
        // Public commands are never undo commands; only createInverse builds one with the flag
        // set.
        this(simulator, spinSystemIndex, spinDefIndex, protons, false);
    }

    private SetProtonCountCommand(Simulator simulator, int spinSystemIndex, int spinDefIndex, int protons, boolean undo)
    {
        super(true, true, undo);
        Preconditions.checkNotNull(simulator);
        setUndoName(SimulatorMessages.editProtonsUndoMenuName$);
        setRedoName(SimulatorMessages.editProtonsRedoMenuName$);
        host = simulator;
        this.spinSystemIndex = spinSystemIndex;
        this.spinDefIndex = spinDefIndex;
        this.protons = protons;
    }

    /**
     * Returns whether the spin definition may take the proton count: the count must be valid for a
     * spin definition and the simulation must stay within its limits, which is tried on a copy.
     */
    public static boolean canApply(Simulator simulator, int spinSystemIndex, int spinDefIndex, int protons)
    {
        final BoundedSpinSystemCollection spinSystems = simulator.getModel().getSpinSystem();
        // A missing collection or an invalid definition index returns false before anything is
        // copied.
        if ((spinSystems == null) || !spinSystems.isValidSpinDefinition(spinSystemIndex, spinDefIndex))
        {
            return false;
        }
        // Works on a copy, so a rejected count or one that exceeds the limits leaves the model
        // unchanged; setProtons throwing IllegalArgumentException means false, and otherwise
        // isWithinLimits decides.
        final BoundedSpinSystemCollection copy = new BoundedSpinSystemCollection(spinSystems);
        try
        {
            copy.setProtons(spinSystemIndex, spinDefIndex, protons);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        return copy.isWithinLimits();
    }

    @Override
    public void run()
    {
        super.run();
        // Checks that run is on the graphics thread, where the model is edited.
        FxThread.assertThread(true);

        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        assert spinSystems != null;

        // Read again on every run, so a redo records the count that is present at that moment.
        previous = spinSystems.getProtons(spinSystemIndex, spinDefIndex);
        if (previous == protons)
        {
            // Equal counts write nothing and leave the save flag as it was.
            setNoOp(true);
        }
        else
        {
            spinSystems.setProtons(spinSystemIndex, spinDefIndex, protons);
            overlay.setSaveNeeded(true);
        }
    }

    @Override
    public Command createInverse()
    {
        // Example: changing 2 protons to 3 records previous = 2, so this inverse sets 2; its own
        // run records 3, so its inverse sets 3 again.
        return new SetProtonCountCommand(host, spinSystemIndex, spinDefIndex, previous, !isUndo());
    }
}
