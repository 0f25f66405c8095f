/*
 * Shows a Double right-aligned as US-formatted text with grouping and at most two fraction digits;
 * for example, 1234.5678 is shown as "1,234.57".
 */
package bratenia.ccma.comptable.cell;

import java.text.NumberFormat;
import java.util.Locale;

import bratenia.ccma.app.cells.StyledTableCell;

import javafx.geometry.Pos;

/** The Class NumberCell. */
public class NumberCell extends StyledTableCell<Double> {

    /**
     * Each cell keeps its own formatter instance.
     */
    private final NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    /* ==============================
     * Constructors
     * ============================== */

    /** Instantiates a new number cell. */
    NumberCell() {
        super(false);
        setAlignment(Pos.BASELINE_RIGHT);
    }

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.StyledTableCell#toText(java.lang.Object)
     */
    @Override
    protected String toText(@SuppressWarnings("hiding") final Double item) {
    	Double i = null;

    	// The digit limit is set again on every call, before each format.
    	formatter.setMaximumFractionDigits(2);
        // format(Object) throws IllegalArgumentException for null, so this needs a non-null item.
        return formatter.format(item);
    }

}
