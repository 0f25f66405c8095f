package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.launcher.LaunchTask;

import java.util.Collections;
import java.util.List;

/**
 * Represents a command from the command line in the format "-{cmdName} [arg0] ... [arg(n)]" 
 *
 */
abstract class Command
{
	/**
	 * Holds the normalized name: lowercase, dashes turned to spaces, trimmed.
	 */
	private final String name;
	private final List<String> args;

	protected Command(String cmdName, List<String> args)
	{
		// Rejects null arguments and an empty raw name; a name of only dashes passes and
		// normalizes to empty.
		if (cmdName == null || "".equals(cmdName) || args == null)
		{
			throw new IllegalArgumentException("bad param recieved");
		}
		
		this.name = cmdName.replace('-', ' ').trim().toLowerCase();
		// The view wraps the caller's list without copying, so callers must not change that list
		// afterwards.
		this.args = Collections.unmodifiableList(args);
	}

	/**
	 * Creates the corresponding launch task(s) for this command and list of arguments.
	 * @return A list of launch tasks, which may be an empty list.
	 */
	public abstract List<LaunchTask> createCommands();
	
	protected List<String> getArgs()
	{
		return this.args;
	}
	
	@Override
	public String toString()
	{
		return "[ '" + this.name + "' " + this.args + " ]";
	}
}
