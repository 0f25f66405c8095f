package bratenia.ccma.cnxfile2;

import org.xml.sax.SAXParseException;

/**
 * Parses the numbers of legacy CNX XML, turning a malformed one into a SAXParseException so the
 * whole stream is rejected.
 */
final class LegacyXmlValues
{
    private LegacyXmlValues()
    {
    }

    /** A compound id (CCID), which is positive. */
    static long parseId(final String text) throws SAXParseException
    {
        final long id;
        try
        {
            // Trimmed so surrounding whitespace is accepted, e.g. " 42 " gives 42.
            id = Long.parseLong(text.trim());
        }
        catch (final NumberFormatException e)
        {
            throw new SAXParseException("Bad id: " + text, null, e);
        }
        // Zero and negative ids are rejected just like malformed text.
        if (id <= 0)
        {
            throw new SAXParseException("Bad id: " + text, null);
        }
        return id;
    }

    /**
     * Any int is accepted, negatives included. Callers check the range themselves.
     */
    static int parseIndex(final String text) throws SAXParseException
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (final NumberFormatException e)
        {
            throw new SAXParseException("Bad index: " + text, null, e);
        }
    }

    static double parseValue(final String text) throws SAXParseException
    {
        try
        {
            // Double.parseDouble also accepts "NaN" and "Infinity", so those pass as values.
            return Double.parseDouble(text.trim());
        }
        catch (final NumberFormatException e)
        {
            throw new SAXParseException("Bad value: " + text, null, e);
        }
    }
}
