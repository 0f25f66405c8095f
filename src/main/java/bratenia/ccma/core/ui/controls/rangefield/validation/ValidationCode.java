package bratenia.ccma.core.ui.controls.rangefield.validation;

/**
 * The outcome of parsing an expression field against its allowed range; NULL is an empty field that may be empty.
 */
public enum ValidationCode implements ValidationResult {

    VALID(true),
    NULL(true),
    /**
     * Only VALID and NULL pass; INVALID, TOO_LOW and TOO_HIGH all fail isValid.
     */
    INVALID(false),
    TOO_LOW(false),
    TOO_HIGH(false);

    private final boolean valid;

    ValidationCode(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
