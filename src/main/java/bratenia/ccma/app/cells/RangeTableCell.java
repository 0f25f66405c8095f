/*
 * Renders a DoubleRange as cell text with the pH value range format: a zero-length range shows its
 * upper value alone, and any other range passes lower and upper through a message template.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.core.CommonMessages;

import bratenia.utils.range.DoubleRange;

import java.text.Format;

class RangeTableCell extends StyledTableCell<DoubleRange>
{
    private final Format format = Ranges.PH_VALUE_RANGE.getFormat();

    RangeTableCell() {
        // Passing false hides the text whenever the row carries the MINIMAL decoration.
        super(false);
    }

    @Override
    protected String toText(DoubleRange item)
    {
        String itemText;
        if (item.length() == 0){
            itemText = format.format(item.upperValue());
        } else {
            itemText = CommonMessages.printf(CommonMessages.cmpTablePHRangeFormat$, format.format(item.lowerValue()), format.format(item.upperValue()));
        }
        return itemText;
    }
}
