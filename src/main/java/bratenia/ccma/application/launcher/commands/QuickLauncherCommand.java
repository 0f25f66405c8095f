/*
 * Yields a single quick launcher task; CommandParser.createCommand builds it without the grouped
 * arguments, so any text after "-quicklauncher" is dropped.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.LauncherAppLauncher;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

final class QuickLauncherCommand extends Command
{

	QuickLauncherCommand()
	{
		super("quicklauncher", new ArrayList<String>());
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		return ImmutableList.<LaunchTask>of(new LauncherAppLauncher());
	}
}
