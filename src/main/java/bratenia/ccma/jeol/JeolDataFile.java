package bratenia.ccma.jeol;

import bratenia.utils.log.Log;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * A one-dimensional JEOL Delta data file (.jdf): the fixed big-endian header, the parameter
 * records (see {@link JeolFidHeader}) and the data sections (real, then imaginary for complex
 * data), the latter two in the byte order the header names.
 */
public final class JeolDataFile
{
    private static final byte[] MAGIC = "JEOL.NMR".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_BYTES = 1296;
    private static final int PARAMETER_HEADER_BYTES = 16;
    private static final int UNIT_SECOND = 28;
    private static final int AXIS_COMPLEX = 3;
    private static final int AXIS_REAL_COMPLEX = 4;

    /** Whether the file starts with the JEOL Delta signature. */
    public static boolean isJeolFile(final Path path)
    {
        boolean result = false;
        if (path != null && Files.isRegularFile(path))
        {
            try (java.io.InputStream in = Files.newInputStream(path))
            {
                // A file shorter than the signature yields fewer bytes, so the comparison fails
                // instead of throwing.
                final byte[] start = in.readNBytes(MAGIC.length);
                result = java.util.Arrays.equals(start, MAGIC);
            }
            catch (IOException e)
            {
                // A read failure is logged and reported as not a JEOL file.
                Log.logObjectWithThrowable("Couldn't read " + path, e);
            }
        }
        return result;
    }

    /**
     * Reads the file.
     *
     * @throws IOException if the file cannot be read or is not a 1D JEOL Delta file.
     */
    public JeolDataFile(final Path path) throws IOException
    {
        final ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.BIG_ENDIAN);
        // The length check comes first so the absolute header reads below, the last ending at byte
        // 1288, stay in bounds.
        if (buf.capacity() < HEADER_BYTES || !isJeolFile(path))
        {
            throw new IOException("not a JEOL Delta file: " + path);
        }
        if ((buf.get(12) & 0xFF) != 1)
        {
            throw new IOException("only 1D JEOL data is supported: " + path);
        }
        // The header is always big-endian. This byte only sets the order of the parameters and
        // data, and any value but 1 means big-endian.
        dataOrder = buf.get(8) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // Takes the top two bits of the byte, e.g. 0x40 >> 6 = 1. Only 0 selects 8-byte doubles;
        // other values read 4-byte floats.
        final int dataType = (buf.get(14) & 0xFF) >> 6;
        axisType = buf.get(24) & 0xFF;
        axisUnit = ProfileSetup.readUnit(buf, 32);
        timeDomain = (buf.get(33) & 0xFF) == UNIT_SECOND;
        title = ProfileSetup.readString(buf, 48, 124);
        points = (int) ProfileSetup.readUnsignedInt(buf, 176);
        offsetStart = (int) ProfileSetup.readUnsignedInt(buf, 208);
        offsetStop = (int) ProfileSetup.readUnsignedInt(buf, 240);
        axisStart = buf.getDouble(272);
        axisStop = buf.getDouble(336);
        creationTime = ProfileSetup.readUnsignedInt(buf, 400);
        baseFrequency = buf.getDouble(1064);
        final long paramStart = ProfileSetup.readUnsignedInt(buf, 1212);
        final long dataStart = ProfileSetup.readUnsignedInt(buf, 1284);

        readParameters(buf, (int) paramStart);

        // Complex axis types store an imaginary section of the same length after the real one.
        final int sections = (axisType == AXIS_COMPLEX || axisType == AXIS_REAL_COMPLEX) ? 2 : 1;
        final ByteBuffer data = buf.duplicate().order(dataOrder);
        // The relative reads below advance from dataStart. Data shorter than the sections throws
        // BufferUnderflowException, not IOException.
        data.position((int) dataStart);
        real = new double[points];
        imaginary = sections == 2 ? new double[points] : null;
        for (int s = 0; s < sections; ++s)
        {
            final double[] target = s == 0 ? real : imaginary;
            for (int i = 0; i < points; ++i)
            {
                target[i] = dataType == 0 ? data.getDouble() : data.getFloat();
            }
        }
    }

    private void readParameters(final ByteBuffer buf, final int start)
    {
        // A start of 0 means there are no parameters. A section too short for its 16-byte header
        // is skipped.
        if (start <= 0 || start + PARAMETER_HEADER_BYTES > buf.capacity())
        {
            return;
        }
        final ByteBuffer params = buf.duplicate().order(dataOrder);
        final int size = (int) ProfileSetup.readUnsignedInt(params, start);
        final int high = (int) ProfileSetup.readUnsignedInt(params, start + 8);
        // high is the last index, inclusive, so there are high + 1 records of size bytes each. For
        // size 64, record 2 starts at start + 16 + 128. A size of 0 reads nothing.
        for (int i = 0; i <= high && size > 0; ++i)
        {
            final int offset = start + PARAMETER_HEADER_BYTES + i * size;
            if (offset + size > buf.capacity())
            {
                break;
            }
            // slice() resets the byte order to big-endian, so the data order is set again. The
            // record then starts at position 0.
            final ByteBuffer record = buf.duplicate().position(offset).slice().order(dataOrder);
            final JeolFidHeader parameter = new JeolFidHeader(record);
            // Keys are lower-cased to match getParameter, and the first record with a label wins.
            parameters.putIfAbsent(parameter.getLabel().toLowerCase(Locale.ROOT), parameter.getValue());
        }
    }

    /** Whether the data is a time domain signal (its axis is in seconds). */
    public boolean isTimeDomain()
    {
        return timeDomain;
    }

    /** Whether the data has an imaginary section. */
    public boolean isComplex()
    {
        return imaginary != null;
    }

    /** The valid real points. */
    public double[] getReal()
    {
        return slice(real);
    }

    /** The valid imaginary points, or null. */
    public double[] getImaginary()
    {
        return imaginary == null ? null : slice(imaginary);
    }

    private double[] slice(final double[] values)
    {
        final int from = Math.max(0, offsetStart);
        // offsetStop is inclusive: offsets 2 and 5 give the 4 points at indices 2 to 5. An
        // offsetStart beyond offsetStop gives an empty array.
        final int to = Math.min(values.length - 1, offsetStop);
        final double[] result = new double[Math.max(0, to - from + 1)];
        System.arraycopy(values, from, result, 0, result.length);
        return result;
    }

    /** The base (observation) frequency in MHz. */
    public double getBaseFrequency()
    {
        return baseFrequency;
    }

    /** The axis value of the first valid point. */
    public double getAxisStart()
    {
        return axisStart;
    }

    /** The axis value of the last valid point. */
    public double getAxisStop()
    {
        return axisStop;
    }

    /** The axis unit (Hz, ppm or points), or null for another unit such as seconds. */
    public bratenia.ccma.experiment.Unit getAxisUnit()
    {
        return axisUnit;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The creation date, packed as bits 31-25 year since 1990, 24-21 month and 20-16 day, in
     * milliseconds at the start of that day; -1 if not set.
     */
    public long getCreationTimeMillis()
    {
        // 0 marks an unset creation time.
        if (creationTime == 0)
        {
            return -1;
        }
        // The fields are 7, 4 and 5 bits wide. A month or day of 0 makes LocalDate throw, which
        // gives -1.
        final int year = 1990 + (int) ((creationTime >>> 25) & 0x7F);
        final int month = (int) ((creationTime >>> 21) & 0x0F);
        final int day = (int) ((creationTime >>> 16) & 0x1F);
        try
        {
            // The start of day is taken in the system time zone, so the result depends on the
            // machine.
            return java.time.LocalDate.of(year, month, day).atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        }
        catch (java.time.DateTimeException e)
        {
            Log.logObject("Invalid JEOL creation time: " + creationTime);
            return -1;
        }
    }

    /** A parameter value (String, Integer, Double or Complex) by its case-insensitive name, or null. */
    public Object getParameter(final String name)
    {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    /** A numeric parameter, or null. */
    public Double getNumber(final String name)
    {
        final Object value = getParameter(name);
        // String and Complex values give null here.
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
    }

    private final ByteOrder dataOrder;
    private final int axisType;
    private final bratenia.ccma.experiment.Unit axisUnit;
    private final boolean timeDomain;
    private final String title;
    private final int points;
    private final int offsetStart;
    private final int offsetStop;
    private final double axisStart;
    private final double axisStop;
    private final long creationTime;
    private final double baseFrequency;
    private final double[] real;
    private final double[] imaginary;
    private final Map<String, Object> parameters = Maps.newHashMap();
}
