package bratenia.ccma.core.ui.controls.fields.validation;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

/**
 * The outcome of checking a range field: both ends together, or what is wrong with them.
 */
public enum RangeStatus implements ValidationResult {

    VALID(true),
    NULL(true),
    /**
     * Only VALID and NULL pass isValid; every status from HALF_FILLED on fails it.
     */
    HALF_FILLED(false),
    INVALID(false),
    TOO_LOW(false),
    TOO_HIGH(false),
    TOO_SHORT(false);

    private final boolean valid;

    RangeStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
