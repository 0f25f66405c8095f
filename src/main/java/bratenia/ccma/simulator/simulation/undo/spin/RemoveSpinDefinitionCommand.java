package bratenia.ccma.simulator.simulation.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Removes the selected spin definitions of the selected spin system, together with their
 * couplings.
 */
public final class RemoveSpinDefinitionCommand extends SpinSystemsEditCommand
{
    public RemoveSpinDefinitionCommand(Simulator simulator)
    {
        super(simulator, true);
        // The undo name is plural when more than one definition is selected at construction.
        final boolean plural = simulator.getModel().getSelectedSpinDefs().size() > 1;
        setUndoName(SimulatorMessages.pluralize(SimulatorMessages.removeSpinDefinitionUndoMenuName$, plural));
        setRedoName(SimulatorMessages.pluralize(SimulatorMessages.removeSpinDefinitionRedoMenuName$, plural));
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
        final SortedSet<Integer> spinDefs = overlay.getSelectedSpinDefs();
        // Returning false means nothing was edited: no valid system or an empty selection.
        if (!spinSystems.isValidSpinSystem(index) || spinDefs.isEmpty())
        {
            return false;
        }

        // The selection is cleared before the definitions' indices shift.
        overlay.selectSpinDef(-1);
        removeSpinDefinitions(spinSystems, index, spinDefs);
        return true;
    }

    /**
     * Removes the given spin definitions of a spin system: first every coupling they take part in,
     * then the definitions from the highest index down, so no removal shifts one still to come.
     */
    static void removeSpinDefinitions(BoundedSpinSystemCollection spinSystems, int index, SortedSet<Integer> spinDefs)
    {
        // Couplings go first, while each index still names the same definition.
        for (int spinDef : spinDefs)
        {
            for (int other : spinSystems.getCoupledIndices(index, spinDef))
            {
                spinSystems.removeCoupling(index, spinDef, other);
            }
        }
        // Worked example: removing {1, 3} removes 3 and then 1; ascending order would remove 1
        // first, turning the old 3 into 2.
        final SortedSet<Integer> descending = new TreeSet<Integer>(Collections.reverseOrder());
        descending.addAll(spinDefs);
        for (int spinDef : descending)
        {
            spinSystems.removeSpinDefinition(index, spinDef);
        }
    }
}
