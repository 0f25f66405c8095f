package bratenia.utils.persist;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a table row by row, cell by cell, as an Excel workbook or as delimited text (tab or comma separated).
 */
public abstract class TableWriter implements Closeable
{
    /**
     * The file formats a table is written in.
     */
    public enum TabularFormat
    {
        XLSX,
        TSV,
        CSV
    }

    /** The byte-order mark that tells spreadsheet programs that delimited text is UTF-8. */
    private static final char BOM = '\uFEFF';

    /** Where the text goes. */
    protected final Writer writer;

    protected TableWriter(final Writer writer)
    {
        this.writer = writer;
    }

    /**
     * @param writeBom whether delimited text starts with a UTF-8 byte-order mark (not used for XLSX)
     */
    public static TableWriter create(final OutputStream output, final TabularFormat format, final boolean writeBom) throws IOException
    {
        final TableWriter result;
        switch (format)
        {
            case XLSX:
                // The writeBom flag has no effect on a workbook.
                result = new ExcelWriter(output);
                break;
            case CSV:
                result = new DelimitedWriter(output, ',', writeBom);
                break;
            case TSV:
            // Any format without a case of its own falls through to tab separated text.
            default:
                result = new DelimitedWriter(output, '\t', writeBom);
                break;
        }
        return result;
    }

    /**
     * Adds a cell to the end of the current row.
     */
    public abstract void addCell(String text);

    /**
     * Ends the current row; the next cell starts a new one.
     */
    public abstract void newRow();

    /**
     * Writes the text as a heading on a row of its own.
     */
    public abstract void writeHeading(String text);

    /**
     * Writes the values as a row: one cell for each value, then ends the row.
     */
    public void writeValues(final String... values)
    {
        for (final String value : values)
        {
            addCell(value);
        }
        newRow();
    }

    /**
     * Writes a comment line: in delimited text, a line starting with "#"; in a workbook, a row of its own.
     */
    public void addComment(final String text)
    {
        // Subclasses that do not override this write a comment as a heading.
        writeHeading(text);
    }

    public void flush()
    {
        try
        {
            writer.flush();
        }
        catch (final IOException ex)
        {
            // The IOException is wrapped unchecked, as it is for each cell written.
            throw new IllegalStateException("Unable to write the table", ex);
        }
    }

    @Override
    public void close() throws IOException
    {
        // For delimited text, closing the OutputStreamWriter flushes its buffered text and closes
        // the output stream passed to create.
        writer.close();
    }

    /**
     * Delimited text: cells separated by the delimiter, rows ended by line breaks. Cells of comma separated text
     * are quoted when needed; in tab separated text, tabs and line breaks inside a cell become spaces.
     */
    static class DelimitedWriter extends TableWriter
    {
        private final char delimiter;
        private boolean rowStarted = false;

        DelimitedWriter(final OutputStream output, final char delimiter, final boolean writeBom) throws IOException
        {
            // Always UTF-8. The writer buffers, so text reaches the stream only on flush or close.
            super(new OutputStreamWriter(output, StandardCharsets.UTF_8));
            this.delimiter = delimiter;
            if (writeBom)
            {
                // Written before any cell; U+FEFF becomes the three UTF-8 bytes EF BB BF, which
                // LenientInputStream skips on reading.
                writer.write(BOM);
            }
        }

        @Override
        public void addCell(final String text)
        {
            // A null cell is written empty, so the row keeps its cell count.
            final String value = text == null ? "" : text;
            // The delimiter goes before every cell but the first of a row; the cells a, b and c
            // give "a,b,c", with no trailing delimiter.
            write((rowStarted ? String.valueOf(delimiter) : "") + escape(value));
            rowStarted = true;
        }

        @Override
        public void newRow()
        {
            // A row without cells still writes an empty line.
            write(System.lineSeparator());
            rowStarted = false;
        }

        @Override
        public void writeHeading(final String text)
        {
            // An unfinished row is ended first so that the heading stands on a line of its own.
            if (rowStarted)
            {
                newRow();
            }
            addCell(text);
            newRow();
        }

        @Override
        public void addComment(final String text)
        {
            // The comment text is not escaped; delimiters, quotes and line breaks in it are
            // written as they are.
            writeLine("# " + text);
        }

        /**
         * Writes the text as a line of its own, unchanged.
         */
        protected void writeLine(final String text)
        {
            if (rowStarted)
            {
                newRow();
            }
            write(text + System.lineSeparator());
        }

        private String escape(final String value)
        {
            if (delimiter == '\t')
            {
                // Tab separated text has no quoting, so characters that would split a cell or a
                // row become spaces. A CR LF pair becomes two spaces.
                return value.replaceAll("[\\t\\r\\n]", " ");
            }
            // A value is quoted only when it holds a comma, a quote or a line break, and inner
            // quotes are doubled. For example, say "hi" becomes "say ""hi""".
            if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
            {
                return '"' + value.replace("\"", "\"\"") + '"';
            }
            return value;
        }

        private void write(final String text)
        {
            try
            {
                writer.write(text);
            }
            catch (final IOException ex)
            {
                // Wrapped unchecked so that addCell and newRow need no throws clause.
                throw new IllegalStateException("Unable to write the table", ex);
            }
        }
    }
}
