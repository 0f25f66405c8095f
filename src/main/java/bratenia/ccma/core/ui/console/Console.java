package bratenia.ccma.core.ui.console;

import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import java.util.Date;

/**
 * The application's log console, as a series of sessions: each new session starts with a banner line, so the log
 * of one attempt (such as a library repair) is easy to tell from the next.
 */
public final class Console {

    /**
     * Counts sessions since the class loaded; it is raised before use, so the first banner reads
     * Session 1.
     */
    private static int session = 0;

    private Console() {
    }

    /**
     * Starts a new session of the log.
     */
    public static synchronized void newSession() {
        // Raised under the class lock, so two concurrent calls never print the same session
        // number.
        session++;
        Log.logBlankLine();
        Log.logObject(StringUtils2.centerWithDashes(" Session " + session + ": " + new Date() + " "));
    }
}
