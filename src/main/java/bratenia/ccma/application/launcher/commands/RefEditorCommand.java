/*
 * Turns the arguments grouped under "-refeditor" into reference editor launch tasks: one default
 * launcher without arguments, otherwise one per path with meta compound options. It is reached
 * only from a typed command line, since CommandParser.parsePaths never emits "-refeditor".
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.RefEditorLauncher;
import bratenia.ccma.application.options.MetaCompoundOptions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

final class RefEditorCommand extends Command
{
	/**
	 * Creates a new command for the reference editor.
	 * @param list the list of arguments associated to the command
	 */
	protected RefEditorCommand(List<String> list)
	{
		super("refeditor", list);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();
		
		if (this.getArgs().isEmpty())
		{
			launcherOptionPairs.add(new RefEditorLauncher());
		}
		else
		{
			for (String param : this.getArgs())
			{
				Path p = Paths.get(param).toAbsolutePath();
				launcherOptionPairs.add(new RefEditorLauncher(new MetaCompoundOptions(p)));
			}
		}

		// Returned as an immutable copy; parseCommands only appends its elements to its own list.
		return ImmutableList.<LaunchTask>copyOf(launcherOptionPairs);
	}
}
