package bratenia.ccma.mnova;

import bratenia.utils.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The structures of an Mnova document that {@link MnovaReader} walks: pages, their items, the
 * spectrum lists of spectrum items and the spectra with their axes.
 * <p>
 * Mnova documents are a proprietary binary format with no public description of the page and
 * item layout. {@link #readHeader} therefore checks only that the file can be read and reports no
 * pages that it could locate, so the reader finds no spectrum and the file is reported as not
 * convertible through the converter's error (the user is told to save the spectrum in another
 * form). The page, item and spectrum readers refuse any index, since no index can be located.
 */
final class MnovaFormat
{
    private MnovaFormat()
    {
    }

    static final class FileHeader
    {
        int pageCount;
    }

    static final class Page
    {
        int itemCount;
    }

    static final class PageItem
    {
        int type;
    }

    static final class SpectrumList
    {
        int spectrumCount;
    }

    static final class SpectrumEntry
    {
        Spectrum spectrum;
    }

    static final class Spectrum
    {
        Axis[] axes;
        int dimensionCount;
        int domain;
        boolean compressed;
        boolean realOnly;
        int byteOrder;
        long dataOffset;
        int dataSize;
    }

    static final class Axis
    {
        double frequency;
        double sweepWidth;
        float shift;
        int pointCount;
    }

    /**
     * Reads the start of the file.
     *
     * @return A header with the number of pages that can be located, which is none (see the class
     *         description).
     * @throws IOException if the file cannot be read.
     */
    static FileHeader readHeader(final FileChannel chan) throws IOException
    {
        // Sixteen bytes are enough to tell an empty file from a readable one; their content is
        // never examined.
        final ByteBuffer start = ByteBuffer.allocate(16);
        // The read starts at the beginning of the file, wherever the channel was positioned
        // before.
        chan.position(0);
        // Both -1 (end of file at once) and 0 bytes count as empty, so a zero-length file fails
        // here instead of yielding a header.
        if (chan.read(start) <= 0)
        {
            throw new IOException("empty Mnova file");
        }
        Log.logObject("Mnova page layout is not publicly described; no pages can be located");
        final FileHeader header = new FileHeader();
        // Zero pages means a caller looping up to pageCount never asks readPage for an index.
        header.pageCount = 0;
        return header;
    }

    static Page readPage(final FileChannel chan, final FileHeader header, final int index) throws IOException
    {
        // Every index is refused; the page count only appears in the message.
        throw new IOException("Mnova page " + index + " cannot be located (" + header.pageCount + " pages)");
    }

    static PageItem readItem(final FileChannel chan, final Page page, final int index) throws IOException
    {
        throw new IOException("Mnova item " + index + " cannot be located (" + page.itemCount + " items)");
    }

    static SpectrumList readSpectrumList(final FileChannel chan, final PageItem item) throws IOException
    {
        throw new IOException("Mnova spectrum list of item type " + item.type + " cannot be located");
    }

    static SpectrumEntry readSpectrumEntry(final FileChannel chan, final SpectrumList list, final int index)
        throws IOException
    {
        throw new IOException("Mnova spectrum " + index + " cannot be located (" + list.spectrumCount + " spectra)");
    }
}
