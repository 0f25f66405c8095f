package bratenia.utils.persist;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream that the application's files are written through, the counterpart of
 * {@link LenientInputStream}. This build writes the data in plain form, unchanged; in lenient mode a failure to
 * flush the target when closing is tolerated (the data written so far stays written).
 */
public final class EncodingOutputStream extends FilterOutputStream
{
    private final boolean lenient;

    public EncodingOutputStream(final OutputStream out)
    {
        this(out, false);
    }

    public EncodingOutputStream(final OutputStream out, final boolean lenient)
    {
        super(out);
        this.lenient = lenient;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        // Passes the whole array on in one call; FilterOutputStream would otherwise write it byte
        // by byte.
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            flush();
        }
        catch (final IOException ex)
        {
            // On a failed flush the target is still closed before the error is passed on. In
            // lenient mode the error is dropped and the target is closed below.
            if (!lenient)
            {
                out.close();
                throw ex;
            }
        }
        out.close();
    }
}
