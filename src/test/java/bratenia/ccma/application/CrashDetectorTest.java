/*
 * Tests the crash detector against a crash log in a temporary profile directory. With detection
 * on, start shows a window for a log left beforehand and deletes the log, and stop deletes a log
 * written during the run. With the DETECT_CRASHES preference false, neither happens. A helper
 * thread plays the user by hiding any window that shows.
 */
package bratenia.ccma.application;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.application.prefs.Prefs;
import javafx.application.Platform;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Crash report: a crash log left by an unclean previous run is reported (a dialog offers to send it) when the
 * detector starts, and a clean stop leaves no crash log; with detection switched off neither happens.
 */
class CrashDetectorTest
{
    private static Path crashLog;

    @BeforeAll
    static void toolkit() throws Exception
    {
        FxToolkit.start();
        // Keeps the JavaFX runtime running after the helper hides the last showing window, which
        // would otherwise end it.
        Platform.setImplicitExit(false);
        if (System.getProperty("platform.profile.location") == null)
            System.setProperty("platform.profile.location", Files.createTempDirectory("ccma-crash").toString());
        assertTrue(AppPaths.initProfileLocation());
        crashLog = AppPaths.getProfileDir().resolve("gui-crashed-application.log");
        EvaluationActivation.ensure();
    }

    private static List<Window> showing() throws Exception
    {
        // The window list is read on the FX thread through runLater, and an immutable copy of the
        // showing windows comes back through the future, waiting at most 10 s.
        CompletableFuture<List<Window>> windows = new CompletableFuture<>();
        Platform.runLater(() -> windows.complete(List.copyOf(Window.getWindows().filtered(Window::isShowing))));
        return windows.get(10, TimeUnit.SECONDS);
    }

    @Test
    void crashOfThePreviousRunIsReportedAndACleanStopLeavesNoCrashLog() throws Exception
    {
        Files.writeString(crashLog, "graphics thread hung");   // left by a run that did not stop cleanly
        AtomicInteger dialogs = new AtomicInteger();
        // Polls every 50 ms for up to 20 s, counting and hiding each showing window, and stops
        // after the first round that sees any. Two windows in that round would make the count 2.
        Thread user = new Thread(() -> {   // the user dismisses the crash dialog without sending
            try
            {
                long end = System.currentTimeMillis() + 20000;
                while (dialogs.get() == 0 && System.currentTimeMillis() < end)
                {
                    for (Window window : showing())
                    {
                        dialogs.incrementAndGet();
                        Platform.runLater(window::hide);
                    }
                    Thread.sleep(50);
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if no dialog ever appears.
        user.setDaemon(true);
        user.start();

        CrashDetector.start();
        // Waits up to 30 s, longer than the thread's own 20 s deadline.
        user.join(30000);
        assertEquals(1, dialogs.get());
        // Starting the detector consumes the old log as well as reporting it.
        assertFalse(Files.exists(crashLog));

        Files.writeString(crashLog, "written by the watchdog during this run");
        CrashDetector.stop();
        assertFalse(Files.exists(crashLog));
    }

    @Test
    void withDetectionOffTheCrashLogIsNeitherReportedNorRemoved() throws Exception
    {
        // The finally block sets the preference back to null and deletes the log, so neither
        // carries over into the other test.
        Prefs.setBoolean(PlatformPrefs.DETECT_CRASHES, false);
        try
        {
            Files.writeString(crashLog, "graphics thread hung");
            CrashDetector.start();
            CrashDetector.stop();
            assertTrue(Files.exists(crashLog));
            // With nothing showing after start and stop, no crash dialog was opened.
            assertTrue(showing().isEmpty());
        }
        finally
        {
            Prefs.setValue(PlatformPrefs.DETECT_CRASHES, null);
            Files.deleteIfExists(crashLog);
        }
    }
}
