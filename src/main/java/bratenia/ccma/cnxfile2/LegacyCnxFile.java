/*
 * Opens a zip-based CNX archive and reads the sections stored in it lazily. Each section is
 * wrapped in its own info object, which is built from this instance on first request and then
 * cached. Construction reads the version section at once and rejects versions above 7. Every
 * getter first checks that the file has not been disposed. dispose releases whichever infos have
 * been built and drops the archive reference, after which every getter throws
 * IllegalStateException.
 */
package bratenia.ccma.cnxfile2;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.ZipArchive;

final class LegacyCnxFile
{

    /**
     * Implemented by the info objects so that dispose can release them uniformly.
     */
    interface Releasable
    {
        public void release();
    }

    private ZipArchive file;

    // Each of these will be lazily created on the first request.
    private VersionInfoReader versionInfo;
    private SpectrumInfo spectrumInfo;
    private AnalysisInfo analysisInfo;
    private ConcentrationInfo concentrationInfo;
    private TransformInfo transformInfo;
    /**
     * Guards the disposed flag and the teardown in dispose.
     */
    private final Object lock;
    private boolean disposed;

    /**
     * Returns null instead of throwing when the file is missing, unreadable or too new; the cause
     * is only logged.
     */
    public static final LegacyCnxFile open(Path path)
    {
        LegacyCnxFile cnxFile = null;
        try
        {
            cnxFile = new LegacyCnxFile(path, false);
        }
        catch (final Exception e)
        {
            Log.logObjectWithThrowable("ERROR opening CNXFile: " + path, e);
        }
        return cnxFile;
    }

    /**
     * Must not run on the FX thread. With forceNew false, a null path gives an instance with no
     * archive, a missing file throws, and otherwise the zip is opened. With forceNew true and a
     * path, file is also left null.
     */
    private LegacyCnxFile(Path path, boolean forceNew) throws IOException
    {
        FxThread.assertThread(false);

        this.versionInfo = null;
        this.spectrumInfo = null;
        this.analysisInfo = null;
        this.concentrationInfo = null;
        this.transformInfo = null;
        this.lock = new Object();
        this.disposed = false;
        try
        {
            // Try to get the file.
            if (path == null)
            {
                if (forceNew)
                {
                    throw new IOException("Can't create new CNXFile with null file");
                }
                this.file = null;
            }

            // Construct a new ZipArchive, or create a new CnxFile.
            else if (forceNew)
            {
                this.file = null;
            }
            // Error if the file doesn't exist.
            else if (!Files.exists(path))
            {
                throw new IOException("File does not exist: " + path);
            }
            // Construct from existing file.
            else
            {
                this.file = new ZipArchive(path);
            }

            // The rest of this can throw exceptions.
            boolean wasNull = this.file == null ? true : false;
            // Reading the version here forces the version section to load. If getVersionInfo
            // returns null, the dereference throws NullPointerException, which the Throwable
            // branch turns into an IOException.
            int version = this.getVersionInfo().getVersionInfo().getVersion();
            // The version limit applies only when an archive was actually opened.
            if (!wasNull && version > 7)
            {
                // We don't know how to read files with version > 7.
                throw new IOException("Cannot open CNXFiles with version > 7");
            }
        }
        catch (final IOException e)
        {
            // Releases any info already created before the failure is passed on.
            this.dispose();
            throw e;
        }
        catch (final Throwable t)
        {
            this.dispose();
            Log.logObjectWithThrowable("Unexpected CNXFile problem: ", t);
            // Non-IO failures are logged and rethrown as IOException so that callers handle one
            // exception type; the original cause is not attached.
            throw new IOException("Error constructing CNXFile");
        }
    }

    /**
     * Releases all infos, closes this file and prevents any further operations.
     */
    public void dispose()
    {
        // Later calls return at once, so dispose may be called more than once.
        if (this.disposed)
        {
            return;
        }
        synchronized(this.lock)
        {
            // Release all Infos.
            Iterator<Releasable> infos = this.listInfos( true) ;
            while (infos.hasNext())
            {
                Releasable r = infos.next();
                r.release();
            }
            this.versionInfo = null;
            this.spectrumInfo = null;
            this.analysisInfo = null;
            this.concentrationInfo = null;
            this.transformInfo = null;

            // Release file.
            this.file = null;
            this.disposed = true;
        }
    }

    /**
     * Gets the file.
     */
    ZipArchive getFile()
    {
        synchronized(this.lock)
        {
            this.checkNotDisposed();

            return this.file;
        }
    }

    /**
     * Gets the VersionInfo in this file, or null if there is none.
     */
    public VersionInfoReader getVersionInfo()
    {
        // The first successful call caches the reader. A failure is logged and returns null, and
        // because nothing was cached the next call tries again.
        this.checkNotDisposed();

        try
        {
            if (this.versionInfo == null)
            {
                this.versionInfo = new VersionInfoReader(this);
            }
            return this.versionInfo;
        }
        catch (final IOException e)
        {
            Log.logObjectWithThrowable("Couldn't obtain version info from this file."
                    + " It probably isn't a valid CNX file.", e);
            return null;
        }
    }

    /**
     * Gets the SpectrumInfo in this file, or null if there is none.
     */
    public SpectrumInfo getSpectrumInfo()
    {
        this.checkNotDisposed();
        try
        {
            // Uses the same lazy caching as getVersionInfo; here an IOException marks the file as
            // invalid.
            if (this.spectrumInfo == null)
            {
                this.spectrumInfo = new SpectrumInfo(this);
            }
            return this.spectrumInfo;
        }
        catch (final IOException e)
        {
            Log.logObject("Couldn't obtain spectrum info from this file."
                    + " It probably isn't a valid CNX file.");
            Log.printThrowable(e);
            return null;
        }
    }

    /**
     * Gets the AnalysisInfo in this file, or null if there is none.
     */
    public AnalysisInfo getAnalysisInfo()
    {
        this.checkNotDisposed();
        try
        {
            // A SAXException from parsing the analysis section is logged and reported as null.
            if (this.analysisInfo == null)
            {
                this.analysisInfo = new AnalysisInfo(this);
            }
            return this.analysisInfo;
        }
        catch (final SAXException e)
        {
            Log.logObjectWithThrowable("Couldn't obtain analysis info from this file."
                    + " It probably isn't a valid CNX file.", e);
            return null;
        }
    }

    /**
     * Gets the ConcentrationInfo in this file, or null if there is none.
     */
    public ConcentrationInfo getConcentrationInfo()
    {
        this.checkNotDisposed();
        try
        {
            if (this.concentrationInfo == null)
            {
                this.concentrationInfo = new ConcentrationInfo(this);
            }
            return this.concentrationInfo;
        }
        catch (final SAXException e)
        {
            Log.logObjectWithThrowable("Couldn't obtain concentration info from this file."
                    + " It probably isn't a valid CNX file.", e);
            return null;
        }
    }

    /**
     * Gets the TransformInfo in this file, or null if there is none.
     */
    public TransformInfo getTransformInfo()
    {
        // Unlike the other getters, this one writes its log message after the catch, guarded by
        // the error flag; on failure the result is still null.
        boolean error = false;
        this.checkNotDisposed();
        try
        {
            if (this.transformInfo == null)
            {
                this.transformInfo = new TransformInfo(this);
            }
            return this.transformInfo;
        }
        catch (final SAXException e)
        {
            Log.printThrowable(e);
            error = true;
        }

        if (error)
        {
            Log.logObject("Couldn't obtain transform info from this file.\n"
                    + " It probably isn't a valid CNX file.");
        }
        return null;
    }

    /**
     * Checks to make sure this file has not been disposed. If it has been disposed, an
     * {@link IllegalStateException} is thrown.
     *
     * @exception IllegalStateException
     *                if this has been disposed.
     */
    private void checkNotDisposed()
    {
        synchronized(this.lock)
        {
            if (this.disposed)
            {
                throw new IllegalStateException("CNXFILE has already been disposed");
            }
        }
    }

    /** Returns an iterator over non-null info objects. */
    private Iterator<Releasable> listInfos(boolean cachedOnly)
    {
        VersionInfoReader versionInfo;
        SpectrumInfo spectrumInfo;
        AnalysisInfo analysisInfo;
        ConcentrationInfo concentrationInfo;
        TransformInfo transformInfo;

        List<Releasable> list = Lists.newLinkedList();
        if (cachedOnly)
        {
            versionInfo = this.versionInfo;
            spectrumInfo = this.spectrumInfo;
            analysisInfo = this.analysisInfo;
            concentrationInfo = this.concentrationInfo;
            transformInfo = this.transformInfo;
        }
        else
        {
            versionInfo = this.getVersionInfo();
            spectrumInfo = this.getSpectrumInfo();
            analysisInfo = this.getAnalysisInfo();
            concentrationInfo = this.getConcentrationInfo();
            transformInfo = this.getTransformInfo();
        }
        
        if (versionInfo != null)
        {
            list.add(versionInfo);
        }
        if (spectrumInfo != null)
        {
            list.add(spectrumInfo);
        }
        if (analysisInfo != null)
        {
            list.add(analysisInfo);
        }
        if (concentrationInfo != null)
        {
            list.add(concentrationInfo);
        }
        if (transformInfo != null)
        {
            list.add(transformInfo);
        }
        return list.iterator();
    }

    @Override
    public String toString()
    {
        return "[Legacy CNXFile]";
    }
}
