package bratenia.ccma.importer.jcamp;

import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to split JCAMP file lines into tokens.
 */
final class JcampLineParser
{
    /**
     * Passes the lines of the data block with a known data type to the consumer,
     * together with the lines of that block read before the data type.
     */
    public static void readDataBlocks(
            final Path jcampFile,
            final Consumer<String> consumer)
    {
        // Lines seen before a known data type are held back, because they only go to the consumer
        // once the block turns out to hold usable data.
        final List<String> pendingLines = new LinkedList<>();
        boolean dataActive = false, stop = false;

        try (final BufferedReader jcampStream = FileUtils.newBufferedReader(jcampFile, StandardCharsets.UTF_8))
        {
            // Reading stops after the END record of the first block whose data type is known;
            // later blocks are ignored.
            for (String line = jcampStream.readLine(); line != null && !stop; line = jcampStream.readLine())
            {
                final String[] lineTokens = splitLine(line);
                if (lineTokens.length == 2)
                {
                    final String name = lineTokens[0];
                    if ("title".equals(name))
                    {
                        // A TITLE line drops the held lines from any earlier block with no known
                        // type. The TITLE line itself is then queued as the first line of the new
                        // block.
                        pendingLines.clear(); // a new block starts
                        dataActive = false;
                    }
                    else if ("datatype".equals(name))
                    {
                        final String value = lineTokens[1];
                        // An unknown data type leaves the block inactive, so its lines keep being
                        // queued until the next TITLE.
                        if (JcampDataType.parse(value) != JcampDataType.UNKNOWN)
                        {
                            dataActive = true;
                            pendingLines.forEach(consumer);
                            pendingLines.clear();
                        }
                    }
                    else if ("end".equals(name) && dataActive)
                    {
                        stop = true;
                    }
                }
                if (dataActive)
                {
                    // The matching DATATYPE and END lines are passed on as well, because this
                    // check comes after the flags are updated.
                    consumer.accept(line);
                }
                else
                {
                    pendingLines.add(line);
                }
            }
        }
        catch (IOException ex)
        {
            // A read error is only logged, so the consumer may already have received part of a
            // block.
            Log.printThrowable(ex);
        }
    }

    /**
     * Returns an array of tokens from a JCAMP file line.
     *
     * @param line      Line to analyze.
     * @return          The name-value pair or just a name field from the line.
     * This result is empty if the line does not match.
     */
    public static String[] splitLine(final String line)
    {
        // A null line is treated like a blank one.
        final String target = line == null ? "" : line.trim();
        final String[] results;

        if (StringUtils2.isBlank(target))
        {
            // A blank line gives one empty token, which is different from the empty array returned
            // when nothing matches.
            results = new String[] { "" };
        }
        else
        {
            final Matcher parser1 = keyValuePattern.matcher(target);
            if (parser1.matches())
            {
                // For example, "##$AQ_mod=" normalizes to "$aqmod". The dollar sign is kept,
                // because only underscores, slashes, backslashes, dashes and whitespace are
                // removed.
                final String name = normalizeKey(parser1.group(1));
                final String value = parser1.group(2).trim();
                results = new String[] { name, value };
            }
            else
            {
                final Matcher parser2 = plainValuePattern.matcher(target);
                if (parser2.matches())
                {
                    results = new String[] { parser2.group(1).trim() };
                }
                else
                {
                    results = new String[0];
                }
            }
        }
        return results;
    }

    private static String normalizeKey(final String key)
    {
        String value = null;
        if (key != null)
        {
            // Lower-case the key and drop underscores, slashes, backslashes, dashes and whitespace
            value = key.toLowerCase().replaceAll("[_/\\\\\\-\\s]", "");
        }
        return value;
    }

    /*
     * Private Attributes
     */

    /**
     * Regex pattern for name-value pair: captures the field name and the raw value text.
     */
    private final static Pattern keyValuePattern = Pattern.compile("^##(.*?)=\\s*([^\\x24]*)(\\x24\\x24.*)?$");

    /**
     * Pattern for autonomous values: matches and captures the value.
     */
    private final static Pattern plainValuePattern = Pattern.compile("^([^\\x24]*)(\\x24\\x24.*)?$");

}
