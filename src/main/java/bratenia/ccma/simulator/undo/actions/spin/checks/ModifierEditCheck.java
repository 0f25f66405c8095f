package bratenia.ccma.simulator.undo.actions.spin.checks;

import bratenia.ccma.i.c.coupling.JModifierDialog.JModifier;
import bratenia.ccma.jcoupling.command.AbstractJModifierCommand;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.EditJModifierCommand;

/**
 * Tells whether replacing the selected J modifier keeps the simulation within its limits.
 */
public final class ModifierEditCheck
{
    private ModifierEditCheck()
    {
        // static only
    }

    public static boolean check(Simulator simulator, JModifier modifier)
    {
        // The sub-commands are built but not run. Throws like buildCommands unless exactly one
        // definition and one modifier are selected.
        return AbstractJModifierCommand.isWithinLimits(simulator.getModel().getSpinSystem(),
                                                       EditJModifierCommand.buildCommands(simulator, modifier));
    }
}
