package bratenia.utils;

import bratenia.ccma.fit.ops.WeightedRegion;
import bratenia.utils.range.DoubleRange;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * String helpers shared across the application: blank checks, log banners, wrapping, truncation, version ordering
 * and the parsing of region lists stored in the preferences.
 */
public final class StringUtils2
{
    /** The width of a log banner line, in characters. */
    private static final int BANNER_WIDTH = 80;

    private StringUtils2()
    {
    }

    /**
     * @return true if the text is null, empty or only whitespace
     */
    public static boolean isBlank(final String text)
    {
        return text == null || text.trim().isEmpty();
    }

    public static String format(final String pattern, final Object... args)
    {
        return String.format(pattern, args);
    }

    /**
     * Centers the text in a banner line filled with dashes; a null text gives a line of dashes only.
     */
    public static String centerWithDashes(final String text)
    {
        return centerWithChar(text, '-');
    }

    /**
     * Centers the text in a banner line filled with the given character; a null text gives a line of that character
     * only. Text longer than the line is returned as it is.
     */
    public static String centerWithChar(final String text, final char fill)
    {
        final String middle = text == null ? "" : text;
        // A text as wide as the line, or wider, leaves no room for fill and is returned unpadded.
        final int free = BANNER_WIDTH - middle.length();
        if (free <= 0)
        {
            return middle;
        }
        // An odd amount of fill puts the extra character on the right: a 5-character text leaves
        // 75 free, 37 on the left and 38 on the right.
        final int left = free / 2;
        final StringBuilder sb = new StringBuilder(BANNER_WIDTH);
        repeat(sb, fill, left);
        sb.append(middle);
        repeat(sb, fill, free - left);
        return sb.toString();
    }

    private static void repeat(final StringBuilder sb, final char c, final int count)
    {
        for (int i = 0; i < count; i++)
        {
            sb.append(c);
        }
    }

    /**
     * Wraps the text into lines of at most width characters, breaking at whitespace where possible and inside words
     * longer than a line. Existing line breaks are kept.
     *
     * @param maxLines the most lines returned; zero or less for no limit
     */
    public static String wrapText(final String text, final int width, final int maxLines)
    {
        if (text == null)
        {
            return "";
        }
        final List<String> lines = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so a text ending in "\n" still ends with an
        // empty line.
        for (final String paragraph : text.split("\n", -1))
        {
            String rest = paragraph;
            while (rest.length() > width)
            {
                // The space found is at or before width, so the line up to it holds at most width
                // characters. No space, or only one at position 0, means the word is cut hard at
                // width.
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0)
                {
                    lines.add(rest.substring(0, width));
                    rest = rest.substring(width);
                }
                else
                {
                    lines.add(rest.substring(0, cut));
                    // The space at the break is dropped rather than starting the next line.
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(rest);
        }
        // The line limit is applied after wrapping, so it counts wrapped lines as well as original
        // ones.
        final List<String> kept = (maxLines > 0 && lines.size() > maxLines) ? lines.subList(0, maxLines) : lines;
        return String.join("\n", kept);
    }

    /**
     * Cuts the text to at most maxLength characters.
     *
     * @param ellipsis whether a cut text ends in "..." (counted in maxLength)
     */
    public static String truncate(final String text, final int maxLength, final boolean ellipsis)
    {
        if (text == null || text.length() <= maxLength)
        {
            return text;
        }
        // The ellipsis is only used when at least one character of the text stays in front of it:
        // truncate("abcdefgh", 6, true) gives "abc...", while a maxLength of 3 or less cuts
        // plainly.
        if (ellipsis && maxLength > 3)
        {
            return text.substring(0, maxLength - 3) + "...";
        }
        return text.substring(0, maxLength);
    }

    /**
     * @return the width in pixels that the text takes up in the given font
     */
    public static double measureWidth(final String text, final Font font)
    {
        // A detached Text node is enough to measure; a null text measures as the empty string,
        // giving 0.
        final Text helper = new Text(text == null ? "" : text);
        helper.setFont(font);
        return helper.getLayoutBounds().getWidth();
    }

    public static boolean containsIgnoreCase(final String text, final String part)
    {
        if (text == null || part == null)
        {
            return false;
        }
        return text.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Compares two names the way version numbers sort: runs of digits compare by their numeric value, everything
     * else by character, so "file2" comes before "file10".
     */
    public static int compareVersions(final String a, final String b)
    {
        if (a == null || b == null)
        {
            // Null sorts before any string, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length())
        {
            final char ca = a.charAt(i);
            final char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb))
            {
                int ei = i;
                while (ei < a.length() && Character.isDigit(a.charAt(ei)))
                {
                    ei++;
                }
                int ej = j;
                while (ej < b.length() && Character.isDigit(b.charAt(ej)))
                {
                    ej++;
                }
                // Leading zeros are stripped so "007" and "7" compare as the same number.
                final String na = stripLeadingZeros(a.substring(i, ei));
                final String nb = stripLeadingZeros(b.substring(j, ej));
                // Without leading zeros, the longer digit run is the larger number, so "2" sorts
                // before "10". Comparing lengths avoids parsing, so runs too long for a long
                // cannot overflow.
                if (na.length() != nb.length())
                {
                    return na.length() - nb.length();
                }
                // Digit strings of equal length order numerically when compared character by
                // character.
                final int order = na.compareTo(nb);
                if (order != 0)
                {
                    return order;
                }
                i = ei;
                j = ej;
            }
            else
            {
                if (ca != cb)
                {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        // When one name runs out, the one with characters left sorts after it, so "file" comes
        // before "file2".
        return (a.length() - i) - (b.length() - j);
    }

    private static String stripLeadingZeros(final String digits)
    {
        int k = 0;
        // The last digit is never stripped, so "000" becomes "0", not "".
        while (k < digits.length() - 1 && digits.charAt(k) == '0')
        {
            k++;
        }
        return digits.substring(k);
    }

    /**
     * Parses a comma separated list of "low - high" regions, as the region fields write them. Entries that do not
     * parse are skipped; a blank text gives an empty array.
     */
    public static DoubleRange[] tokenize(final String text)
    {
        final List<DoubleRange> regions = new ArrayList<>();
        if (!isBlank(text))
        {
            // Whitespace goes first so "1 - 2" and "1-2" are read the same.
            String spaceless = text.replaceAll("\\s", "");
            // A dash after a digit separates the bounds (a doubled dash: separator then sign); other dashes are signs.
            spaceless = spaceless.replaceAll("--", "\0-");
            // The separator becomes a NUL character so the later split can tell it apart from
            // minus signs. Worked example: "1-2,-3--1" becomes "1\0 2,-3\0-1" (NUL shown as \0),
            // giving (1, 2) and (-3, -1). In "1e-3-2" the dash after "e" stays a sign, giving
            // (0.001, 2).
            spaceless = spaceless.replaceAll("(\\d)-([\\d,\\.])", "$1\0$2");
            for (final String entry : spaceless.split(","))
            {
                final String[] bounds = entry.split("\0");
                // An entry without exactly one separator, such as "5", is skipped.
                if (bounds.length == 2)
                {
                    try
                    {
                        regions.add(new DoubleRange(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[1])));
                    }
                    catch (final NumberFormatException ex)
                    {
                        // not a region: skipped
                    }
                }
            }
        }
        return regions.toArray(new DoubleRange[0]);
    }

    /**
     * Parses a list of weighted regions "low, high, weight : low, high, weight", as the weight field writes them.
     * Entries that do not parse are skipped; a blank text gives an empty array.
     */
    public static WeightedRegion[] tokenizeAll(final String text)
    {
        final List<WeightedRegion> regions = new ArrayList<>();
        if (!isBlank(text))
        {
            // "1, 2, 0.5 : 3, 4, 1" gives two regions, with weights 0.5 and 1.
            for (final String entry : text.replaceAll("\\s", "").split(":"))
            {
                final String[] parts = entry.split(",");
                // Only an entry with exactly three numbers counts; "1,2" and "1,2,3,4" are
                // skipped.
                if (parts.length == 3)
                {
                    try
                    {
                        final DoubleRange range = new DoubleRange(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                        regions.add(new WeightedRegion(range, Double.parseDouble(parts[2])));
                    }
                    catch (final NumberFormatException ex)
                    {
                        // not a weighted region: skipped
                    }
                }
            }
        }
        return regions.toArray(new WeightedRegion[0]);
    }

    /**
     * @return the positions of every occurrence of part in text, in order
     */
    public static List<Integer> indexesOf(final String text, final String part)
    {
        final List<Integer> indexes = new ArrayList<>();
        // An empty part would match at the same position forever, so it gives no positions.
        if (text != null && part != null && !part.isEmpty())
        {
            int at = text.indexOf(part);
            while (at >= 0)
            {
                indexes.add(at);
                // The search resumes after the match, so overlapping matches are not counted: "aa"
                // in "aaa" gives only 0.
                at = text.indexOf(part, at + part.length());
            }
        }
        return indexes;
    }

    /**
     * @return the text without its HTML tags, with the common entities turned back into characters
     */
    public static String stripHtml(final String html)
    {
        if (html == null)
        {
            return "";
        }
        // "&amp;" is replaced last so that "&amp;lt;" ends as the text "&lt;" and not as "<".
        return html.replaceAll("(?s)<[^>]*>", "")
                   .replace("&nbsp;", " ")
                   .replace("&lt;", "<")
                   .replace("&gt;", ">")
                   .replace("&quot;", "\"")
                   .replace("&amp;", "&");
    }
}
