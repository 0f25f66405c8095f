package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Marks an unrecognized name or arguments given without a command; parseCommands checks for this
 * type and returns null.
 */
final class UnknownCommand extends Command
{
	public UnknownCommand(String cmdName, List<String> args)
	{
		super(cmdName, args);
	}

	@Override
	public List<LaunchTask> createCommands()
	{
		//TODO: we need to throw an exception and propagate back?
		// if and when we really do need to support doing something with invalid commands,
		// this would be a good place to put in the code.
		return ImmutableList.<LaunchTask>of();
	}
}
