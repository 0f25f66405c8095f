/*
 * Checks CommandParser's static parsing of a launch command line, and of a list of files, into
 * launch tasks, comparing only the classes of the tasks it returns. FxToolkit.start runs once
 * before any test. The expected outcomes differ by case: a wrong command line gives null, while a
 * blank line or an unclosed quote gives an empty list. The usage text must put each form on its
 * own indented line.
 */
package bratenia.ccma.application.launcher.commands;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.CustomizerLauncher;
import bratenia.ccma.application.launchers.LauncherAppLauncher;
import bratenia.ccma.application.launchers.LibManLauncher;
import bratenia.ccma.application.launchers.ProcessorLauncher;
import bratenia.ccma.application.launchers.ProfilerLauncher;
import bratenia.ccma.application.launchers.RefEditorLauncher;
import bratenia.ccma.application.launchers.SimulatorLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command line: each form maps to its module's launch task; a wrong line gives null. */
class CommandParserTest
{
    @BeforeAll
    static void toolkit()
    {
        FxToolkit.start();
    }

    private static List<Class<?>> kinds(List<LaunchTask> tasks)
    {
        // Tasks are compared by class alone, so nothing depends on how tasks define equality.
        return tasks.stream().map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    void eachFormMapsToItsLaunchTask()
    {
        // -Profiler in upper case still matches. Its two files give two ProfilerLauncher tasks,
        // while -libman, -simulator and -quicklauncher with no files give one task each, for 8
        // tasks in all.
        List<LaunchTask> tasks = CommandParser.parseCommands(
                "-processor a.fid -Profiler \"my file.cnx\" b.cnx -libman -customizer c.xcpd -simulator -refeditor r.xmc -quicklauncher");
        assertEquals(List.of(ProcessorLauncher.class, ProfilerLauncher.class, ProfilerLauncher.class, LibManLauncher.class,
                CustomizerLauncher.class, SimulatorLauncher.class, RefEditorLauncher.class, LauncherAppLauncher.class), kinds(tasks));
    }

    @Test
    void wrongCommandLinesGiveNull()
    {
        // An unknown option anywhere voids the whole line.
        assertNull(CommandParser.parseCommands("-profiler a.cnx -bogus"));
        // A file before any option has no module to belong to.
        assertNull(CommandParser.parseCommands("loose.cnx -profiler"));
    }

    @Test
    void emptyLineOrUnmatchedQuoteGivesNoTasks()
    {
        assertTrue(CommandParser.parseCommands("   ").isEmpty());
        // Unlike a wrong option, an unclosed quote gives an empty list, not null.
        assertTrue(CommandParser.parseCommands("-profiler \"unclosed").isEmpty());
    }

    @Test
    void quotedPathWithSpacesStaysOneArgument()
    {
        // The double space adds no empty argument, and the quotes are removed while the inner
        // space is kept.
        assertEquals(List.of("-profiler", "my file.cnx", "x"), List.of(CommandParser.splitArguments("-profiler  \"my file.cnx\" x")));
    }

    @Test
    void filesMapToTheirModulesAndAnUnsupportedOneRefusesAll()
    {
        assertEquals(List.of(ProfilerLauncher.class, CustomizerLauncher.class, LibManLauncher.class),
                kinds(CommandParser.parsePaths(List.of(Path.of("a b.cnx"), Path.of("c.xcpd"), Path.of("d.pack")))));
        // One unsupported file voids the whole list, even though a.cnx alone would map to the
        // Profiler.
        assertNull(CommandParser.parsePaths(List.of(Path.of("a.cnx"), Path.of("notes.txt"))));
    }

    @Test
    void usageListsTheForms()
    {
        String usage = CommandParser.getUsage();
        // Each form must start a line indented by four spaces and be followed by " : ".
        for (String form : new String[] {"-quicklauncher", "-libman", "-profiler", "-processor", "-customizer", "-simulator"})
            assertTrue(usage.contains("\n    " + form + " : "), form + " not on a line of its own in " + usage);
    }
}
