/*
 * Read-only cell that formats a Double with US number formatting and at most two fraction digits,
 * so 1234.5678 becomes "1,234.57". The unknown marker value shows as the unknown text.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerMessages;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.geometry.Pos;

class DecimalCell extends StyledTableCell<Double>
{
    private final NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    DecimalCell()
    {
        super(false);
        setAlignment(Pos.BASELINE_RIGHT);
    }

    /** {@inheritDoc} */
    @Override
    protected String toText(Double value)
    {
        String formatted;
        formatter.setMaximumFractionDigits(2);
        if (value == -1.213494232421553E7)
        {
            formatted = ProfilerMessages.unknownTableText$;
        }
        else
        {
            formatted = formatter.format(value);
        }

        return formatted;
    }
}
