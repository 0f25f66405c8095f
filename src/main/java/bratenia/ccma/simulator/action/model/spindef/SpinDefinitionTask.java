/*
 * Shows the dragger for one spin definition of the selected spin system. The constructor rejects a
 * null simulator or a negative index. run is asserted to be on the FX thread and cancels itself
 * when no spin system is selected. Otherwise it builds a Repository for the selected system and
 * index and selects it in the simulator pane through ClusterPane.
 */
package bratenia.ccma.simulator.action.model.spindef;

import bratenia.ccma.a.c.c.valuelabel.ClusterPane;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.dragger.Repository;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.BackgroundTask;

/**
 * Task that submits a dragger for a spin definition of the selected spin system.
 */
public final class SpinDefinitionTask extends BackgroundTask
{
    private final Simulator simulator;
    private final int index;

    /**
     * Create a new task to display the spin system dragger.
     */
    public SpinDefinitionTask(final Simulator simulator, final int index)
    {
        super(true, false);
        if ((simulator == null) || (index < 0))
        {
        	throw new IllegalArgumentException();
        }
        this.simulator = simulator;
        this.index = index;
    }

    @Override
    public void run()
    {
        FxThread.assertThread(true);
        super.run();

        final int spinSystemIndex = this.simulator.getModel().getSelectedSpinSystemIndex();
 
        // Only -1 is treated as no selected spin system, and it marks the task cancelled instead
        // of building a dragger.
        if (spinSystemIndex == -1)
        {
            setCancelled(true);
        }
        else
        {
        	assert(this.index >= 0);
            // The definition index is paired with whichever spin system is selected when run
            // executes, not when the task was created.
            final Repository dragger = new Repository(this.simulator, spinSystemIndex, this.index);
            ClusterPane.selectItem(dragger, this.simulator.getSimulatorPane());
        }
    }
}
