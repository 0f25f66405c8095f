/*
 * Installs column comparators for tables whose columns carry a ComparisonColumn in their user
 * data, choosing one comparator per column kind and handing every other column to the parent
 * TableColumnSorter. Value columns get a PriorityComparator that wraps the column's existing
 * comparator, while colour, set and sign columns get the comparators from this package.
 */
package bratenia.ccma.g.a.a.sort;

import bratenia.ccma.ui.table.sort.PriorityComparator;
import bratenia.ccma.ui.table.sort.TableColumnSorter;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;

import javafx.scene.control.TableColumn;

public final class ColumnSorterSetter extends TableColumnSorter {

	/**
	 * This defines the TableColumn.comparator for columns identified by a ComparisonColumn
	 * in their user data; other columns are left to the default handling.
	 */
    @Override
	@SuppressWarnings("unchecked")
	public boolean applySortComparator(final TableColumn column) {
    	
    	final ComparisonColumn colId = 
    			column.getUserData() instanceof ComparisonColumn ?
    			(ComparisonColumn)column.getUserData() : null;
    	// Columns whose user data is not a ComparisonColumn, including null user data, use the
    	// parent class's handling and its return value.
    	if (colId == null) return super.applySortComparator(column);
    			
        switch (colId) {
        case CONCENTRATION:
            column.setComparator(new PriorityComparator<Double>(
            		-1.213494232421553E07, column.getComparator(), true));
            break;
        case MAXIMUM_CONC:
            column.setComparator(new PriorityComparator<Double>(
            		-1.213494232421553E07, column.getComparator(), true));
            break;
        case COLOR:
            column.setComparator(new ColorComparator());
            break;
        case MATCHED:
        case AUTOFIT:
            column.setComparator(new SetSizeComparator());
            break;
        case TRANSFORMED:
            column.setComparator(new IntegerSignComparator());
            break;
        case MATCHFACTOR:
            column.setComparator(new PriorityComparator<Double>(
             		-1.213494232421553E07, column.getComparator(), true));
            break;
        }
        
        // Returns true for every ComparisonColumn value, including any not listed in the switch,
        // which keep the comparator they already had.
        return true;
    }
}
