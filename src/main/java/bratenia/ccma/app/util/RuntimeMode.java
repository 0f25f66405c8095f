package bratenia.ccma.app.util;

import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.application.prefs.Prefs;

/**
 * The mode the application runs in, as set by its hidden preferences.
 */
public final class RuntimeMode {

    private RuntimeMode() {
    }

    /** @return true if the hidden debug-mode preference is set */
    public static boolean isDebugMode() {
        // The preference is read on every call; nothing is cached in this class.
        return Prefs.getBoolean(PlatformPrefs.DEBUG_MODE);
    }
}
