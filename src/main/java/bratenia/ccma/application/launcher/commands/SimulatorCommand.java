/*
 * Turns the arguments grouped under "-simulator" into simulator launch tasks: one default launcher
 * when no arguments follow, otherwise one launcher per path with simulation options.
 * CommandParser.parsePaths sends XSS files here.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.SimulatorLauncher;
import bratenia.ccma.application.options.SimulationOptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class SimulatorCommand extends Command
{
	SimulatorCommand(List<String> args)
	{
		super("simulator", args);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();
		
		if (this.getArgs().isEmpty())
		{
			launcherOptionPairs.add(new SimulatorLauncher());
		}
		else
		{
			// Arguments arrive unquoted from splitArguments, so "my run.xss" stays one path with
			// its space.
			for (String p : this.getArgs())
			{
				Path arg = Paths.get(p).toAbsolutePath();
				launcherOptionPairs.add(new SimulatorLauncher(new SimulationOptions(arg)));
			}
		}

		return ImmutableList.<LaunchTask>copyOf(launcherOptionPairs);
	}
}
