package bratenia.ccma.importer.jcamp;

import com.google.common.collect.Lists;

import bratenia.utils.log.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The main function of this class is to parse a set of XYDATA lines.
 * The first value on each line is the X checkpoint; after a line ending in a DIF token,
 * the second value is the Y checkpoint of the previous point.
 * Handles SQZ, DUP, and DIF encoded values.
 */
final class JcampXyReader {

    private final double[] values;

    private final double firstX;
    private final double deltaX;

    private final double xFactor;
    private final double yFactor;

    /**
     * This is the next slot to fill. It keeps counting past the array length so overflow can be
     * reported.
     */
    private int pointIndex = -1;

    private boolean lastTokenDif = false;
    private boolean checkpointPending = false;
    private boolean parseFailed = false;
    private boolean valuesFinalized = false;

    /**
     *
     * @param points is the number of points expected
     * @param xFirst value of the first point
     * @param xLast value of the last point
     * @param xFact multiply all X points by this factor
     * @param yFact multiply all Y points by this factor
     */
    @SuppressWarnings("boxing")
    JcampXyReader(final int points, final double xFirst, final double xLast, final double xFact, final double yFact)
    {
        if (points <= 0)
        {
            throw new IllegalArgumentException();
        }
        values = new double[points];
        // NaN marks points never read, so getValues() can tell which ones need repair.
        Arrays.fill(values, Double.NaN);
        firstX = xFirst;
        deltaX = (xLast - xFirst) / (points - 1);
        xFactor = xFact;
        yFactor = yFact;

        pointIndex = 0;
    }

    /**
     * Append a set of values from the given XYDATA line.
     *
     * @param line is the XYDATA line string to append.
     */
    @SuppressWarnings("boxing")
    void appendLine(final String line)
    {
        List<String> tokens = null;
        List<Double> peaks = null;

        // Stop parsing if it failed previously.
        if (!parseFailed)
        {
            // Identify the tokens
            tokens = tokenize(line);
        }
        // Expand all DUP tokens
        if (!parseFailed)
        {
            // DUP is expanded before values are parsed, so a repeated DIF token repeats the
            // difference, not the resulting value. For example, "100 J S3" gives 100, 101, 102,
            // 103.
            expandDupTokens(tokens);
        }
        // Parse all values
        if (!parseFailed)
        {
            peaks = parseValues(tokens);
        }
        // Stop parsing if it failed above or if there was no data
        if (!parseFailed && peaks.size() > 0)
        {
            // First value is the X coordinate.
            final double xVal = peaks.remove(0);
            // Expected X value of the current point.
            final double expectXVal = (firstX + (deltaX * pointIndex)) / xFactor;
            if (!checkpointMatches(expectXVal, xVal))
            {
                // A mismatching X checkpoint is tolerated.
            }

            // Next value is the Y coordinate for the previous point if DIF was used
            if (checkpointPending)
            {
                assert pointIndex > 0;
                final double yVal = peaks.remove(0);
                // pointIndex - 1 is the last point stored from the previous line.
                if (pointIndex <= values.length && !checkpointMatches(values[pointIndex - 1], yVal))
                {
                    Log.logObject("Warning: Y checkpoint " + yVal + " != " + values[pointIndex - 1]);
                }
            }

            // Track whether DIF was used on the last point
            if (lastTokenDif)
            {
                // After a DIF-ended line, the next line's first Y value repeats the last stored
                // point as a checkpoint. That value is consumed and not stored again.
                checkpointPending = true;
            }
            else
            {
                checkpointPending = false;
            }

            for (final Number peak : peaks)
            {
                // Points beyond the expected count only advance pointIndex and are logged.
                if (pointIndex < values.length)
                {
                    values[pointIndex] = peak.doubleValue();
                    ++pointIndex;
                }
                else
                {
                    // Points beyond the expected count are dropped.
                    Log.logObject("Warning: Ignored point " + pointIndex);
                    ++pointIndex;
                }
            }
        }
        // getValues() will later complain about us not having read enough points
    }

    /**
     * Get all Y points read by this reader.
     * Missing points are filled in.
     *
     * @return null for failure
     */
    double[] getValues()
    {
        int missingValues = 0;
        // Fill in any missing values
        if (!parseFailed && !valuesFinalized)
        {
            if (pointIndex != values.length)
            {
                Log.logObject("WARNING: Expected " + values.length + " points but only read " + pointIndex);
            }
            for (int i = 0; i < values.length; ++i)
            {
                if (Double.isNaN(values[i]))
                {
                    // Missing first value becomes 0
                    if (i == 0)
                    {
                        values[i] = 0;
                    }
                    // Missing last value
                    else if (i == values.length - 1)
                    {
                        values[i] = values[i - 1];
                    }
                    // Missing middle value.  Average the neighbouring values
                    else if (!Double.isNaN(values[i - 1]) && !Double.isNaN(values[i + 1]))
                    {
                        // A gap between two known neighbours is averaged. For example, neighbours
                        // 2 and 4 give 3.
                        values[i] = (values[i - 1] + values[i + 1]) / 2;
                    }
                    // Otherwise, repeat the previous value
                    else
                    {
                        // The previous value is always filled by this loop, so repeating it never
                        // copies NaN.
                        values[i] = values[i - 1];
                    }
                    missingValues++;
                    assert !Double.isNaN(values[i]) : "this should not be possible";
                }
            }
            // Repair runs once. On later calls missingValues stays 0, so the repair warning is not
            // repeated.
            valuesFinalized = true;
        }

        // Apply the YFACTOR
        double[] result = null;
        if (!parseFailed)
        {
            result = new double[values.length];
            for (int i = 0; i < values.length; ++i)
            {
                // yFactor is applied to a fresh copy, so values keeps the raw file numbers across
                // calls.
                result[i] = values[i] * yFactor;
            }
        }
        // After any parse failure, the whole result is discarded and null is returned.
        if (parseFailed)
        {
            return null;
        }
        if (missingValues > 0)
        {
            Log.logObject("WARNING: JCAMP parser repaired " + missingValues + " missing points");
        }
        return result;
    }




    /**
     * Tokenize a line of XYDATA by "eating commas" and making sure SQZ and such are separate tokens.
     */
    private List<String> tokenize(final String line)
    {
        final LinkedList<String> peaks = Lists.newLinkedList();
        // Eat redundant commas
        String scrubLine = line;
        String prevLine = null;
        while (!scrubLine.equals(prevLine))
        {
            prevLine = scrubLine;
            // If there's a comma followed by one or more whitespace followed by yet another comma
            scrubLine = prevLine.replaceFirst(",\\s*,", " %,");
        }
        // Hide the question mark tokens from the regex below.
        scrubLine = scrubLine.replaceAll("\\x3F", "%");
        // Add a space in front of all sqz, dif, and dup tokens
        scrubLine = Pattern.compile("([\\x2B\\x2D\\x25@A-Za-s])").matcher(scrubLine).replaceAll(" $0");
        // Remove plus signs that aren't part of dif tokens
        scrubLine = scrubLine.replaceAll("\\x2B\\s*", " ");
        // Close up any gaps between a minus sign and the number
        scrubLine = scrubLine.replaceAll("\\x2D\\s*", "-");
        final String[] tokens = scrubLine.split("[,\\s]");

        for (final String token : tokens)
        {
            // Remove white space
            final String t = token.trim();
            if (!"".equals(t))
            {
                peaks.add(t);
            }
        }
        return peaks;
    }

    /**
     * Repeats the previous value a given number of times as indicated by the DUP token.
     * Modifies the given token list.
     */
    private void expandDupTokens(final List<String> tokens)
    {
        for (int i = 0; i < tokens.size() && !parseFailed; ++i)
        {
            final String t = tokens.get(i);
            // Check the initial character against the DUP range
            if (t.matches("[sS-Z].*"))
            {
                // A DUP token first on a line has no value to repeat, so parsing fails.
                if (i == 0)
                {
                    Log.logObject("Illegal location for DUP token in JCAMP file.");
                    parseFailed = true;
                }
                else
                {
                    final String value = tokens.get(i - 1);
                    final double dupCount = parseNumber(decodeDupCount(t));
                    // Repetitions past the points still expected would be dropped anyway.
                    final int remaining = Math.max(0, values.length - pointIndex + 2 - i);
                    final int size = Math.min(((int) Math.round(dupCount)) - 1, remaining);
                    tokens.remove(i);
                    for (int j = 0; j < size; ++j)
                    {
                        tokens.add(i + j, value);
                    }
                }
            }
        }
    }

    /**
     * Converts all the DIFF, SQZ forms into real numbers.
     */
    @SuppressWarnings("boxing")
    private List<Double> parseValues(final List<String> tokens)
    {
        final LinkedList<Double> doubles = Lists.newLinkedList();
        double prevValue = Double.NaN;
        boolean isDif = false;

        // Process all tokens
        for (String token : tokens)
        {
            if (parseFailed)
            {
                break;
            }

            // Substitute SQZ and DIF tokens
            final boolean isSqz = token.matches("[@A-Ia-i].*");
            isDif = token.matches("[%J-Rj-r].*");
            if (isSqz)
            {
                token = decodeSqueeze(token);
            }
            else if (isDif)
            {
                token = decodeDifForm(token);
            }

            double value = parseNumber(token);
            if (isDif)
            {
                // A DIF with no earlier value on the line has nothing to add to, so parsing fails.
                if (Double.isNaN(prevValue))
                {
                    Log.logObject("Illegal location for DIF token in JCAMP file.");
                    parseFailed = true;
                }
                else
                {
                    // A DIF value is relative to the previous parsed value on this line. For
                    // example, "100 J5" gives 100 and 115.
                    value += prevValue;
                }
            }

            prevValue = value;
            doubles.add(value);
        }
        // Only the line's final token decides whether the next line starts with a Y checkpoint.
        if (isDif)
        {
            lastTokenDif = true;
        }
        else
        {
            lastTokenDif = false;
        }

        return doubles;
    }

    private String decodeSqueeze(final String token)
    {
        final StringBuffer sb = new StringBuffer(token.length());
        // Convert all actual characters before putting in the minus sign.
        for (int i = 0; i < token.length(); ++i)
        {
            char c = token.charAt(i);
            final boolean isSqzPos = c >= '\u0040' && c <= '\u0049';
            final boolean isSqzNeg = c >= '\u0061' && c <= '\u0069';
            if (isSqzPos)
            {
                // '@'..'I' minus 16 gives '0'..'9'. For example, "A23" becomes "123".
                c -= 16;
            }
            else if (isSqzNeg)
            {
                // 'a'..'i' minus 48 gives '1'..'9' with a leading minus. For example, "b5" becomes
                // "-25".
                c -= 48;
                sb.append('-');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private String decodeDifForm(final String token)
    {
        final StringBuffer sb = new StringBuffer(token.length());
        // Convert all actual characters before putting in the minus sign.
        for (int i = 0; i < token.length(); ++i)
        {
            char c = token.charAt(i);
            final boolean isDifPos = (c >= '\u004A' && c <= '\u0052') || c == '\u0025';
            final boolean isDifNeg = c >= '\u006A' && c <= '\u0072';
            if (isDifPos)
            {
                if (c == '\u0025')
                {
                    c = '\u0030';
                }
                else
                {
                    // 'J'..'R' minus 25 gives '1'..'9', and '%' stands for 0.
                    c -= 25;
                }
            }
            else if (isDifNeg)
            {
                // 'j'..'r' minus 57 gives '1'..'9' with a leading minus. For example, "j2" becomes
                // "-12".
                c -= 57;
                sb.append('-');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private String decodeDupCount(final String token)
    {
        final StringBuffer sb = new StringBuffer(token.length());
        for (int i = 0; i < token.length(); ++i)
        {
            char c = token.charAt(i);
            final boolean isSqzPos = (c >= '\u0053' && c <= '\u005a') || c == '\u0073';
            if (isSqzPos)
            {
                if (c == '\u0073')
                {
                    c = '\u0039';
                }
                else
                {
                    // 'S'..'Z' minus 34 gives '1'..'8', and 's' stands for 9.
                    c -= 34;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private double parseNumber(final String token)
    {
        double value = 0.0;

        try
        {
            value = Double.parseDouble(token);
        }
        catch (final NumberFormatException e)
        {
            Log.logObject("ERROR: couldn't parse xy data point: " + token);
            parseFailed = true;
        }

        // Don't allow positive infinity
        if (value > Double.MAX_VALUE)
        {
            Log.logObject("ERROR: xy data contains too large a value: " + token);
            parseFailed = true;
        }

        return value;
    }

    /**
     * Checkpoint values may not completely match the computed values,
     * so only the first four characters of the expected value's string form are compared.
     */
    private boolean checkpointMatches(final double expected, final double actual)
    {
        final String expectedString = Double.toString(expected);
        // Only the first four characters of the expected value are compared. For example, expected
        // 1234.5 gives "1234", so an actual 1234.9 still matches.
        final String expectedSubstring = expectedString.substring(0, Math.min(4, expectedString.length()));
        if (Double.toString(actual).startsWith(expectedSubstring))
        {
            return true;
        }

        return false;
    }

}
