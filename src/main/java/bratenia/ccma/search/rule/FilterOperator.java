package bratenia.ccma.search.rule;

import bratenia.ccma.compound.FitStyle;
import bratenia.utils.range.Range;

import java.util.Locale;

/**
 * The operators a search rule applies to a compound's field. {@link SearchRules} says which
 * operators apply to which field and which kind of value each pair takes.
 */
public enum FilterOperator {

    CONTAINS,
    DOES_NOT_CONTAIN,
    IS,
    IS_NOT,
    STARTS_WITH,
    ENDS_WITH,
    IS_UNSPECIFIED,
    IS_KNOWN,
    IS_UNKNOWN,
    IS_GREATER_THAN,
    IS_LESS_THAN,
    IN_RANGE,
    IS_AFTER,
    IS_BEFORE,
    CONTAINS_RANGE,
    DOES_NOT_CONTAIN_RANGE,
    IN_COMPOUND_SET,
    NOT_IN_COMPOUND_SET;

    /**
     * The name the operator is stored under.
     */
    public String getKey() {
        // Keys are the lower-case constant names; IS_GREATER_THAN, for example, is stored as
        // "is_greater_than". Renaming a constant changes its key, so rules stored under the old
        // key no longer read. Locale.ROOT keeps the result the same whatever the default locale
        // is.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * @throws IllegalArgumentException if no operator is stored under the key
     */
    public static FilterOperator fromKey(String key) {
        // The match is exact and case-sensitive, so "IS" is not found. A null key matches nothing
        // and also throws.
        for (FilterOperator op : values()) {
            if (op.getKey().equals(key)) {
                return op;
            }
        }
        throw new IllegalArgumentException("unknown operator: " + key);
    }

    /**
     * The kinds of value a search rule compares with.
     */
    public enum FilterArgType {

        STRING,
        LONG,
        DOUBLE,
        DATE,
        LONG_RANGE,
        DOUBLE_RANGE,
        DATE_RANGE,
        FITSTYLE,
        COMPOUND,
        COMPOUND_SET,
        EMPTY;

        /**
         * The name the kind is stored under.
         */
        public String getKey() {
            // Stored the same way as operators: "long_range" for LONG_RANGE, and renaming a
            // constant changes the key.
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * @throws IllegalArgumentException if no kind is stored under the key
         */
        public static FilterArgType fromKey(String key) {
            for (FilterArgType type : values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown argument type: " + key);
        }

        /**
         * Reads a value of this kind from the text that {@link #format(Object)} writes.
         *
         * @throws IllegalArgumentException if the text does not hold a value of this kind
         */
        public Object parse(String text) {
            switch (this) {
                case STRING:
                    return text;
                case LONG:
                case DATE:
                    // Dates are kept as milliseconds.
                    return ValueParser.parseLong(text);
                case DOUBLE:
                    return ValueParser.parseDouble(text);
                case LONG_RANGE:
                case DOUBLE_RANGE:
                case DATE_RANGE:
                    return ValueParser.parseRange(text, this);
                case FITSTYLE:
                    return parseFitStyle(text);
                case COMPOUND:
                case COMPOUND_SET:
                    return ValueParser.parseUuid(text);
                // EMPTY ignores the text and always reads as null.
                default:
                    return null;
            }
        }

        /**
         * Writes a value of this kind as text.
         */
        public String format(Object value) {
            switch (this) {
                case LONG_RANGE:
                case DOUBLE_RANGE:
                case DATE_RANGE:
                    // The value must be a Range, or the cast throws.
                    return ValueParser.formatRange((Range<?, ?>) value);
                case FITSTYLE:
                    return ((FitStyle) value).name().toLowerCase(Locale.ROOT).replace('_', '-');
                case EMPTY:
                    return "";
                default:
                    // STRING, LONG, DOUBLE, DATE, COMPOUND and COMPOUND_SET are written with
                    // toString, so a null value is written as "null".
                    return String.valueOf(value);
            }
        }

        private static FitStyle parseFitStyle(String text) {
            // Stored as "peak-based" or "region-based".
            try {
                // Trimming and upper-casing make reading lenient: " Peak-Based " reads as
                // PEAK_BASED. RuntimeException covers both a null text and a name that valueOf
                // does not know.
                return FitStyle.valueOf(text.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Could not parse string into fit style: " + text, e);
            }
        }
    }
}
