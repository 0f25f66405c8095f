/*
 * Fills a year page with twelve month cells in rows of four; a click opens that month at view mode
 * 2.
 */
package bratenia.ccma.calendar;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Button;

/**
 * The page with the twelve months of a year; a month opens its {@link MonthPage}.
 */
final class YearPage extends CalendarPageBase {

    private static final int COLUMNS = 4;

    YearPage(CalendarView calendar) {
        super(calendar);
    }

    @Override
    protected String build(Calendar date) {
        final String title = Integer.toString(date.get(Calendar.YEAR));
        final String[] monthNames = new DateFormatSymbols(calendar.getLocale()).getShortMonths();
        // The day is set to 1 first, so a shown date of 31 January cannot roll over into March
        // when the month is set to February.
        date.set(Calendar.DAY_OF_MONTH, 1);
        for (int month = 0; month < 12; month++) {
            date.set(Calendar.MONTH, month);
            final Date first = date.getTime();
            Button cell = createCell(monthNames[month], () -> zoomTo(first, 2));
            // A month is selected when both its year and its month match the selected date.
            if (same(date, calendar.displayDate.get(), Calendar.YEAR, Calendar.MONTH)) {
                cell.getStyleClass().add("calendar-selected");
            }
            add(cell, month % COLUMNS, month / COLUMNS);
        }
        return title;
    }
}
