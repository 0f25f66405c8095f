/*
 * Combines two number fields into one range input with a minimum allowed length, optionally shown
 * in reversed order. The constructor turns the spec into a Double spec, gives it to both fields,
 * then checks the bounds and the minimum length. getStatus merges the two field statuses into one
 * RangeStatus, and getStatusText turns that into a message. The base class moves values in and out
 * through applyValue and getFieldValue, which treat an empty field as an end of the default range.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.core.ui.controls.rangefield.status.NumberStatus;
import bratenia.ccma.core.ui.controls.fields.validation.RangeStatus;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

/**
 * A range field for numbers.
 */
public class NumberRangeField extends RangeFieldBase {

    /**
     * Smallest length an entered range may have before getStatus reports TOO_SHORT; the
     * constructor rejects negative values.
     */
    private final double  minimumRange;
    /**
     * When true, setRange and getValueRange put the upper value in the first field and the lower
     * value in the second, and isInverted flips its test to match.
     */
    private final boolean reversed;

    /**
     * Specifies the bounds for a NumberRangeField
     *
     * @param spec A specification of the number range
     * @param minimumRange The minimum range of a valid range
     */
    public NumberRangeField(NumberRange spec, double minimumRange) {
        this(spec, minimumRange, false);
    }

    /**
     * Specifies the bounds for a NumberRangeField
     *
     * @param spec A specification of the number range
     * @param minimumRange The minimum range of a valid range
     * @param reversed if true allows the range to be reversed.
     */
    @SuppressWarnings("unchecked")
    public NumberRangeField(NumberRange spec, double minimumRange, boolean reversed) {
        // Assigned before setFields, because setFields applies the initial range through setRange,
        // which reads this flag.
        this.reversed = reversed;
        Preconditions.checkNotNull(spec);
        NumberRange finiteSpec = normalize(spec);

        // Both fields share the normalized spec, so getSpec reads it from the first field alone.
        // setFields also applies getCurrentRange, the whole spec range, as the starting value.
        setFields(new NumberField(finiteSpec), new NumberField(finiteSpec));
        this.minimumRange = minimumRange;
        DoubleRange bounds = getSpecRange();

        if (bounds.isInfinite() || minimumRange < 0) {
            throw new IllegalArgumentException("bad params recieved");
        }

        // For example, bounds 0 to 3 with a minimum range of 5 could never hold a valid range, so
        // construction fails here.
        if (bounds.length() < minimumRange) {
            throw new IllegalArgumentException("bounding range cannot be smaller than the minimum range length");
        }

    }

    public final DoubleRange getSpecRange() {
        return new DoubleRange(getSpec().getMin().doubleValue(), getSpec().getMax().doubleValue());
    }

    /**
     * When both fields are valid, the result is NULL if both are empty and HALF_FILLED if only one
     * is empty and nulls are allowed; otherwise the length is checked. If either field is invalid,
     * the first field's problem wins over the second's. TOO_LOW and TOO_HIGH carry over, and any
     * other failure becomes INVALID.
     */
    @Override
    public final ValidationResult getStatus() {
        RangeStatus out = RangeStatus.VALID;

        ValidationResult firstStatus = ((NumberField) (getFirstField())).getStatus();
        ValidationResult secondStatus = ((NumberField) (getSecondField())).getStatus();

        if (firstStatus.isValid() && secondStatus.isValid()) {

            if (firstStatus == NumberStatus.NULL && secondStatus == NumberStatus.NULL) {
                out = RangeStatus.NULL;
            } else if (isHalfFilled()) {
                out = RangeStatus.HALF_FILLED;
            } else {

                int maxFraction = getSpec().getMaxFractionDigits();
                // delta allows one step of the smallest shown fraction: 0.01 with two fraction
                // digits, 0 with zero or fewer. For example, with one fraction digit, a minimum
                // range of 5 and entries 1 and 5.5, 4.5 + 0.1 is under 5, so the status is
                // TOO_SHORT.
                double delta = maxFraction <= 0 ? 0 : Math.pow(10, -maxFraction);

                double start = ((NumberField) (getFirstField())).getValue().doubleValue();
                double end = ((NumberField) (getSecondField())).getValue().doubleValue();

                double enteredLength = new DoubleRange(start, end).length();

                if (enteredLength + delta < minimumRange) {
                    out = RangeStatus.TOO_SHORT;
                }

            }

        } else if (!firstStatus.isValid()) {
            if (firstStatus == NumberStatus.TOO_LOW) {
                out = RangeStatus.TOO_LOW;
            } else if (firstStatus == NumberStatus.TOO_HIGH) {
                out = RangeStatus.TOO_HIGH;
            } else {
                out = RangeStatus.INVALID;
            }
        } else if (!secondStatus.isValid()) {
            if (secondStatus == NumberStatus.TOO_LOW) {
                out = RangeStatus.TOO_LOW;
            } else if (secondStatus == NumberStatus.TOO_HIGH) {
                out = RangeStatus.TOO_HIGH;
            } else {
                out = RangeStatus.INVALID;
            }
        }

        return out;
    }

    /**
     * Unlike NumberField.formatStatus, bounds keep their trailing zeros, and the minimum length is
     * formatted too for TOO_SHORT. In single-line mode, every invalid, out-of-bounds or
     * half-filled state shares the message naming both bounds. A status that yields no text throws
     * IllegalStateException.
     */
    public String getStatusText(boolean isSingleLine) {
        ValidationResult status = getStatus();
        NumberRange spec = getSpec();
        int minFrac = spec.getMinFractionDigits();
        int maxFrac = spec.getMaxFractionDigits();
        double rangeMin = minimumRange;

        assert minFrac <= maxFrac;
        assert status != null;

        NumberFormat format = spec.createFormat();
        Class<? extends Number> type = spec.getType();
        if (type == Float.class || type == Double.class) {
            format.setMinimumFractionDigits(minFrac);
            format.setMaximumFractionDigits(maxFrac);
        }

        String min = format.format(spec.getMin());
        String max = format.format(spec.getMax());
        String rnge = format.format(rangeMin);

        String out = null;

        if (status instanceof RangeStatus) {
            if (isSingleLine) {
                switch ((RangeStatus) status) {
                    case INVALID:
                    case TOO_HIGH:
                    case TOO_LOW:
                    case HALF_FILLED:
                        out = CommonMessages.printf(CommonMessages.nrangeFieldInvalidStatusText$, min, max);
                        break;
                    case TOO_SHORT:
                        out = CommonMessages.printf(CommonMessages.nrangeFieldTooSmallStatusText$, rnge);
                        break;
                    case NULL:
                        out = "";
                        break;
                    case VALID:
                        out = "";
                        break;
                    default:
                        break;
                }
            } else {
                switch ((RangeStatus) status) {
                    case INVALID:
                        out = CommonMessages.numFieldNotNumberStatusText$;
                        break;
                    case TOO_HIGH:
                        out = CommonMessages.printf(CommonMessages.numFieldTooHighStatusText$, max);
                        break;
                    case TOO_LOW:
                        out = CommonMessages.printf(CommonMessages.numFieldTooLowStatusText$, min);
                        break;
                    case HALF_FILLED:
                        out = CommonMessages.nrangeFieldHalfFilledStatusText$;
                        break;
                    case TOO_SHORT:
                        out = CommonMessages.printf(CommonMessages.nrangeFieldTooSmallStatusText$, rnge);
                        break;
                    case NULL:
                        out = "";
                        break;
                    case VALID:
                        out = "";
                        break;
                    default:
                        break;
                }
            }
        }

        if (out == null) {
            throw new IllegalStateException();
        }

        return out;
    }

    /**
     * Requires a valid or half-filled range. When null is allowed, an empty field is replaced by
     * the matching end of getDefaultRange, with the ends swapped in reversed mode, so the result
     * always has two numbers.
     */
    protected DoubleRange getValueRange() {
        Preconditions.checkState(isValid() || isHalfFilled());
        Number min = ((NumberField) (getFirstField())).getValue();
        Number max = ((NumberField) (getSecondField())).getValue();

        if (nullAllowedProperty().get()) {
            if (min == null) {
                min = reversed ? getDefaultRange().upperValue() : getDefaultRange().lowerValue();
            }
            if (max == null) {
                max = reversed ? getDefaultRange().lowerValue() : getDefaultRange().upperValue();
            }
        }
        return new DoubleRange(min.doubleValue(), max.doubleValue());
    }

    protected final NumberRange getSpec() {
        return ((NumberField) (getFirstField())).modelProperty().get();
    }

    @Override
    protected boolean isInverted() {
        // An invalid or fully empty range never counts as inverted.
        if (isValid() == false || getStatus() == RangeStatus.NULL) {
            return false;
        }
        if (reversed) {
            return ((NumberField) (getFirstField())).getValue().doubleValue() < ((NumberField) (getSecondField())).getValue().doubleValue();
        } else {
            return ((NumberField) (getFirstField())).getValue().doubleValue() > ((NumberField) (getSecondField())).getValue().doubleValue();
        }
    }

    /**
     * Sets the range shown by the fields.
     *
     * @see #setValue
     */
    public final void setRange(DoubleRange r) {
        setValue(r);
    }

    protected DoubleRange getBounds() {
        return getSpecRange();
    }

    /**
     * Serves both as the null value for the base class and as the range whose ends mean an empty
     * field in setRange and getValueRange.
     */
    protected DoubleRange getDefaultRange() {
        return DoubleRange.INFINITE;
    }

    protected void setRange(DoubleRange r, boolean focusOn1) {

        // Values equal to the default range's ends are written as null, so those fields show
        // empty. Unreversed and unfocused puts the lower value first. Either reversed or focusOn1
        // alone puts the upper value first, and both together put the lower value first again.
        Double min = r.lowerValue();
        Double max = r.upperValue();
        if (min.equals(getDefaultRange().lowerValue())) min = null;
        if (max.equals(getDefaultRange().upperValue())) max = null;

        if (reversed) {
            ((NumberField) (getFirstField())).setValue(focusOn1 ? min : max);
            ((NumberField) (getSecondField())).setValue(focusOn1 ? max : min);
        } else {
            ((NumberField) (getFirstField())).setValue(focusOn1 ? max : min);
            ((NumberField) (getSecondField())).setValue(focusOn1 ? min : max);
        }

    }

    @SuppressWarnings("unchecked")
    private static NumberRange normalize(NumberRange input) {

        // Rebuilds a non-Double spec as a Double spec with the same bounds and fraction digits, so
        // both fields parse and compare as doubles, matching the DoubleRange values used here.
        if (input.getType() != Double.class) {
            input = NumberRange.ofDouble(input.getMin().doubleValue(), input.getMax().doubleValue(), input.getMinFractionDigits(), input.getMaxFractionDigits());
        }

        return input;
    }

    /**
     * The base class passes negated as true only while either field has focus and isInverted
     * holds, so an inverted entry keeps its order while the user is still typing.
     */
    @Override
    protected void applyValue(Range value, boolean negated) {
        setRange((DoubleRange) value, negated);
    }

    @Override
    protected Range getFieldValue() {
        return getValueRange();
    }

    @Override
    protected Range getNullValue() {
        return getDefaultRange();
    }

    @Override
    protected Range getCurrentRange() {
        // The full spec range is the value setFields assigns at the start.
        return getBounds();
    }

}
