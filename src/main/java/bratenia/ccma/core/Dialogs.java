package bratenia.ccma.core;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.ui.window.ManagedStage;

/**
 * The error dialogs shown from anywhere in the application, over their owner window or unparented.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows an error message with an OK button and waits until it is closed.
     *
     * @param owner the window the dialog belongs to, or null
     */
    public static void showErrorDialog(final ManagedStage owner, final String text, final String title, final boolean modal) {
        MessageDialog.showError(owner, text, title, modal);
    }

    public static void showErrorDialog(final ModuleBase module, final String text, final String title, final boolean modal) {
        // A null module throws here; pass a null ManagedStage to get an unparented dialog.
        showErrorDialog(module.getWindow(), text, title, modal);
    }

    public static void showErrorDialog(final String text, final String title, final boolean modal) {
        // The cast selects the ManagedStage overload; a bare null would be ambiguous with the
        // ModuleBase one.
        showErrorDialog((ManagedStage) null, text, title, modal);
    }

    /**
     * Tells the user that an unexpected error happened, over the module's window.
     */
    public static void showCrashDialog(final ModuleBase module) {
        showCrashDialog(module.getWindow());
    }

    public static void showCrashDialog(final ManagedStage owner) {
        // Always modal, and titled with the marketing name.
        showErrorDialog(owner, CommonMessages.commonErrUnexpectedErrorText$, BuildInfo.getMarketingName(), true);
    }

    public static void showCrashDialog() {
        // The cast is needed for the same overload choice as in showErrorDialog.
        showCrashDialog((ManagedStage) null);
    }

    /**
     * Tells the user that the licence could not be installed for all users.
     */
    public static void showInstallFailed(final ModuleBase module) {
        // Always modal; a null module throws before any dialog shows.
        showErrorDialog(module.getWindow(), ApplicationMessages.activationInstallFailedDialogText$,
                        ApplicationMessages.activationInstallFailedDialogTitle$, true);
    }
}
