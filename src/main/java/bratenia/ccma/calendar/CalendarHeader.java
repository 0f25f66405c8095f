package bratenia.ccma.calendar;

import com.google.common.base.Preconditions;

import java.util.Calendar;

import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

/**
 * The header of a {@link CalendarView}: buttons to the previous and the next period and, between
 * them, the title of the period shown, which zooms out to the next wider view when clicked.
 */
final class CalendarHeader extends BorderPane {

    private final CalendarView calendar;

    CalendarHeader(CalendarView calendar) {
        Preconditions.checkNotNull(calendar);
        this.calendar = calendar;
        getStyleClass().add("calendar-header");

        Button previous = new Button("\u25c0");
        previous.getStyleClass().add("calendar-previous");
        previous.setOnAction(event -> step(-1));

        Button next = new Button("\u25b6");
        next.getStyleClass().add("calendar-next");
        next.setOnAction(event -> step(1));

        Button title = new Button();
        title.getStyleClass().add("calendar-title");
        title.textProperty().bind(calendar.title);
        title.setMaxWidth(Double.MAX_VALUE);
        // The decade view is the widest one.
        title.disableProperty().bind(calendar.viewMode.isEqualTo(0));
        // Moves one mode wider: 2 (month) to 1 (year) to 0 (decade). The disable binding above
        // stops it from going below 0.
        title.setOnAction(event -> calendar.viewMode.set(calendar.viewMode.get() - 1));

        setLeft(previous);
        setCenter(title);
        setRight(next);
    }

    /**
     * Moves the calendar one period on: a month, a year or a decade, after the view shown.
     */
    private void step(int direction) {
        Calendar date = calendar.getCalendar();
        // Mode 2 steps by a month and mode 1 by a year. Any other mode steps by 10 years, so
        // "next" in the decade view moves a whole decade.
        switch (calendar.viewMode.get()) {
            case 2:
                date.add(Calendar.MONTH, direction);
                break;
            case 1:
                date.add(Calendar.YEAR, direction);
                break;
            default:
                date.add(Calendar.YEAR, 10 * direction);
                break;
        }
        // The new date is published only through currentDate, which CalendarPage listens to in
        // order to slide.
        calendar.currentDate.set(date.getTime());
    }
}
