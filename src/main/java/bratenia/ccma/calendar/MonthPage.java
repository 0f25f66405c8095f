/*
 * Fills a month page with a header row of weekday names and six weeks of day cells. The cells
 * start on the first weekday of the week that holds the month's first day. Each cell is styled as
 * another month, today or the selection, and a click selects that day.
 */
package bratenia.ccma.calendar;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * The page with the days of a month, six weeks from the week holding its first day.
 */
final class MonthPage extends CalendarPageBase {

    private static final int WEEKS = 6;

    MonthPage(CalendarView calendar) {
        super(calendar);
    }

    @Override
    protected String build(Calendar date) {
        // The title is taken before the loops below move the date away from the shown month.
        final String title = new SimpleDateFormat("MMMM yyyy", calendar.getLocale()).format(date.getTime());
        // The month is kept so that days of the neighbouring months can be told apart as the date
        // advances.
        final int month = date.get(Calendar.MONTH);
        final String[] dayNames = new DateFormatSymbols(calendar.getLocale()).getShortWeekdays();
        final int firstDay = date.getFirstDayOfWeek();
        for (int column = 0; column < 7; column++) {
            // Short weekday names start at index 1 (Sunday). With weeks starting on Monday (2),
            // column 0 gives (1 % 7) + 1 = 2 and column 6 gives (7 % 7) + 1 = 1.
            Label name = new Label(dayNames[(firstDay - 1 + column) % 7 + 1]);
            name.getStyleClass().add("calendar-weekday");
            add(name, column, 0);
        }

        // If the first is a Wednesday (4) and weeks start on Monday (2), the step goes back (4 - 2
        // + 7) % 7 = 2 days; a Sunday first (1) goes back 6.
        date.set(Calendar.DAY_OF_MONTH, 1);
        // Back to the first day of the week that holds the first of the month.
        date.add(Calendar.DAY_OF_MONTH, -((date.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
        final Calendar today = calendar.getCalendar();
        today.setTime(new Date());
        // Six weeks of seven days give 42 cells, which holds any month from any start weekday.
        for (int row = 1; row <= WEEKS; row++) {
            for (int column = 0; column < 7; column++) {
                // Each cell keeps its own Date because the shared calendar moves on after every
                // cell.
                final Date day = date.getTime();
                Button cell = createCell(Integer.toString(date.get(Calendar.DAY_OF_MONTH)), () -> select(day));
                if (date.get(Calendar.MONTH) != month) {
                    cell.getStyleClass().add("calendar-other-month");
                }
                if (same(date, today.getTime(), Calendar.YEAR, Calendar.DAY_OF_YEAR)) {
                    cell.getStyleClass().add("calendar-today");
                }
                if (same(date, calendar.displayDate.get(), Calendar.YEAR, Calendar.DAY_OF_YEAR)) {
                    cell.getStyleClass().add("calendar-selected");
                }
                add(cell, column, row);
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return title;
    }
}
