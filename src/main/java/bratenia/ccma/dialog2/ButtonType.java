package bratenia.ccma.dialog2;

import bratenia.ccma.core.CommonMessages;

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
    CUSTOM_RIGHT;

    /**
     * @return the text a button of this role shows when it is given none: "OK" or "Cancel"; a button of the
     *         dialog's own has no default text
     */
    public String getText()
    {
        switch (this)
        {
            case OK:
                return CommonMessages.buttonDialogOKButtonText$;
            case CANCEL:
                return CommonMessages.buttonDialogCancelButtonText$;
            // Custom buttons, and any role added later, get an empty text rather than null, so a
            // dialog must give them their own text for them to show one.
            default:
                return "";
        }
    }
}
