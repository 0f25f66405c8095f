package bratenia.ccma.search.rule;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Utility class defining rules for constructing search rules. The rules
 * include which operators can apply to a search field, the data type for
 * the entry value and which operator is initially chosen when a field
 * is selected.
 * 
 */
public class SearchRules {

    private SearchRules() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the set of operators that can be used to narrow results
     * by the specified search field.
     * 
     * @param field field
     * @return set of (applicable) operators
     */
    public static Set<FilterOperator> allowedOperators(SearchField field) {
        if (field == null) {
            throw new IllegalArgumentException("received null field!");
        }
        EnumSet<FilterOperator> set = null;
        // Each field must map to a non-null set; a field without a case falls to default and trips
        // the assertion below, or returns null when assertions are off.
        switch (field) {
            case AUTHOR:
            case COMMENT:
            case PULSE_SEQ:
                set = EnumSet.of(FilterOperator.CONTAINS, FilterOperator.DOES_NOT_CONTAIN, FilterOperator.IS,
                    FilterOperator.IS_NOT, FilterOperator.STARTS_WITH, FilterOperator.ENDS_WITH, FilterOperator.IS_UNSPECIFIED);
                break;
            case MOLECULAR_FORMULA:
                set = EnumSet.of(FilterOperator.CONTAINS, FilterOperator.DOES_NOT_CONTAIN, FilterOperator.IS, FilterOperator.IS_NOT,
                    FilterOperator.STARTS_WITH, FilterOperator.ENDS_WITH, FilterOperator.IS_UNKNOWN);
                break;
            case NAME:
                set = EnumSet.of(FilterOperator.CONTAINS, FilterOperator.DOES_NOT_CONTAIN, FilterOperator.IS, FilterOperator.IS_NOT,
                    FilterOperator.STARTS_WITH, FilterOperator.ENDS_WITH);
                break;
            // This field's kind is DOUBLE_RANGE, so CONTAINS tests whether a single value lies
            // inside the stored range, and IN_RANGE tests a range against it, as valueKindFor maps
            // them.
            case OPTIMAL_PH:
                set = EnumSet.of(FilterOperator.CONTAINS, FilterOperator.DOES_NOT_CONTAIN, FilterOperator.IS, FilterOperator.IS_NOT,
                    FilterOperator.CONTAINS_RANGE, FilterOperator.DOES_NOT_CONTAIN_RANGE, FilterOperator.IN_RANGE);
                break;
            case CCID:
            case MOLECULAR_WEIGHT:
                set = EnumSet.of(FilterOperator.IS, FilterOperator.IS_NOT, FilterOperator.IS_GREATER_THAN, FilterOperator
                    .IS_LESS_THAN, FilterOperator.IN_RANGE, FilterOperator.IS_KNOWN, FilterOperator.IS_UNKNOWN);
                break;
            case CLUSTERS:
            case MAGNET_FREQ:
                set = EnumSet
                    .of(FilterOperator.IS, FilterOperator.IS_NOT, FilterOperator.IS_GREATER_THAN, FilterOperator.IS_LESS_THAN, FilterOperator
                        .IN_RANGE);
                break;
            case VERSION:
                set = EnumSet.of(FilterOperator.IS, FilterOperator.IS_NOT, FilterOperator.IS_AFTER, FilterOperator.IS_BEFORE,
                    FilterOperator.IN_RANGE);
                break;
            case COMPOUND:
                set = EnumSet.of(FilterOperator.IN_COMPOUND_SET, FilterOperator.NOT_IN_COMPOUND_SET);
                break;
            case FIT_STYLE:
                set = EnumSet.of(FilterOperator.IS);
                break;
            default:
                break;
        }
        assert set != null;
        return set;
    }

    /**
     * Selects the default operator for the given search field.
     * 
     * @param field field
     * @return initial operator
     */
    public static FilterOperator defaultOperator(SearchField field) {
        if (field == null) {
            throw new IllegalArgumentException("received null field!");
        }
        FilterOperator op = null;
        // The default operator must also appear in allowedOperators for the same field, or a rule
        // built from the defaults fails newRule.
        switch (field) {
            case AUTHOR:
            case COMMENT:
            case MOLECULAR_FORMULA:
            case NAME:
            case PULSE_SEQ:
                op = FilterOperator.CONTAINS;
                break;
            case CCID:
            case CLUSTERS:
            case MAGNET_FREQ:
            case MOLECULAR_WEIGHT:
            case OPTIMAL_PH:
            case VERSION:
            case FIT_STYLE:
                op = FilterOperator.IS;
                break;
            case COMPOUND:
                op = FilterOperator.IN_COMPOUND_SET;
                break;
            default:
                break;
        }
        assert op != null;
        return op;
    }

    /**
     * Creates a new search rule with the properties specified, if they form a valid rule.
     * 
     * @param field field
     * @param op applicable <code>op</code> for <code>field</code>
     * @param value valid data value for use with <code>field</code> and <code>op</code>
     * @return new search rule, or exception thrown
     * @throws IllegalArgumentException if combination of <code>field</code>, <code>op</code>
     *            and data value is not valid.
     */
    public static FilterRule newRule(SearchField field, FilterOperator op, FilterValue value) {
        if (field == null || op == null || value == null) {
            throw new IllegalArgumentException("received null params!");
        }
        // Check order matters: an operator is rejected here before its value kind is looked up, so
        // valueKindFor is never consulted for a disallowed pair.
        if (!allowedOperators(field).contains(op)) {
            throw new IllegalArgumentException(op + " does not apply to " + "field: " + field);
        }
        FilterArgType type = valueKindFor(field, op);
        // A null kind means the field/operator pair has no value representation at all; otherwise
        // the value's kind must match exactly, with no widening from LONG to DOUBLE.
        if (type == null || type != value.getArgType()) {
            throw new IllegalArgumentException(value.getArgType() + " argument " + "type is not valid for: " + field + " - " + op);
        }
        // Operators that take no argument always store the shared EMPTY value, whatever
        // EMPTY-typed instance the caller passed.
        if (type == FilterArgType.EMPTY) {
            value = FilterValue.EMPTY;
        }
        return new FilterRule(field, op, value);
    }

    /**
     * Returns the internal data type used to represent a selection criteria value for the
     * specified search field and operator. Null may be returned if <code>field</code> and
     * <code>op</code> combination is not valid.
     * 
     * @param field search field
     * @param op filter operator
     * @return data argument (kind) for <code>field</code> and <code>op</code>, or null
     *         if <code>field</code> and <code>op</code> are invalid
     */
    public static FilterArgType valueKindFor(SearchField field, FilterOperator op) {
        FilterArgType kind = null;
        // The result depends only on the field's default kind, not on allowedOperators; a pair may
        // get a kind here yet still be rejected by newRule.
        FilterArgType fieldKind = field.getDefaultArgType();
        switch (op) {
            case IS:
            case IS_NOT:
                // Compound fields take set operators only, so IS and IS_NOT yield null for them.
                if (fieldKind != FilterArgType.COMPOUND) {
                    kind = field.getDefaultArgType();
                }
                break;
            case CONTAINS:
            case DOES_NOT_CONTAIN:
                if (fieldKind == FilterArgType.STRING) {
                    kind = FilterArgType.STRING;
                } else if (fieldKind == FilterArgType.DOUBLE_RANGE) {
                    kind = FilterArgType.DOUBLE;
                }
                break;
            case STARTS_WITH:
            case ENDS_WITH:
                if (fieldKind == FilterArgType.STRING) {
                    kind = FilterArgType.STRING;
                }
                break;
            case IS_UNSPECIFIED:
            case IS_KNOWN:
            case IS_UNKNOWN:
                kind = FilterArgType.EMPTY;
                break;
            case IS_GREATER_THAN:
            case IS_LESS_THAN:
                if (fieldKind == FilterArgType.DOUBLE) {
                    kind = FilterArgType.DOUBLE;
                } else if (fieldKind == FilterArgType.LONG) {
                    kind = FilterArgType.LONG;
                }
                break;
            // A scalar field searched by range takes the matching range kind, e.g. LONG gives
            // LONG_RANGE; a DOUBLE_RANGE field keeps DOUBLE_RANGE.
            case IN_RANGE:
                if (fieldKind == FilterArgType.DOUBLE) {
                    kind = FilterArgType.DOUBLE_RANGE;
                } else if (fieldKind == FilterArgType.LONG) {
                    kind = FilterArgType.LONG_RANGE;
                } else if (fieldKind == FilterArgType.DATE) {
                    kind = FilterArgType.DATE_RANGE;
                } else if (fieldKind == FilterArgType.DOUBLE_RANGE) {
                    kind = FilterArgType.DOUBLE_RANGE;
                }
                break;
            case IS_AFTER:
            case IS_BEFORE:
                if (fieldKind == FilterArgType.DATE) {
                    kind = FilterArgType.DATE;
                }
                break;
            case CONTAINS_RANGE:
            case DOES_NOT_CONTAIN_RANGE:
                if (fieldKind == FilterArgType.DOUBLE_RANGE) {
                    kind = FilterArgType.DOUBLE_RANGE;
                }
                break;
            case IN_COMPOUND_SET:
            case NOT_IN_COMPOUND_SET:
                if (fieldKind == FilterArgType.COMPOUND) {
                    kind = FilterArgType.COMPOUND_SET;
                }
                break;
            default:
                break;
        }
        return kind;
    }

}
