/*
 * Tests the single-instance hand-off. This JVM starts the argument server, and a child JVM on the
 * same profile location fails to become primary and forwards its arguments. The test then reads
 * what reached the service's private pendingArgs queue. It also checks that forwarding returns
 * false when the lockfile is missing or holds no port.
 */
package bratenia.ccma.application;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Single instance: the first start owns the lockfile and listens on loopback; a later start fails to become the
 * primary and forwards its arguments, which the first queues until its window is up.
 */
class ArgumentPortServiceTest
{
    @BeforeAll
    static void profile() throws Exception
    {
        // A profile location already set is kept; otherwise a temporary directory is used. The
        // child JVM is passed the same location, so both processes see one lockfile.
        if (System.getProperty("platform.profile.location") == null)
            System.setProperty("platform.profile.location", Files.createTempDirectory("ccma-aps").toString());
        assertTrue(AppPaths.initProfileLocation());
    }

    @SuppressWarnings("unchecked")
    private static List<String> queued() throws Exception
    {
        // Reads the private static deque by reflection and copies it inside a block synchronized
        // on the deque, so the caller gets a list rather than the live queue.
        Field field = ArgumentPortService.class.getDeclaredField("pendingArgs");
        field.setAccessible(true);
        Deque<String> pending = (Deque<String>) field.get(null);
        synchronized (pending)
        {
            return new ArrayList<>(pending);
        }
    }

    @Test
    void secondStartForwardsItsArgumentsToTheFirst() throws Exception
    {
        // This JVM must win the lockfile here. The finally block stops the server even when an
        // assertion fails, and the lockfile must be gone afterwards.
        assertTrue(ArgumentPortService.startServer());
        try
        {
            // The child runs SecondStart with this JVM's java binary and class path. It exits 0
            // only if startServer refused it and forwardArguments returned true.
            Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classPath(), "-Dplatform.profile.location=" + System.getProperty("platform.profile.location"),
                    SecondStart.class.getName(), "-profiler", "my file.cnx").inheritIO().start();
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            // The arguments reach the queue after the child has exited, so poll every 20 ms for up
            // to 5 s.
            long end = System.currentTimeMillis() + 5000;
            while (queued().isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            // Both arguments arrive as one queued string, with the one containing a space wrapped
            // in quotes.
            assertEquals(List.of("-profiler \"my file.cnx\""), queued());
        }
        finally
        {
            assertTrue(ArgumentPortService.stopServer());
        }
        assertFalse(Files.exists(AppPaths.getLockFile()));
    }

    /** The class path of this JVM, including loaders a test launcher adds on top of java.class.path. */
    private static String classPath() throws Exception
    {
        // Collects the URLs of each URLClassLoader up the parent chain, then appends
        // java.class.path. Each URL must convert to a file path.
        List<String> entries = new ArrayList<>();
        for (ClassLoader loader = ArgumentPortServiceTest.class.getClassLoader(); loader != null; loader = loader.getParent())
            if (loader instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) loader).getURLs())
                    entries.add(Path.of(url.toURI()).toString());
        entries.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, entries);
    }

    /** The program's start in a second JVM: it cannot become the primary instance, so it forwards its arguments. */
    static final class SecondStart
    {
        public static void main(String[] args)
        {
            AppPaths.initProfileLocation();
            boolean primary = ArgumentPortService.startServer();
            System.exit(!primary && ArgumentPortService.forwardArguments(args) ? 0 : 1);
        }
    }

    @Test
    void withoutARunningFirstInstanceNothingIsForwarded() throws Exception
    {
        // With no lockfile there is no port to reach, so forwarding must return false.
        Files.deleteIfExists(AppPaths.getLockFile());
        assertFalse(ArgumentPortService.forwardArguments(new String[] {"-libman"}));

        // A lockfile whose content is not a port number must also make forwarding return false.
        Files.write(AppPaths.getLockFile(), "   notaport".getBytes(StandardCharsets.US_ASCII));   // corrupt lockfile
        assertFalse(ArgumentPortService.forwardArguments(new String[] {"-libman"}));
        Files.delete(AppPaths.getLockFile());
    }
}
