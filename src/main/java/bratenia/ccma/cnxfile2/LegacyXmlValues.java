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

    static long parseId(final String text) throws SAXParseException
    {
        try
        {
            return Long.parseLong(text.trim());
        }
        catch (final NumberFormatException e)
        {
            throw new SAXParseException("Bad id: " + text, null, e);
        }
    }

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
            return Double.parseDouble(text.trim());
        }
        catch (final NumberFormatException e)
        {
            throw new SAXParseException("Bad value: " + text, null, e);
        }
    }
}
