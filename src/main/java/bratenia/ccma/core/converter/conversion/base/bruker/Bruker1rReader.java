package bratenia.ccma.core.converter.conversion.base.bruker;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.converter.base.FormatOptionsPane;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.importer.brukerfid.BrukerImporterBase;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads a Bruker processed real spectrum: the 1r file with the procs parameters beside it, in the
 * {@code $EXPNO/pdata/$PROCNO} layout whose {@code $EXPNO} holds acqus. The title comes from the
 * title file beside 1r.
 */
public final class Bruker1rReader extends BrukerImporterBase
{
    /** Whether the path is a 1r file with procs beside it and acqus two levels up. */
    public static final boolean isValid(final Path path)
    {
        // Both files must exist, so a 1r without procs beside it or acqus above it is rejected.
        return findProcsFile(path) != null && findAcqusFile(path) != null;
    }

    /** Creates a reader, or returns null if the file cannot be read. */
    public static final SpectrumFile create(final Path path)
    {
        try
        {
            return new Bruker1rReader(path);
        }
        catch (Throwable t)
        {
            // Any Throwable, errors included, is logged and becomes null.
            Log.printThrowable(t);
            return null;
        }
    }

    /** Creates a control to select settings before data import. */
    public static final BaselineOptionsView createPane()
    {
        // false marks a processed format, so the pane shows water deletion instead of zero-fill.
        return new FormatOptionsPane(SETTINGS, false);
    }

    private Bruker1rReader(final Path path)
    {
        super(findAcqusFile(path), findTitleFile(path));
        m_path = path;
        // procs is read once here; every DTYPP, BYTORDP, SI, NC_proc, SW_p, SF and OFFSET lookup
        // uses this text.
        m_procs = readText(findProcsFile(path));
    }

    private static boolean is1rFile(final Path path)
    {
        return path != null && !Files.isDirectory(path) && FileUtils.getFileName(path).toString().toLowerCase().equals("1r");
    }

    private static Path findProcsFile(final Path path)
    {
        Path result = null;
        if (is1rFile(path))
        {
            // Made absolute so that a bare relative "1r" still has a parent.
            final Path parent = path.toAbsolutePath().getParent();
            if (parent != null)
            {
                result = parent.resolve("procs");
                if (!Files.exists(result))
                {
                    result = null;
                }
            }
        }
        return result;
    }

    private static Path findAcqusFile(final Path path)
    {
        Path result = null;
        if (is1rFile(path))
        {
            final Path procno = path.toAbsolutePath().getParent();
            final Path pdata = procno == null ? null : procno.getParent();
            // Example: ".../1/pdata/1/1r" gives procno ".../1/pdata/1", pdata ".../1/pdata" and
            // expno ".../1", where acqus is looked for.
            final Path expno = pdata == null ? null : pdata.getParent();
            if (expno != null)
            {
                result = expno.resolve("acqus");
                if (!Files.exists(result))
                {
                    result = null;
                }
            }
        }
        return result;
    }

    private static Path findTitleFile(final Path path)
    {
        // Unlike the other lookups, there is no 1r name check; a missing title file gives null.
        final Path parent = path.toAbsolutePath().getParent();
        final Path result = parent == null ? null : parent.resolve("title");
        return result != null && Files.exists(result) ? result : null;
    }

    /**
     * Reads the SI real points, scaled by 2^NC_proc, and turns them into an FID.
     */
    @Override
    public Complex[] readSpectrum()
    {
        Complex[] result = null;
        final double[] samples = readSamples(m_path);
        // Unreadable data or fewer than two samples gives null.
        if (samples != null && samples.length >= 2)
        {
            final Double si = findNumber("##$SI=", m_procs);
            // SI can only shorten the data: 65536 samples with SI=32768 keeps the first 32768, and
            // a larger SI is capped at the sample count. A fractional SI is truncated.
            final int n = si == null ? samples.length : Math.min(samples.length, (int) (double) si);
            final Double nc = findNumber("##$NC_proc=", m_procs);
            // NC_proc is a power-of-two exponent: -3 scales by 1/8 and 2 by 4; a missing value
            // means no scaling.
            final double factor = nc == null ? 1.0 : Math.pow(2, nc);
            final double[] real = new double[n];
            for (int i = 0; i < n; ++i)
            {
                real[i] = samples[i] * factor;
            }
            result = FidUtils.fidFromSignal(real);
        }
        return result;
    }

    @Override
    public boolean supportsRawData()
    {
        return false;
    }

    @Override
    public List<CorrectionFilter> getPostProcessors()
    {
        // No correction filters are imported for data that is already processed.
        return Lists.newArrayList();
    }

    /** DTYPP 2 means 64-bit doubles; otherwise 32-bit integers. */
    @Override
    protected boolean isInt32Data()
    {
        final String value = findValue("##$DTYPP=", m_procs);
        // A missing DTYPP, or any value but 2, reads as 32-bit integers.
        return value == null || !"2".equals(value.trim());
    }

    /** BYTORDP 1 means big-endian, 0 little-endian. */
    @Override
    protected ByteOrder getByteOrder()
    {
        final String value = findValue("##$BYTORDP=", m_procs);
        ByteOrder result = null;
        if (value != null)
        {
            // Any value other than 1 means little-endian; a missing BYTORDP leaves the result
            // null.
            result = "1".equals(value.trim()) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        }
        return result;
    }

    /** The processed sweep width SW_p in Hz. */
    @Override
    public double getSweepWidth()
    {
        final Double swp = findNumber("##$SW_p=", m_procs);
        // Falls back to the base class value when procs has no SW_p.
        return swp == null ? super.getSweepWidth() : swp;
    }

    /** The spectrometer frequency SF in MHz. */
    @Override
    public double getObservationFrequency()
    {
        final Double sf = findNumber("##$SF=", m_procs);
        return sf == null ? super.getObservationFrequency() : sf;
    }

    /** The left edge (OFFSET, in ppm) in Hz as a fraction of the sweep width. */
    @Override
    public double getScale()
    {
        final Double offset = findNumber("##$OFFSET=", m_procs);
        final double sw = getSweepWidth();
        // Example: OFFSET 12 ppm at SF 400 MHz with SW_p 8000 Hz gives 12 * 400 / 8000 = 0.6.
        // Double.MAX_VALUE marks a missing OFFSET or a sweep width that is not positive.
        return (offset == null || sw <= 0) ? Double.MAX_VALUE : offset * getObservationFrequency() / sw;
    }

    /**
     * One store for the format, shared by every pane from createPane; as a processed format it
     * keeps no zero-fill and defaults to no baseline correction.
     */
    private static final FormatImportSettings SETTINGS = new FormatImportSettings("bruker1r", false);

    private final Path m_path;
    private final String m_procs;
}
