/*
 * Provides a text field for one number that parses input against a NumberRange model and explains
 * why input is rejected. The nested NumberConverter turns text into a value plus a NumberStatus.
 * It checks the parsed number against the model's type and bounds, then coerces it to that type.
 * getErrorMessage hands that status and the model to formatStatus to build the message text. When
 * no value is given, defaultValue falls back to the first finite bound of the model.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.core.ui.controls.rangefield.status.NumberStatus;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.StringUtils2;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * A number field that validates an allowed range
 */
public class NumberField extends NumberFieldBase<Number> {

    public NumberField(NumberRange spec) {
        this(spec, null);
    }

    public NumberField(NumberRange spec, Number value) {
        super(spec, value);
    }

    /** @see #setValue(Object) */
    public void setNumber(Number number) {
        setValue(number);
    }

    /** @see #getValue() */
    public Number getNumber() {
        return getValue();
    }

    @Override
    public String getErrorMessage(boolean isSingleLine) {
        ValidationResult status = getStatus();

        // Only a NumberStatus can be turned into a message; any other status type throws
        // IllegalStateException instead of returning text.
        if (status instanceof NumberStatus) {
            return formatStatus(((NumberStatus) status), modelProperty().get(), isSingleLine);
        }
        throw new IllegalStateException();

    }

    @Override
    protected ValueConverter<Number> createConverter() {
        return new NumberConverter();
    }

    /**
     * Picks the starting value: the minimum if finite, else the maximum if finite, else 0. For a
     * range from -Infinity to 10 this gives 10; for a fully unbounded range it gives 0, which then
     * lies inside the range.
     */
    protected Number firstFiniteBound() {
        Number min = modelProperty().get().getMin();
        Number max = modelProperty().get().getMax();

        if (Double.isFinite(min.doubleValue())) return min;
        if (Double.isFinite(max.doubleValue())) return max;

        return 0;
    }

    /**
     * Builds the user-facing text for a status, formatting the bounds with the spec's own
     * NumberFormat. Single-line mode folds TOO_HIGH and TOO_LOW into one message naming both
     * bounds. The multi-line form names only the bound that was crossed. NULL and VALID give an
     * empty string. The assertions run only when Java assertions are enabled.
     */
    public static String formatStatus(NumberStatus status, NumberRange spec, boolean isSingleLine) {
        int minFrac = spec.getMinFractionDigits();
        int maxFrac = spec.getMaxFractionDigits();

        assert minFrac <= maxFrac;
        assert status != null;

        NumberFormat format = spec.createFormat();
        Class<? extends Number> type = spec.getType();
        // Only floating types get the spec's fraction-digit limits; integral types keep whatever
        // digits createFormat sets.
        if (type == Float.class || type == Double.class) {
            format.setMinimumFractionDigits(minFrac);
            format.setMaximumFractionDigits(maxFrac);
        }

        // Trailing zeros are dropped after formatting, so a bound 2.5 printed as 2.500 under three
        // minimum fraction digits reads 2.5 in the message.
        String min = stripTrailingZeros(format.format(spec.getMin()));
        String max = stripTrailingZeros(format.format(spec.getMax()));

        String out = null;

        if (isSingleLine) {
            switch (status) {
                case INVALID:
                    out = CommonMessages.numFieldNotNumberStatusText$;
                    break;
                case TOO_HIGH:
                case TOO_LOW:
                    out = CommonMessages.printf(CommonMessages.numFieldInvalidStatusText$, min, max);
                    break;
                case NULL:
                case VALID:
                    out = "";
                    break;
                default:
                    assert false : "unrecognized status: " + status;
                    break;
            }
        } else {
            switch (status) {
                case INVALID:
                    out = CommonMessages.numFieldNotNumberStatusText$;
                    break;
                case TOO_HIGH:
                    out = CommonMessages.printf(CommonMessages.numFieldTooHighStatusText$, max);
                    break;
                case TOO_LOW:
                    out = CommonMessages.printf(CommonMessages.numFieldTooLowStatusText$, min);
                    break;
                case NULL:
                case VALID:
                    out = "";
                    break;
                default:
                    assert false : "unrecognized status: " + status;
                    break;
            }
        }

        return out;

    }

    /**
     * Trims the fractional part by cutting trailing '0', space and '.' characters after the first
     * '.', leaving the whole part untouched: 12.500 becomes 12.5 and 3.000 becomes 3. Text without
     * a '.' comes back unchanged, so a format using another decimal separator is not trimmed.
     */
    private static String stripTrailingZeros(String input) {
        String out = input;

        if (input.contains(".")) {
            int index = input.indexOf('.');

            String whole = input.substring(0, index);
            StringBuffer tail = new StringBuffer(input.substring(index));

            // The 'x' sentinel stands for an empty tail and ends the loop once everything after
            // the whole part is gone.
            char last = tail.length() == 0 ? 'x' : tail.charAt(tail.length() - 1);

            while (last == '0' || last == ' ' || last == '.') {
                tail.setLength(tail.length() - 1);
                last = tail.length() == 0 ? 'x' : tail.charAt(tail.length() - 1);
            }
            out = whole + tail.toString();
        }

        return out;
    }

    @Override
    protected Object defaultValue() {
        return firstFiniteBound();
    }

    /**
     * The converter we use to parse and format our number object
     */
    public static class NumberConverter extends NumberFieldBase.ModelAwareConverter<Number> {

        /**
         * Produces the value and status for typed text. Blank text maps to NULL when the owner
         * allows null; any other text goes through the shared format. A parsed number is then
         * checked against the model's bounds in the model's own type. The value survives only
         * while the status is valid and is finally coerced to the model type.
         */
        @Override
        public ValueConverter.ConversionResult<Number> parse(String text) {
            Number value = null;
            NumberStatus status = NumberStatus.INVALID;

            if (getOwner().nullAllowedProperty().get() && StringUtils2.isBlank(text)) {
                value = null;
                status = NumberStatus.NULL;
            } else {
                try {
                    value = (Number) getFormat().parseObject(text);
                    status = NumberStatus.VALID;
                } catch (ParseException e) {
                    // status stays INVALID
                }
            }

            // If we get a number we get the max and min and sort it out
            if (value != null) {
                // It is an Integer field
                if (getModel().getType() == Integer.class) {
                    // Bounds are compared as ints, so an entry of 3.7 is judged as 3.
                    int intVal = value.intValue();
                    if (intVal < getModel().getMin().intValue()) {
                        status = NumberStatus.TOO_LOW;
                    } else if (intVal > getModel().getMax().intValue()) {
                        status = NumberStatus.TOO_HIGH;
                    }
                    // The parsed value is checked against the int range, since intValue() wraps
                    // values outside it.
                    if (value.doubleValue() > Integer.MAX_VALUE) {
                        // This check overrides the bound comparison above. For example, 3e9 reads
                        // TOO_HIGH even when the max is Integer.MAX_VALUE, because intValue()
                        // would turn it into a value inside the bounds.
                        status = NumberStatus.TOO_HIGH;
                    } else if (value.doubleValue() < Integer.MIN_VALUE) {
                        status = NumberStatus.TOO_LOW;
                    }
                }
                // It is a long field
                else if (getModel().getType() == Long.class) {
                    long longVal = value.longValue();
                    if (longVal < getModel().getMin().longValue()) {
                        status = NumberStatus.TOO_LOW;
                    } else if (longVal > getModel().getMax().longValue()) {
                        status = NumberStatus.TOO_HIGH;
                    }
                    // A value outside the long range parses as a Double, which longValue() clamps.
                    if (value instanceof Double && value.doubleValue() >= Long.MAX_VALUE) {
                        // Uses >= because Long.MAX_VALUE converted to double rounds up to 2^63, so
                        // a Double equal to it already lies past the long range.
                        status = NumberStatus.TOO_HIGH;
                    } else if (value instanceof Double && value.doubleValue() <= Long.MIN_VALUE) {
                        status = NumberStatus.TOO_LOW;
                    }
                }
                // A float field
                else if (getModel().getType() == Float.class) {
                    // Non-finite input, such as a parsed double too large for a float, is reported
                    // as INVALID rather than out of range.
                    float floatVal = value.floatValue();
                    if (Float.isInfinite(floatVal) || Float.isNaN(floatVal)) {
                        status = NumberStatus.INVALID;
                    } else if (floatVal < getModel().getMin().floatValue()) {
                        status = NumberStatus.TOO_LOW;
                    } else if (floatVal > getModel().getMax().floatValue()) {
                        status = NumberStatus.TOO_HIGH;
                    }
                }
                // A double field
                else if (getModel().getType() == Double.class) {
                    double doubleVal = value.doubleValue();
                    if (Double.isInfinite(doubleVal) || Double.isNaN(doubleVal)) {
                        status = NumberStatus.INVALID;
                    } else if (doubleVal < getModel().getMin().doubleValue()) {
                        status = NumberStatus.TOO_LOW;
                    } else if (doubleVal > getModel().getMax().doubleValue()) {
                        status = NumberStatus.TOO_HIGH;
                    }
                }
                // value is valid only if status is valid.
                value = status.isValid() == true ? value : null;
            }

            // A null value, whether blank or rejected, passes through coercion unchanged.
            value = coerceToType(value);

            return new ValueConverter.ConversionResult<>(value, status);
        }

        @Override
        public String format(Number newValue) {
            // Null formats as an empty string, matching the blank text that parse maps back to
            // NULL when null is allowed.
            if (newValue == null) {
                return "";
            }
            String out = null;
            out = getFormat().format(newValue);
            return out;
        }

        // We do allow null to pass through this guy
        @SuppressWarnings("unchecked")
        private Number coerceToType(Number toCoerce) {
            // Converts only when the number is not already of the model's type. For example, a
            // Long 42 in a Double field becomes 42.0, and a Double 3.7 in an Integer field becomes
            // 3. Any other model type throws UnsupportedOperationException.
            if (toCoerce != null) {
                Class<? extends Number> type = getModel().getType();

                if (type.isAssignableFrom(toCoerce.getClass()) == false) {
                    if (type == Integer.class) {
                        toCoerce = toCoerce.intValue();
                    } else if (type == Long.class) {
                        toCoerce = toCoerce.longValue();
                    } else if (type == Float.class) {
                        toCoerce = toCoerce.floatValue();
                    } else if (type == Double.class) {
                        toCoerce = toCoerce.doubleValue();
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }
            }

            return toCoerce;
        }

    }
}
