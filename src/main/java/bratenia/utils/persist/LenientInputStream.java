package bratenia.utils.persist;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that tolerates a UTF-8 byte-order mark at its start, which XML parsers and zip readers would
 * otherwise take for content: the mark is skipped, everything else is read unchanged.
 * <p>
 * Data that the product stored in its own encoded form is not decoded here: this build reads and writes its files
 * in plain form.
 */
public final class LenientInputStream extends FilterInputStream
{
    private static final int[] BOM = {0xEF, 0xBB, 0xBF};

    /**
     * Reads the first bytes of the stream at once, to skip a byte-order mark.
     *
     * @throws IOException if the start of the stream cannot be read
     */
    public LenientInputStream(final InputStream in) throws IOException
    {
        // The pushback buffer holds exactly the length of the mark, which is the most that skipBom
        // puts back.
        super(new PushbackInputStream(in, BOM.length));
        skipBom();
    }

    private void skipBom() throws IOException
    {
        final PushbackInputStream pushback = (PushbackInputStream) in;
        final byte[] head = new byte[BOM.length];
        int read = 0;
        int n;
        // A read may return fewer bytes than asked, so reading goes on until three bytes are read
        // or the stream ends.
        while (read < head.length && (n = pushback.read(head, read, head.length - read)) > 0)
        {
            read += n;
        }
        // A stream shorter than three bytes never counts as a mark.
        boolean isBom = read == BOM.length;
        for (int i = 0; isBom && i < BOM.length; i++)
        {
            isBom = (head[i] & 0xFF) == BOM[i];
        }
        // Bytes that are not a mark are put back so that the first read sees them. A matched mark
        // is not put back, which skips it.
        if (!isBom && read > 0)
        {
            pushback.unread(head, 0, read);
        }
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
