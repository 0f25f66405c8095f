package bratenia.utils.persist;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes tab separated text: whole lines (such as comments), and fields that {@link #endLine()} closes into a line.
 */
public final class TextWriter extends TableWriter.DelimitedWriter
{
    private TextWriter(final OutputStream output) throws IOException
    {
        // Fields are separated by tabs.
        super(output, '\t', false);
    }

    public static TextWriter create(final OutputStream output) throws IOException
    {
        return new TextWriter(output);
    }

    @Override
    public void writeLine(final String text)
    {
        super.writeLine(text);
    }

    /**
     * Fields written since the last endLine make up one row.
     */
    public void writeField(final String text)
    {
        addCell(text);
    }

    /**
     * Closes the current row; fields written after this start a new line.
     */
    public void endLine()
    {
        newRow();
    }
}
