package bratenia.utils.persist;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that hands each element over once it is complete, with the name of its parent element and its
 * trimmed text: {@link #startElement(String, String, String)} gets (parent, element, text) when the element ends,
 * then {@link #endElement(String, String)} gets (parent, element). {@link #characters(String)} gets each piece of
 * text as it is read.
 */
public abstract class SaxHandler extends DefaultHandler
{
    private final Deque<String> open = new ArrayDeque<>();
    private final Deque<StringBuilder> texts = new ArrayDeque<>();

    public abstract void startElement(String parent, String element, String text);

    public abstract void endElement(String parent, String element);

    public abstract void characters(String text);

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
    {
        // Both stacks are pushed and popped together, so they always have the same depth.
        open.push(qName);
        texts.push(new StringBuilder());
    }

    @Override
    public final void characters(final char[] ch, final int start, final int length)
    {
        final String text = new String(ch, start, length);
        // Text outside any open element goes to characters(String) only and belongs to no element.
        if (!texts.isEmpty())
        {
            // Text goes to the innermost open element only, so a parent's text excludes the text
            // of its children.
            texts.peek().append(text);
        }
        characters(text);
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName)
    {
        final String element = open.pop();
        final String text = texts.pop().toString().trim();
        // Peeking after the pop gives the enclosing element. For the root element the stack is
        // empty and the parent is null.
        final String parent = open.peek();
        // The abstract startElement is called at the element's end, once its whole text is known,
        // and always before endElement.
        startElement(parent, element, text);
        endElement(parent, element);
    }
}
