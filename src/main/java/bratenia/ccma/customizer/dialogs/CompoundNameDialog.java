package bratenia.ccma.customizer.dialogs;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialogs.AuthorDialog;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

/**
 * Asks for the name under which an unnamed compound is saved (the compound's author name), with
 * the rules of the {@link AuthorDialog}, which it shows.
 */
public final class CompoundNameDialog
{
    private final AuthorDialog dialog;

    public CompoundNameDialog(final CustomizerController document)
    {
        Preconditions.checkNotNull(document);
        // The same dialog is reused by every call to show.
        this.dialog = new AuthorDialog(document);
    }

    /**
     * Shows the dialog and waits for it to close.
     *
     * @return the dialog, whose result is the entered name, or null if it was dismissed
     */
    public ButtonDialog<String> show()
    {
        return dialog.show();
    }

    /** Whether the name is non-blank and one the current activation may use. */
    public static boolean isValidName(final String name)
    {
        // Blank names are rejected first, so isValidAuthor never sees one.
        return !StringUtils2.isBlank(name) && AuthorDialog.isValidAuthor(name);
    }
}
