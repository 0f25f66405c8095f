package bratenia.ccma.dialog2;

/**
 * The role of a button of a {@link ButtonDialog}, which sets where the button bar places it and what pressing it
 * does by default.
 */
public enum ButtonType
{
    /** Closes the dialog without cancelling it. */
    OK,
    /** Closes the dialog and cancels it. */
    CANCEL,
    /** A button of the dialog's own, placed on the left of the button bar. */
    CUSTOM_LEFT,
    /** A button of the dialog's own, placed on the right of the button bar. */
    CUSTOM_RIGHT
}
