package bratenia.ccma.application;

import bratenia.ccma.experiment.NumberRange;

/**
 * The number formats, with their allowed ranges, of values the user types in more than one place.
 */
public final class Formats {

    /** A pH value: the range of {@link Ranges#PH_VALUE_RANGE}, with two fraction digits. */
    public static final NumberRange PH = Ranges.PH_VALUE_RANGE;

    /** The uncertainty of a pH value: from 0 to 14 pH units, with two fraction digits. */
    public static final NumberRange PH_UNCERTAINTY = Ranges.RANGE_0_14;

    /**
     * Never created; the fields are the very objects held by Ranges, not copies.
     */
    private Formats() {
    }
}
