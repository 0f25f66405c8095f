/*
 * Turns the arguments grouped under "-customizer" into customizer launch tasks: one default
 * launcher when none are given, otherwise one launcher per argument path. CommandParser.parsePaths
 * sends both XCPD and CCA files here.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.CustomizerLauncher;
import bratenia.ccma.application.options.CompoundOptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class CustomizerCommand extends Command
{
	CustomizerCommand(List<String> args)
	{
		super("customizer", args);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();

		if (this.getArgs().isEmpty())
		{
			launcherOptionPairs.add(new CustomizerLauncher());
		}
		else
		{
			for (String param : this.getArgs())
			{
				// Relative paths resolve against the working directory, so "-customizer a.cca
				// b.xcpd" yields two launchers.
				Path p = Paths.get(param).toAbsolutePath();
				launcherOptionPairs.add(new CustomizerLauncher(new CompoundOptions(p)));
			}
		}

		return ImmutableList.<LaunchTask>copyOf(launcherOptionPairs);
	}
}
