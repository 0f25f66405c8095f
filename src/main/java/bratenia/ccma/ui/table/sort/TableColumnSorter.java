/*
 * Sets a sort comparator on a compound table column, chosen by the ColumnId in the column's user
 * data. Several cases wrap a base comparator in PriorityComparator so that an "unknown" value
 * sorts after real values in ascending order. The text cases share one CollationComparator.
 */
package bratenia.ccma.ui.table.sort;

import bratenia.ccma.experiment.Formula;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.core.ui.table.columns.ColumnId;

import java.util.Comparator;

import javafx.scene.control.TableColumn;

/**
 * Maps a table column's data type to a corresponding sorting comparator.
 */
public class TableColumnSorter
{
    /**
     * Created once when the class is initialised and shared by every column that sorts text,
     * including its cache of collation keys.
     */
    protected static final Comparator<String> textComparator = new CollationComparator();

    public void clear()
    {
    }

    /**
     * Assigns a comparator to a compound table column.
     * 
     * @param column <CODE>TableColumn</CODE> being sorted
     */
    public boolean applySortComparator(TableColumn<BaseCompound, ?> column)
    {
        // Without a ColumnId in the user data, the column is left unchanged and the method returns
        // false.
        ColumnId colId = column.getUserData() instanceof ColumnId
                ? (ColumnId) column.getUserData()
                : null;
        if (colId == null)
        {
            return false;
        }

        switch (colId)
        {
            case CCID:
                ((TableColumn) column).setComparator(new PriorityComparator<Long>(-1L, column.getComparator(), false));
                break;
            case STATUS:
                ((TableColumn) column).setComparator(new SortedSetComparator());
                break;
            case AUTHOR:
            case COMMENT:
            case NAME:
                ((TableColumn) column).setComparator(textComparator);
                break;
            case MOL_FORUMLA:
                ((TableColumn) column).setComparator(new PriorityComparator<String>(MetaCompound.UNKNOWN.getFormulaName(), textComparator, false));
                break;
            case MOL_WEIGHT:
                ((TableColumn) column).setComparator(new PriorityComparator<>(Formula.UNKNOWN_WEIGHT, column.getComparator(), false));
                break;
            case PULSE_SEQ:
                ((TableColumn) column).setComparator(new PriorityComparator<String>("", textComparator, false));
                break;
        }
        // Also returns true for ColumnId values that have no case here, which keep the comparator
        // they already had.
        return true;
    }

}
