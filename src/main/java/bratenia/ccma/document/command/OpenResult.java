package bratenia.ccma.document.command;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.ManagedStage;

/**
 * The result of an {@link OpenDocumentCommand}.  Failures are shown to the
 * user by the {@link #reportError} method.
 */
public enum OpenResult {
    NON_EXISTING_FILE,
    CANT_READ,
    MHZ_NOT_ALLOWED,
    COMPOUND_EDITING_NOT_ALLOWED,
    FAILURE,
    SUCCESS;

    //----------------------------------------------------------------------

    /**
     * Display an error dialog for any result other than {@link #SUCCESS}.
     * @param type the actual failure type that occurred
     * @param parent the parent to associate the error dialog with
     */
    public static void reportError(OpenResult type, ManagedStage parent) {

        // This empty string is only a starting value. Every non-SUCCESS case replaces it before
        // the dialog is shown.
        String message = "";

        // Display the correct message
        switch (type) {

            case NON_EXISTING_FILE:
                message = CommonMessages.openFileNoLongerExists$;
                break;

            case CANT_READ:
                message = CommonMessages.openFileReadPermissionError$;
                break;

            case MHZ_NOT_ALLOWED:
                // The limit is fixed at 150 and added as text after the localized message, for
                // example "<message> 150 MHz.".
                message = CommonMessages.openDocumentMHzExceeded$ + " " + 150 + " MHz.";
                break;

            case COMPOUND_EDITING_NOT_ALLOWED:
                message = CommonMessages.openDocumentCannotEditBrateniaCompound$;
                break;

            case FAILURE:
                message = CommonMessages.openDocumentCannotOpenText$;
                break;
        }

        // Display the error dialog if necessary
        if (type != SUCCESS) {
            MessageDialog.showMessage(parent,
                    message,
                    CommonMessages.openDocumentCannotOpenTitle$,
                    MessageDialog.errorIcon,
                    true);
        }
    }

    //======================================================================
}
