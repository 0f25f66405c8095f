package bratenia.ccma.core.ui.dialog.welcome;

import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.ui.dialog.WelcomeDialog;

/**
 * Base of the welcome dialogs of the library tools: a {@link WelcomeDialog} shown to a document
 * module, with the module's message and, if any, the option it offers.
 */
public abstract class WelcomeDialogBase extends WelcomeDialog {

    /**
     * @param target the module the dialog welcomes
     * @param messageTemplate the message, with a placeholder for the option's question
     * @param option the option offered, or null
     * @param skipEvaluatorCheck whether the evaluation note is left out
     * @param preferenceKey the preference that says whether the dialog is shown
     */
    protected WelcomeDialogBase(final AutosaveModule target, final String messageTemplate, final Option option,
            final boolean skipEvaluatorCheck, final String preferenceKey) {
        // Adds nothing to WelcomeDialog; subclasses supply the module, its message, the optional
        // option and the preference key.
        super(target, messageTemplate, option, skipEvaluatorCheck, preferenceKey);
    }
}
