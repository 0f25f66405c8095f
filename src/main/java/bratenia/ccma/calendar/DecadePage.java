/*
 * Fills a decade page with twelve year cells in rows of four, from the year before the decade to
 * the year after it; a click opens that year at view mode 1.
 */
package bratenia.ccma.calendar;

import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Button;

/**
 * The page with the years of a decade and one year on either side; a year opens its
 * {@link YearPage}.
 */
final class DecadePage extends CalendarPageBase {

    private static final int COLUMNS = 4;

    DecadePage(CalendarView calendar) {
        super(calendar);
    }

    @Override
    protected String build(Calendar date) {
        // Rounds down to the decade: 2023 gives 2020, so cells run 2019 to 2030 and the title
        // reads 2020 - 2029.
        final int start = date.get(Calendar.YEAR) / 10 * 10;
        date.set(Calendar.DAY_OF_YEAR, 1);
        for (int index = 0; index < 12; index++) {
            date.set(Calendar.YEAR, start - 1 + index);
            final Date first = date.getTime();
            Button cell = createCell(Integer.toString(start - 1 + index), () -> zoomTo(first, 1));
            // The first and last cells fall outside the decade and share the neighbouring-period
            // style.
            if (index == 0 || index == 11) {
                cell.getStyleClass().add("calendar-other-month");
            }
            if (same(date, calendar.displayDate.get(), Calendar.YEAR)) {
                cell.getStyleClass().add("calendar-selected");
            }
            add(cell, index % COLUMNS, index / COLUMNS);
        }
        return start + " - " + (start + 9);
    }
}
