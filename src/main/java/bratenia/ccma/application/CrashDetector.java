package bratenia.ccma.application;

import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.help.report.CrashReportTask;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Automatic JavaFX graphics crash detector:
 * <ol>
 *   <li>
 *     Spawns a watchdog thread that detects if the JavaFX graphics
 *     thread has stopped responding, and then writes a crash log file
 *   </li>
 *   <li>
 *     On the next start, offers to send a crash report if that log file exists
 *   </li>
 * </ol>
 */
final class CrashDetector {

    /**
     * This path is resolved when the class loads, so AppPaths.initProfileLocation must run before
     * this class is first used.
     */
    private static final Path crashLogPath      = AppPaths.getProfileDir().resolve("gui-crashed-application.log");
    private static CrashWatchdogThread watchdog = null;

    private CrashDetector() {
        throw new UnsupportedOperationException();
    }

    /**
     * The preference is checked on each call, and a second start while a watchdog exists throws.
     */
    public static synchronized void start() {
        if (Prefs.getBoolean("platform.debug.detectcrashes")) {
            if (watchdog != null) {
                throw new IllegalStateException();
            }
            // An earlier crash log is handled before the new watchdog starts, so the old file is
            // queued for reporting before it can be written again.
            reportPreviousCrash();
            watchdog = new CrashWatchdogThread();
            watchdog.start();
        }
    }

    public static synchronized void stop() {
        if (Prefs.getBoolean("platform.debug.detectcrashes") && watchdog != null) {
            // The crash log is deleted on a clean stop, so its existence at the next launch means
            // the run did not shut down normally.
            watchdog.interrupt();
            FileUtils.delete(crashLogPath);
        }
    }

    // Callback when a crash is detected.
    private static void onGraphicsCrash() {
        // Only the watchdog thread calls this, after it has set stopped, so it runs at most once
        // per watchdog.
        Preconditions.checkState(watchdog.stopped);

        Log.logBlankLine();
        Log.logObject("----------- GRAPHICS THREAD HAS CRASHED! ---------------");
        Log.logObject("------------- WRITING OUT CRASH LOG FILE ---------------");

        CrashReportTask.writeReport(crashLogPath);
    }

    // Looking at previous run to see if it crashed, and reporting back to the user.
    private static void reportPreviousCrash() {
        if (Files.exists(crashLogPath)) {
            LauncherService.postTask(new BackgroundTask(false, false) {

                @Override
                public void run() {
                    String msg = ApplicationMessages.graphicsCrashDialogMessageText$;
                    String title = ApplicationMessages.graphicsCrashDialogTitleText$;
                    String ok = ApplicationMessages.graphicsCrashDialogOkButtonText$;
                    String cancel = ApplicationMessages.graphicsCrashDialogCancelButtonText$;
                    // The returned object is compared by identity with the OK label string.
                    Object response = MessageDialog.showDialog(null, msg, title, MessageDialog.questionIcon, false, ok, cancel);

                    // Only send the crash report if the user clicks OK.
                    if (response == ok) {
                        LauncherService.postTask(new CrashReportTask(crashLogPath), true);
                    } else {
                        // The log is kept for the report task when sending; a clean stop deletes it.
                        FileUtils.delete(crashLogPath);
                    }
                }
            }, true);
        }
    }

    /** Detects heartbeat for JavaFX graphics thread. */
    private static class CrashWatchdogThread extends NamedThread {

        /**
         * The JavaFX thread has 15000 ms to answer each heartbeat before it counts as hung.
         */
        private static final long INTEGRITY_CHECK_DELAY = 15 * 1000;
        private boolean stopped = false;
        private Heartbeat heartbeat;

        public CrashWatchdogThread() {
            super("GraphicsCrashDetectorThread");
            heartbeat = new Heartbeat();
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    heartbeat.markAlive();
                    sleep(INTEGRITY_CHECK_DELAY);
                    // An interrupt that arrives while the thread is not sleeping sets the flag
                    // without throwing, so that case is checked here.
                    if (isInterrupted()) {
                        stopped = true;
                        continue;
                    }
                    // The flag is still true only if the runLater task never ran during the whole
                    // delay.
                    if (heartbeat.consumeAlive()) {
                        stopped = true;
                        onGraphicsCrash();
                    }

                } catch (InterruptedException e) {
                    stopped = true;
                } catch (Throwable t) {
                    // Any unexpected error stops the watchdog for good instead of looping again.
                    stopped = true;
                    ErrorHandler2.reportError(t, this);
                    Log.logObject(CrashDetector.class.getSimpleName() + " had to be shut down prematurely.");
                }
            }
        }
    }

    /** Flag set by the watchdog and cleared on the JavaFX thread; a flag still set means the thread did not respond. */
    private static class Heartbeat implements Runnable {

        private boolean alive = false;

        /** For background thread use. */
        public void markAlive() {
            synchronized (this) {
                alive = true;
            }
            // Setting the flag first and then queuing the reset means a fast FX thread cannot
            // clear it before it is set.
            FxThread.runLater(this);
        }

        /** For JavaFX thread use. */
        @Override
        public void run() {
            synchronized (this) {
                alive = false;
            }
        }

        /**
         * Reading and clearing happen atomically, so each heartbeat is judged only once.
         */
        public boolean consumeAlive() {
            boolean copy;
            synchronized (this) {
                copy = alive;
                alive = false;
            }
            return copy;
        }
    }
}
