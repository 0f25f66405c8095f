/*
 * Turns the arguments grouped under "-profiler" into profiler launch tasks: one default launcher
 * when no arguments follow the command, otherwise one launcher per path. CommandParser.parsePaths
 * sends CNX files here.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.ProfilerLauncher;
import bratenia.ccma.application.options.CompSelectionOptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class ProfilerCommand extends Command
{
	ProfilerCommand(List<String> args)
	{
		super("profiler", args);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();
		
		if (this.getArgs().isEmpty())
		{
			launcherOptionPairs.add(new ProfilerLauncher());
		}
		else
		{
			for (String p : this.getArgs())
			{
				// A path string the file system cannot parse makes Paths.get throw
				// InvalidPathException, which propagates out of parseCommands.
				Path arg = Paths.get(p).toAbsolutePath();
				launcherOptionPairs.add(new ProfilerLauncher(new CompSelectionOptions(arg)));
			}
		}

		return ImmutableList.<LaunchTask>copyOf(launcherOptionPairs);
	}
}
