package bratenia.ccma.importer.jcamp;

import bratenia.utils.log.Log;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

/**
 * The first NMR block of a JCAMP-DX file: its labelled data records (keys normalized as by
 * {@link JcampLineParser#splitLine}) and its data. A spectrum is read from XYDATA (X++(Y..Y));
 * an FID from an NTUPLES table whose pages hold (X++(R..R)) and (X++(I..I)). All the compressed
 * forms (SQZ, DIF, DUP) are handled by {@link JcampXyReader}.
 */
public final class JcampFile
{
    /**
     * Reads the file.
     *
     * @param path  The JCAMP-DX file.
     */
    public JcampFile(final Path path)
    {
        // Each table is closed only by the next labelled record. The last table has none, so
        // finishTable has to run after reading.
        JcampLineParser.readDataBlocks(path, this::acceptLine);
        finishTable();
    }

    /** The data type of the block. */
    public JcampDataType getDataType()
    {
        return JcampDataType.parse(records.get("datatype"));
    }

    /** The value of a labelled data record, or null; the key is normalized, e.g. ".observefrequency". */
    public String getRecord(final String key)
    {
        return records.get(key);
    }

    /** A numeric record, or null if absent or not a number. */
    public Double getNumber(final String key)
    {
        return parseNumber(records.get(key));
    }

    /** An entry of a comma-separated numeric record of an NTUPLES table, or null. */
    public Double getTupleNumber(final String key, final int index)
    {
        final String value = records.get(key);
        if (value != null)
        {
            final String[] parts = value.split(",");
            // An index past the last comma-separated entry yields null instead of failing.
            if (index < parts.length)
            {
                return parseNumber(parts[index]);
            }
        }
        return null;
    }

    /** The real values (Y of XYDATA, or R of an FID table), or null. */
    public double[] getReal()
    {
        return real;
    }

    /** The imaginary values of an FID table, or null. */
    public double[] getImaginary()
    {
        return imaginary;
    }

    private static Double parseNumber(final String value)
    {
        Double result = null;
        if (value != null)
        {
            try
            {
                // Entries split on commas can carry spaces, e.g. " 1.5", which valueOf rejects
                // untrimmed.
                result = Double.valueOf(value.trim());
            }
            catch (NumberFormatException e)
            {
                result = null;
            }
        }
        return result;
    }

    private void acceptLine(final String line)
    {
        final String[] tokens = JcampLineParser.splitLine(line);
        // Any labelled record ends the data lines before it, so the open table is stored first.
        if (line.trim().startsWith("##") && tokens.length == 2)
        {
            finishTable();
            final String name = tokens[0];
            final String value = tokens[1];
            if ("xydata".equals(name))
            {
                startXyData();
            }
            else if ("datatable".equals(name))
            {
                startPage(value);
            }
            else
            {
                // The first value of a label wins, so records repeated later in the file do not
                // replace it.
                records.putIfAbsent(name, value);
            }
        }
        else if (reader != null && !line.trim().isEmpty() && !line.trim().startsWith("##"))
        {
            reader.appendLine(line);
        }
    }

    private void startXyData()
    {
        // Only records already read count, so NPOINTS, FIRSTX and LASTX must come before XYDATA.
        final Double points = getNumber("npoints");
        final Double first = getNumber("firstx");
        final Double last = getNumber("lastx");
        if (points == null || first == null || last == null)
        {
            Log.logObject("JCAMP XYDATA without NPOINTS, FIRSTX or LASTX");
            // reader stays null here, so the lines of this table are ignored.
            return;
        }
        final Double xFactor = getNumber("xfactor");
        final Double yFactor = getNumber("yfactor");
        reader = new JcampXyReader(points.intValue(), first, last, xFactor == null ? 1 : xFactor,
                                   yFactor == null ? 1 : yFactor);
        readingImaginary = false;
    }

    private void startPage(final String value)
    {
        final String v = value.toUpperCase().replaceAll("\\s", "");
        final int column;
        if (v.contains("(R..R)"))
        {
            column = 1;
        }
        else if (v.contains("(I..I)"))
        {
            column = 2;
        }
        else
        {
            Log.logObject("Unsupported JCAMP data table: " + value);
            return;
        }
        // The NTUPLES records hold one comma-separated entry per column: 0 is X, 1 is R, 2 is I.
        // FIRST, LAST and the X factor come from column 0. VAR_DIM and the Y factor come from this
        // page's column.
        final Double points = getTupleNumber("vardim", column);
        final Double first = getTupleNumber("first", 0);
        final Double last = getTupleNumber("last", 0);
        if (points == null || first == null || last == null)
        {
            Log.logObject("JCAMP data table without VAR_DIM, FIRST or LAST");
            return;
        }
        final Double xFactor = getTupleNumber("factor", 0);
        final Double yFactor = getTupleNumber("factor", column);
        reader = new JcampXyReader(points.intValue(), first, last, xFactor == null ? 1 : xFactor,
                                   yFactor == null ? 1 : yFactor);
        readingImaginary = column == 2;
    }

    private void finishTable()
    {
        if (reader != null)
        {
            final double[] values = reader.getValues();
            // A later table of the same kind replaces the earlier values.
            if (readingImaginary)
            {
                imaginary = values;
            }
            else
            {
                real = values;
            }
            reader = null;
        }
    }

    private final Map<String, String> records = Maps.newHashMap();
    private JcampXyReader reader = null;
    private boolean readingImaginary = false;
    private double[] real = null;
    private double[] imaginary = null;
}
