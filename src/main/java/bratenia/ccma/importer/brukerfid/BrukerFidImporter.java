package bratenia.ccma.importer.brukerfid;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Importer for Bruker FID files that takes its acquisition parameters from the acqus or acqu file
 * beside the fid.
 */
public final class BrukerFidImporter extends BrukerImporterBase
{
    /**
     * Creates an importer for Bruker FID data if possible.
     *
     * @param path      Path to a file with FID data.
     * @param settings  Import settings to be applied.
     *
     * @return  A reference to the new importer, or {@code null} if it could not be created.
     */
    public static final SpectrumFile createImporter(final Path path, final ConversionSettings settings)
    {
        try
        {
            // Any failure, including a missing acqus file that breaks the base class, is logged
            // and turned into null.
            return new BrukerFidImporter(path, settings);
        }
        catch (Throwable ex)
        {
            Log.printThrowable(ex);
            return null;
        }
    }

    /**
     * Checks if there's Bruker-based FID data at the given location.
     *
     * @param path  Path to a file.
     *
     * @return  If the path is a FID file with a Bruker acquisition parameter file beside it.
     */
    public static final boolean isSupported(final Path path)
    {
        return findAcqusFile(path) != null;
    }

    /**
     * Creates a control to select settings before data import.
     *
     * @return      A control to set options.
     */
    public static final BaselineOptionsView createPane()
    {
        return new BrukerFidOptionsPane();
    }

    /*
     * Private Methods
     */

    private BrukerFidImporter(final Path path, final ConversionSettings settings)
    {
        super(findAcqusFile(path), findInfoFile(path));
        m_path = path;
        m_settings = settings;
    }

    private static Path findAcqusFile(final Path path)
    {
        Path result = null;
        if (isFidFile(path))
        {
            final Path parentPath = path.toAbsolutePath().getParent();
            if (parentPath != null)
            {
                // acqus is preferred; acqu is used only when acqus does not exist.
                result = parentPath.resolve("acqus");
                if (!Files.exists(result))
                {
                    result = parentPath.resolve("acqu");
                    if (!Files.exists(result))
                    {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    private static Path findInfoFile(final Path path)
    {
        Path result = null;
        if (isFidFile(path))
        {
            final Path parentPath = path.toAbsolutePath().getParent();
            if (parentPath != null)
            {
                // The info file is optional, so a missing one yields null rather than an error.
                result = parentPath.resolve("info");
                if (!Files.exists(result))
                {
                    result = null;
                }
            }
        }
        return result;
    }

    private static boolean isFidFile(final Path path)
    {
        // The name match ignores case, so "FID" is accepted too, while a directory named fid is
        // not.
        return path != null && !Files.isDirectory(path) && FileUtils.getFileName(path).toString().toLowerCase().equals("fid");
    }

    /**
     * Provides the time during which the signal was acquired.
     *
     * @return  Acquisition time.
     */
    @Override
    public double getAcquisitionTime()
    {
        return super.getAcquisitionTime();
    }

    /**
     * Finds and extracts the data for a signal stored in a Bruker FID format.
     *
     * @return  An array with the signal data, or {@code null} if the acquisition mode is unsupported or there is no data.
     */
    @Override
    public Complex[] readSpectrum()
    {
        Complex[] result = null;

        // Check if file is supported.
        final Double acqMode = findNumber("##$AQ_mod=", m_acqus);
        // Only AQ_mod values 1 and 3 are read; a missing value or any other mode takes the error
        // branch and returns null.
        if (acqMode != null && (acqMode == 1 || acqMode == 3))
        {
            // Read the raw samples.
            final double[] samples = readSamples(m_path);
            if (samples != null && samples.length > 0)
            {
                // Build an array with complex numbers.
                final Double td = findNumber("##$TD=", m_acqus);
                // TD counts real values, with two per complex point. Without TD, the length of the
                // file is used instead.
                final int nl = td == null ? samples.length : (int) (double) td;
                // The array is padded to a power of two. For example, TD 65000 gives 32500 points,
                // so the array holds 32768 and the tail is filled with zero.
                result = new Complex[ArrayMath.nextPowerOfTwo(nl / 2)];
                for (int i = 0; i < result.length; ++i)
                {
                    // Samples alternate real and imaginary. The imaginary part is negated, and any
                    // index past nl becomes zero.
                    result[i] = (2 * i + 1 < nl)
                        ? new Complex(samples[2 * i], -samples[2 * i + 1])
                        : Complex.ZERO;
                }
                // The digital filter is corrected in place after the array is built. Any parameter
                // lookup may be null.
                DigitalFilter.correct(result, findNumber("##$AQ_mod=", m_acqus), findNumber("##$DIGMOD=", m_acqus), findNumber("##$DQDMODE=", m_acqus), findNumber("##$GRPDLY=", m_acqus), findNumber("##$DECIM=", m_acqus), findNumber("##$DSPFVS=", m_acqus));
            }
        }
        else
        {
            Log.logObject("ERROR: unsupported acquisition mode: " + acqMode);
            assert result == null;
        }

        return result;
    }

    /**
     * Tells that this importer can manage raw data.
     *
     * @return  {@code true}
     */
    @Override
    public boolean supportsRawData()
    {
        return true;
    }

    /**
     * Provides the filters to apply to the imported signal.
     *
     * @return  The list of filters, holding a reverse filter if enabled.
     */
    @Override
    public List<CorrectionFilter> getPostProcessors()
    {
        final List<CorrectionFilter> results = Lists.newArrayList();
        if (isReverseEnabled())
        {
            results.add(new ReverseSpectrum());
        }
        return results;
    }

    /**
     * Checks the data type value of the acquisition parameters.
     *
     * @return  {@code false} if the data type value is 2 (doubles), {@code true} otherwise.
     */
    @Override
    protected boolean isInt32Data()
    {
        final String value = findValue("##$DTYPA=", m_acqus);
        // DTYPA 2 means 64-bit doubles; 0 or a missing key (older data) means 32-bit integers.
        return value == null || !"2".equals(value.trim());
    }

    /**
     * Identifies the order of the bytes representing the raw data.
     *
     * @return  Value representing Big or Little endianness based on the Bruker rules.
     */
    @Override
    protected ByteOrder getByteOrder()
    {
        final String value = findValue("##$BYTORDA=", m_acqus);
        ByteOrder result = null;
        if (value != null)
        {
            final String trimmed = value.trim();
            // "1" or "big" selects big-endian, and "0", "2" or "little" select little-endian; any
            // other value leaves null.
            if ("big".equalsIgnoreCase(trimmed) || "1".equals(trimmed))
            {
                result = ByteOrder.BIG_ENDIAN;
            }
            if ("little".equalsIgnoreCase(trimmed) || "2".equals(trimmed) || "0".equals(trimmed))
            {
                result = ByteOrder.LITTLE_ENDIAN;
            }
        }
        return result;
    }

    private boolean isReverseEnabled()
    {
        final String temp = m_settings.getExtraParams().get("bruker.fid.data.import.reverse");
        boolean result = false;
        if (temp != null)
        {
            result = Boolean.valueOf(temp);
        }
        return result;
    }

    private final ConversionSettings m_settings;
    private final Path m_path;
}
