package bratenia.ccma.simulator.simulation.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.dialog.ReassignSpinDefDialog;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.SortedSet;

/**
 * Moves spin definitions of the selected spin system to another spin system, or to a new one, as
 * chosen in the {@link ReassignSpinDefDialog}. Couplings among the moved definitions move with
 * them; couplings to definitions left behind are removed.
 */
public final class ReassignSpinDefinitionCommand extends SpinSystemsEditCommand
{
    /** The dialog result: the target spin system (-1 for a new one), then the definitions to move. */
    private int[] params = null;

    public ReassignSpinDefinitionCommand(Simulator simulator)
    {
        // The run shows a dialog, so it must not block the graphics thread.
        super(simulator, false);
        setUndoName(SimulatorMessages.reassignSpinDefUndoMenuName$);
        setRedoName(SimulatorMessages.reassignSpinDefRedoMenuName$);
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        // A null result is a cancelled dialog; fewer than two entries means no definition was
        // chosen.
        params = new ReassignSpinDefDialog(host).show().getResult();
        if ((params == null) || (params.length < 2))
        {
            setCancelled(true);
        }
        else
        {
            runEdit();
        }
    }

    @Override
    protected boolean edit(SimulationOverlay overlay, BoundedSpinSystemCollection spinSystems)
    {
        final int source = overlay.getSelectedSpinSystemIndex();
        // Sorted ascending without duplicates; the definitions are appended to the target in this
        // order.
        final SortedSet<Integer> moved = Sets.newTreeSet();
        for (int i = 1; i < params.length; i++)
        {
            moved.add(params[i]);
        }

        // The selection is cleared before any index in the source changes.
        overlay.selectSpinDef(-1);

        int target = params[0];
        if (target == -1)
        {
            spinSystems.addSpinSystem(-1);
            // The new system is appended, so it is the last one.
            target = spinSystems.getSpinSystemCount() - 1;
        }

        // Copy each definition with its splits to the end of the target system.
        final Map<Integer, Integer> newIndices = Maps.newHashMap();
        for (int spinDef : moved)
        {
            // Appending at the current count places the definition at the end of the target.
            final int newIndex = spinSystems.getSpinDefinitionCount(target);
            spinSystems.addSpinDefinition(target, newIndex, spinSystems.getProtons(source, spinDef),
                                          spinSystems.getCenterPpm(source, spinDef), spinSystems.getWidthSw(source, spinDef));
            for (int split = 0; split < spinSystems.getSplitCount(source, spinDef); split++)
            {
                spinSystems.addSplit(target, newIndex, -1, spinSystems.getSplitFactor(source, spinDef, split),
                                     spinSystems.getSplitHz(source, spinDef, split));
            }
            newIndices.put(spinDef, newIndex);
        }

        // Couplings within the moved definitions are copied, each pair once.
        for (int spinDef : moved)
        {
            for (int other : spinSystems.getCoupledIndices(source, spinDef))
            {
                // Taking only the higher index copies each pair once; couplings to definitions
                // left behind are not copied.
                if ((other > spinDef) && moved.contains(other))
                {
                    spinSystems.addCoupling(target, newIndices.get(spinDef), newIndices.get(other),
                                            spinSystems.getCoupling(source, spinDef, other));
                }
            }
        }

        // Removal comes after all copying, because the copies read the source indices that removal
        // would shift.
        RemoveSpinDefinitionCommand.removeSpinDefinitions(spinSystems, source, moved);

        // The moved definitions are selected in their new system.
        overlay.setSelectedSpinSystem(target);
        overlay.setSelectedSpinDefs(Sets.newTreeSet(newIndices.values()));
        return true;
    }
}
