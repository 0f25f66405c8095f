/*
 * Flips one spin definition in or out of the selection. run is asserted to be on the FX thread. If
 * the reference's spin system differs from the selected one, it switches to that system and clears
 * the old selection. It then copies the current selection, adds or removes the definition index,
 * and stores the copy back.
 */
package bratenia.ccma.simulator.action.model.spindef;

import bratenia.ccma.core.model.spin.SpinDefinitionRef;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

/**
 * Toggles the selection of a spin definition.
 */
public final class ToggleSpinDefTask extends BackgroundTask
{
    private final Simulator simulator;
    private final SpinDefinitionRef spinDef;

    /**
     * Create a new toggle task.
     *
     * @param simulator The simulator
     * @param spinDef The spin definition to toggle.
     */
    public ToggleSpinDefTask(final Simulator simulator, final SpinDefinitionRef spinDef)
    {
        super(true, false);
        Preconditions.checkArgument(simulator != null);
        Preconditions.checkArgument(spinDef != null);
        this.simulator = simulator;
        this.spinDef = spinDef;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        final SimulationOverlay model = this.simulator.getModel();
        if (model.getSelectedSpinSystemIndex() != this.spinDef.getSpinSystemIndex())
        {
            model.setSelectedSpinSystem(this.spinDef.getSpinSystemIndex());
            model.setSelectedSpinDefs(null);
        }
        
        // The selection is copied into a new tree set, so the set the model returned is not
        // edited, and a fresh set is handed to setSelectedSpinDefs.
        final Set< Integer > spinDefs = new TreeSet< Integer >(model.getSelectedSpinDefs());
        final Integer index = Integer.valueOf(this.spinDef.getSpinDefinitionIndex());
        // For example, a selection of {1, 4} toggled with index 4 becomes {1}, and toggled with 2
        // becomes {1, 2, 4}.
        if (spinDefs.contains(index))
        {
            spinDefs.remove(index);
        } 
        else
        {
            spinDefs.add(index);
        }
        // The whole updated set is stored back, replacing the model's previous selection.
        model.setSelectedSpinDefs(spinDefs);
    }
}
