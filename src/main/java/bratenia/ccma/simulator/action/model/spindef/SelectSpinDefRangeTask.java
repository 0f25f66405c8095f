/*
 * Selects, within one spin system, the spin definitions whose center ppm falls between those of a
 * start and an end definition. The constructor settles the anchor: a missing start, or one in a
 * different spin system from the end, is replaced by the end. run switches the selected spin
 * system to the end's if needed and clears the old selection. It then scans every definition and
 * replaces the selection with those in range.
 */
package bratenia.ccma.simulator.action.model.spindef;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.core.model.spin.SpinDefinitionRef;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public final class SelectSpinDefRangeTask extends BackgroundTask
{
    private final Simulator simulator;
    private final SpinDefinitionRef start;
    private final SpinDefinitionRef end;

    public SelectSpinDefRangeTask(final Simulator simulator,
                                  final SpinDefinitionRef start,
                                  final SpinDefinitionRef end)
    {
        super(true, false);
        Preconditions.checkArgument(simulator != null);
        Preconditions.checkArgument(end != null);
        this.simulator = simulator;
        final SpinDefinitionRef newStart = start == null ? end : start;
        // For example, a start in system 1 and an end in system 2 collapse to the end alone, so
        // the range shrinks to the end's own ppm.
        final SpinDefinitionRef realStart = newStart.getSpinSystemIndex() != end.getSpinSystemIndex() ? end : newStart;
        this.start = realStart;
        this.end = end;
    }

    @Override
    public void run()
    {
        super.run();
        final SimulationOverlay model = this.simulator.getModel();
        final BoundedSpinSystemCollection spinSystem = model.getSpinSystem();

        // After this block the selected index equals the end's, and the constructor placed start
        // in that same system, so both indices below are read from one spin system.
        if (model.getSelectedSpinSystemIndex() != this.end.getSpinSystemIndex())
        {
            model.setSelectedSpinSystem(this.end.getSpinSystemIndex());
            model.setSelectedSpinDefs(null);
        }

        final int SS = model.getSelectedSpinSystemIndex();
        final int S = this.start.getSpinDefinitionIndex();
        final int E = this.end.getSpinDefinitionIndex();

        // select every spin definition whose center ppm lies within the range
        // spanned by the start and end spin definitions
        final double S_Ppm = spinSystem.getCenterPpm(SS, S);
        final double E_Ppm = spinSystem.getCenterPpm(SS, E);
        // Membership goes by ppm value, not by position. For example, ends at 1.5 and 3.2 ppm
        // select a definition at 2.0 wherever its index lies.
        final DoubleRange range = new DoubleRange(S_Ppm, E_Ppm);

        final int numSpinDefs = spinSystem.getSpinDefinitionCount(SS);
        final Set< Integer > spinDefSet = Sets.newTreeSet();
        for (int i = 0; i < numSpinDefs; i++)
        {
        	final double ppm = spinSystem.getCenterPpm(SS, i);
        	if (range.contains(ppm))
        	{
	            spinDefSet.add(i);
        	}
        }
        // The result replaces the previous selection instead of extending it.
        model.setSelectedSpinDefs(spinDefSet);
    }
}
