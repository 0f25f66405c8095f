package bratenia.ccma.search.rule;

import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.LongRange;
import bratenia.utils.range.Range;

import java.util.UUID;

/**
 * Stateless utility class for parsing {@link String} values to internal values.
 *
 */
final class ValueParser {

    /**
     * Converts a range to its serialized string representation. The {@link #parseRange(String, FilterOperator.FilterArgType)}
     * method can convert this string back to a range.
     * 
     * @param range range to format
     * @return serialized string representation
     */
    static String formatRange(Range<?, ?> range) {
        // Comma-joined bounds, e.g. a range from 2 to 9 becomes "2,9", which parseRange splits
        // back into two parts.
        return range.lowerBound().toString() + "," + range.upperBound().toString();
    }

    /**
     * Parses a string to a range.
     * 
     * @param src string to convert
     * @param kind type (range kind) to parse
     * @return range, or null if <code>kind</code> is not a range kind
     */
    static Object parseRange(String src, FilterOperator.FilterArgType kind) {
        Object value;
        // Splits on every comma, so exactly one comma is required; "1,2,3" or "5" throws. Each
        // side is trimmed, so "1.5 , 7" parses as 1.5 and 7.
        String parts[] = src.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("string cannot parse to range");
        }
        String value1 = parts[0].trim();
        String value2 = parts[1].trim();
        value = null;
        // Dates share the long-range representation, so DATE_RANGE and LONG_RANGE both produce a
        // LongRange; any non-range kind leaves the result null.
        switch (kind) {
            case DATE_RANGE:
            case LONG_RANGE:
                value = new LongRange(Long.parseLong(value1), Long.parseLong(value2));
                break;
            case DOUBLE_RANGE:
                value = new DoubleRange(Double.parseDouble(value1), Double.parseDouble(value2));
        }
        return value;
    }

    /**
     * Wraps any parse failure, including null input, as IllegalArgumentException so callers handle
     * one exception type; the result is a boxed Long.
     */
    static Object parseLong(String src) {
        Object value = null;
        try {
            value = Long.parseLong(src);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse string into Long: " + src, e);
        }
        return value;
    }

    /**
     * Same wrapping as parseLong; the result is a boxed Double.
     */
    static Object parseDouble(String src) {
        Object value = null;
        try {
            value = Double.parseDouble(src);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse string into Double: " + src, e);
        }
        return value;
    }

    /**
     * Same wrapping as parseLong; the result is a UUID.
     */
    static Object parseUuid(String src) {
        Object value = null;
        try {
            value = UUID.fromString(src);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse string into UUID: " + src, e);
        }
        return value;
    }

}
