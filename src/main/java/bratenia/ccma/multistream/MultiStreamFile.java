package bratenia.ccma.multistream;

import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * A file holding several named text streams: a structured storage (OLE2 compound document) whose
 * root holds one stream per entry, each UTF-8 text. Opened read-only.
 */
public final class MultiStreamFile
{
    /**
     * Opens the file.
     *
     * @return The file, or null if it cannot be opened as a multi-stream file. The caller must
     *         close it.
     */
    public static MultiStreamFile open(final Path path)
    {
        if (path == null)
        {
            // A null path throws, unlike every other failure to open, which yields null.
            throw new IllegalArgumentException("null path");
        }
        MultiStreamFile result = null;
        try
        {
            // true opens the file read-only. It stays open until close is called.
            result = new MultiStreamFile(new POIFSFileSystem(path.toFile(), true));
        }
        catch (IOException | RuntimeException e)
        {
            Log.logObjectWithThrowable("Couldn't open multi-stream file " + path, e);
        }
        return result;
    }

    private MultiStreamFile(final POIFSFileSystem fs)
    {
        this.fs = fs;
    }

    /** The names of the streams. The set is a copy the caller may change. */
    public Set<String> entryNames()
    {
        final Set<String> result = Sets.newTreeSet();
        // Only documents directly under the root are listed; directory entries are skipped. The
        // tree set sorts the names.
        for (final Iterator<Entry> it = fs.getRoot().getEntries(); it.hasNext();)
        {
            final Entry entry = it.next();
            if (entry instanceof DocumentEntry)
            {
                result.add(entry.getName());
            }
        }
        return result;
    }

    /** Whether a stream of this name exists. */
    public boolean contains(final String name)
    {
        // A null name gives false. The entryNames check rules out a directory entry of that name.
        return name != null && fs.getRoot().hasEntry(name) && entryNames().contains(name);
    }

    /**
     * Opens a stream for reading.
     *
     * @return A reader of the stream's text, or null if it cannot be opened. The caller closes it.
     */
    public Reader openReader(final String name)
    {
        Reader result = null;
        try
        {
            // A name that is not a document fails the cast and gives null, as an I/O failure does.
            result = new InputStreamReader(new DocumentInputStream((DocumentEntry) fs.getRoot().getEntry(name)),
                                           StandardCharsets.UTF_8);
        }
        catch (IOException | ClassCastException e)
        {
            Log.logObjectWithThrowable("Couldn't open stream " + name, e);
        }
        return result;
    }

    /** Reads a whole stream into the buffer; returns false if it cannot be read. */
    public boolean read(final String name, final StringBuffer buffer)
    {
        boolean result = false;
        if (contains(name))
        {
            // try-with-resources accepts a null reader and simply does not close it.
            try (Reader reader = openReader(name))
            {
                if (reader != null)
                {
                    final char[] chars = new char[4096];
                    for (int n = reader.read(chars); n != -1; n = reader.read(chars))
                    {
                        // On a read failure, the text appended so far stays in the buffer. An
                        // empty stream appends nothing and still returns true.
                        buffer.append(chars, 0, n);
                    }
                    result = true;
                }
            }
            catch (IOException e)
            {
                Log.logObjectWithThrowable("Couldn't read stream " + name, e);
            }
        }
        return result;
    }

    /** Closes the file. */
    public void close() throws IOException
    {
        fs.close();
    }

    private final POIFSFileSystem fs;
}
