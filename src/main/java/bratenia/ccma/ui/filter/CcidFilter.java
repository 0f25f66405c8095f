/*
 * Makes filters that keep compounds whose compound number, written in decimal, contains the typed
 * text. Only text that parses as a long gets a filter. Blank or non-numeric text gives null, and
 * no filter is made. The label is the CCID column header text.
 */
package bratenia.ccma.ui.filter;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.utils.StringUtils2;

/**
 * CcidFilter provides filtering (in/out) of compounds by the CCID column.
 * 
 */
public final class CcidFilter extends FilterFactory<BaseCompound>
{
    @Override
    public TextFilter<BaseCompound> createFilter(final ItemSource<BaseCompound> quickFilterComboBox, final String filterString)
    {
        CcidMatchFilter filter = null;

        if (!StringUtils2.isBlank(filterString))
        {
            try
            {
                // Long.parseLong accepts an optional sign, so "-12" passes. Text such as "12.5",
                // "abc", " 12" with a space, or a value outside the long range throws and ends up
                // as null.
                Long.parseLong(filterString);
                filter = new CcidMatchFilter(filterString);
            }
            catch (NumberFormatException e)
            {
                filter = null; // Ignore filtering by ccid if not a whole number
            }
        }

        return filter;
    }

    @Override
    public String getLabel()
    {
        return CommonMessages.cmpTableCCIDHeaderText$;
    }

    private class CcidMatchFilter extends RowFilter
    {
        private CcidMatchFilter(final String filterText)
        {
            super(filterText);
        }

        @Override
        public boolean matches(final BaseCompound compound)
        {
            // The match is a substring test on the digits, so the text "42" matches compound
            // number 1425.
            long ccid = compound.getCompoundNumber();

            // A compound number of -1 never matches, whatever the text.
            return (ccid == -1)
                    ? false
                    : Long.toString(ccid).toLowerCase().contains(getText());
        }

        @Override
        public boolean equals(final Object o)
        {
            // On top of the base equality this also needs the exact same class, so filters of
            // different kinds with the same text are not equal.
            return super.equals(o) && getClass().equals(o.getClass());
        }

        @Override
        public int hashCode()
        {
            // Mixes the class name into the hash so it stays consistent with equals above.
            return super.hashCode() + getClass().getName().hashCode();
        }
    }
}
