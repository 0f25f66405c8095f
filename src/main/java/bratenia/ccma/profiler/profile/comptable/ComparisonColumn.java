/*
 * Defines the comparison table's columns. Each constant gives a header title, an optional unit
 * suffix, an optional header icon, a key, and sort, width and resize settings. The text columns
 * have a minimum of 2.5 scaled units, a preferred width of -1 and a per-column maximum. The icon
 * columns use 3.3 scaled units for minimum, preferred and maximum, so their width is fixed; COLOR
 * is the only icon column marked resizable. The constructor checks its arguments and derives the
 * display title and the stored preferred width.
 */
package bratenia.ccma.profiler.profile.comptable;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

public enum ComparisonColumn implements ColumnSpec
{
    /**
     * Preferred width -1 is below the minimum, so the constructor stores 9999999 instead.
     */
    CONCENTRATION(cmpTableConcColumnHeaderText$,
                  null,
                  null,
                  "conc",
                  true,
                  UiScale.scale(2.5f),
                  -1f,
                  UiScale.scale(12.5f),
                  true,
                  true),

    /**
     * The only constant with a unit title, so its display title reads "title (unit)".
     */
    AREA(cmpTableAreaColumnHeaderText$,
         cmpTableAreaColumnHeaderUnitText$,
         null,
         "area",
         true,
         UiScale.scale(2.5f),
         -1f,
         UiScale.scale(8.5f),
         true,
         true),

    MAXIMUM_CONC(cmpTableMaxConcHeaderText$,
                 null,
                 null,
                 "pconc",
                 true,
                 UiScale.scale(2.5f),
                 -1f,
                 UiScale.scale(11f),
                 true,
                 true),

    /**
     * Minimum, preferred and maximum are all 3.3 scaled units, giving a fixed, unsortable,
     * non-resizable icon column.
     */
    PINNED(cmpTablePinnedHeaderText$,
           null,
           "/graphics/icons/profiler/comptable/14x14/pinned.header.png",
           "pinned",
           false,
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           false,
           true),

    LOCKED(cmpTableLockedHeaderText$,
           null,
           "/graphics/icons/profiler/comptable/14x14/locked.header.png",
           "locked",
           false,
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           false,
           true),

    PEAKANNOTATED(cmpTablePeakAnnotatedHeaderText$,
           null,
           "/graphics/icons/profiler/comptable/14x14/peakannotated.header.png",
           "peakannotated",
           false,
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           false,
           true),

    STARRED(cmpTableStarredHeaderText$,
           null,
           "/graphics/icons/profiler/comptable/14x14/starred.header.png",
           "starred",
           false,
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           UiScale.scale(3.3),
           false,
           true),

    /**
     * Same fixed width as the other icon columns but marked resizable.
     */
    COLOR(cmpTableColorHeaderText$,
          null,
          "/graphics/icons/profiler/comptable/14x14/color.header.png",
          "color",
          false,
          UiScale.scale(3.3),
          UiScale.scale(3.3),
          UiScale.scale(3.3),
          true,
          true),

    TRANSFORMED(cmpTableTransformedHeaderText$,
                null,
                null,
                "xfrmd",
                true,
                UiScale.scale(2.5f),
                -1f,
                UiScale.scale(12.5f),
                true,
                true),

    MATCHED(cmpTableMatchedHeaderText$,
            null,
            null,
            "match",
            true,
            UiScale.scale(2.5f),
            -1,
            UiScale.scale(10.5f),
            true,
            true),

    MATCHFACTOR(cmpTableMatchFactorHeaderText$,
                null,
                null,
                "matchfactor",
                true,
                UiScale.scale(2.5f),
                -1,
                UiScale.scale(10.5f),
                true,
                true),

    SNR(cmpTableSNRHeaderText$,
        null,
        null,
        "snr",
        true,
        UiScale.scale(2.5f),
        -1,
        UiScale.scale(10.5f),
        true,
        true),

    AUTOFIT(cmpTableAutofitHeaderText$,
            null,
            null,
            "afit",
            true,
            UiScale.scale(2.5f),
            -1,
            UiScale.scale(10.5f),
            true,
            true);

    /**
     * Header text without units, returned by getTitle(false).
     */
    private final String title;

    /**
     * The title with the unit suffix appended in brackets, or the bare title when there is no
     * unit.
     */
    private final String displayTitle;

    private final String iconPath;

    private final boolean sortable;

    private final double minWidth;

    private final double prefWidth;

    /**
     * Short identifier returned by getKey.
     */
    private final String key;

    private final double maxWidth;

    private final boolean resizable;

    /**
     * Stored from the constructor and not read by any getter.
     */
    private final boolean visible;

    private ComparisonColumn(String title, String unitsTitle, String iconPath, String key, boolean sortable, double minWidth,
            double prefWidth, double maxWidth, boolean resizable, boolean visible)
    {
        // Runs while the enum class initializes, so a bad constant fails the class load; a
        // negative preferred width is allowed.
        if ((minWidth < 0) || title == null || key == null || maxWidth < 0)
        {
            throw new IllegalArgumentException();
        }

        this.title = title;
        // A blank or missing unit title leaves the bare title; otherwise "T" with unit "U" becomes
        // "T (U)".
        this.displayTitle = StringUtils2.isBlank(unitsTitle) ? title : title + " (" + unitsTitle + ")";
        this.iconPath = iconPath;
        this.key = key;
        this.sortable = sortable;
        this.minWidth = minWidth;
        // A preferred width below the minimum becomes 9999999 (-1 against 2.5 scaled), while one
        // equal to the minimum is kept, as for the 3.3 columns.
        this.prefWidth = prefWidth < minWidth ? 9999999 : prefWidth;
        this.maxWidth = maxWidth;
        this.resizable = resizable;
        this.visible = visible;
    }

    @Override
    public String getTitle(boolean includeUnits)
    {
        // true returns the title with units, false the bare title.
        return includeUnits ? displayTitle : title;
    }

    @Override
    public String getIconPath()
    {
        return iconPath;
    }

    @Override
    public boolean isSortable()
    {
        return sortable;
    }

    @Override
    public double getMinWidth()
    {
        return minWidth;
    }

    @Override
    public double getPrefWidth()
    {
        return prefWidth;
    }

    @Override
    public double getMaxWidth()
    {
        return maxWidth;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public boolean isResizable()
    {
        return resizable;
    }
}
