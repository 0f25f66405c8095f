package bratenia.ccma.core.ui.controls.rangefield.validation;

/**
 * The outcome of checking the text of an input field.
 */
@FunctionalInterface
public interface ValidationResult {

    /**
     * Whether the text was accepted.
     */
    boolean isValid();
}
