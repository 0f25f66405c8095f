/*
 * Pairs a search value with its FilterArgType, which decides how the value is written as text; the
 * value may be null, as in EMPTY.
 */
package bratenia.ccma.search.rule;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * The value a search rule compares with, and its kind.
 */
public final class FilterValue {

    /** The value of the operators that take none. */
    public static final FilterValue EMPTY = new FilterValue(null, FilterArgType.EMPTY);

    private final Object value;

    private final FilterArgType argType;

    public FilterValue(Object value, FilterArgType argType) {
        Preconditions.checkNotNull(argType);
        // The value is not checked against the kind here.
        this.value = value;
        this.argType = argType;
    }

    public Object getValue() {
        return value;
    }

    public FilterArgType getArgType() {
        return argType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterValue))
            return false;
        FilterValue other = (FilterValue) obj;
        // The kind takes part in equality, so a LONG 5 and a DATE 5 differ even though their
        // values are equal.
        return argType == other.argType && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, argType);
    }

    @Override
    public String toString() {
        // Formatting follows the kind: EMPTY gives an empty string and FITSTYLE a lower-case,
        // hyphenated name.
        return argType.format(value);
    }
}
