package bratenia.ccma.core.converter.conversion.base.jeol;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.jeol.JeolDataFile;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads a 1D JEOL Delta file (.jdf), either an FID or a processed spectrum.
 */
public final class JeolReader extends SpectrumFile
{
    /** Whether the path is a .jdf file with the JEOL Delta signature. */
    public static final boolean isValid(final Path path)
    {
        // The cheap extension test runs before the file is opened to check the signature.
        return path != null && FileUtils.getExtension(path).equalsIgnoreCase(".jdf") && JeolDataFile.isJeolFile(path);
    }

    /** JEOL_FID for time domain data, JEOL_PROC for processed data, or null if unreadable. */
    public static final FileType detectType(final Path path)
    {
        FileType result = null;
        if (isValid(path))
        {
            try
            {
                // Reads the file to learn its domain. A read error is logged and leaves the result
                // null.
                result = new JeolDataFile(path).isTimeDomain() ? FileType.JEOL_FID : FileType.JEOL_PROC;
            }
            catch (IOException e)
            {
                Log.logObjectWithThrowable("Couldn't read JEOL file " + path, e);
            }
        }
        return result;
    }

    /**
     * Any failure is logged and yields null.
     */
    public static final SpectrumFile create(final Path path)
    {
        try
        {
            return new JeolReader(path);
        }
        catch (Throwable t)
        {
            Log.printThrowable(t);
            return null;
        }
    }

    private JeolReader(final Path path) throws IOException
    {
        file = new JeolDataFile(path);
        // At least two points are required because the sweep width divides by n - 1.
        if (file.getReal().length < 2)
        {
            throw new IOException("no JEOL data in " + path);
        }
    }

    /** The axis span converted to Hz (or seconds for an FID). */
    private double span()
    {
        // Reversed axis ends give the same span.
        double span = Math.abs(file.getAxisStop() - file.getAxisStart());
        if (file.getAxisUnit() == Unit.PPM)
        {
            // A PPM axis becomes Hz. A time axis stays in seconds.
            span *= file.getBaseFrequency();
        }
        return span;
    }

    @Override
    public double getSweepWidth()
    {
        final int n = file.getReal().length;
        // Example: 5 points over 0.004 s give 4 / 0.004 = 1000 Hz; a 4000 Hz axis of 5 points
        // gives 5000 Hz.
        final double span = span();
        if (span <= 0)
        {
            return -1;
        }
        // An FID's span is the acquisition time; the sweep width is one over the dwell time.
        return file.isTimeDomain() ? (n - 1) / span : span * n / (n - 1);
    }

    @Override
    public double getObservationFrequency()
    {
        return file.getBaseFrequency();
    }

    @Override
    public long getAcquisitionDate()
    {
        return file.getCreationTimeMillis();
    }

    /** The experiment (pulse sequence) name. */
    @Override
    public String getPulseSequence()
    {
        final Object value = file.getParameter("experiment");
        return value == null ? PLACEHOLDER : value.toString();
    }

    /** The number of scans. */
    @Override
    public int getTransients()
    {
        final Double scans = file.getNumber("scans");
        return scans == null ? -1 : scans.intValue();
    }

    /** The measured temperature (TEMP_GET, in degrees Celsius) in kelvin. */
    @Override
    public double getAcquisitionTemp()
    {
        final Double temp = file.getNumber("temp_get");
        // Example: 25 degrees Celsius becomes 298.15 K.
        return temp == null ? -1 : temp + 273.15;
    }

    /** The relaxation delay in seconds. */
    @Override
    public double getFirstDelay()
    {
        final Double delay = file.getNumber("relaxation_delay");
        return delay == null ? -1 : delay;
    }

    @Override
    public String getTitle()
    {
        return file.getTitle();
    }

    /**
     * The left (highest) frequency in Hz as a fraction of the sweep width: for processed data the
     * left axis value, for an FID the carrier (X_OFFSET, in ppm) plus half the sweep width.
     */
    @Override
    public double getScale()
    {
        final double sw = getSweepWidth();
        final Double carrier = file.getNumber("x_offset");
        // Without X_OFFSET an FID has no known position, so MAX_VALUE marks the scale as unknown.
        if (sw <= 0 || (file.isTimeDomain() && carrier == null))
        {
            return Double.MAX_VALUE;
        }
        if (file.isTimeDomain())
        {
            // Example: a carrier of 4.7 ppm at 400 gives 1880 Hz; with sw 8000 the scale is (1880
            // + 4000) / 8000 = 0.735.
            return (carrier * file.getBaseFrequency() + sw / 2) / sw;
        }
        double left = Math.max(file.getAxisStart(), file.getAxisStop());
        if (file.getAxisUnit() == Unit.PPM)
        {
            left *= file.getBaseFrequency();
        }
        return left / sw;
    }

    @Override
    public Complex[] getTraces()
    {
        final double[] real = file.getReal();
        Complex[] result;
        if (file.isTimeDomain())
        {
            final double[] imaginary = file.getImaginary();
            // Padded with zeros to a power of two. Missing imaginary data contributes 0.
            result = new Complex[ArrayMath.nextPowerOfTwo(real.length)];
            for (int i = 0; i < result.length; ++i)
            {
                result[i] = i < real.length ? new Complex(real[i], imaginary == null ? 0 : imaginary[i]) : Complex.ZERO;
            }
        }
        else
        {
            // An ascending axis is reversed so that index 0 holds the highest frequency.
            double[] ordered = real;
            // The signal runs from the highest to the lowest frequency.
            if (file.getAxisStart() < file.getAxisStop())
            {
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
        return file.isTimeDomain();
    }

    @Override
    public List<CorrectionFilter> getHeaderEntries()
    {
        return Lists.newArrayList();
    }

    private final JeolDataFile file;
}
