package bratenia.ccma.core.ui.field.rangefield.validation;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

/**
 * The outcome of a check that either accepts or rejects a value.
 */
public enum ValidationState implements ValidationResult {

    VALID(true),
    /**
     * Has no NULL state, so an empty value cannot be reported as acceptable here.
     */
    INVALID(false);

    private final boolean valid;

    ValidationState(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
