/*
 * Turns SAX callbacks into per-element events kept on a stack of text buffers, one per open
 * element. startElement pushes a buffer and reports each attribute through onAttribute. characters
 * appends to the innermost buffer only, so a parent's text never includes its children's text.
 * endElement pops that buffer, reports its trimmed text through onText, then always calls
 * onEndTag.
 */
package bratenia.utils.persist;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that reports each attribute of an element as it starts, the element's trimmed text (if it has any)
 * and then its end, all by the element's name.
 */
public abstract class TagHandler extends DefaultHandler
{
    private final Deque<StringBuilder> texts = new ArrayDeque<>();

    public abstract void onAttribute(String tag, String name, String value) throws SAXParseException;

    public abstract void onText(String tag, String text) throws SAXParseException;

    public abstract void onEndTag(String tag) throws SAXParseException;

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
    {
        // The buffer is pushed before any attribute is reported, so the stack depth matches the
        // open elements even if onAttribute throws.
        texts.push(new StringBuilder());
        for (int i = 0; i < attributes.getLength(); i++)
        {
            onAttribute(qName, attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public final void characters(final char[] ch, final int start, final int length)
    {
        // Text that arrives while no element is open has no buffer to go to and is dropped.
        if (!texts.isEmpty())
        {
            texts.peek().append(ch, start, length);
        }
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        final String text = texts.pop().toString().trim();
        // Whitespace-only text trims to "", so an element like "<a>  \n </a>" gets only onEndTag
        // and never onText.
        if (!text.isEmpty())
        {
            onText(qName, text);
        }
        onEndTag(qName);
    }
}
