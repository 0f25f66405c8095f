package bratenia.utils;

/**
 * Text formatting for descriptions and logs; the same as {@link StringUtils2#format(String, Object...)}.
 */
public final class Formatting
{
    private Formatting()
    {
    }

    public static String format(final String pattern, final Object... args)
    {
        // Pattern rules are those of StringUtils2.format.
        return StringUtils2.format(pattern, args);
    }
}
