package bratenia.ccma.importer.brukerfid;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the Bruker importers: reads the JCAMP-style acquisition parameter file (acqus or acqu)
 * and the binary sample files, and answers the common header questions from the parameters.
 */
public abstract class BrukerImporterBase extends SpectrumFile
{
    /**
     * @param acqusPath  The acquisition parameter file; must not be null.
     * @param titlePath  An optional text file whose content is the title; may be null.
     */
    protected BrukerImporterBase(final Path acqusPath, final Path titlePath)
    {
        Preconditions.checkNotNull(acqusPath);
        // The parameter file is read whole once; every getter below searches this text again on
        // each call.
        m_acqus = readText(acqusPath);
        // Without a title file the title is the empty string.
        m_title = titlePath == null ? "" : readText(titlePath).trim();
    }

    /**
     * Finds the value of a parameter line such as {@code ##$TD= 65536}.
     *
     * @param key   The key with its leading {@code ##} and trailing {@code =}.
     * @param text  The parameter file content.
     * @return The trimmed text after the key up to the end of the line, or {@code null} if absent.
     */
    public static String findValue(final String key, final String text)
    {
        String result = null;
        if (key != null && text != null)
        {
            // MULTILINE lets ^ and $ match at each line, so the key must start a line; quote keeps
            // the $ in keys literal. Only the first matching line is used. Keys end in '=', so
            // ##$D= does not match a ##$DATE= line.
            final Matcher matcher = Pattern.compile("^" + Pattern.quote(key) + "(.*)$", Pattern.MULTILINE).matcher(text);
            if (matcher.find())
            {
                result = matcher.group(1).trim();
            }
        }
        return result;
    }

    /**
     * Finds a numeric parameter; see {@link #findValue}.
     *
     * @return The number, or {@code null} if the key is absent or its value is not a number.
     */
    public static Double findNumber(final String key, final String text)
    {
        Double result = null;
        final String value = findValue(key, text);
        if (value != null)
        {
            try
            {
                // Double.valueOf also accepts forms such as 1e3; a value that is not a number is
                // logged and gives null.
                result = Double.valueOf(value);
            }
            catch (NumberFormatException e)
            {
                Log.logObject("Couldn't parse a number for " + key + ": " + value);
            }
        }
        return result;
    }

    /**
     * Finds an entry of an array parameter such as {@code ##$D= (0..63)} whose values follow on
     * the next lines.
     *
     * @return The value at the index, or {@code null} if absent.
     */
    public static Double findArrayNumber(final String key, final int index, final String text)
    {
        Double result = null;
        if (key != null && text != null)
        {
            // Matches the key, a range such as (0..63) and the line break, then takes every
            // following line up to the next '#', which starts the next parameter.
            final Matcher matcher = Pattern.compile("^" + Pattern.quote(key) + "\\s*\\(\\d+\\.\\.\\d+\\)\\s*\\n([^#]*)",
                                                    Pattern.MULTILINE).matcher(text);
            if (matcher.find())
            {
                // Values are split on any whitespace, so the index counts listed values from 0,
                // whatever the line breaks.
                final String[] values = matcher.group(1).trim().split("\\s+");
                if (index >= 0 && index < values.length)
                {
                    try
                    {
                        result = Double.valueOf(values[index]);
                    }
                    catch (NumberFormatException e)
                    {
                        Log.logObject("Couldn't parse entry " + index + " of " + key);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Provides the time during which the signal was acquired: TD / (2 SW_h), in seconds.
     *
     * @return  Acquisition time, or -1 if the parameters are missing.
     */
    public double getAcquisitionTime()
    {
        final Double td = findNumber("##$TD=", m_acqus);
        final Double swh = findNumber("##$SW_h=", m_acqus);
        // A non-positive SW_h would divide by zero or give a negative time, so it yields -1.
        // Example: TD 65536 and SW_h 8000 give 65536 / 16000 = 4.096 s.
        return (td == null || swh == null || swh <= 0) ? -1 : td / (2 * swh);
    }

    /** Reads the data of the file and returns it as an FID. */
    public abstract Complex[] readSpectrum();

    /** Whether the importer returns raw (time domain) data. */
    public abstract boolean supportsRawData();

    /** The filters to apply to the imported signal. */
    public abstract List<CorrectionFilter> getPostProcessors();

    /** Whether the samples are stored as 32-bit integers; otherwise they are 64-bit doubles. */
    protected abstract boolean isInt32Data();

    /** The byte order of the samples, or {@code null} if the parameters do not tell. */
    protected abstract ByteOrder getByteOrder();

    /**
     * Reads all samples of a binary Bruker data file.
     *
     * @return The samples, or {@code null} if the file cannot be read.
     */
    protected final double[] readSamples(final Path path)
    {
        double[] result = null;
        try
        {
            // The whole file is read into memory at once.
            final ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(path));
            final ByteOrder order = getByteOrder();
            // Data written without a byte order parameter comes from big-endian workstations.
            buffer.order(order == null ? ByteOrder.BIG_ENDIAN : order);
            if (isInt32Data())
            {
                // Trailing bytes that do not fill a whole sample are ignored; an empty file gives
                // an empty array, not null.
                result = new double[buffer.remaining() / Integer.BYTES];
                for (int i = 0; i < result.length; ++i)
                {
                    result[i] = buffer.getInt();
                }
            }
            else
            {
                // Trailing bytes that do not fill a whole double are likewise ignored.
                result = new double[buffer.remaining() / Double.BYTES];
                for (int i = 0; i < result.length; ++i)
                {
                    result[i] = buffer.getDouble();
                }
            }
        }
        catch (IOException e)
        {
            // Read errors are logged, not thrown; the caller gets null.
            Log.logObjectWithThrowable("Error while reading file " + path, e);
        }
        return result;
    }

    @Override
    public Complex[] getTraces()
    {
        return readSpectrum();
    }

    @Override
    public boolean isComplex()
    {
        return supportsRawData();
    }

    @Override
    public List<CorrectionFilter> getHeaderEntries()
    {
        return getPostProcessors();
    }

    @Override
    public double getSweepWidth()
    {
        final Double swh = findNumber("##$SW_h=", m_acqus);
        return swh == null ? -1 : swh;
    }

    @Override
    public double getObservationFrequency()
    {
        final Double sfo1 = findNumber("##$SFO1=", m_acqus);
        return sfo1 == null ? -1 : sfo1;
    }

    /** The acquisition date (DATE, in seconds since 1970) in milliseconds, or -1. */
    @Override
    public long getAcquisitionDate()
    {
        final Double date = findNumber("##$DATE=", m_acqus);
        // Seconds times 1000; the cast drops any fraction of a millisecond.
        return date == null ? -1 : (long) (date * 1000);
    }

    /** The pulse program name (PULPROG). */
    @Override
    public String getPulseSequence()
    {
        final String value = findValue("##$PULPROG=", m_acqus);
        // Strips one leading '<' and one trailing '>'; without the key the PLACEHOLDER text is
        // returned.
        return value == null ? PLACEHOLDER : value.replaceAll("^<|>$", "");
    }

    /** The number of scans (NS). */
    @Override
    public int getTransients()
    {
        final Double ns = findNumber("##$NS=", m_acqus);
        // intValue drops any fraction of the stored number.
        return ns == null ? -1 : ns.intValue();
    }

    /** The sample temperature (TE) in kelvin. */
    @Override
    public double getAcquisitionTemp()
    {
        final Double te = findNumber("##$TE=", m_acqus);
        return te == null ? -1 : te;
    }

    /** The relaxation delay D1 in seconds. */
    @Override
    public double getFirstDelay()
    {
        // D1 is entry 1 of the D array, counted from 0.
        final Double d1 = findArrayNumber("##$D=", 1, m_acqus);
        return d1 == null ? -1 : d1;
    }

    @Override
    public String getTitle()
    {
        return m_title;
    }

    /**
     * The left edge of the spectrum relative to the base frequency, as a fraction of the sweep
     * width: (O1 + SW_h / 2) / SW_h.
     */
    @Override
    public double getScale()
    {
        final Double o1 = findNumber("##$O1=", m_acqus);
        final double swh = getSweepWidth();
        // A missing O1 or a sweep width of -1 or 0 gives Double.MAX_VALUE, not -1. Example: O1
        // 2000 and SW_h 8000 give (2000 + 4000) / 8000 = 0.75.
        return (o1 == null || swh <= 0) ? Double.MAX_VALUE : (o1 + swh / 2) / swh;
    }

    /** Content of the acquisition parameter file. */
    protected final String m_acqus;

    private final String m_title;
}
