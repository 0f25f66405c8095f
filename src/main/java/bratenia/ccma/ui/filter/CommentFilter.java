/*
 * Makes filters that keep compounds whose notes contain the typed text, ignoring case. Blank text
 * gives null, so no filter is made. The label is the Comment column header text.
 */
package bratenia.ccma.ui.filter;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.utils.StringUtils2;

/**
 * CommentFilter provides filtering (in/out) of compounds by the Comment column.
 * 
 */
public final class CommentFilter extends FilterFactory<BaseCompound>
{
    @Override
    public TextFilter<BaseCompound> createFilter(final ItemSource<BaseCompound> quickFilterComboBox, final String filterString)
    {
        // Any text that is not blank gets a filter. Unlike the CCID factory, it has no format
        // check.
        return StringUtils2.isBlank(filterString)
                ? null
                : new CommentMatchFilter(filterString);
    }

    @Override
    public String getLabel()
    {
        return CommonMessages.cmpTableCommentHeaderText$;
    }

    private class CommentMatchFilter extends RowFilter
    {
        private CommentMatchFilter(final String filterText)
        {
            super(filterText);
        }

        @Override
        public boolean matches(final BaseCompound compound)
        {
            // The notes are trimmed before the case-insensitive substring test, so surrounding
            // whitespace in the notes cannot affect the match.
            return StringUtils2.containsIgnoreCase(compound.getNotes().trim(), getText());
        }

        @Override
        public boolean equals(final Object o)
        {
            // Equal only to a filter of exactly this class that the base equality also accepts.
            return super.equals(o) && getClass().equals(o.getClass());
        }

        @Override
        public int hashCode()
        {
            // Mixes the class name into the hash so it stays consistent with equals.
            return super.hashCode() + getClass().getName().hashCode();
        }
    }
}
