package bratenia.ccma.dialogs2;

import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.StringUtils2;

/**
 * Welcome dialog of the Library Manager, directing the user to the documentation.
 */
public final class WelcomeDialog extends bratenia.ccma.core.ui.dialog.welcome.WelcomeDialogBase {

    /**
     * Construct the dialog.
     *
     * @param appMod parent module
     */
    public WelcomeDialog(LibmanModule appMod) {
        // The documentation address fills the first placeholder; "%s" is passed through so that a
        // second placeholder survives formatting for the base class to fill.
        super(   appMod,
                 StringUtils2.format(LibManMessages.welcomeDialogMainText$,
                         "https://docs.example/support/nmrsuite/26.0/#?libman", "%s")
                , null, true, "libman.welcome.dialog" );
    }
}
