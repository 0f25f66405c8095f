/*
 * Turns the arguments grouped under "-libman" into exactly one library manager launch task: with
 * no arguments it gets empty imported-file options, otherwise all argument paths go into a single
 * options object.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.LibManLauncher;
import bratenia.ccma.application.options.ImportedFilesOptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class LibManCommand extends Command
{
	LibManCommand(List<String> args)
	{
		super("libman", args);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();

		if (this.getArgs().isEmpty())
		{
			launcherOptionPairs.add(new LibManLauncher(new ImportedFilesOptions()));
		}
		else
		{
			// Files are collected instead of getting one launcher each, so "-libman a.pack b.pack"
			// yields one task importing both files.
			List<Path> files = Lists.newArrayList();
			for (String param : this.getArgs())
			{
				Path p = Paths.get(param).toAbsolutePath();
				files.add(p);
			}
			ImportedFilesOptions opts = new ImportedFilesOptions(files.toArray(new Path[0]));
			launcherOptionPairs.add(new LibManLauncher(opts));
		}

		return ImmutableList.<LaunchTask>copyOf(launcherOptionPairs);
	}
}
