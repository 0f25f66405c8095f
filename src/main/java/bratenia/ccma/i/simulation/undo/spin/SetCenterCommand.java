/*
 * Sets the simulator overlay's magnet frequency as an undoable command checked to run on the FX
 * thread. run records the current frequency before changing it, and createInverse builds a command
 * that sets that recorded value back, so the inverse depends on run having happened. An unchanged
 * frequency marks the run as a no-op and leaves the save flag alone.
 */
package bratenia.ccma.i.simulation.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Sets the magnet frequency (MHz) that the simulation is computed at; undoing restores the
 * previous frequency.
 */
public final class SetCenterCommand extends BackgroundTask
{
    private final Simulator host;
    private final double frequency;
    /** The frequency before the last run, restored by the inverse. */
    private double previous = Double.NaN;

    public SetCenterCommand(Simulator simulator, double frequency)
    {
        this(simulator, frequency, false);
    }

    private SetCenterCommand(Simulator simulator, double frequency, boolean undo)
    {
        super(true, true, undo);
        Preconditions.checkNotNull(simulator);
        setUndoName(SimulatorMessages.editFrequencyUndoMenuName$);
        setRedoName(SimulatorMessages.editFrequencyRedoMenuName$);
        host = simulator;
        this.frequency = frequency;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        SimulationOverlay overlay = host.getModel();
        previous = overlay.getSimMagnetFrequency();
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, so only
        // identical values are treated as no change.
        if (Double.compare(previous, frequency) == 0)
        {
            setNoOp(true);
        }
        else
        {
            overlay.setSimMagnetFrequency(frequency);
            overlay.setSaveNeeded(true);
        }
    }

    @Override
    public Command createInverse()
    {
        // The undo flag is flipped, so the inverse of an undo is again a forward command.
        return new SetCenterCommand(host, previous, !isUndo());
    }
}
