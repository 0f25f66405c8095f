/*
 * Reads a 1D NMRPipe time domain file as complex points. The shared NmrPipeFile constructor
 * rejects anything that isn't a 1D NMRPipe header, and isValid further requires FDF2FTFLAG to read
 * as 0. getTraces reads the real and imaginary blocks and pairs them point by point.
 */
package bratenia.ccma.core.converter.conversion.base.nmrpipe;

import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FormatOptionsPane;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads a 1D NMRPipe time domain file (FDF2FTFLAG 0).
 */
public final class NmrPipeFidReader extends NmrPipeFile
{
    public static final boolean isValid(final Path path)
    {
        // Passing false accepts only headers whose FDF2FTFLAG truncates to 0.
        return isValid(path, false);
    }

    public static final SpectrumFile create(final Path path)
    {
        try
        {
            // Any failure, including the IllegalArgumentException for a header that isn't 1D
            // NMRPipe, is logged and yields null.
            return new NmrPipeFidReader(path);
        }
        catch (Throwable t)
        {
            Log.printThrowable(t);
            return null;
        }
    }

    public static final BaselineOptionsView createPane()
    {
        return new FormatOptionsPane(settings(true), true);
    }

    private NmrPipeFidReader(final Path path)
    {
        super(path);
    }

    @Override
    public boolean isComplex()
    {
        return true;
    }

    /** The complex points, padded with zeros to a power of two. */
    @Override
    public Complex[] getTraces()
    {
        Complex[] result = null;
        try
        {
            final double[][] blocks = readBlocks();
            final int n = blocks[0].length;
            result = new Complex[ArrayMath.nextPowerOfTwo(n)];
            for (int i = 0; i < result.length; ++i)
            {
                // Points past n are zero padding. Without an imaginary block (FDF2QUADFLAG
                // nonzero), every imaginary part is 0.
                result[i] = i < n ? new Complex(blocks[0][i], blocks[1] == null ? 0 : blocks[1][i]) : Complex.ZERO;
            }
        }
        catch (IOException e)
        {
            // A read error leaves result null, so callers get null rather than an exception.
            Log.logObjectWithThrowable("Error while reading NMRPipe data", e);
        }
        return result;
    }
}
