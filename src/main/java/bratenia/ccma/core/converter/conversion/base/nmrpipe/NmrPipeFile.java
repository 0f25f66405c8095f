package bratenia.ccma.core.converter.conversion.base.nmrpipe;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/**
 * A one-dimensional NMRPipe file: a header of 512 floats followed by the data, real values then
 * (for complex data) imaginary values. The byte order is found from the FDFLTORDER word.
 */
abstract class NmrPipeFile extends SpectrumFile
{
    static final int HEADER_FLOATS = 512;
    /**
     * 512 floats of 4 bytes each make 2048 bytes.
     */
    static final int HEADER_BYTES = HEADER_FLOATS * 4;

    // Header word locations (float indexes), as in NMRPipe's fdatap.h.
    static final int FDFLTORDER = 2;
    static final int FDDIMCOUNT = 9;
    static final int FDF2QUADFLAG = 56;
    static final int FDSIZE = 99;
    static final int FDF2SW = 100;
    static final int FDF2ORIG = 101;
    static final int FDF2OBS = 119;
    static final int FDF2FTFLAG = 220;
    static final int FDHOURS = 283;
    static final int FDMINS = 284;
    static final int FDSECS = 285;
    static final int FDMONTH = 294;
    static final int FDDAY = 295;
    static final int FDYEAR = 296;
    static final int FDTITLE = 297;
    static final int FDTITLE_BYTES = 60;

    /** The value stored in FDFLTORDER by the writer, in the writer's byte order. */
    static final float BYTE_ORDER_CHECK = 2.345f;

    /**
     * Reads the header of a 1D NMRPipe file.
     *
     * @return The header in the file's byte order, or null if the file is not a 1D NMRPipe file.
     */
    static ByteBuffer readHeader(final Path path)
    {
        ByteBuffer result = null;
        try
        {
            // The file must be longer than the header, so a header-only file is rejected.
            if (path != null && Files.isRegularFile(path) && Files.size(path) > HEADER_BYTES)
            {
                final byte[] bytes = new byte[HEADER_BYTES];
                try (java.io.InputStream in = Files.newInputStream(path))
                {
                    // A short read leaves the result null.
                    if (in.readNBytes(bytes, 0, HEADER_BYTES) == HEADER_BYTES)
                    {
                        final ByteBuffer header = ByteBuffer.wrap(bytes);
                        // Big-endian is tried first. The returned buffer keeps whichever order
                        // decodes the check value.
                        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN })
                        {
                            header.order(order);
                            // The tolerance absorbs float rounding. A dimension count other than 1
                            // rejects multidimensional files.
                            if (Math.abs(floatAt(header, FDFLTORDER) - BYTE_ORDER_CHECK) < 1e-4
                                && (int) floatAt(header, FDDIMCOUNT) == 1)
                            {
                                result = header;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.logObjectWithThrowable("Couldn't read NMRPipe header: " + path, e);
        }
        return result;
    }

    /** Whether the file is a 1D NMRPipe file whose direct dimension is (not) Fourier transformed. */
    static boolean isValid(final Path path, final boolean transformed)
    {
        final ByteBuffer header = readHeader(path);
        // A non-zero FDF2FTFLAG means transformed, so a valid 1D file is accepted by exactly one
        // of the two readers.
        return header != null && ((int) floatAt(header, FDF2FTFLAG) != 0) == transformed;
    }

    static float floatAt(final ByteBuffer header, final int index)
    {
        // Indexes count floats. For example, FDSIZE 99 is read at byte 396.
        return header.getFloat(index * 4);
    }

    NmrPipeFile(final Path path)
    {
        header = readHeader(path);
        if (header == null)
        {
            // The static create methods of the subclasses catch this and return null.
            throw new IllegalArgumentException("not a 1D NMRPipe file: " + path);
        }
        this.path = path;
    }

    /** Whether the data holds an imaginary block after the real one. */
    final boolean hasImaginary()
    {
        // A quad flag of 0 means complex data.
        return (int) floatAt(header, FDF2QUADFLAG) == 0;
    }

    /** The number of points of the direct dimension. */
    final int getSize()
    {
        return (int) floatAt(header, FDSIZE);
    }

    /**
     * Reads the data blocks.
     *
     * @return {real, imaginary}; the imaginary block is null for real data.
     */
    final double[][] readBlocks() throws IOException
    {
        // The whole file is read again on every call, in the byte order found for the header.
        final ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(path)).order(header.order());
        final int n = getSize();
        final double[][] result = new double[2][];
        result[0] = new double[n];
        // The data starts right after the header. The imaginary block follows the n real values.
        data.position(HEADER_BYTES);
        for (int i = 0; i < n; ++i)
        {
            result[0][i] = data.getFloat();
        }
        if (hasImaginary())
        {
            result[1] = new double[n];
            for (int i = 0; i < n; ++i)
            {
                result[1][i] = data.getFloat();
            }
        }
        return result;
    }

    @Override
    public double getSweepWidth()
    {
        return floatAt(header, FDF2SW);
    }

    @Override
    public double getObservationFrequency()
    {
        return floatAt(header, FDF2OBS);
    }

    /** The acquisition date from the header's date and time words, in milliseconds, or -1. */
    @Override
    public long getAcquisitionDate()
    {
        long result = -1;
        try
        {
            // LocalDateTime.of throws a DateTimeException for out-of-range words such as month 0.
            // It is caught below and gives -1.
            final LocalDateTime date = LocalDateTime.of((int) floatAt(header, FDYEAR), (int) floatAt(header, FDMONTH),
                                                        (int) floatAt(header, FDDAY), (int) floatAt(header, FDHOURS),
                                                        (int) floatAt(header, FDMINS), (int) floatAt(header, FDSECS));
            // The header holds no zone, so the system default is assumed.
            result = date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        catch (RuntimeException e)
        {
            Log.logObject("NMRPipe header holds no valid date");
        }
        return result;
    }

    /** NMRPipe headers hold no pulse program. */
    @Override
    public String getPulseSequence()
    {
        return PLACEHOLDER;
    }

    /** NMRPipe headers hold no scan count. */
    @Override
    public int getTransients()
    {
        return -1;
    }

    /** NMRPipe headers hold no temperature. */
    @Override
    public double getAcquisitionTemp()
    {
        return -1;
    }

    /** NMRPipe headers hold no relaxation delay. */
    @Override
    public double getFirstDelay()
    {
        return -1;
    }

    @Override
    public String getTitle()
    {
        final byte[] bytes = new byte[FDTITLE_BYTES];
        int count = 0;
        // The title is at most 60 bytes and ends at the first zero byte.
        while (count < FDTITLE_BYTES && header.get(FDTITLE * 4 + count) != 0)
        {
            bytes[count] = header.get(FDTITLE * 4 + count);
            count++;
        }
        return new String(bytes, 0, count, StandardCharsets.US_ASCII).trim();
    }

    /**
     * The left edge of the spectrum in Hz as a fraction of the sweep width. FDF2ORIG is the
     * frequency of the last (rightmost) point.
     */
    @Override
    public double getScale()
    {
        final double sw = getSweepWidth();
        final int n = getSize();
        // FDF2ORIG is the rightmost point and points are sw / n apart. Example: ORIG -1000, sw
        // 8000, n 4 gives (-1000 + 6000) / 8000 = 0.625.
        return (sw <= 0 || n <= 0) ? Double.MAX_VALUE : (floatAt(header, FDF2ORIG) + sw * (n - 1) / n) / sw;
    }

    /** No filters are read from NMRPipe headers. */
    @Override
    public List<CorrectionFilter> getHeaderEntries()
    {
        return Lists.newArrayList();
    }

    static FormatImportSettings settings(final boolean fid)
    {
        // One shared settings instance per kind.
        return fid ? FID_SETTINGS : FT_SETTINGS;
    }

    private static final FormatImportSettings FID_SETTINGS = new FormatImportSettings("nmrpipefid", true);
    private static final FormatImportSettings FT_SETTINGS = new FormatImportSettings("nmrpipeft", false);

    private final ByteBuffer header;
    private final Path path;
}
