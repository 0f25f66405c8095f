package bratenia.ccma.calendar;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Date;

import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Holds a page of one view mode and a second page of the same kind. When the calendar moves to
 * another period, the second page shows the new period and slides in while the first slides out;
 * then the first page takes the new period and the second is hidden again.
 */
final class CalendarPage extends StackPane {

    private final CalendarPageBase front;

    private final CalendarPageBase back;

    /**
     * Front is added last so it is drawn on top. Back stays hidden until a slide needs it.
     */
    CalendarPage(CalendarPageBase front, CalendarPageBase back) {
        Preconditions.checkNotNull(front);
        Preconditions.checkNotNull(back);
        this.front = front;
        this.back = back;
        back.setVisible(false);
        getChildren().addAll(back, front);
        // The clip keeps sliding pages from drawing outside this pane. The listener below resizes
        // it with the layout bounds.
        setClip(new Rectangle());
        layoutBoundsProperty().addListener((observable, oldBounds, newBounds) -> {
            Rectangle clip = (Rectangle) getClip();
            clip.setWidth(newBounds.getWidth());
            clip.setHeight(newBounds.getHeight());
        });
        front.calendar.currentDate.addListener((observable, oldDate, newDate) -> slideTo(oldDate, newDate));
    }

    private void slideTo(Date oldDate, Date newDate) {
        final Calendar target = front.calendar.getCalendar();
        target.setTime(newDate);
        // No animation is run when the pane is hidden, not yet laid out (zero width) or has no
        // previous date; the front page just shows the new period.
        if (!isVisible() || getWidth() <= 0 || oldDate == null) {
            front.show(target);
            return;
        }
        final double width = getWidth();
        // An earlier date slides the other way. With a width of 300 and a later date, front moves
        // from 0 to -300 while back comes in from 300 to 0.
        final double direction = newDate.before(oldDate) ? -1 : 1;
        back.show(target);
        back.setVisible(true);

        TranslateTransition slideOut = new TranslateTransition(Duration.seconds(0.3), front);
        slideOut.setFromX(0);
        slideOut.setToX(-direction * width);
        TranslateTransition slideIn = new TranslateTransition(Duration.seconds(0.3), back);
        slideIn.setFromX(direction * width);
        slideIn.setToX(0);

        ParallelTransition transition = new ParallelTransition(slideOut, slideIn);
        // The front takes the new period and returns to x 0 while back still covers it, so hiding
        // back shows no jump. Back's leftover offset is reset by setFromX on the next slide.
        transition.setOnFinished(event -> {
            front.show(target);
            front.setTranslateX(0);
            back.setVisible(false);
        });
        transition.play();
    }
}
