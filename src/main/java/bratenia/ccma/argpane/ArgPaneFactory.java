/*
 * Builds the ArgPane widget that edits a search filter rule's argument, chosen from the pair of
 * SearchField and FilterOperator. create dispatches on the operator first. For IS/IS_NOT, for the
 * inequality operators and for IN_RANGE it hands the field to createDefault, createInequality or
 * createRange, which then dispatch on the field. Every path ends in either a new pane or an
 * IllegalArgumentException, so callers never get null back. The class keeps no state beyond one
 * shared NumberRange constant.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.SearchField;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.rangefield.RangeFieldBase;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.device.SetLibrary;

import com.google.common.base.Preconditions;

/**
 * 
 * Builds widgets for creating/editing a filter rule argument.
 *
 */
final class ArgPaneFactory
{
    /**
     * Limits shared by every CLUSTERS pane, whether for a single number or a range, so zero is
     * accepted; CCID instead uses the positive-only range.
     */
    private static final NumberRange FULL_RANGE = NumberRange.ofLong(0L, 99999L);

    /** Based on a filter rule's SearchField and FilterOperator, create the
     * correct ArgPane subclass.
     */
    static ArgPane create(SearchField field, FilterOperator op, SetLibrary repository)
    {
        // All three arguments are required, even though only the compound-set branches read the
        // repository. Without these checks a null field or operator would reach the switch
        // statements, which throw NullPointerException on a null enum.
        Preconditions.checkNotNull(field);
        Preconditions.checkNotNull(op);
        Preconditions.checkNotNull(repository); // used by the compound set pane
        
        // Stays null for any operator and field pair not handled below; the check after the switch
        // turns that into an exception.
        ArgPane result = null;
        switch (op)
        {
            // the pane depends on the field
            case IS:
            case IS_NOT:
                result = createDefault(field);
                break;

            case CONTAINS:
            case DOES_NOT_CONTAIN:
                // Text matching is offered only for string fields. OPTIMAL_PH is the one
                // non-string field given a pane here, a single pH number, so any other non-string
                // field leaves result null and is rejected below.
                if (field.getDefaultArgType() == FilterArgType.STRING)
                {
                    result = new StringArgPane();
                }
                else if (field == SearchField.OPTIMAL_PH)
                {
                    // pH double
                    
                    result = new NumberArgPane(Ranges.PH_VALUE_RANGE, null);
                }
                break;
                
            case STARTS_WITH:
            case ENDS_WITH:
                // Only string fields get a pane; any other field falls through with null and is
                // rejected below.
                if (field.getDefaultArgType() == FilterArgType.STRING)
                {
                    result = new StringArgPane();
                }
                break;
                
            case IS_UNSPECIFIED:
            case IS_KNOWN:
            case IS_UNKNOWN:
                // These operators take no argument, so the same empty pane is used for every
                // field.
                result = new NoArgPane();
                break;
                
            case IS_GREATER_THAN:
            case IS_LESS_THAN:
                result = createInequality(field);
                break;
                
            case IN_RANGE:
                result = createRange(field);
                break;
                
            // Date comparisons always get a single-date pane; the field is not checked for these
            // operators.
            case IS_AFTER:
            case IS_BEFORE:
                // single date
                
                result = new DateArgPane();
                break;
                
            case CONTAINS_RANGE:
            case DOES_NOT_CONTAIN_RANGE:
                // Only OPTIMAL_PH supports range containment. It uses the 'to' connector text,
                // like the other pH range panes.
                if (field == SearchField.OPTIMAL_PH)
                {
                    // pH double range
                    
                    result = new RangeArgPane(
                            FilterArgType.DOUBLE_RANGE,
                            null,
                            Ranges.PH_VALUE_RANGE,
                            0.0,
                            RangeFieldBase.rangeToConnectorText);
                }               
                break;
                
            case IN_COMPOUND_SET:
            case NOT_IN_COMPOUND_SET:
                // The only branch that uses the repository, which is handed to the compound set
                // pane.
                result = new CompoundSetArgPane(repository);
                break;
        }
       
        // Reached for operators with no case (the switch has no default) and for fields that the
        // chosen branch rejects.
        if (result == null)
        {
            throw new IllegalArgumentException("This factory has no ArgPane for: " + field + " " + op);
        }
        return result;
    }

    /**
     * Picks the pane for IS and IS_NOT by field. Unlike the other two helpers it returns null for
     * an unlisted field instead of throwing, and leaves the exception to create.
     */
    private static ArgPane createDefault(SearchField field)
    {
        ArgPane result = null;
        switch (field)
        {
            case AUTHOR:
            case COMMENT:
            case MOLECULAR_FORMULA:
            case NAME:
            case PULSE_SEQ:
                // string
                
                result = new StringArgPane();
                break;
                
            // CCID and CLUSTERS both take whole numbers but differ in their lower bound: CCID uses
            // the positive-only range, while CLUSTERS uses FULL_RANGE, which starts at 0.
            case CCID:
                // positive integers only
                
                result = new NumberArgPane(Ranges.POSITIVE_LONG_RANGE, null);
                break;
                
            case CLUSTERS:
                // whole numbers only
                // allow from zero to 99999
                
                result = new NumberArgPane(FULL_RANGE, null);
                break;
                
            case VERSION:
                // single date
                
                result = new DateArgPane();
                break;
                
            // The unit label text is shown after the number field; in this helper only MAGNET_FREQ
            // passes one.
            case MAGNET_FREQ:
                // double

                result = new NumberArgPane(Ranges.CONDITIONAL_RANGE, LibManMessages.argPanelMHzUnitText$);
                break;

            // Even IS on OPTIMAL_PH yields a range pane, so a pH equality rule is entered as a
            // range.
            case OPTIMAL_PH:
                // pH double range
                
                result = new RangeArgPane(
                        FilterArgType.DOUBLE_RANGE,
                        null,
                        Ranges.PH_VALUE_RANGE,
                        0.0,
                        RangeFieldBase.rangeToConnectorText);
                break;

            case MOLECULAR_WEIGHT:
                // double

                result = new NumberArgPane(Ranges.MOLECULAR_WEIGHT_RANGE, null);
                break;
                
            case FIT_STYLE:
                result = new FitStyleArgPane();
                break;
        }
        return result;
    }

    /**
     * Builds the single-number pane for IS_GREATER_THAN and IS_LESS_THAN. Any field other than the
     * four listed, such as VERSION or OPTIMAL_PH, ends in the exception below.
     */
    private static ArgPane createInequality(SearchField field)
    {
        ArgPane result = null;
        // Guards the switch, which would throw NullPointerException on null; a null field instead
        // ends in the IllegalArgumentException below.
        if (field != null)
        {
            switch (field)
            {
                case CCID:
                    // positive integer
                    
                    result = new NumberArgPane(Ranges.POSITIVE_LONG_RANGE, null);
                    break;
                    
                case CLUSTERS:
                    // whole numbers only
                    
                    result = new NumberArgPane(FULL_RANGE, null);
                    break;
                    
                case MAGNET_FREQ:
                    // double
                    
                    result = new NumberArgPane(Ranges.CONDITIONAL_RANGE, LibManMessages.argPanelMHzUnitText$);
                    break;
                    
                case MOLECULAR_WEIGHT:
                    // double
                    
                    result = new NumberArgPane(Ranges.MOLECULAR_WEIGHT_RANGE, null);
                    break;
            }
        }
        if (result == null)
        {
            throw new IllegalArgumentException("This factory has no Inequality ArgPane for: " + field);
        }
        return result;
    }

    /**
     * Builds the two-ended pane for IN_RANGE. CCID and CLUSTERS produce LONG_RANGE values;
     * MAGNET_FREQ, OPTIMAL_PH and MOLECULAR_WEIGHT produce DOUBLE_RANGE; VERSION gets a date range
     * pane. Any other field throws.
     */
    private static ArgPane createRange(SearchField field)
    {
        ArgPane result = null;
        if (field != null)
        {
            switch (field)
            {
                // Every range pane here receives 0.0 as its initial value. LONG_RANGE makes
                // RangeArgPane convert the edited double range to a long range when it is read.
                case CCID:
                    // long range
                    
                    result = new RangeArgPane(
                            FilterArgType.LONG_RANGE,
                            null,
                            Ranges.POSITIVE_LONG_RANGE,
                            0.0,
                            RangeFieldBase.rangeAndConnectorText);
                    break;
                    
                case CLUSTERS:
                    // long range; 0 allowed
                    
                    result = new RangeArgPane(
                            FilterArgType.LONG_RANGE,
                            null,
                            FULL_RANGE,
                            0.0,
                            RangeFieldBase.rangeAndConnectorText);
                    break;
                    
                case VERSION:
                    // DateRangeField
                    
                    result = new DateRangeArgPane();
                    break;
                    
                case MAGNET_FREQ:
                    // double range
                    
                    result = new RangeArgPane(
                            FilterArgType.DOUBLE_RANGE,
                            LibManMessages.argPanelMHzUnitText$,
                            Ranges.CONDITIONAL_RANGE,
                            0.0,
                            RangeFieldBase.rangeAndConnectorText);
                    break;
                    
                // OPTIMAL_PH keeps the 'to' connector, matching the other pH range panes, while
                // the other numeric ranges here use the 'and' connector.
                case OPTIMAL_PH:
                    // double range
                    
                    result = new RangeArgPane(
                            FilterArgType.DOUBLE_RANGE,
                            null,
                            Ranges.PH_VALUE_RANGE,
                            0.0,
                            RangeFieldBase.rangeToConnectorText);
                    break;
                
                case MOLECULAR_WEIGHT:
                    // double range
                    
                    result = new RangeArgPane(
                            FilterArgType.DOUBLE_RANGE,
                            null,
                            Ranges.MOLECULAR_WEIGHT_RANGE,
                            0.0,
                            RangeFieldBase.rangeAndConnectorText);
                    break;
            }
        }
        if (result == null)
        {
            throw new IllegalArgumentException("This factory has no Range ArgPane for: " + field);
        }
        return result;
    }
}
