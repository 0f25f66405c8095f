/*
 * Holds the launcher's localized strings; the static block has NLS fill each public static String
 * field from the launcher-messages bundle, matching keys to field names.
 */
package bratenia.ccma.animation;

import bratenia.ccma.model.math.ConverterBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class LauncherMessages extends ConverterBase {
    static {
        NLS.initializeMessages("messages.en_US.launcher-messages", LauncherMessages.class);
    }

    public static String unitTestString$;

    public static String exitLauncherActionName$;

    public static String exitLauncherActionToolTip$;

    private LauncherMessages() { }
}
