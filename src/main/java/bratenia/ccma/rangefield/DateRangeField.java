package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ui.controls.fields.status.FieldStatus;
import bratenia.ccma.core.ui.controls.fields.validation.RangeStatus;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.range.LongRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * The DateRangeField permits the users to enter a range of dates.
 * It uses two DateFields and does most of the work using the base class.
 */
public class DateRangeField extends RangeFieldBase {

  public DateRangeField() {
    super();

    setFields(new DateField(), new DateField());
  }

  /**
   * Returns the date range's current status, which reflects the validation
   * status of both the lower and upper date field.
   */
  @Override
  public final ValidationResult getStatus() {
    RangeStatus status = RangeStatus.VALID;
    ValidationResult lowerStatus = ((DateField) getFirstField()).getStatus();
    ValidationResult upperStatus = ((DateField) getSecondField()).getStatus();

    // Invalid in either field takes priority over the null and half-filled states.
    if (!lowerStatus.isValid() || !upperStatus.isValid()) {
      status = RangeStatus.INVALID;
    }
    else if (lowerStatus == FieldStatus.NULL && upperStatus == FieldStatus.NULL) {
      status = RangeStatus.NULL;
    }
    else if (isHalfFilled()) {
      status = RangeStatus.HALF_FILLED;
    }
    return status;
  }

  /**
   * Returns a message describing the field's current status, suitable for displaying
   * to the user.
   */
  public String statusText(boolean prefix) {
    String message = null;
    ValidationResult rawStatus = getStatus();
    if (rawStatus instanceof RangeStatus) {
      switch ((RangeStatus) rawStatus) {
        case INVALID:
          message = CommonMessages.dateFieldInvalidStatusText$;
          break;
        case HALF_FILLED:
          message = CommonMessages.drangeFieldHalfFilledStatusText$;
          break;
        case NULL:
          message = "";
          break;
        case VALID:
          message = "";
          break;
      }
    }

    assert message != null;
    return message;
  }

  /**
   * Computes the range formed by the underlying date fields. Provides a default (unbounded)
   * range if the lower or upper are null, and nulls are allowed in the range.
   *
   */
  protected LongRange computeRange() {
    // Callers must first confirm that both fields are valid, or that exactly one is filled.
    Preconditions.checkState(isValid() || isHalfFilled());
    Long lower = ((DateField) getFirstField()).getValue();
    Long upper = ((DateField) getSecondField()).getValue();
    // When null ranges are allowed, an empty end widens to the matching end of
    // LongRange.MAXIMUM_RANGE; otherwise a null end reaches LongRange as is.
    if (nullAllowedProperty().get()) {
      if (lower == null) {
        lower = getDefault().getLower();
      }
      if (upper == null) {
        upper = getDefault().getUpper();
      }
    }
    return new LongRange(lower, upper);
  }

  /*
   * Returns a one-day range starting at the first field's current time.
   */
  protected LongRange getDayRange() {
    // 86,400,000 ms; a fixed-length day that ignores daylight-saving shifts.
    long day = 24 * 60 * 60 * 1000L;
    long zero = ((DateField) getFirstField()).getCurrentTime();
    return new LongRange(zero, zero + day);
  }

  /*
   * Returns the bounding range of the field.
   */
  protected LongRange getDefault() {
    return LongRange.MAXIMUM_RANGE;
  }

  /*
   * Returns true when the lower date lies after the upper date.
   */
  @Override
  protected boolean isInverted() {
    // Without a non-null status check, unboxing an empty field's null value would throw.
    if (isValid() && getStatus() != RangeStatus.NULL) {
      return ((DateField) getFirstField()).getValue() > ((DateField) getSecondField()).getValue();
    }
    else {
      return false;
    }
  }

  /**
   * Sets the fields to a predefined range.
   *
   * @param range the range to set
   *
   * @param inverted whether the upper value goes into the first field and the lower value into the second
   */
  protected void setRange(LongRange range, boolean inverted) {
    Long lower = range.getLower();
    Long upper = range.getUpper();

    // Convert the default range to nulls if possible.
    if (lower.equals(getDefault().getLower())) {
      lower = null;
    }
    if (upper.equals(getDefault().getUpper())) {
      upper = null;
    }
    ((DateField) getFirstField()).setValue(inverted ? upper : lower);
    ((DateField) getSecondField()).setValue(inverted ? lower : upper);
  }

  /**
   * Sets the fields to a predefined range.
   *
   * @param range the range to set
   *
   * @param inverted whether the upper value goes into the first field and the lower value into the second
   */
  @Override
  protected void applyValue(Range range, boolean inverted) {
    setRange((LongRange) range, inverted);
  }

  /**
   * Returns the range formed by the two date fields.
   */
  @Override
  protected Range getFieldValue() {
    return computeRange();
  }

  /*
   * Returns the range to return when the range is in null state.
   */
  @Override
  protected Range getNullValue() {
    return getDefault();
  }

  /**
   * Returns the one-day range starting at the current time.
   */
  @Override
  protected Range getCurrentRange() {
    return getDayRange();
  }
}
