package bratenia.ccma.app.ui.table.columns;

import java.util.Comparator;

/**
 * Describes one column of a compound table: its header, its preference key and its sizing. A
 * table keeps the spec of each column as the column's user data.
 */
public interface ColumnSpec {

    /**
     * The header text, with the units appended when asked for and the column has any.
     */
    String getTitle(boolean includeUnits);

    /**
     * The resource path of the header icon, or null if the header shows its title.
     */
    String getIconPath();

    boolean isSortable();

    double getMinWidth();

    double getPrefWidth();

    double getMaxWidth();

    /**
     * The key that identifies the column in stored preferences.
     */
    String getKey();

    boolean isResizable();

    /**
     * Orders column specs by their title, as a column chooser lists them.
     */
    final class Ordering implements Comparator<ColumnSpec> {

        @Override
        public int compare(ColumnSpec spec1, ColumnSpec spec2) {
            // Titles are compared without case and without units; the key, compared with case,
            // breaks ties so that two columns with the same title still get a fixed order.
            int result = spec1.getTitle(false).compareToIgnoreCase(spec2.getTitle(false));
            return result != 0 ? result : spec1.getKey().compareTo(spec2.getKey());
        }
    }
}
