/*
 * Selects one spin definition named by a reference holding a spin system index and a definition
 * index. run is asserted to be on the FX thread. If the reference's spin system differs from the
 * selected one, it switches to that system and clears the old selection. It then passes the
 * definition index to the model's selectSpinDef.
 */
package bratenia.ccma.simulator.action.model.spindef;

import bratenia.ccma.core.model.spin.SpinDefinitionRef;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/** Selects a spin definition, changing the selected spin system if needed. */
public final class SelectSpinDefTask extends BackgroundTask
{
    private final Simulator simulator;
    private final SpinDefinitionRef spinDef;

    /**
     * Create a new task.
     *
     * @param simulator The simulator
     * @param spinDef The spin definition to select
     */
    public SelectSpinDefTask(final Simulator simulator, final SpinDefinitionRef spinDef)
    {
        super(true, false, false);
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
            // Definition indices belong to one spin system, so clearing on a switch keeps the
            // previous system's indices from being applied to the new one.
            model.setSelectedSpinDefs(null);
        }
        model.selectSpinDef(this.spinDef.getSpinDefinitionIndex());
    }
}
