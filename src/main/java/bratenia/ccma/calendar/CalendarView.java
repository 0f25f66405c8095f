/*
 * Builds a calendar popup as a vertical stack of a header, the page switcher and, when any actions
 * are given, a footer with one link-styled button per action. The header and switcher receive this
 * view and share its package-level properties. The constructor sets viewMode and the current date
 * before creating the switcher, so the switcher starts in a state that matches them.
 */
package bratenia.ccma.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.binding.UniqueObjectProperty;

import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * For rendering a calendar UI
 */


public final class CalendarView extends VBox {
    /**
     * Read once when the class loads and shared by every instance.
     */
    private static final Locale locale = Locale.getDefault();
    private final Calendar calendar;
    /**
     * Used by CalendarSwitcher as a count of running slide animations; it starts at 0.
     */
    final IntegerProperty selectedDate = new SimpleIntegerProperty(0);
    final ObjectProperty<Date> displayDate = new UniqueObjectProperty<>();
    final ObjectProperty<Date> currentDate = new UniqueObjectProperty<>();
    /**
     * Modes 0 to 2 are the levels CalendarSwitcher moves between; 2 shows the month page.
     */
    final IntegerProperty viewMode = new SimpleIntegerProperty();
    final StringProperty title = new SimpleStringProperty();

    public CalendarView(Action... actions) {
        calendar = Calendar.getInstance(locale);
        getStyleClass().addAll("context-menu", "calendar");
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which caps the width at the
        // preferred width.
        this.setMaxWidth(Double.NEGATIVE_INFINITY);
        viewMode.set(2);
        // Registered before the date is set, so the first Date also reaches the Calendar.
        currentDate.addListener((InvalidationListener) observable -> calendar.setTime(currentDate.get()));
        currentDate.set(new Date());
        CalendarSwitcher switcher = new CalendarSwitcher(this);
        VBox.setVgrow(switcher, Priority.ALWAYS);
        CalendarHeader header = new CalendarHeader(this);
        final HBox hBox = new HBox();
        hBox.getStyleClass().add("calendar-footer");
        for (Action action : actions) {
            Button button = new LinkButton();
            button.getStyleClass().add("calendar-link-button");
            action.bindButton(button);
            hBox.getChildren().add(button);
        }

        hBox.setAlignment(Pos.CENTER);
        getChildren().addAll(header, switcher);
        // With no actions, no footer is added.
        if (!hBox.getChildren().isEmpty()) {
            getChildren().add(hBox);
        }
    }

    public final ObjectProperty<Date> dateProperty() {
        return displayDate;
    }

    public final void setOnAction(EventHandler<ActionEvent> eventHandler) {
        setEventHandler(ActionEvent.ACTION, eventHandler);
    }

    final Locale getLocale() {
        return locale;
    }

    final Calendar getCalendar() {
        // Returns a copy, so callers can change it without moving this view's own Calendar.
        return (Calendar) this.calendar.clone();
    }

    /**
     * The "hyperlink" style class gives footer buttons a link appearance.
     */
    static class LinkButton extends Button {
        public LinkButton() {
            getStyleClass().add("hyperlink");
        }
    }
}
