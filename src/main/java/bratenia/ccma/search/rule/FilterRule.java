/*
 * Decides whether a compound passes one search criterion: matches reads the field's value for the
 * compound through SearchField.valueOf, takes the rule's stored value from FilterValue, and
 * dispatches on the operator to small private helpers that compare texts without case, numbers by
 * their double value and ranges by containment. Rules never change after construction and compare
 * by field, operator and value, so equal rules hash alike.
 */
package bratenia.ccma.search.rule;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * One criterion of a smart compound set: a field, an operator and the value it compares with.
 * Rules are made with {@link SearchRules#newRule(SearchField, FilterOperator, FilterValue)},
 * which checks that the three fit together.
 */
public final class FilterRule {

    private final SearchField field;

    private final FilterOperator operator;

    private final FilterValue value;

    /**
     * All three parts are required, though the value may itself hold null, as FilterValue.EMPTY
     * does for operators that take no value.
     */
    FilterRule(SearchField field, FilterOperator operator, FilterValue value) {
        Preconditions.checkNotNull(field);
        Preconditions.checkNotNull(operator);
        Preconditions.checkNotNull(value);
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public SearchField getField() {
        return field;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public FilterValue getValue() {
        return value;
    }

    /**
     * Whether the compound passes this rule.
     *
     * @param meta the compound's reference data, may be null
     * @param compound the compound tested
     */
    public boolean matches(MetaCompound meta, BaseCompound compound) {
        Preconditions.checkNotNull(compound);
        // With meta null, fields drawn from reference data yield null, which the operators below
        // treat as a missing value.
        final Object actual = field.valueOf(meta, compound);
        final Object wanted = value.getValue();
        switch (operator) {
            case IS_UNSPECIFIED:
            case IS_UNKNOWN:
                // Null and blank texts count as missing; any value that is not text, even zero,
                // counts as known.
                return isBlank(actual);
            case IS_KNOWN:
                return !isBlank(actual);
            case IS:
                return isEqual(actual, wanted);
            case IS_NOT:
                return !isEqual(actual, wanted);
            case CONTAINS:
                return contains(actual, wanted);
            case DOES_NOT_CONTAIN:
                // Negated helpers turn a null field value into a match: a compound with no comment
                // passes DOES_NOT_CONTAIN.
                return !contains(actual, wanted);
            case STARTS_WITH:
                // Null fails both prefix and suffix tests; both sides are lowered, so NAME
                // starting with "GLU" matches "glucose".
                return actual != null && lower(actual).startsWith(lower(wanted));
            case ENDS_WITH:
                return actual != null && lower(actual).endsWith(lower(wanted));
            case IS_GREATER_THAN:
            case IS_AFTER:
                // Dates are held as milliseconds, so IS_AFTER and IS_GREATER_THAN share one
                // comparison; a field value that is neither a number nor numeric text fails.
                return toNumber(actual) != null && toNumber(actual).doubleValue() > toNumber(wanted).doubleValue();
            case IS_LESS_THAN:
            case IS_BEFORE:
                return toNumber(actual) != null && toNumber(actual).doubleValue() < toNumber(wanted).doubleValue();
            case IN_RANGE:
                return inRange(actual, (Range<?, ?>) wanted);
            case CONTAINS_RANGE:
                return actual instanceof Range && ((Range<?, ?>) actual).encloses((Range<?, ?>) wanted);
            case DOES_NOT_CONTAIN_RANGE:
                // Unlike CONTAINS_RANGE, a field without a range value passes.
                return !(actual instanceof Range && ((Range<?, ?>) actual).encloses((Range<?, ?>) wanted));
            case IN_COMPOUND_SET:
                // Membership is checked by the compound's UUID; the field value read above is not
                // used by these two operators.
                return inCompoundSet(compound, (UUID) wanted);
            case NOT_IN_COMPOUND_SET:
                return !inCompoundSet(compound, (UUID) wanted);
            default:
                return false;
        }
    }

    private static boolean isBlank(Object actual) {
        return actual == null || (actual instanceof String && StringUtils2.isBlank((String) actual));
    }

    private static String lower(Object value) {
        return String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    /**
     * Texts compare without case, numbers by value, anything else by equals.
     */
    private static boolean isEqual(Object actual, Object wanted) {
        if (actual instanceof String && wanted instanceof String) {
            return ((String) actual).equalsIgnoreCase((String) wanted);
        }
        // A numeric wanted value also matches numeric text: a property "7.0" IS 7 because both
        // become 7.0.
        if (wanted instanceof Number) {
            Number number = toNumber(actual);
            return number != null && number.doubleValue() == ((Number) wanted).doubleValue();
        }
        // Remaining pairs, such as UUIDs or fit styles, use equals, so a text never equals a UUID.
        return Objects.equals(actual, wanted);
    }

    /**
     * A text contains a part of text; a range contains a number.
     */
    private static boolean contains(Object actual, Object wanted) {
        if (actual instanceof Range) {
            // Here the wanted value must be a number, tested as a double against the field's
            // range.
            return ((Range<?, ?>) actual).contains(((Number) wanted).doubleValue());
        }
        // Otherwise both sides become lower-case text, so a numeric field tested with "12" matches
        // 3124.
        return actual != null && lower(actual).contains(lower(wanted));
    }

    /**
     * A number lies in the range; a range lies wholly in it.
     */
    private static boolean inRange(Object actual, Range<?, ?> range) {
        if (actual instanceof Range) {
            // A range value passes only if it lies wholly in the wanted range, e.g. pH 6 to 7
            // within 5 to 8, but not 6 to 9.
            return range.encloses((Range<?, ?>) actual);
        }
        Number number = toNumber(actual);
        return number != null && range.contains(number.doubleValue());
    }

    /**
     * The value as a number; texts (as properties hold them) are parsed, and those that hold no
     * number give null.
     */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // Trimming lets " 12 " parse to 12.0; Double.valueOf also accepts forms such as
                // "1e3".
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean inCompoundSet(BaseCompound compound, UUID setId) {
        // The set is looked up on every call, so matches follow the library's current sets; an
        // unknown id gives false, and thus true for NOT_IN_COMPOUND_SET.
        final CompoundSet set = LibraryDatabase.getCompoundSets().getCompoundSet(setId);
        if (set == null) {
            return false;
        }
        for (Compound member : set.getMembers()) {
            if (member.getUuid().equals(compound.getUuid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterRule))
            return false;
        FilterRule other = (FilterRule) obj;
        // Field and operator are enums and compare by identity; the value compares by kind and
        // content.
        return field == other.field && operator == other.operator && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, operator, value);
    }

    @Override
    public String toString() {
        // Reads as the two keys and the formatted value, e.g. "name contains gluc".
        return field.getKey() + " " + operator.getKey() + " " + value;
    }
}
