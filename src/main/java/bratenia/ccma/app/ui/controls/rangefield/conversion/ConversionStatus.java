package bratenia.ccma.app.ui.controls.rangefield.conversion;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

/**
 * The outcome of converting a field's text to its value; NULL is an empty field that may be empty.
 */
public enum ConversionStatus implements ValidationResult {

    VALID(true),
    /**
     * Counted as valid so that an empty field that may be empty passes validation.
     */
    NULL(true),
    INVALID(false);

    private final boolean valid;

    ConversionStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
