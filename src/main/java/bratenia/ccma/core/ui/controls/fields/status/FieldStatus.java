package bratenia.ccma.core.ui.controls.fields.status;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

/**
 * The outcome of parsing a field's text; NULL is an empty field that may be empty.
 */
public enum FieldStatus implements ValidationResult {

    VALID(true),
    /**
     * NULL passes isValid like VALID, so an empty optional field does not block acceptance.
     */
    NULL(true),
    INVALID(false);

    private final boolean valid;

    FieldStatus(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }
}
