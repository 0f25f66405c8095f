package bratenia.utils.persist;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that reports the document's encoding when it starts, each attribute of an element as (element,
 * attribute, value) (an element without attributes once, as (element, null, null)), and each element's end.
 */
public abstract class XmlHandler extends DefaultHandler
{
    /**
     * Stays null if the parser never supplies a locator, and the encoding is then reported as
     * null.
     */
    private Locator locator = null;

    public abstract void startDocument(String encoding);

    public abstract void startElement(String tag, String attribute, String value);

    public abstract void endElement(String namespace, String element);

    @Override
    public final void setDocumentLocator(final Locator locator)
    {
        this.locator = locator;
    }

    @Override
    public final void startDocument()
    {
        // Only a Locator2 can give the encoding; with any other locator it is reported as null.
        startDocument(locator instanceof Locator2 ? ((Locator2) locator).getEncoding() : null);
    }

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
    {
        // An element without attributes is still reported once, with null attribute and value, so
        // the subclass sees every element.
        if (attributes.getLength() == 0)
        {
            startElement(qName, null, null);
        }
        for (int i = 0; i < attributes.getLength(); i++)
        {
            startElement(qName, attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName)
    {
        // Passes the namespace URI and the qualified name; the local name is dropped.
        endElement(uri, qName);
    }
}
