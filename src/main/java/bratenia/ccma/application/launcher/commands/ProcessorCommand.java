/*
 * Turns the arguments grouped under "-processor" into processor launch tasks: one launcher with
 * default settings when there are no arguments, otherwise one launcher per argument with CNX model
 * options for that path.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.ProcessorLauncher;
import bratenia.ccma.application.options.CnxModelOptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class ProcessorCommand extends Command
{
	ProcessorCommand(List<String> args)
	{
		super("processor", args);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();
		
		if (this.getArgs().isEmpty())
		{
			launcherOptionPairs.add(new ProcessorLauncher());
		}
		else
		{
			for (String p : this.getArgs())
			{
				// Relative arguments resolve against the current working directory before being
				// wrapped in options.
				Path arg = Paths.get(p).toAbsolutePath();
				launcherOptionPairs.add(new ProcessorLauncher(new CnxModelOptions(arg)));
			}
		}

		return ImmutableList.<LaunchTask>copyOf(launcherOptionPairs);
	}

}
