/*
 * Closes the simulator's document through the inherited close command, which this class feeds with
 * three decisions. Whether to prompt comes from the activation's simulator-save flag. Saving uses
 * a plain SimulatorSaveTask. Clearing the document resets the model's adding mode, spin system and
 * selections.
 */
package bratenia.ccma.simulator.action.model.document;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.CloseDocumentCommand;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.command.Command;

import java.util.TreeSet;

/**
 * Command for closing the Simulator window.
 */
public final class SimulatorCloseCommand extends CloseDocumentCommand
{
    /**
     * Create a new close command.
     */
    public SimulatorCloseCommand(final Simulator simulator, final boolean interactive)
    {
        super(simulator, interactive);
    }

    @Override
    protected boolean shouldPrompt()
    {
        // The prompt decision is read from the activation singleton's simulator-save flag each
        // time it is asked.
        return Activation.getInstance().isSimulatorSave();
    }

    @Override
    protected Command createSaveCommand()
    {
        final Simulator simulator = (Simulator) getModule();
        // Passing false selects a plain save rather than save-as, so the task's saveAs flag is
        // off.
        return new SimulatorSaveTask(simulator, false);
    }

    /**
     * Clears the document.
     */
    @Override
    protected void closeDocument()
    {
        final Simulator simulator = (Simulator) getModule();
        final SimulationOverlay model = simulator.getModel();

        // Adding mode is switched off before the spin system is dropped. The selection is then
        // reset to no spin system (-1) with an empty spin definition set.
        model.setAddingMode(false);
        model.setSpinSystem((BoundedSpinSystemCollection)null);
        model.setSelectedSpinSystem(-1);
        model.setSelectedSpinDefs(new TreeSet< Integer >());
    }
}
