package bratenia.ccma.simulator.actions.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Sets the width (Hz) of spin definitions of one spin system; undoing restores the previous
 * widths.
 */
public final class AdjustWidthsCommand extends BackgroundTask
{
    private final Simulator host;
    private final int spinSystemIndex;
    private final int[] spinDefIndices;
    private final double[] targetValues;
    private final double[] previousValues;
    /** False for the later moves of a drag, which merge into the undo step of its first move. */
    private final boolean first;

    /**
     * Creates a command that sets the width of a single spin definition.
     */
    public static AdjustWidthsCommand createSingle(Simulator simulator, int spinSystemIndex, int spinDefIndex,
            double width)
    {
        return createSingle(simulator, spinSystemIndex, spinDefIndex, width, true);
    }

    /**
     * Creates a command that sets the width of a single spin definition for a move of a drag.
     *
     * @param first true for the first move of the drag, which starts a new undo step
     */
    public static AdjustWidthsCommand createSingle(Simulator simulator, int spinSystemIndex, int spinDefIndex,
            double width, boolean first)
    {
        return new AdjustWidthsCommand(simulator, spinSystemIndex, new int[] {spinDefIndex}, new double[] {width}, first, false);
    }

    private AdjustWidthsCommand(Simulator h, int spinSystemIndex, int[] spinDefIndices, double[] targetValues,
            boolean first, boolean undo)
    {
        super(true, true, undo);
        Preconditions.checkNotNull(h);
        // The arrays pair up by position: width i goes to the definition at index i.
        Preconditions.checkArgument(spinDefIndices.length == targetValues.length);
        boolean plural = targetValues.length > 1;
        setUndoName(SimulatorMessages.pluralize(SimulatorMessages.adjustWidthUndoMenuName$, plural));
        setRedoName(SimulatorMessages.pluralize(SimulatorMessages.adjustWidthRedoMenuName$, plural));
        host = h;
        this.spinSystemIndex = spinSystemIndex;
        this.spinDefIndices = spinDefIndices;
        this.targetValues = targetValues;
        // Filled by run; an inverse clones these values, so it carries the widths only when made
        // after run.
        previousValues = new double[targetValues.length];
        this.first = first;
    }

    @Override
    public Command createInverse()
    {
        // Cloned so that a later run of this command, which overwrites previousValues, cannot
        // change what the inverse sets. The inverse keeps the same first flag.
        return new AdjustWidthsCommand(host, spinSystemIndex, spinDefIndices, previousValues.clone(), first, !isUndo());
    }

    /**
     * Takes in a later move of the same drag; this inverse keeps the widths from before the drag.
     */
    @Override
    public boolean mergeWith(Command command)
    {
        // Arrays.equals compares order too, so the same definitions listed in another order do not
        // merge.
        return command instanceof AdjustWidthsCommand c && !c.first && c.spinSystemIndex == spinSystemIndex
                && Arrays.equals(c.spinDefIndices, spinDefIndices);
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        assert spinSystems != null;

        boolean changed = false;
        for (int i = 0; i < spinDefIndices.length; ++i)
        {
            // Every previous width is read, even where nothing changes, so the inverse restores
            // each definition.
            previousValues[i] = spinSystems.getWidthSw(spinSystemIndex, spinDefIndices[i]);
            // Exact comparison with no tolerance; Double.compare also treats NaN as equal to NaN
            // and 0.0 as unequal to -0.0.
            if (Double.compare(previousValues[i], targetValues[i]) != 0)
            {
                spinSystems.setWidthSw(spinSystemIndex, spinDefIndices[i], targetValues[i]);
                changed = true;
            }
        }

        if (changed)
        {
            overlay.setSaveNeeded(true);
        }
        else
        {
            // No width changed, so the save flag is left alone.
            setNoOp(true);
        }
    }
}
