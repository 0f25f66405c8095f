/*
 * Shows an Integer as one of three message texts chosen by its sign: zero gives the
 * not-transformed text, a positive value the in-bounds text and a negative value the out-of-bounds
 * text. For example, 3 gives the in-bounds text and -1 the out-of-bounds text.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerMessages;

import javafx.geometry.Pos;

/** The Class TransformedCell. */
class TransformedCell extends StyledTableCell<Integer> {


    /**
     * Instantiates a new transformed cell.
     */
    public TransformedCell() {
        super(false);
        setAlignment(Pos.BASELINE_CENTER);

    }

    /*
     * (non-Javadoc)
     * @see bratenia.ccma.app.cells.StyledTableCell#toText(java.lang.Object)
     */
    @Override
    protected String toText(final Integer item) {
        // Comparing with 0 unboxes the item, so a null item throws NullPointerException.
        if (item == 0) {

            return ProfilerMessages.cmpTableNotTransformedCellText$;
        } else if (item > 0) {

            return ProfilerMessages.cmpTableTransformedInBoundsCellText$;
        } else {

            return ProfilerMessages.cmpTableTransformedOutBoundsCellText$;
        }
    }

}
