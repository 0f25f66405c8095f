package bratenia.ccma.rangefield.validation;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

/**
 * Outcome of checking the text of an input field: only {@link #VALID} counts as valid.
 */
public enum ValidationStatus implements ValidationResult {
    /** The text is a valid value. */
    VALID(true),
    /** The text cannot be read as a value. */
    INVALID(false),
    /** The text is a value, but outside the allowed range. */
    OUT_OF_RANGE(false);

    private final boolean valid;

    /**
     * OUT_OF_RANGE is readable text but still fails isValid, the same as INVALID.
     */
    ValidationStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
