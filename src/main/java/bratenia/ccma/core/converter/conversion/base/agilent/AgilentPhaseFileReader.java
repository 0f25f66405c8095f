package bratenia.ccma.core.converter.conversion.base.agilent;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.agilent.fid.convert.AbstractFidReader;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads an Agilent (Varian) phasefile: the real, phased spectrum that VnmrJ saves in the
 * {@code .fid} directory or in its {@code datdir} subdirectory, with the procpar of the
 * {@code .fid} directory.
 */
public final class AgilentPhaseFileReader extends AbstractFidReader
{
    /** Whether the path is a file named phasefile with a procpar in its directory or the one above. */
    public static final boolean isValid(final Path path)
    {
        return findProcparFile(path) != null;
    }

    /** Creates a reader, or returns null if it could not be created. */
    public static final SpectrumFile create(final Path path)
    {
        try
        {
            return new AgilentPhaseFileReader(path);
        }
        catch (Throwable t)
        {
            // Any Throwable, errors included, is logged and turned into null, so callers only need
            // a null check.
            Log.printThrowable(t);
            return null;
        }
    }

    private AgilentPhaseFileReader(final Path path)
    {
        super(findProcparFile(path), findTextFile(path));
        phasefile = path;
    }

    private static boolean isPhaseFile(final Path path)
    {
        // The name match ignores case, so "PHASEFILE" counts too; a directory with that name is
        // rejected.
        return path != null && !Files.isDirectory(path)
               && FileUtils.getFileName(path).toString().toLowerCase().equals("phasefile");
    }

    /** The directory of the .fid experiment: the phasefile's directory, or the one above it. */
    private static Path findFile(final Path path, final String name)
    {
        Path result = null;
        if (isPhaseFile(path))
        {
            // Made absolute so that a bare relative "phasefile" still has a parent directory.
            Path dir = path.toAbsolutePath().getParent();
            // Checks the phasefile's own directory, then the one above it (for example datdir,
            // then the .fid directory); the nearer match wins.
            for (int level = 0; level < 2 && dir != null && result == null; level++)
            {
                final Path candidate = dir.resolve(name);
                if (Files.exists(candidate))
                {
                    result = candidate;
                }
                dir = dir.getParent();
            }
        }
        return result;
    }

    private static Path findProcparFile(final Path path)
    {
        return findFile(path, "procpar");
    }

    private static Path findTextFile(final Path path)
    {
        // The text file is looked for with the same two-level search and is null when absent.
        return findFile(path, "text");
    }

    @Override
    public boolean isComplex()
    {
        return false;
    }

    /** The stored spectrum (one real value a point) turned into an FID. */
    @Override
    public Complex[] getTraces()
    {
        final double[] datapoints = readDatapoints(phasefile, false);
        // An unreadable file or fewer than two points gives null instead of an FID.
        return (datapoints == null || datapoints.length < 2) ? null : FidUtils.fidFromSignal(datapoints);
    }

    /** The stored spectrum is already phased, so no filters are imported. */
    @Override
    public List<CorrectionFilter> getHeaderEntries()
    {
        return Lists.newArrayList();
    }

    private final Path phasefile;
}
