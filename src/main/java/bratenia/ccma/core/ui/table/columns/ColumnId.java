/*
 * Defines each column of the compound table as an enum constant and serves it through the
 * ColumnSpec getters. Each constant carries its header text, an optional unit text, a string key,
 * and minimum, preferred and maximum widths scaled from em through UiScale.scale. The constructor
 * builds the title with units and replaces a preferred width below the minimum with a large value.
 */
package bratenia.ccma.core.ui.table.columns;

import static bratenia.ccma.core.CommonMessages.*;

import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

/**
 * The columns of the compound tables that show a compound's own data.
 */
public enum ColumnId implements ColumnSpec {

    /**
     * Fixed at 3.3 em, with equal minimum, preferred and maximum width, and not resizable.
     */
    STATUS(cmpTableStatusColumnHeaderText$, null, "status", true, UiScale.scale(3.3), UiScale.scale(3.3), UiScale.scale(3.3), false),

    /**
     * The only column with its own preferred width, 16 em; every column below passes -1 and so
     * gets the large value from the constructor.
     */
    NAME(cmpTableNameColumnHeaderText$, null, "name", true, UiScale.scale(5), UiScale.scale(16), UiScale.scale(60), true),

    /**
     * One of two columns that pass a unit text, the other being MOL_WEIGHT; every other constant
     * passes null.
     */
    MAGNET_FREQ(cmpTableMagnetFreqHeaderText$, cmpTableMagnetFreqHeaderUnitText$, "freq", true, UiScale.scale(2.5), -1, UiScale.scale(10), true),

    MOL_FORUMLA(cmpTableMolFormulaHeaderText$, null, "formula", true, UiScale.scale(2.5), -1, UiScale.scale(20), true),

    MOL_WEIGHT(cmpTableMolWeightHeaderText$, cmpTableMolWeightHeaderUnitText$, "weight", true, UiScale.scale(2.5), -1, UiScale.scale(12), true),

    CCID(cmpTableCCIDHeaderText$, null, "ccid", true, UiScale.scale(2.5), -1, UiScale.scale(12), true),

    CLUSTERS(cmpTableClustersHeaderText$, null, "clusters", true, UiScale.scale(2.5), -1, UiScale.scale(8), true),

    PULSE_SEQ(cmpTablePulseSeqHeaderText$, null, "pseq", true, UiScale.scale(2.5), -1, UiScale.scale(12), true),

    FIT_STYLE(cmpTableFitStyleHeaderText$, null, "fitstyle", true, UiScale.scale(2.5), -1, UiScale.scale(10), true),

    VALID_PH(cmpTableValidPHHeaderText$, null, "optph", true, UiScale.scale(2.5), -1, UiScale.scale(10), true),

    AUTHOR(cmpTableAuthorHeaderText$, null, "author", true, UiScale.scale(2.5), -1, UiScale.scale(20), true),

    COMMENT(cmpTableCommentHeaderText$, null, "comment", true, UiScale.scale(2.5), -1, UiScale.scale(40), true),

    MODIFIED(cmpTableModifiedHeaderText$, null, "modified", true, UiScale.scale(2.5), -1, UiScale.scale(14), true),

    UUID(cmpTableUUIDHeaderText$, null, "uuid", true, UiScale.scale(2.5), -1, UiScale.scale(24), true);

    private final String title;

    /**
     * Title with the unit text appended, or the title itself when there is none; served when
     * getTitle is asked for units.
     */
    private final String displayTitle;

    /**
     * Short string that identifies the column, returned by getKey.
     */
    private final String key;

    private final boolean sortable;

    private final double minWidth;

    private final double prefWidth;

    private final double maxWidth;

    private final boolean resizable;

    private ColumnId(String title, String unitsTitle, String key, boolean sortable, double minWidth,
            double prefWidth, double maxWidth, boolean resizable) {
        this.title = title;
        // As for the comparison columns, units are appended in parentheses when there are any.
        this.displayTitle = StringUtils2.isBlank(unitsTitle) ? title : title + " (" + unitsTitle + ")";
        this.key = key;
        this.sortable = sortable;
        this.minWidth = minWidth;
        // A negative preferred width lets the column take the room it gets.
        this.prefWidth = prefWidth < minWidth ? 9999999 : prefWidth;
        this.maxWidth = maxWidth;
        this.resizable = resizable;
    }

    @Override
    public String getTitle(boolean includeUnits) {
        return includeUnits ? displayTitle : title;
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public double getMinWidth() {
        return minWidth;
    }

    @Override
    public double getPrefWidth() {
        return prefWidth;
    }

    @Override
    public double getMaxWidth() {
        return maxWidth;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isResizable() {
        return resizable;
    }
}
