/*
 * Reads a compound library from a multi-stream container. The container holds a "libraryInfo"
 * entry plus one entry per compound, named by its decimal CCID. open checks that the info entry
 * exists; load then reads that entry and each compound entry in ascending CCID order. It parses
 * each entry with LibraryParser and concatenates the parts, so CompoundLibrary.build sees the
 * library data first. parse handles the single-document XML form from a stream. Failures are
 * logged and surface as null results, while null or negative arguments throw.
 */
package bratenia.ccma.library;

import bratenia.ccma.multistream.MultiStreamFile;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.xml.sax.InputSource;

public final class LibraryFile {

    /**
     * Owned by this object and released through close.
     */
    private final MultiStreamFile file;

    private LibraryFile(final MultiStreamFile pFile) {
        assert pFile != null;
        file = pFile;
    }

    public static CompoundLibrary parse(final InputStream pStream) {
        FxThread.assertThread(false);

        if (pStream == null) {
            throw new IllegalArgumentException("received null argument");
        }

        CompoundLibrary result = null;

        final InputSource input = new InputSource(pStream);
        input.setEncoding(StandardCharsets.UTF_8.name());

        // Build an object friendly version of the XML
        final List<Object> objects = LibraryParser.parseLibrary(pStream);

        // parseLibrary yields null when parsing or validation fails, so this branch logs and the
        // method returns null.
        if (objects == null || objects.size() == 0) {
            Log.logObject("Could not parse library from XML Stream");
        }
        else {
            // Build the domain friendly version
            result = CompoundLibrary.build(objects);
        }

        return result;
    }

    /**
     * Returns null if the container can't be opened or lacks the "libraryInfo" entry; in the
     * latter case the container is closed before returning.
     */
    public static LibraryFile open(final Path pFilePath) {
        if (pFilePath == null) {
            throw new IllegalArgumentException("null parameter received");
        }
        LibraryFile result = null;

        final MultiStreamFile internal = MultiStreamFile.open(pFilePath);
        if (internal == null) {
            Log.logObject("couldn't open library file: " + pFilePath);
        }
        else {
            final LibraryFile libraryFile = new LibraryFile(internal);
            // without library info the file can't be loaded, so close it
            if (!libraryFile.hasLibraryInfo()) {
                libraryFile.close();
            }
            else {
                result = libraryFile;
            }
        }
        return result;
    }

    /**
     * On an IOException while closing, logs it and returns false instead of throwing.
     */
    boolean close() {
        boolean result;
        try {
            file.close();
            result = true;
        }
        catch (final IOException e) {
            Log.logObjectWithThrowable("Couldn't close libraryFile", e);
            result = false;
        }
        return result;
    }

    private SortedSet<Long> readCompoundIds() {
        final SortedSet<Long> result = Sets.newTreeSet();

        // Every entry except "libraryInfo" is taken as a compound named by its CCID; a name that
        // doesn't parse as a long is logged and skipped, so "42" yields 42 while "notes" yields a
        // warning.
        final Set<String> ids = file.entryNames();
        ids.remove("libraryInfo");
        for (final String id : ids) {
            boolean added = false;
            Long id_ = null;
            try {
                id_ = Long.valueOf(id);
                result.add(id_);
                added = true;
            }
            catch (final NumberFormatException e) {
                // logged below
            }
            if (!added) {
                Log.logObject("Warning: LibraryFile had bad token: " + id);
            }
        }
        return result;
    }

    private boolean hasLibraryInfo() {
        return file.contains("libraryInfo");
    }

    private List<Object> readCompound(final long pCCID) {
        // CAUTION:  slow method performs get I/O
        FxThread.assertThread(false);
        // CCIDs are non-negative; a negative id is a caller error and throws rather than returning
        // null.
        if (pCCID < 0) {
            throw new IllegalArgumentException("ccid must be >= 0");
        }

        final StringBuffer buff = new StringBuffer(1024);

        List<Object> result = null;

        // A missing entry or read failure and a parse failure are logged separately; either one
        // yields null.
        if (!readCompound(pCCID, buff)) {
            Log.logObject("ERROR reading compound " + pCCID
                    + " from library file");
        }
        else {

            result = LibraryParser.parseCompound(buff);

            if (result == null) {
                Log.logObject("ERROR parsing compound " + pCCID
                        + " from library file");
            }
        }

        return result;
    }

    private LibraryData readLibraryData() {
        // CAUTION:  slow method performs get I/O
        LibraryData result = null;
        FxThread.assertThread(false);

        final StringBuffer buff = new StringBuffer(1024);

        if (!readLibraryInfo(buff)) {
            Log.logObject("ERROR getting LibraryInfo from LibraryFile");
        }
        else {
            result = LibraryParser.parseLibraryData(buff);
            if (result == null) {
                Log.logObject("ERROR parsing LibraryData.");
            }
        }

        return result;
    }

    CompoundLibrary load() {
        // CAUTION:  slow method performs get I/O
        FxThread.assertThread(false);

        CompoundLibrary result = null;

        // Parts accumulate in the order CompoundLibrary.build requires: library data first, then
        // each compound's parts.
        final List<Object> l = Lists.newLinkedList();

        if (hasLibraryInfo()) {

            final LibraryData ld = readLibraryData();
            if (ld != null) {
                l.add(ld);
                // The sorted set makes compounds load in ascending CCID order.
                final Set<Long> ids = readCompoundIds();
                if (ids.size() > 0) {
                    boolean good = true;
                    for (final long l_ : ids) {
                        final List<Object> compound = readCompound(l_);
                        // parseCompound returns an empty list on failure, so size is checked as
                        // well as null; a failed compound discards the parts gathered so far.
                        if (compound != null && compound.size() > 0) {
                            l.addAll(compound);
                        }
                        else {
                            // empty out the list
                            l.clear();
                        }
                    }
                }
            }

            // Nothing is built when the info entry couldn't be read or parsed, because the list is
            // still empty.
            if (!l.isEmpty()) {
                result = CompoundLibrary.build(l);
            }

        }

        return result;
    }

    // ---- protected / private methods -----

    private boolean readCompound(final long pCompoundId, final StringBuffer pBuffer) {
        // CAUTION:  slow method performs get I/O
        // get the stream associated with the specified id
        FxThread.assertThread(false);
        if (pCompoundId < 0 || pBuffer == null) {
            throw new IllegalArgumentException("Bad params received");
        }

        boolean result = false;
        // Entry names are the decimal CCID, so 42 becomes "42", matching the names readCompoundIds
        // parses.
        final String id = "" + pCompoundId;
        if (file.contains(id)) {
            result = readEntry(pBuffer, id);
        }
        else {
            Log.logObject("Warning: you can't get compound info for a compound that isn't in the LibraryFile");
        }

        return result;
    }

    /**
     * @return true for success, false for failure
     */
    private boolean readLibraryInfo(final StringBuffer pBuffer) {
        // CAUTION:  slow method performs get I/O
        FxThread.assertThread(false);
        // get the stream associated with the specified id
        boolean result = false;
        if (pBuffer == null) {
            throw new IllegalArgumentException("Null param received");
        }

        final String id = "libraryInfo";
        if (file.contains(id)) {
            result = readEntry(pBuffer, id);
        }
        else {
            Log.logObject("Warning: you can't get LibraryData when none has been added to the file.");
        }

        return result;
    }

    // This method reads a generic entry from the file, placing the
    // contents into a buffer, which will be parsed elsewhere as
    // library data or compound data
    // returns true for success, false for failure
    private boolean readEntry(final StringBuffer pBuffer, final String pID) {
        // CAUTION:  slow method performs get I/O

        boolean result;
        if (!file.contains(pID)) {
            Log.logObject("Can't write to non-existent stream: " + pID);
            result = false;
        }
        else {
            final Reader r = file.openReader(pID);
            // A null reader counts as a failed read.
            if (r == null) {
                result = false;
            }
            else {
                try {
                    // Reads one char at a time until -1 marks the end of stream, appending to the
                    // caller's buffer, so partial content may already be in the buffer when an
                    // IOException occurs.
                    int c = r.read();
                    while (c != -1) {
                        pBuffer.append((char) c);
                        c = r.read();
                    }
                    result = true;
                }
                catch (final IOException e) {
                    result = false;
                    Log.logObjectWithThrowable("Can't read from MSF", e);
                }
                finally {
                    try {
                        // Closed in finally so the reader is released after a failed read too; a
                        // close failure also marks the whole read as failed.
                        r.close();
                    }
                    catch (final IOException e) {
                        result = false;
                        Log.logObjectWithThrowable("Couldn't close stream", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return StringUtils2.format("[LibraryFile: %s]", file.toString());
    }

}
