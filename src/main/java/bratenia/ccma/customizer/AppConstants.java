package bratenia.ccma.customizer;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.experiment.NumberRange;

/**
 * Constants shared by the editors of the Customizer.
 */
public final class AppConstants {

    /** Input range of the concentration expression of a compound. */
    public static final NumberRange EXPRESSION_RANGE = Ranges.CONCENTRATION_INPUT_RANGE;

    /**
     * Holds constants only and is never instantiated.
     */
    private AppConstants() {
    }
}
