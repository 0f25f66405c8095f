/*
 * Shows a cluster count centered in its column; a null count gives an empty cell.
 */
package bratenia.ccma.app.cells;

import javafx.geometry.Pos;

class ClusterCountCell extends StyledTableCell<Integer> {

    public ClusterCountCell() {
        super(false);
        setAlignment(Pos.BASELINE_CENTER);
    }

    @Override
    protected String toText(Integer iValue) {
        return iValue == null ? "" : Integer.toString(iValue);
    }
}
