package bratenia.ccma.cnxfile2;

import bratenia.ccma.library.CompoundLibrary;
import bratenia.ccma.library.LibraryFile;
import bratenia.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * The compound library that a legacy CNX file was analysed with, read from its analysis.xml stream
 * (library XML, as LibraryFile parses it). The library is dropped on release.
 */
final class AnalysisInfo implements LegacyCnxFile.Releasable
{
    /** The archive entry that holds the library XML. */
    static final String ENTRY = "analysis.xml";

    private CompoundLibrary library;

    /**
     * Throws SAXException if the stream is missing or doesn't hold a library.
     */
    protected AnalysisInfo(final LegacyCnxFile cnxFile) throws SAXException
    {
        if (cnxFile == null)
        {
            throw new IllegalArgumentException("AnalysisInfo constructor got null argument");
        }
        // open throws a SAXException itself when the archive or entry is missing, so on that path
        // there is no stream to close.
        final InputStream stream = LegacyXmlEntry.open(cnxFile, ENTRY);
        try
        {
            this.library = LibraryFile.parse(stream);
        }
        finally
        {
            try
            {
                // Closed in finally so an exception from parse does not leave the entry open. A
                // failure to close is only logged, so it never replaces the parse result or its
                // exception.
                stream.close();
            }
            catch (final IOException e)
            {
                Log.logObjectWithThrowable("ERROR: problem closing analysis stream:", e);
            }
        }
        // Checked after the stream is closed, so the entry is released before the constructor
        // fails.
        if (this.library == null)
        {
            throw new SAXException("Couldn't parse library from " + ENTRY);
        }
    }

    @Override
    public void release()
    {
        this.library = null;
    }

    /** The library of this file, or null once released. */
    public CompoundLibrary getLibrary()
    {
        return this.library;
    }
}
