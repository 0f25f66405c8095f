/*
 * Launch task for the simulator. It registers under ModuleId.SIMULATOR with optional
 * SimulationOptions, and createModule returns a new Simulator from createDelegate on each call.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.simulator.Simulator;

@SuppressWarnings("HardCodedStringLiteral")
public final class SimulatorLauncher extends LaunchTask
{
    public SimulatorLauncher()
    {
        // The cast selects the SimulationOptions constructor for a null argument, so the task
        // carries no options.
        this((SimulationOptions) null);
    }

    public SimulatorLauncher(SimulationOptions options)
    {
        super(ModuleId.SIMULATOR, options);
    }

    protected ModuleBase createDelegate()
    {
        return new Simulator();
    }

    @Override
    protected LaunchableModule createModule()
    {
        return createDelegate();
    }
}
