package bratenia.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.Objects;

/**
 * Null-safe comparisons and a few diagnostics of the running virtual machine.
 */
public final class ObjectUtils
{
    /**
     * Integer division truncates, so 1.9 MB shows as 1.
     */
    private static final long MB = 1024L * 1024L;

    /** How long the reachability check waits for the server, in milliseconds. */
    private static final int REACHABLE_TIMEOUT_MS = 3000;

    private ObjectUtils()
    {
    }

    /**
     * @return true if both are null or a equals b
     */
    public static boolean equal(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    /**
     * These are other names for equal, with the same null handling.
     */
    public static boolean areEqual(final Object a, final Object b)
    {
        return equal(a, b);
    }

    public static boolean equals(final Object a, final Object b)
    {
        return equal(a, b);
    }

    public static boolean isEqual(final Object a, final Object b)
    {
        return equal(a, b);
    }

    public static boolean equalsNullSafe(final Object a, final Object b)
    {
        return equal(a, b);
    }

    /**
     * @return TRUE for "true", FALSE for "false" (in any case, around whitespace), null for anything else
     */
    public static Boolean parseBoolean(final String value)
    {
        if (value == null)
        {
            return null;
        }
        // " TRUE " gives TRUE and "yes" gives null. Unlike Boolean.parseBoolean, null is returned
        // instead of false for other text.
        final String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true"))
        {
            return Boolean.TRUE;
        }
        if (trimmed.equalsIgnoreCase("false"))
        {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Asks the virtual machine to collect garbage, then waits the given time for it to run.
     */
    public static void collectGarbage(final long waitMs)
    {
        System.gc();
        System.runFinalization();
        if (waitMs > 0)
        {
            try
            {
                Thread.sleep(waitMs);
            }
            catch (final InterruptedException ex)
            {
                // The interrupt flag is restored so the caller still sees it. The wait just ends
                // early.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @return one line telling the used, free, total and maximum heap memory in megabytes
     */
    public static String memoryStatus()
    {
        final Runtime rt = Runtime.getRuntime();
        final long total = rt.totalMemory();
        final long free = rt.freeMemory();
        return String.format("Memory: used %d MB, free %d MB, total %d MB, max %d MB",
                             (total - free) / MB, free / MB, total / MB, rt.maxMemory() / MB);
    }

    /**
     * @return a few lines describing the operating system, the Java runtime, the processors and the memory
     */
    public static String getSystemInfo()
    {
        return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
               + " (" + System.getProperty("os.arch") + ")\n"
               + "Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor") + "\n"
               + "Processors: " + Runtime.getRuntime().availableProcessors() + "\n"
               + memoryStatus();
    }

    /**
     * @return true if a connection to the address can be opened and, for HTTP, it answers with a status below 400
     */
    public static boolean isReachable(final URI uri)
    {
        if (uri == null)
        {
            return false;
        }
        try
        {
            // openConnection does not connect yet, so the timeouts set next apply to the first
            // connect.
            final URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(REACHABLE_TIMEOUT_MS);
            connection.setReadTimeout(REACHABLE_TIMEOUT_MS);
            if (connection instanceof HttpURLConnection)
            {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // HEAD asks only for the status, with no body. getResponseCode performs the
                // connect.
                http.setRequestMethod("HEAD");
                try
                {
                    return http.getResponseCode() < 400;
                }
                finally
                {
                    http.disconnect();
                }
            }
            // For other schemes, a connect that succeeds counts as reachable.
            connection.connect();
            return true;
        }
        catch (final IOException | IllegalArgumentException ex)
        {
            return false;
        }
    }
}
