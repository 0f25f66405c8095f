/*
 * Classifies the running platform once, when the enum loads, from the "os.name" system property;
 * every query method then compares against that cached value.
 */
package bratenia.utils;

import java.util.Locale;

/**
 * The operating system families the application tells apart.
 */
public enum OperatingSystem
{
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    /**
     * A missing property becomes "", which passes no test and gives OTHER.
     */
    private static final OperatingSystem CURRENT = detect(System.getProperty("os.name", ""));

    private static OperatingSystem detect(final String osName)
    {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        final String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows"))
        {
            return WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin"))
        {
            return MAC;
        }
        // These are substring tests, unlike the prefix tests above, so a name like "GNU/Linux"
        // still counts; they run only after the Windows and Mac tests fail.
        if (name.contains("linux") || name.contains("nix") || name.contains("nux"))
        {
            return LINUX;
        }
        return OTHER;
    }

    public static OperatingSystem current()
    {
        return CURRENT;
    }

    public static boolean isWindows()
    {
        return CURRENT == WINDOWS;
    }

    public static boolean isMac()
    {
        return CURRENT == MAC;
    }

    public static boolean isLinux()
    {
        return CURRENT == LINUX;
    }
}
