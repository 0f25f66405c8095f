package bratenia.ccma.calendar;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

/**
 * One page of a {@link CalendarView}: a grid of buttons for the days of a month, the months of a
 * year or the years of a decade. A page shows the period around a given date and names it in its
 * title.
 */
abstract class CalendarPageBase extends GridPane {

    protected final CalendarView calendar;

    private final ReadOnlyStringWrapper title = new ReadOnlyStringWrapper();

    /**
     * A private clone of the date the page is centred on, so changes to the caller's calendar do
     * not move the page.
     */
    private Calendar shown;

    CalendarPageBase(CalendarView calendar) {
        Preconditions.checkNotNull(calendar);
        this.calendar = calendar;
        getStyleClass().add("calendar-page");
        // The selection changes the highlighted cell of the page.
        calendar.displayDate.addListener(observable -> rebuild());
        // This calls build() from the base constructor, before any subclass field is initialised,
        // so build() must rely only on static constants and the calendar.
        show(calendar.getCalendar());
    }

    final ReadOnlyStringProperty titleProperty() {
        return title.getReadOnlyProperty();
    }

    /**
     * Shows the period around the given date.
     */
    final void show(Calendar date) {
        this.shown = (Calendar) date.clone();
        rebuild();
    }

    private void rebuild() {
        // Cleared first, because build() adds its cells with add() and would otherwise stack them
        // over the old grid.
        getChildren().clear();
        // Each rebuild gets a fresh clone because build() may move the date, and shown must stay
        // put for the next rebuild.
        title.set(build((Calendar) shown.clone()));
    }

    /**
     * Fills the grid with the cells of the period around the date.
     *
     * @param date a date in the period, free to be changed
     * @return the title of the period
     */
    protected abstract String build(Calendar date);

    /**
     * A cell button that runs the action when clicked.
     */
    protected final Button createCell(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("calendar-cell");
        // An unbounded max width lets each cell stretch to fill its grid column.
        button.setMaxWidth(Double.MAX_VALUE);
        button.setFocusTraversable(false);
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * Moves the calendar to the date and shows it at the given view mode.
     */
    protected final void zoomTo(Date date, int viewMode) {
        // The date is set before the view mode, so it is already in place when the view mode
        // changes.
        calendar.currentDate.set(date);
        calendar.viewMode.set(viewMode);
    }

    /**
     * Selects the date and tells the calendar's action handler.
     */
    protected final void select(Date date) {
        calendar.currentDate.set(date);
        calendar.displayDate.set(date);
        calendar.fireEvent(new ActionEvent(calendar, calendar));
    }

    /**
     * Whether the two dates share the given calendar fields.
     */
    protected static boolean same(Calendar date, Date other, int... fields) {
        if (other == null) {
            return false;
        }
        // The clone keeps the time zone and week rules of date, so the fields of both dates are
        // read under the same rules.
        Calendar second = (Calendar) date.clone();
        second.setTime(other);
        for (int field : fields) {
            if (date.get(field) != second.get(field)) {
                return false;
            }
        }
        return true;
    }
}
