package bratenia.ccma.ui.filter;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.utils.StringUtils2;

/**
 * NameFilter provides filtering (in/out) of compounds by the Name column.
 * 
 */
public final class NameFilter extends FilterFactory<BaseCompound>
{
    @Override
    public TextFilter<BaseCompound> createFilter(final ItemSource<BaseCompound> quickFilterComboBox, final String filterString)
    {
        return StringUtils2.isBlank(filterString)
                ? null
                : new NameMatchFilter(filterString);
    }

    @Override
    public String getLabel()
    {
        return CommonMessages.cmpTableNameColumnHeaderText$;
    }

    private class NameMatchFilter extends RowFilter
    {
        private NameMatchFilter(final String filterText)
        {
            super(filterText);
        }

        @Override
        public boolean matches(final BaseCompound compound)
        {
            // Case is ignored and surrounding whitespace is trimmed from the name; the name must
            // not be null.
            return StringUtils2.containsIgnoreCase(compound.getName().trim(), getText());
        }

        @Override
        public boolean equals(final Object o)
        {
            // Comparing classes keeps a name filter unequal to a comment filter that has the same
            // text.
            return super.equals(o) && getClass().equals(o.getClass());
        }

        @Override
        public int hashCode()
        {
            return super.hashCode() + getClass().getName().hashCode();
        }
    }
}
