package bratenia.ccma.cnxfile2;

import bratenia.utils.fxthread.FxThread;
import bratenia.utils.persist.ZipArchive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Opens one XML entry of a legacy CNX archive and feeds it to a SAX handler. Every failure (no
 * archive, no entry, unreadable or malformed XML) is reported as a SAXException, which is what the
 * info constructors of LegacyCnxFile declare.
 */
final class LegacyXmlEntry
{
    private LegacyXmlEntry()
    {
    }

    /** Opens the named entry of the file's archive, or throws a SAXException if it has none. */
    static InputStream open(final LegacyCnxFile cnxFile, final String entryName) throws SAXException
    {
        // Asserts that the caller is off the FX thread, since reading the archive blocks.
        FxThread.assertThread(false);
        final ZipArchive archive = cnxFile.getFile();
        if (archive == null)
        {
            throw new SAXException("CNXFile has no archive to read " + entryName + " from");
        }
        // A missing entry becomes a SAXException rather than a null stream, so callers need no
        // null check.
        final ZipEntry entry = archive.findEntry(entryName);
        if (entry == null)
        {
            throw new SAXException("couldn't find stream: " + entryName);
        }
        try
        {
            // The caller owns the returned stream and must close it.
            return archive.openEntry(entry);
        }
        catch (final IOException e)
        {
            throw new SAXException("couldn't open stream: " + entryName, e);
        }
    }

    /** Parses the named entry of the file's archive with the given handler. */
    static void parse(final LegacyCnxFile cnxFile, final String entryName, final DefaultHandler handler)
            throws SAXException
    {
        // try-with-resources closes the stream whether parsing succeeds or throws. An IOException
        // from close is wrapped below like any other.
        try (InputStream stream = open(cnxFile, entryName))
        {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // keep external entities and DTDs from being loaded
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // If the parser does not recognise one of these features, setFeature throws a
            // SAXNotRecognizedException. That is a SAXException, so it passes straight to the
            // caller.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final SAXParser parser = factory.newSAXParser();
            parser.parse(stream, handler);
        }
        catch (final IOException | ParserConfigurationException e)
        {
            // Wrapped so callers see a single exception type. SAXExceptions from the parser or
            // handler pass through unchanged.
            throw new SAXException("couldn't read stream: " + entryName, e);
        }
    }
}
