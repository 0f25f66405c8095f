/*
 * Read-only version of the concentration display. Each value is formatted in the unit the owning
 * window's settings select at that moment, the unknown marker value shows as the unknown text, and
 * "error" is shown when the cell has no window.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import javafx.geometry.Pos;

class ConcentrationDisplayCell extends StyledTableCell<Double>
{
    /**
     * Reconfigured with the window's current unit before each format.
     */
    private final PrecisionFormat unitFormatter = new PrecisionFormat(ConcentrationUnit.MMOL_PER_LITRE);

    ConcentrationDisplayCell()
    {
        super(false);
        setAlignment(Pos.BASELINE_RIGHT);
    }

    /** {@inheritDoc} */
    @Override
    protected String toText(Double value)
    {
        final String formatted;
        if (value == -1.213494232421553E7)
        {
            formatted = ProfilerMessages.unknownTableText$;
        }
        else
        {
            ProfilerWindow window = (ProfilerWindow)this.getLibraryInfo();
            if (window == null) return "error";
            ConcentrationUnit unit = window.getModel().getConcUnit();

            // The formatter is reset to the current unit on every call, so one instance follows
            // unit changes.
            this.unitFormatter.setValue(unit);
            formatted = this.unitFormatter.format(value);
        }

        return formatted;
    }
}
