/*
 * Right-aligned cell that formats a CompoundResult's value with a PrecisionFormat made for
 * CompoundResult, or shows the table's unknown text when the result reports itself empty.
 */
package bratenia.ccma.comptable.cell;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.ui.format.PrecisionFormat;

import javafx.geometry.Pos;

class NumericCell
extends StyledTableCell<CompoundResult>
{
    private final PrecisionFormat formatter;

    public NumericCell()
    {
        super(false);
        // One formatter per cell, reused for every item the cell shows.
        formatter = new PrecisionFormat(CompoundResult.class);
        setAlignment(Pos.BASELINE_RIGHT);
    }

    @Override
    protected String toText(CompoundResult compoundResult)
    {
        String formatted;
        if (compoundResult.isEmpty() == true)
        {
            formatted = unknownTableText$;
        }
        else
        {
            formatted = formatter.format(compoundResult.getValue());
        }
        return formatted;
    }
}
