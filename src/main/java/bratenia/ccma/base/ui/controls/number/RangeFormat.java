package bratenia.ccma.base.ui.controls.number;

import bratenia.ccma.core.CommonMessages;

/**
 * How a number range field writes a range as text.
 */
public enum RangeFormat {

    /** The two ends joined by the connector word, e.g. "1.5 to 3.0". */
    RANGE_AND_CONNECTOR_TEXT;

    /**
     * @return the text of the range from the texts of its ends
     */
    public String format(final String lower, final String upper) {
        // The ends are used as given: they are neither parsed nor put in order.
        return lower + " " + CommonMessages.rangeFieldToConnectorText$ + " " + upper;
    }
}
