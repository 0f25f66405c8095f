/*
 * Shows the reference editor's welcome dialog, filling the localized text's first placeholder with
 * a help address and leaving a literal %s in place of the second.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.core.ui.dialog.welcome.WelcomeDialogBase;
import bratenia.utils.StringUtils2;

public final class WelcomeDialog
    extends WelcomeDialogBase
{

    public WelcomeDialog( RefCardModule editor )
    {
        super( editor, StringUtils2.format( RefEditorMessages.welcomeDialogMainText$, new Object[]{ "https://support.example/nmrsuite/26.0/#?libman.refeditor", "%s" } ), null, true, "refeditor.welcome.dialog" );
    }

}
