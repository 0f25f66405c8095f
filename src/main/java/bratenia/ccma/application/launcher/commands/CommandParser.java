package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.log.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Parses the inputted command line arguments and converts these commands
 * into actionable LaunchTasks.  This is a convenience class for allowing 
 * users to send multiple commands to the Workbench at once.
 * <pre>
 * Example command line:
 * -customizer "path to XCPD or CCA file" -profiler "path to CNX" -simulator -libman
 * 
 * The idea being that the user has specified files on the command line to operate on
 * providing a quick way to open things without using the file choosers:
 * -customizer "path to xcpd or cca" -profiler 
 * </pre>
 * Commands have to start with a dash('-') and the command keywords are case insensitive.
 * 
 */
public final class CommandParser
{
	/**
	 * Static utility class; the throw also blocks instantiation through reflection.
	 */
	private CommandParser()
	{
		throw new UnsupportedOperationException();
	}

	public static List<LaunchTask> parseCommands(String commandLine)
	{
		if (commandLine == null)
		{
			// Null is treated as an empty line, which yields an empty task list rather than null.
			commandLine = "";
		}
		// If splitting fails on a NUL character or unmatched quote, the null array is turned into
		// an empty argument list by the overload, so bad quoting gives no tasks instead of null.
		return parseCommands(splitArguments(commandLine));
	}

	/**
	 * Attempts to parse the arguments.
	 * @param arguments arguments to parse
	 * @return A list of launch tasks for the commands.
	 * If the command line has no valid commands,
	 * an empty list is returned.  The list will be null
	 * if the command line contains an unknown command
	 * or arguments without a command.
	 */
	public static List<LaunchTask> parseCommands(String[] arguments)
	{
		if (arguments == null)
		{
			arguments = new String[0];
		}

		List<Command> commands = groupArguments(arguments);
		List<LaunchTask> launcherOptionPairs = Lists.newLinkedList();
		for (Command cmd : commands)
		{
			// One unknown command, or loose arguments before any command, makes the whole result
			// null; tasks gathered from earlier commands are dropped.
			if (cmd instanceof UnknownCommand)
			{
				launcherOptionPairs = null;
				break;
			}
			launcherOptionPairs.addAll(cmd.createCommands());
		}

		return launcherOptionPairs;
	}
	
	/**
	 * Given a list of files, extracts paths to:
	 * <ul>
	 *     <li>CNX - profiler</li>
	 *     <li>XCPD - customizer</li>
	 *     <li>CCA - customizer</li>
	 *     <li>XSS - simulator</li>
	 *     <li>PACK - libMan</li>
	 * </ul>
	 * 
	 * The resulting list of files will be turned into commands.  Each file location
	 * will be surrounded in quotes.
	 * @param paths the list to parse
	 * @return The launch tasks for the given files.
	 * Null is returned if a file of an unsupported type was received
	 */
	public static List<LaunchTask> parsePaths(Iterable<Path> paths)
	{
		// A null iterable behaves like an empty one, giving an empty task list.
		if (paths == null)
		{
			paths = new LinkedList<Path>();
		}
		List<String> args = Lists.newArrayList();
		boolean success = true;

		for (Path p: paths)
		{
			String cmd = null;
			// CNX is checked first and XCPD before CCA; a path matching several types takes the
			// first match.
			if (FileType.CNX.matchesFile(p))
			{
				cmd = "-profiler";
			}
			else if (FileType.XCPD.matchesFile(p))
			{
				cmd = "-customizer";
			}
			else if (FileType.CCA.matchesFile(p))
			{
				cmd = "-customizer";
			}
			else if (FileType.XSS.matchesFile(p))
			{
				cmd = "-simulator";
			}
			else if (FileType.PACK.matchesFile(p))
			{
				cmd = "-libman";
			}
			else
			{
				// One unsupported file rejects the whole batch, even if earlier files matched.
				success = false;
				break;
			}
			
			if (cmd != null)
			{
				args.add(cmd);
				// Quoting keeps paths with spaces as one argument when the joined line is split
				// again; a path containing a quote character would break that.
				args.add("\"" + p.toAbsolutePath() + "\"");
			}
		}
		
		// Each file becomes its own command, so two CNX files give "-profiler "a" -profiler "b""
		// and two separate profiler tasks.
		return success ? CommandParser.parseCommands(Joiner.on(' ').join(args)) : null;
	}

	/**
	 * This returns the usage information for the command line arguments as passable into the
	 * Workbench launcher.  
	 *
	 * @return The usage.
	 */
	public static String getUsage()
	{
		StringBuffer buf = new StringBuffer(ApplicationMessages.startupInvalidCMDLineText$);
		String fill = "    ";
		buf.append(fill).append(ApplicationMessages.printf(ApplicationMessages.startupLauncherCMDLineText$, '-', "quicklauncher"));
		buf.append(fill).append(ApplicationMessages.printf(ApplicationMessages.startupLibManCMDLineText$, '-', "libman"));
		buf.append(fill).append(ApplicationMessages.printf(ApplicationMessages.startupProfilerCMDLineText$, '-', "profiler"));
		buf.append(fill).append(ApplicationMessages.printf(ApplicationMessages.startupProcessorCMDLineText$, '-', "processor"));
		buf.append(fill).append(ApplicationMessages.printf(ApplicationMessages.startupCustomizerCMDLineText$, '-', "customizer"));
		buf.append(fill).append(ApplicationMessages.printf(ApplicationMessages.startupSimulatorCMDLineText$, '-', "simulator"));
		return buf.toString();
	}

	/**
	 * Parses the list of arguments, grouping them together depending on the command they are associated with.
	 * @param arguments an array of the arguments.  
	 * @return A list of commands, each grouped together with its arguments.
	 * An empty list is returned if the arguments is null.
	 */
	private static List<Command> groupArguments(String[] arguments)
	{
		// Arguments attach to the most recent command name; arguments seen before any command
		// become an UnknownCommand.
		List<Command> cmds = Lists.newLinkedList();
		if (arguments != null)
		{
			Command curCmd = null;
			String cmdName = null;
			List<String> args = Lists.newArrayList();
			for (String param : arguments)
			{
				// Null entries are skipped silently rather than failing the parse.
				if (param == null)
				{
					continue;
				}
				
				param = param.trim();
				if (param.startsWith("-"))
				{
					// A lone "-" or "--" normalizes to an empty name, so its arguments merge into
					// the next command group or end up unknown.
					if (cmdName != null && !"".equals(cmdName))
					{
						curCmd = CommandParser.createCommand(cmdName, args);
						cmds.add(curCmd);
						args = Lists.newArrayList();
						curCmd = null;
					}
					else if (args.size() > 0)
					{
						//previous command doesn't have a cmd name to it, add it to the list
						cmds.add(new UnknownCommand("[no command given]", args));
						args = Lists.newArrayList();
						curCmd = null;
					}

					//we normalize the command name, replacing dashes with space
					//it's a lot easier to find spaces via trim than dashes
					cmdName = param.replace('-', ' ').trim().toLowerCase();
				}
				else
				{
					//it's an argument to the last encountered command, add it to the list
					args.add(param);
				}
			}

			// The last group is only closed here, after the loop, since no following dash ends it.
			if (cmdName != null && !"".equals(cmdName))
			{
				curCmd = CommandParser.createCommand(cmdName, args);
				cmds.add(curCmd);
			}
			else if (args.size() > 0)
			{
				//previous command doesn't have a cmd name to it, add it to the list
				cmds.add(new UnknownCommand("[no command given]", args));
			}
		}
		return cmds;
	}

	/**
	 * Creates a Command for the given cmdName.
	 * @param cmdName the name of the command, case insensitive
	 * @param args the arguments associated with the command
	 * @return The command that has been created, an UnknownCommand if the cmdName is unknown.
	 * @throws IllegalArgumentException if args is null.
	 */
	private static Command createCommand(String cmdName, List<String> args)
	{
		if (args == null)
		{
			throw new IllegalArgumentException();
		}

		Command cmd = null;
		// Normalized again so callers may pass raw names such as "-Profiler".
		cmdName = cmdName.replace('-', ' ').trim().toLowerCase();

		if ("profiler".equals(cmdName))
		{
			cmd = new ProfilerCommand(args);
		}
		else if ("customizer".equals(cmdName))
		{
			cmd = new CustomizerCommand(args);
		}
		else if ("processor".equals(cmdName))
		{
			cmd = new ProcessorCommand(args);
		}
		else if ("libman".equals(cmdName))
		{
			cmd = new LibManCommand(args);
		}
		else if ("quicklauncher".equals(cmdName))
		{
			cmd = new QuickLauncherCommand();
		}
		else if ("simulator".equals(cmdName))
		{
			cmd = new SimulatorCommand(args);
		}
		else if ("refeditor".equals(cmdName))
		{
			cmd = new RefEditorCommand(args);
		}

		// Unrecognized names are kept as an UnknownCommand rather than dropped, so parseCommands
		// can reject the whole line.
		if (cmd == null)
		{
			cmd = new UnknownCommand(cmdName, args);
		}

		assert cmd != null;
		return cmd;
	}

	/**
	 * Splits the command line into an array of arguments.
	 * Argument boundaries are denoted by a space.  Spaces
	 * included in between quotes are ignored and included
	 * as a character in the argument.<br/>
	 * Eg:  "my param with spaces" would be one argument: my param with spaces.<br/>
	 * 
	 * @param commandLine the command line to split; must not be null.
	 * @return An array of the arguments or null if the commandLine contained an invalid character or
	 * had an unmatched quote.
	 */
	static String[] splitArguments(String commandLine)
	{
		Preconditions.checkNotNull(commandLine);
		boolean badCommandLine = false;
		boolean quoteActive = false;
		boolean cmdLineActive = false;
		List<String> ret = Lists.newArrayList();

		// NUL is reserved below as a placeholder for quoted spaces, so input already containing it
		// cannot be split reliably.
		if (commandLine.contains(String.valueOf('\0')))
		{
			badCommandLine = true;
			Log.logObject("ERROR: encountered invalid character while parsing arguments. ");
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < commandLine.length(); ++i)
			{
				// Quote characters toggle quoting and are kept in the buffer for now; they are
				// removed after splitting.
				if (commandLine.charAt(i) == '"')
				{
					if (quoteActive == false)
					{
						quoteActive = true;
					}
					else
					{
						quoteActive = false;
					}
				}

				if (quoteActive == true && commandLine.charAt(i) == ' ')
				{
					//we don't want to treat our spaces as an argument boundary while in quotes.
					//temporarily replace the spaces with an unused char until we are done processing quotes
					sb.append('\0');
				}
				else
				{
					sb.append(commandLine.charAt(i));
				}
			}

			// Splitting still runs but its result is discarded, since the method returns null.
			if (quoteActive == true)
			{
				badCommandLine = true;
				Log.logObject("ERROR: encountered unmatched quote while parsing arguments.");
			}

			// Consecutive spaces give empty tokens, which the emptiness check drops.
			String[] params = sb.toString().split(" ");
			for (String param : params)
			{
				//cleanup the '"' and '\0' that may have been included in quotes
				param = param.replace('"', ' ');
				param = param.trim();
				param = param.replace('\0', ' ');
				if (!"".equals(param))
				{
					ret.add(param);
				}
			}
		}
		return badCommandLine ? null : ret.toArray(new String[ret.size()]);
	}
}
