/*
 * Chooses the cell renderer for a compound table column from the column's user data. Each
 * supported column id maps to one cell class, and the installed factory builds a new cell each
 * time the table asks for one, so cells never share state such as formatters or image views.
 * Columns without a known id keep whatever factory they already had.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.core.ui.table.columns.ColumnId;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

public class CellFactories
{
    /**************************************************************
     * Table cell methods
     **************************************************************/
    public void reset()
    {
        // Subclasses can override this method to reset any caches
    }

    /**
     * Returns false only when the column's user data is not a ColumnId; every ColumnId, even one
     * with no case below, returns true.
     */
    public boolean applyTo(TableColumn<BaseCompound, ?> iColumn)
    {
        // Get the column id
        ColumnId id = (iColumn.getUserData() instanceof ColumnId) ? (ColumnId)iColumn.getUserData() : null;
        // A null or non-ColumnId user data leaves the column untouched.
        if (id == null)
            return false;

        // Set the appropriate cell factory
        switch (id)
        {
            case AUTHOR:
                // The raw TableCell cast lets a cell typed for String, Long or another value type
                // be installed on a column whose value type is a wildcard.
                iColumn.setCellFactory(col -> (TableCell) new AuthorCell());
                break;

            case CCID:
                iColumn.setCellFactory(col -> (TableCell) new CcidCell());
                break;

            case CLUSTERS:
                iColumn.setCellFactory(col -> (TableCell) new ClusterCountCell());
                break;

            case COMMENT:
                iColumn.setCellFactory(col -> (TableCell) new CommentCell());
                break;

            case MAGNET_FREQ:
                iColumn.setCellFactory(col -> (TableCell) new MagnetFreqCell());
                break;

            case MODIFIED:
                iColumn.setCellFactory(col -> (TableCell) new ModifiedDateCell());
                break;

            case MOL_FORUMLA:
                iColumn.setCellFactory(col -> (TableCell) new MolFormulaCell());
                break;

            case MOL_WEIGHT:
                iColumn.setCellFactory(col -> (TableCell) new MolWeightCell());
                break;

            case NAME:
                iColumn.setCellFactory(col -> (TableCell) new NameCell());
                break;

            case PULSE_SEQ:
                iColumn.setCellFactory(col -> (TableCell) new PulseSeqCell());
                break;

            case STATUS:
                iColumn.setCellFactory(col -> (TableCell) new StatusCell());
                break;

            case FIT_STYLE:
                iColumn.setCellFactory(col -> (TableCell) new FitStyleCell());
                break;

            case UUID:
                iColumn.setCellFactory(col -> (TableCell) new UuidTableCell());
                break;

            case VALID_PH:
                iColumn.setCellFactory(col -> (TableCell) new RangeTableCell());
                break;

                // These columns have no renderers
            default:
                // Ids reaching here keep the column's existing cell factory.
                break;
        }
        return true;
    }
}
