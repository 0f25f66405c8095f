/*
 * Shows one of three stacked calendar pages and animates between them whenever the owning view's
 * viewMode changes, rebinding the view's title to whichever page is now in front. The constructor
 * stacks the three pages with only the bottom one visible, and a listener on viewMode picks which
 * page slides and which title to bind. slidePage runs the slide and fade together and uses the
 * view's selectedDate as a count of slides still running, removing the clip once that count
 * returns to zero.
 */
package bratenia.ccma.calendar;

import com.google.common.base.Preconditions;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Animates the viewing by sliding the top view down
 */
final class CalendarSwitcher extends StackPane {
    /**
     * Owning view whose viewMode, title and selectedDate properties this switcher reads and
     * writes.
     */
    private final CalendarView calendar;

    CalendarSwitcher(CalendarView calendar) {
        Preconditions.checkNotNull(calendar);
        this.calendar = calendar;
        CalendarPageBase monthPage = new MonthPage(calendar);
        YearPage yearPage = new YearPage(calendar);
        DecadePage decadePage1 = new DecadePage(calendar);

        // Each CalendarPage is given two separate instances of the same page type.
        CalendarPage dayView = new CalendarPage(yearPage, new YearPage(calendar));
        CalendarPage monthView = new CalendarPage(decadePage1, new DecadePage(calendar));
        CalendarPage yearView = new CalendarPage(monthPage, new MonthPage(calendar));
        // Later children draw on top, so yearView sits at the bottom and monthView covers both
        // others when visible.
        getChildren().addAll(yearView, dayView, monthView);
        calendar.title.bind(monthPage.titleProperty());
        // Only yearView shows at first, matching the viewMode of 2 that CalendarView sets before
        // building this switcher.
        dayView.setVisible(false);
        monthView.setVisible(false);
        calendar.viewMode.addListener((observable, olderState, newState) -> {
            calendar.title.unbind();
            // Only steps between neighbouring modes (0↔1, 1↔2) start a slide and rebind the title;
            // any other pair of modes leaves the title unbound.
            switch (olderState.intValue()) {
                case 0:
                    switch (newState.intValue()) {
                        case 1:
                            slidePage(monthView, false);
                            calendar.title.bind(yearPage.titleProperty());
                            break;
                    }
                    break;
                case 1:
                    switch (newState.intValue()) {
                        case 0:
                            slidePage(monthView, true);
                            calendar.title.bind(decadePage1.titleProperty());
                            break;
                        case 2:
                            slidePage(dayView, false);
                            monthPage.requestFocus();
                            calendar.title.bind(monthPage.titleProperty());
                            break;
                    }
                    break;
                case 2:
                    switch (newState.intValue()) {
                        case 1:
                            calendar.title.bind(yearPage.titleProperty());
                            slidePage(dayView, true);
                            break;
                    }
                    break;
            }
        });
    }

    /**
     * frontToRear true slides the page down from one switcher-height above into place while fading
     * it in; false slides it up out of view while fading out, then hides it.
     */
    private void slidePage(CalendarPage calendarPage, boolean frontToRear) {
        calendarPage.setVisible(true);
        // selectedDate counts slides in flight; for example, two overlapping slides raise it to 2,
        // and the clip stays until both finish and it falls back to 0.
        calendar.selectedDate.set(calendar.selectedDate.get() + 1);

        TranslateTransition slide = new TranslateTransition(Duration.seconds(0.5), calendarPage);
        FadeTransition fader = new FadeTransition(Duration.seconds(0.5), calendarPage);
        // Clip sized to the page, so the part that moves outside it during the slide is not drawn.
        setClip(new Rectangle(calendarPage.getBoundsInLocal().getWidth(), calendarPage.getBoundsInLocal().getHeight()));
        if (frontToRear) {
            slide.setFromY(-getBoundsInLocal().getHeight());
            slide.setToY(0d);
            fader.setToValue(1);
            fader.setFromValue(0);
        } else {
            slide.setToY(-getBoundsInLocal().getHeight());
            slide.setFromY(0d);
            fader.setToValue(0);
            fader.setFromValue(1);
        }

        final ParallelTransition sliderTransition = new ParallelTransition();
        sliderTransition.getChildren().add(slide);
        sliderTransition.getChildren().add(fader);
        sliderTransition.play();
        // Attaching the handler right after play() still catches the finish, because play()
        // returns at once and the transition ends on a later pulse.
        sliderTransition.setOnFinished(actionEvent -> {
            if (!frontToRear) {
                calendarPage.setVisible(false);
            }
            calendar.selectedDate.set(calendar.selectedDate.get() - 1);
            if (calendar.selectedDate.get() == 0) {
                setClip(null);
            }
        });
    }
}
