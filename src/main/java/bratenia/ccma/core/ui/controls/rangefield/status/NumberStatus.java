package bratenia.ccma.core.ui.controls.rangefield.status;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

/**
 * The outcome of parsing a number field against its allowed range; NULL is an empty field that may be empty.
 */
public enum NumberStatus implements ValidationResult {

    VALID(true),
    /**
     * NULL passes isValid like VALID, so a caller that needs a number must check for NULL itself.
     */
    NULL(true),
    INVALID(false),
    TOO_LOW(false),
    TOO_HIGH(false);

    private final boolean valid;

    NumberStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
