/*
 * Selects every spin definition of the currently selected spin system. run is asserted to be on
 * the FX thread. It checks that a simulation exists and that the selected index lies within its
 * spin system count, then replaces the selection with indices 0 to count-1. If the check fails,
 * nothing is changed.
 */
package bratenia.ccma.simulator.action.model.spindef;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Selects all spin definitions of the selected spin system.
 */
public final class SelectAllSpinDefsTask extends BackgroundTask
{
    private final Simulator simulator;

    /**
     * Create a new select all task.
     *
     * @param simulator The simulator
     */
    public SelectAllSpinDefsTask(final Simulator simulator)
    {
        super(true, false);
        Preconditions.checkNotNull(simulator);
        this.simulator = simulator;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        final SimulationOverlay overlay = this.simulator.getModel();
        final BoundedSpinSystemCollection simulation = overlay.getSpinSystem();
        final int spinSystemIndex = overlay.getSelectedSpinSystemIndex();

        // A selected index of -1, or one equal to the count or above it, fails this check, so the
        // existing selection is kept.
        final boolean valid = (simulation != null) &&
                               (spinSystemIndex >= 0) &&
                               (spinSystemIndex < simulation.getSpinSystemCount());
 
        if (valid)
        {
            // The tree set keeps indices sorted. With 3 definitions the selection becomes {0, 1,
            // 2}.
            final Set<Integer> spinDefs = Sets.newTreeSet();
            final int count = simulation.getSpinDefinitionCount(spinSystemIndex);
            for(int i = 0; i < count; i++)
            {
            	// NOTE: we use order in sim, not by value to set spin defs
                spinDefs.add(i);
            }
            // This replaces the selection as a whole rather than adding to it.
            overlay.setSelectedSpinDefs(spinDefs);
        }
    }
}
