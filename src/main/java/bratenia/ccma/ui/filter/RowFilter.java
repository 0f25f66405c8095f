package bratenia.ccma.ui.filter;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.TextFilter;

/**
 * RowFilter is an abstract filter for simple filters that search for text inside a single column.
 * 
 */
public abstract class RowFilter extends TextFilter<BaseCompound>
{
    /**
     * Creates a filter using filterText.
     * 
     * @param filterText the string to filter by
     */
    public RowFilter(final String filterText)
    {
        // Each subclass checks one field of the compound against this text.
        super(filterText);
    }

    @Override
    public abstract boolean matches(BaseCompound compound);

}
