/*
 * Provides a text field that holds a date as epoch milliseconds and has a calendar popup opened
 * from an icon on its right. Typed text passes through DateConverter, which parses it, moves it to
 * the start of its day and reports VALID, NULL or INVALID. Values are shown back in the month-name
 * pattern. While the popup is open, text changes update the calendar, an action event on the field
 * closes it, and picking a date writes the value and closes it. The calendar view exists only
 * between show and hide, so the Today button works only while the popup is open.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.calendar.CalendarView;
import bratenia.ccma.core.ui.controls.fields.status.FieldStatus;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.DateUtils;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.image.Image;
import javafx.stage.Popup;

public class DateField extends ValidatedTextField<Long> {

  private static final Image CALENDAR_ICON = ImageUtils.loadImage("/graphics/icons/common/16x16/calendar.png");
  /**
   * Used by DateConverter.format through its owner, and its pattern string doubles as the prompt
   * text.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
  private Popup popup = new CalendarPopup();
  /**
   * Non-null only while the popup is showing; hide resets it to null.
   */
  private CalendarView calendarView;

  /**
   * Created once and handed to every new CalendarView, so the same Action serves each opening of
   * the popup.
   */
  private final Action todayButton = ActionBuilder.builder()
      .text(CommonMessages.calViewTodayButtonTxt$)
      .onAction((ActionEvent e) -> onTodayClicked(e))
      .create();
  private final ObservableList<Action> calendarButtons = FXCollections.observableArrayList(todayButton);

  public DateField() {
    this(System.currentTimeMillis());
  }

  public DateField(long value) {
    super();
    // The initial value is installed before the prompt, tooltips and popup are set up.
    initialize(value);
    setPrefWidth(UiScale.scale(14.0));
    setPromptText(dateFormat.toPattern());
    setTooltip(new WrappingTooltip(CommonMessages.dateFieldToolTip$));
    setRightIcon(CALENDAR_ICON, new WrappingTooltip(CommonMessages.dateFieldCalToolTip$));
    setRightPopup(popup);
  }

  private class CalendarPopup extends Popup {

    final DateField owner = DateField.this;

    private CalendarPopup() {
      super();
      setAutoHide(true);
      setAutoFix(true);
      setHideOnEscape(true);
    }

    // Keeps the calendar in step with text typed into the field
    private ChangeListener<String> listener = (observable, oldValue, newValue) -> {
      // Runs on every text change and copies the field's current value, or null, into the open
      // calendar.
      owner.calendarView.dateProperty().set(owner.getValue() == null ? null : new Date(owner.getValue()));
    };

    /**
     * Any action event on the field, such as committing typed text, closes the popup.
     */
    @SuppressWarnings("unchecked")
    private ActionHandler handler = (event) -> hide();

    @Override
    protected void show() {
      // Commits pending text first so getValue reflects what was typed before the calendar is
      // seeded from it.
      owner.commit();
      // A fresh view is built on every opening with the current calendar buttons; hide discards
      // it.
      owner.calendarView = new CalendarView(owner.getCalendarButtons().toArray(new Action[0]));
      getContent().setAll(owner.calendarView);
      if (owner.getValue() != null) {
        owner.calendarView.dateProperty().set(new Date(owner.getValue()));
      }
      owner.textProperty().addListener(listener);
      owner.addEventHandler(ActionEvent.ACTION, handler);
      // Choosing a date writes its millisecond time into the field and then closes the popup.
      owner.calendarView.setOnAction(event -> {
        owner.setValue(owner.calendarView.dateProperty().get().getTime());
        hide();
      });
      super.show();
    }

    @Override
    public void hide() {
      // The listener and handler are removed before calendarView is cleared, because the listener
      // dereferences calendarView on each text change.
      owner.textProperty().removeListener(listener);
      owner.removeEventHandler(ActionEvent.ACTION, handler);
      if (owner.calendarView != null) {
        owner.calendarView.setOnAction(null);
        owner.calendarView = null;
      }
      super.hide();
      // Content is cleared after hiding; the next show installs a new view.
      getContent().clear();
    }
  }

  public final ObservableList<Action> getCalendarButtons() {
    return calendarButtons;
  }

  @Override
  public String getErrorMessage(boolean prefix) {
    return isTextValid() ? "" : CommonMessages.dateFieldInvalidStatusText$;
  }

  public static class DateConverter extends ValueConverter<Long> {

    public DateConverter() {
      super();
    }

    @Override
    public ConversionResult<Long> parse(String input) {
      Long value = null;
      FieldStatus status = FieldStatus.INVALID;
      // Blank text becomes NULL only when the owner allows null; otherwise it stays INVALID with
      // no value.
      if (StringUtils2.isBlank(input)) {
        if (getOwner().nullAllowedProperty().get()) {
          value = null;
          status = FieldStatus.NULL;
        }
      }
      else {
        try {
          // Any throwable from parsing leaves the result INVALID.
          value = DateUtils.parseTimeMillis(input.trim());
        } catch (Throwable ex) {
          value = null;
          status = FieldStatus.INVALID;
        }
      }

      if (value != null) {
        // Each parsed value is moved to the start of its day, so two texts naming the same day
        // give the same value.
        value = DateUtils.toStartOfDay(value);
        status = FieldStatus.VALID;
      }
      return new ConversionResult<Long>(value, status);
    }

    @Override
    public String format(Long arg) {
      if (arg != null) {
        Date date = new Date(arg.longValue());
        // Requires the owner to be a DateField; any other owner fails on this cast.
        return ((DateField) getOwner()).dateFormat.format(date);
      }
      return new String();
    }
  }

  @Override
  protected ValueConverter<Long> createConverter() {
    return new DateConverter();
  }

  protected Long getCurrentTime() {
    return System.currentTimeMillis();
  }

  @Override
  protected Object defaultValue() {
    // Returns the current instant, not the start of the day.
    return getCurrentTime();
  }

  private void onTodayClicked(ActionEvent event) {
    // Fails while the popup is closed, since hide sets calendarView to null.
    Preconditions.checkNotNull(calendarView);
    calendarView.dateProperty().set(new Date());
  }
}
