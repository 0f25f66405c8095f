package bratenia.ccma.i.simulation.undo;

import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.SpectrumActionBase;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.action.model.document.SimulatorCloseCommand;
import bratenia.utils.command.Command;

/**
 * Spectrum action that opens a SimulatorCloseCommand for the simulator module it is given.
 */
public class SimulationUndoFactory extends SpectrumActionBase
{
    
    public SimulationUndoFactory(Simulator simulatorModule)
    {
        super(simulatorModule);
    }

    @Override
    protected Command createCommand(ModuleBase simulation)
    {
        // The cast assumes the module passed in is a Simulator.
        return new SimulatorCloseCommand((Simulator)simulation, true);
    }
}
