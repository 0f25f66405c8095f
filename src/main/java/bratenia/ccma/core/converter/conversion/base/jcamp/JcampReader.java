/*
 * Turns a JCAMP-DX NMR file into a spectrum source. The static checks look only at the file
 * extension and the first DATA TYPE header line, while the constructor parses the whole file with
 * JcampFile and rejects it if there is no usable data. The metadata getters read single records
 * and return -1, an empty title or PLACEHOLDER when a record is absent. xRange is shared by the
 * sweep width, scale and trace code, and it converts PPM axes to Hz. getTraces returns FIDs as
 * complex points padded with zeros; spectra are put in high-to-low frequency order and turned into
 * an FID.
 */
package bratenia.ccma.core.converter.conversion.base.jcamp;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.importer.jcamp.JcampDataType;
import bratenia.ccma.importer.jcamp.JcampFile;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Reads a JCAMP-DX NMR file: a spectrum (XYDATA) or an FID (NTUPLES with real and imaginary
 * pages).
 */
public final class JcampReader extends SpectrumFile
{
    /** Whether the file has a JCAMP-DX extension and an NMR block. */
    public static final boolean isValid(final Path path)
    {
        // The extension is checked first, so readType only opens a file that exists, is not a
        // directory and has a JCAMP extension.
        return hasJcampExtension(path) && readType(path) != JcampDataType.UNKNOWN;
    }

    /** JCAMP for a spectrum, JCAMP_FID for an FID, or null if the file holds neither. */
    public static final FileType detectType(final Path path)
    {
        // Only FID and SPECTRUM map to a file type; any other parsed type gives null.
        final JcampDataType type = hasJcampExtension(path) ? readType(path) : JcampDataType.UNKNOWN;
        return type == JcampDataType.FID ? FileType.JCAMP_FID : type == JcampDataType.SPECTRUM ? FileType.JCAMP : null;
    }

    public static final SpectrumFile create(final Path path)
    {
        try
        {
            return new JcampReader(path);
        }
        catch (Throwable t)
        {
            Log.printThrowable(t);
            return null;
        }
    }

    private static boolean hasJcampExtension(final Path path)
    {
        // These checks come before getExtension, so a null path, a directory or a missing file
        // never reaches it.
        if (path == null || Files.isDirectory(path) || !Files.exists(path))
        {
            return false;
        }
        // Locale.ROOT keeps ".JDX" matching ".jdx" whatever the default locale is.
        final String ext = FileUtils.getExtension(path).toLowerCase(Locale.ROOT);
        return ".jdx".equals(ext) || ".dx".equals(ext) || ".jcamp".equals(ext);
    }

    private static JcampDataType readType(final Path path)
    {
        final JcampDataType[] type = { JcampDataType.UNKNOWN };
        // ISO-8859-1 maps every byte to a character, so header lines with non-ASCII bytes can
        // still be read.
        try (java.io.BufferedReader reader = Files.newBufferedReader(path, java.nio.charset.StandardCharsets.ISO_8859_1))
        {
            // Scanning stops at the first data type that parses to something other than UNKNOWN;
            // otherwise it reads to the end of the file.
            for (String line = reader.readLine(); line != null && type[0] == JcampDataType.UNKNOWN; line = reader.readLine())
            {
                final String t = line.trim().toUpperCase(Locale.ROOT);
                // Both spellings are accepted once the line is upper-cased, so "##Data Type=NMR
                // SPECTRUM" matches, and the text after the first '=' is passed to parse.
                if (t.startsWith("##DATA TYPE=") || t.startsWith("##DATATYPE="))
                {
                    type[0] = JcampDataType.parse(t.substring(t.indexOf('=') + 1));
                }
            }
        }
        catch (java.io.IOException e)
        {
            // On a read failure the type found so far is returned, which is UNKNOWN if none was
            // found.
            Log.logObjectWithThrowable("Couldn't read " + path, e);
        }
        return type[0];
    }

    private JcampReader(final Path path)
    {
        file = new JcampFile(path);
        // FID or spectrum is decided by JcampFile's parse, not by the header scan in readType.
        fid = file.getDataType() == JcampDataType.FID;
        // With fewer than two points, the exception makes create log it and return null.
        if (file.getReal() == null || file.getReal().length < 2)
        {
            throw new IllegalArgumentException("no JCAMP NMR data in " + path);
        }
    }

    /** First and last X of the data, in Hz for a spectrum and in seconds for an FID. */
    private double[] xRange()
    {
        // An FID takes FIRST and LAST from tuple column 0; a spectrum takes FIRSTX and LASTX. A
        // missing value becomes 0.
        Double first = fid ? file.getTupleNumber("first", 0) : file.getNumber("firstx");
        Double last = fid ? file.getTupleNumber("last", 0) : file.getNumber("lastx");
        final String units = fid ? file.getRecord("units") : file.getRecord("xunits");
        double factor = 1;
        if (units != null && units.toUpperCase(Locale.ROOT).startsWith("PPM"))
        {
            // PPM is multiplied by the frequency in MHz to give Hz: 10 ppm at 400 MHz is 4000 Hz.
            factor = getObservationFrequency();
        }
        return new double[] { first == null ? 0 : first * factor, last == null ? 0 : last * factor };
    }

    @Override
    public double getSweepWidth()
    {
        final double[] x = xRange();
        final int n = file.getReal().length;
        final double span = Math.abs(x[1] - x[0]);
        // Example: a spectrum with 1001 points from 0 to 4000 Hz has a span of 4000 over 1000
        // intervals, so the sweep width is 4004 Hz. An FID with 1024 points over 0.1023 s gives
        // 1023 / 0.1023 = 10000 Hz.
        if (span <= 0)
        {
            return -1;
        }
        // An FID's span is the acquisition time; the sweep width is one over the dwell time.
        return fid ? (n - 1) / span : span * n / (n - 1);
    }

    @Override
    public double getObservationFrequency()
    {
        final Double freq = file.getNumber(".observefrequency");
        return freq == null ? -1 : freq;
    }

    /** LONGDATE (yyyy/MM/dd HH:mm:ss) in milliseconds, or -1. */
    @Override
    public long getAcquisitionDate()
    {
        final String date = file.getRecord("longdate");
        long result = -1;
        if (date != null)
        {
            try
            {
                // The date is parsed in the default time zone. A ParseException is logged and -1
                // is kept.
                result = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT).parse(date.trim()).getTime();
            }
            catch (ParseException e)
            {
                Log.logObject("Couldn't parse JCAMP date: " + date);
            }
        }
        return result;
    }

    /** The pulse sequence (.PULSE SEQUENCE, or Bruker's $PULPROG). */
    @Override
    public String getPulseSequence()
    {
        String result = file.getRecord(".pulsesequence");
        if (result == null)
        {
            result = file.getRecord("$pulprog");
        }
        // A leading '<' and a trailing '>' are removed, so "<zg30>" becomes "zg30".
        return result == null ? PLACEHOLDER : result.replaceAll("^<|>$", "");
    }

    /** The number of scans (Bruker's $NS), or -1. */
    @Override
    public int getTransients()
    {
        final Double ns = file.getNumber("$ns");
        // intValue drops any fractional part of the scan count.
        return ns == null ? -1 : ns.intValue();
    }

    /** The temperature (Bruker's $TE, in kelvin), or -1. */
    @Override
    public double getAcquisitionTemp()
    {
        final Double te = file.getNumber("$te");
        return te == null ? -1 : te;
    }

    /** The relaxation delay (Bruker's $D1), or -1. */
    @Override
    public double getFirstDelay()
    {
        final Double d1 = file.getNumber("$d1");
        return d1 == null ? -1 : d1;
    }

    @Override
    public String getTitle()
    {
        final String title = file.getRecord("title");
        return title == null ? "" : title;
    }

    /** For a spectrum, the left (highest) X in Hz as a fraction of the sweep width. */
    @Override
    public double getScale()
    {
        final double sw = getSweepWidth();
        // FIDs, and spectra without a positive sweep width, report Double.MAX_VALUE.
        if (fid || sw <= 0)
        {
            return Double.MAX_VALUE;
        }
        final double[] x = xRange();
        // Example: X from 4000 to 0 Hz with a sweep width of 4004 Hz gives 4000 / 4004, about
        // 0.999.
        return Math.max(x[0], x[1]) / sw;
    }

    @Override
    public Complex[] getTraces()
    {
        final double[] real = file.getReal();
        Complex[] result;
        if (fid)
        {
            final double[] imaginary = file.getImaginary();
            // Example: 1000 points are padded to 1024. Padded slots are zero, and a missing or
            // shorter imaginary page gives 0 imaginary parts.
            result = new Complex[ArrayMath.nextPowerOfTwo(real.length)];
            for (int i = 0; i < result.length; ++i)
            {
                result[i] = i < real.length
                    ? new Complex(real[i], imaginary == null || i >= imaginary.length ? 0 : imaginary[i])
                    : Complex.ZERO;
            }
        }
        else
        {
            final double[] x = xRange();
            double[] ordered = real;
            // The signal runs from the highest to the lowest frequency.
            if (x[0] < x[1])
            {
                // A spectrum stored from low to high X is reversed into a new array; the parsed
                // array itself is not changed.
                ordered = new double[real.length];
                for (int i = 0; i < real.length; ++i)
                {
                    ordered[i] = real[real.length - 1 - i];
                }
            }
            result = FidUtils.fidFromSignal(ordered);
        }
        return result;
    }

    @Override
    public boolean isComplex()
    {
        // Only FID data is complex; spectra are read as real values.
        return fid;
    }

    @Override
    public List<CorrectionFilter> getHeaderEntries()
    {
        // A new empty list on each call: no correction filters are imported.
        return Lists.newArrayList();
    }

    private final JcampFile file;
    private final boolean fid;
}
