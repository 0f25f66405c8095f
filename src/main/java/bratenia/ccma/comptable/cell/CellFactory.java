/*
 * Picks the table cell type for each compound-table column from the ComparisonColumn constant kept
 * in the column's user data. A column whose user data is not a ComparisonColumn is handed to the
 * superclass applyTo and gets that result. For a ComparisonColumn the switch installs a cell
 * factory for the matching constant and the method returns true. A constant the switch does not
 * list leaves the column's cell factory as it was, yet still returns true.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.app.cells.CellFactories;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

public final class CellFactory extends CellFactories {


    public CellFactory() {

        super();
        // Runs from the constructor, after the superclass is set up.
        setUp();
    }

    @Override
    public void reset() {
        // This class's clear runs before the superclass reset, so the superclass resets last.
        clear();
        super.reset();
    }

    private void setUp() {


    }


    private void clear() {

    }

    @SuppressWarnings("incomplete-switch")
	@Override
    public boolean applyTo(final TableColumn<BaseCompound, ?> column) {
    	// instanceof is false for null, so a column with no user data also goes to the superclass.
    	final ComparisonColumn cmpcol =
                (column.getUserData() instanceof ComparisonColumn) ? (ComparisonColumn) column.getUserData() : null;

        if (cmpcol == null) {
            return super.applyTo(column);
        }

        switch (cmpcol) {
            case CONCENTRATION:
                // The factory lambda runs each time the table asks for a cell, so every cell gets
                // its own instance. The raw TableCell cast lets cells typed on Double, Integer or
                // Object be returned for a column typed on BaseCompound with a wildcard value.
                column.setCellFactory((col) -> (TableCell) new ConcentrationCell());
                break;

            case MAXIMUM_CONC:
                column.setCellFactory((col) -> (TableCell) new ConcentrationDisplayCell());
                break;

            case COLOR:
                column.setCellFactory((col) -> (TableCell) new ColorCell());
                break;

            case AREA:
                // AREA and SNR use different cell classes; SNR goes through NumberCell, which
                // shows at most two fraction digits.
                column.setCellFactory((col) -> (TableCell) new NumericCell());
                break;

            case SNR:
                column.setCellFactory((col) -> (TableCell) new NumberCell());
                break;

            case MATCHED:
                column.setCellFactory((col) -> (TableCell) new MatchedPeaksCell());
                break;

            case MATCHFACTOR:
                column.setCellFactory((col) -> (TableCell) new DecimalCell());
                break;

            case AUTOFIT:
                column.setCellFactory((col) -> (TableCell) new AutofitCell());
                break;

            case TRANSFORMED:
                column.setCellFactory((col) -> (TableCell) new TransformedCell());
                break;

            case STARRED:
                column.setCellFactory((col) -> (TableCell) new StarredCell());
                break;

            case LOCKED:
                column.setCellFactory((col) -> (TableCell) new LockedCell());
                break;

            case PEAKANNOTATED:
                column.setCellFactory((col) -> (TableCell) new PeakAnnotatedCell());
                break;

            case PINNED:
                column.setCellFactory((col) -> (TableCell) new PinnedCell());
                break;
        }

        // Reached for every ComparisonColumn, whether or not its constant has a case above.
        return true;
    }
}
