package bratenia.ccma.a.b.filter;

import bratenia.ccma.dualist.Labeled;
import bratenia.utils.StringUtils2;

/**
 * A {@code FilterFactory} knows how to create {@code TextFilter}s.
 *
 * @param <T> The item type.
 */
public abstract class FilterFactory<T>
    implements Labeled
{

    /**
     * Creates a {@code TextFilter} associated with the specified {@code field}.
     *
     * @param field The {@code ItemSource} field that this {@code TextFilter} should operate on
     * @param filterText The text to filter on. Cannot be {@code null} or empty.
     *
     * @return A {@code TextFilter}.
     */
    public abstract TextFilter<T> createFilter(ItemSource<T> field, String filterText);

    /**
     * Determines whether the specified {@code text} is disallowed.
     *
     * @param text
     *      The text used to create this filter.
     * @return
     *      {@code false} if the text is permissible; {@code true} if the text cannot be used
     *      to create a filter.
     */
    public boolean validateText(String text)
    {
        if (StringUtils2.isBlank(text))
            throw (new IllegalArgumentException("received null/empty filter text."));
        // Blank text is rejected with an exception rather than a true result, so in this base
        // class the method only ever returns false; subclasses that override it decide which
        // non-blank text is disallowed.
        return false;
    }

    /**
     * Override this method to change the descriptive label associated with the
     * specified {@code field}.<br>
     * The default label is empty.
     *
     * @param field The field.
     *
     * @return The label for the field.
     */
    public String getFieldLabel(ItemSource<T> field)
    {
        if (field == null)
            throw (new IllegalArgumentException("received null field!"));
        // The empty string is the default label, never null, so callers can concatenate it without
        // a check.
        return ("");
    }

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object o) {
        // Equality is by concrete class only: any two instances of the same factory subclass are
        // equal, which lets indexOf and selection lookups match a factory by its type.
        return o != null && getClass().equals(o.getClass());
    }

    @Override
    public int hashCode() {
        // Hashes by class name so it stays consistent with equals, which also compares only the
        // class.
        return getClass().getName().hashCode();
    }

}
