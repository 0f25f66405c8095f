package bratenia.utils.log;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the first characters of a log, up to its capacity; once it is full, further output is dropped. It can be
 * added to the {@link Log} as a recorder, or be appended to directly.
 */
public final class LogBuffer extends OutputStream
{
    private final int capacity;
    private final StringBuilder text = new StringBuilder();

    public LogBuffer(final int capacity)
    {
        // The capacity counts characters, not bytes.
        this.capacity = capacity;
    }

    /**
     * Adds the text and a line break, as far as the capacity allows.
     */
    public synchronized void append(final String line)
    {
        add(line + System.lineSeparator());
    }

    private synchronized void add(final String s)
    {
        // Room is zero or less once the buffer is full, so the text is dropped. A longer piece is
        // cut to fill exactly to the capacity.
        final int room = capacity - text.length();
        if (room > 0)
        {
            text.append(s, 0, Math.min(room, s.length()));
        }
    }

    @Override
    public void write(final int b)
    {
        // A single byte becomes one character of its own value. The bytes of a multi-byte UTF-8
        // sequence written one at a time each become a separate character.
        add(String.valueOf((char) (b & 0xFF)));
    }

    @Override
    public void write(final byte[] b, final int off, final int len)
    {
        add(new String(b, off, len, StandardCharsets.UTF_8));
    }

    public synchronized String getContents()
    {
        return text.toString();
    }

    public synchronized void clear()
    {
        text.setLength(0);
    }
}
