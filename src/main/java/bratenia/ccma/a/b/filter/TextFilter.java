/*
 * Base for filters that test items against a piece of text; the constructor checks and lowercases
 * the text once, and subclasses read it through getText in matches.
 */
package bratenia.ccma.a.b.filter;

import bratenia.utils.StringUtils2;

/**
 * A filter.
 *
 */
public abstract class TextFilter<T>
{

    private final String text;

    public TextFilter(String text)
    {
        if (StringUtils2.isBlank(text))
            throw (new IllegalArgumentException("received illegal/null param"));
        // Null or blank text is rejected, and the stored text is lowercase, so "Acid" and "acid"
        // give equal filters.
        this.text = text.toLowerCase();
    }

    protected final String getText()
    {
        return (text);
    }

    public abstract boolean matches(T item);

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object other)
    {
        // Equality looks only at the text, so filters of different subclasses with the same text
        // are equal and share a hash code.
        boolean result = false;
        TextFilter tf;
        if (other instanceof TextFilter)
        {
            tf = (TextFilter)other;
            result = (text.equals(tf.text));
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }

    @Override
    public String toString()
    {
        return ("[ " + getClass().getSimpleName() + ": " + text + " ]");
    }

}
