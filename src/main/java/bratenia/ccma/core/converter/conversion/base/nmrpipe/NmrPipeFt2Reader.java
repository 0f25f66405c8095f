/*
 * Reads a 1D NMRPipe frequency domain file and turns only its real block into a trace through
 * FidUtils.fidFromSignal, so isComplex reports false and any imaginary block is read but unused.
 * Header checks and metadata come from NmrPipeFile.
 */
package bratenia.ccma.core.converter.conversion.base.nmrpipe;

import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FormatOptionsPane;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads a 1D NMRPipe frequency domain file (FDF2FTFLAG 1); the real part becomes an FID.
 */
public final class NmrPipeFt2Reader extends NmrPipeFile
{
    public static final boolean isValid(final Path path)
    {
        // Passing true accepts any header whose FDF2FTFLAG truncates to a nonzero value.
        return isValid(path, true);
    }

    public static final SpectrumFile create(final Path path)
    {
        try
        {
            return new NmrPipeFt2Reader(path);
        }
        catch (Throwable t)
        {
            Log.printThrowable(t);
            return null;
        }
    }

    public static final BaselineOptionsView createPane()
    {
        // settings(false) selects the "nmrpipeft" import settings.
        return new FormatOptionsPane(settings(false), false);
    }

    private NmrPipeFt2Reader(final Path path)
    {
        super(path);
    }

    @Override
    public boolean isComplex()
    {
        return false;
    }

    @Override
    public Complex[] getTraces()
    {
        Complex[] result = null;
        try
        {
            final double[] real = readBlocks()[0];
            // With fewer than two real points no trace is built, and null is returned as on a read
            // error.
            if (real.length >= 2)
            {
                result = FidUtils.fidFromSignal(real);
            }
        }
        catch (IOException e)
        {
            Log.logObjectWithThrowable("Error while reading NMRPipe data", e);
        }
        return result;
    }
}
