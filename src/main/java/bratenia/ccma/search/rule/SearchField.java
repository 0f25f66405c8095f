package bratenia.ccma.search.rule;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.search.rule.FilterOperator.FilterArgType;

import java.util.Locale;

/**
 * The fields of a compound that search rules can test.
 */
public enum SearchField {

    NAME(FilterArgType.STRING),
    AUTHOR(FilterArgType.STRING),
    COMMENT(FilterArgType.STRING),
    PULSE_SEQ(FilterArgType.STRING),
    MOLECULAR_FORMULA(FilterArgType.STRING),
    MOLECULAR_WEIGHT(FilterArgType.DOUBLE),
    OPTIMAL_PH(FilterArgType.DOUBLE_RANGE),
    CCID(FilterArgType.LONG),
    CLUSTERS(FilterArgType.LONG),
    MAGNET_FREQ(FilterArgType.DOUBLE),
    VERSION(FilterArgType.DATE),
    FIT_STYLE(FilterArgType.FITSTYLE),
    COMPOUND(FilterArgType.COMPOUND);

    private final FilterArgType defaultArgType;

    /**
     * This is the kind of value the field itself yields, which SearchRules matches against
     * operators.
     */
    SearchField(FilterArgType defaultArgType) {
        this.defaultArgType = defaultArgType;
    }

    /**
     * The kind of value the field holds.
     */
    public FilterArgType getDefaultArgType() {
        return defaultArgType;
    }

    /**
     * The name the field is stored under.
     */
    public String getKey() {
        // The key is stored with rules, so renaming a constant breaks rules saved under the old
        // name.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * @throws IllegalArgumentException if no field is stored under the key
     */
    public static SearchField fromKey(String key) {
        for (SearchField field : values()) {
            if (field.getKey().equals(key)) {
                return field;
            }
        }
        throw new IllegalArgumentException("unknown search field: " + key);
    }

    /**
     * The value of this field for a compound, or null if the compound has none.
     *
     * @param meta the compound's reference data, may be null
     * @param compound the compound
     */
    Object valueOf(MetaCompound meta, BaseCompound compound) {
        switch (this) {
            case NAME:
                return compound.getName();
            case AUTHOR:
                return compound.getDescription();
            case COMMENT:
                return compound.getNotes();
            case PULSE_SEQ:
                return compound.getPulseSequence();
            case MAGNET_FREQ:
                return compound.getScore();
            case MOLECULAR_FORMULA:
                // The formula and its weight come from the compound's reference data.
                return meta == null ? null : meta.getFormulaName();
            case MOLECULAR_WEIGHT:
                // Null when there is no reference data, no formula, or an unknown formula. These
                // compounds therefore match IS_UNKNOWN and fail number comparisons.
                return (meta == null || meta.getFormula() == null || meta.getFormula().isUnknown())
                        ? null : meta.getFormula().getMolarMass();
            case OPTIMAL_PH:
                // This field yields a range, which IN_RANGE, CONTAINS and CONTAINS_RANGE handle as
                // a range.
                return compound.getRange();
            case CCID:
                // -1 marks a compound without a CCID.
                return compound.getCompoundNumber() == -1 ? null : compound.getCompoundNumber();
            case CLUSTERS:
                // Boxed as a Long, to match the field's LONG kind.
                return (long) compound.getClusterCount();
            case VERSION:
                return compound.getCreationTime();
            case FIT_STYLE:
                return compound.getMethod();
            case COMPOUND:
                return compound.getUuid();
            default:
                // Every constant needs a case above; a constant added without one fails here at
                // the first match.
                throw new AssertionError(this);
        }
    }
}
