package bratenia.ccma.refeditor.refcards.action;

import bratenia.ccma.document.command.ExitModuleCommand;
import bratenia.ccma.metacompound.action.file.NewMetaCompoundAction;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.utils.command.Command;

/**
 * Exits the Reference Editor: closes the reference card, asking to save it if it changed, then
 * the window.
 */
public final class ExitRefEditorCommand extends ExitModuleCommand {

    private final RefCardModule editor;

    public ExitRefEditorCommand(final RefCardModule editor) {
        super(editor);
        // The module is kept as well as handed to the superclass, because createCloseCommand
        // builds its command from it.
        this.editor = editor;
    }

    @Override
    protected Command createCloseCommand() {
        // closing the card leaves an empty one, as a new card does
        return new NewMetaCompoundAction(editor, true);
    }
}
