package bratenia.ccma.simulator.undo.actions.spin.checks;

import bratenia.ccma.i.c.coupling.JModifierDialog.JModifier;
import bratenia.ccma.jcoupling.command.AbstractJModifierCommand;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.AddJModifierCommand;

/**
 * Tells whether adding a J modifier to the selected spin definition keeps the simulation within
 * its limits.
 */
public final class ModifierAddCheck
{
    private ModifierAddCheck()
    {
        // static only
    }

    public static boolean check(Simulator simulator, JModifier modifier)
    {
        // The sub-commands are built but not run, so only their effect on the limits is checked.
        // Throws like buildCommands when there is no spin system or not exactly one selected spin
        // definition.
        return AbstractJModifierCommand.isWithinLimits(simulator.getModel().getSpinSystem(),
                                                       AddJModifierCommand.buildCommands(simulator, modifier));
    }
}
