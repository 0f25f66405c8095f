package bratenia.ccma.application.os;

import bratenia.utils.OperatingSystem;
import bratenia.utils.log.Log;

/**
 * Start-up settings for Linux desktops: the desktop session is logged, and the AWT parts of the program (desktop
 * browsing, mail and file opening) draw their text anti-aliased, as the desktop does, unless told otherwise on the
 * command line.
 */
public final class LinuxIntegration {

    private static boolean initialized = false;

    private LinuxIntegration() {
    }

    /**
     * Linux only, and at most once.
     *
     * @throws IllegalStateException on another system, or when called twice
     */
    public static synchronized void initialize() {
        // A second call throws instead of returning quietly, so repeated start-up work shows up at
        // once.
        if (!OperatingSystem.isLinux() || initialized) {
            throw new IllegalStateException("Linux integration is for a single start on Linux only");
        }
        initialized = true;
        // A missing XDG_CURRENT_DESKTOP is logged as "unknown".
        Log.logObject("Linux desktop session: " + System.getenv().getOrDefault("XDG_CURRENT_DESKTOP", "unknown"));
        // A value given with -D on the command line is kept. This only takes effect if it is set
        // before AWT first reads its font settings.
        if (System.getProperty("awt.useSystemAAFontSettings") == null) {
            System.setProperty("awt.useSystemAAFontSettings", "on");
        }
    }
}
