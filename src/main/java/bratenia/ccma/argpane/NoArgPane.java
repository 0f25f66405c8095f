package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterValue;

/**
 * ArgPane for the operators that take no value, such as "is known".
 */
class NoArgPane extends ArgPane
{
    @Override
    FilterValue getValue()
    {
        // Never null, so a rule with one of these operators is always complete.
        return FilterValue.EMPTY;
    }

    @Override
    String getErrorText()
    {
        // there is nothing to check
        return null;
    }

    @Override
    void setValue(Object value)
    {
        // Only the empty value exists; whatever is given leaves the pane as it is.
        assert value == null || value == FilterValue.EMPTY.getValue();
    }
}
