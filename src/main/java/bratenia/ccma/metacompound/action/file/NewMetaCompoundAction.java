/*
 * Replaces the edited metacompound with an empty one through the close-document flow of
 * CloseDocumentCommand, where closing means resetting the module's model. A save before closing
 * goes through SaveMetaCompoundAction with forceSave false. The save prompt is skipped when the
 * model is already empty.
 */
package bratenia.ccma.metacompound.action.file;

import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.CloseDocumentCommand;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.utils.command.Command;

/** Creates a new metacompound (close document, prompt to save (if a "real" document), and open empty doc). */
public final class NewMetaCompoundAction extends CloseDocumentCommand
{
    //---------- Public Constructors --------

    public NewMetaCompoundAction(final AutosaveModule application, final boolean showDialog)
    {
        super(application, showDialog);
    }

    @Override
    protected void closeDocument()
    {
        getApplication().getRefCard().reset();
    }

    @Override
    protected boolean shouldPrompt()
    {
        return true;
    }

    @Override
    protected Command createSaveCommand()
    {
        return new SaveMetaCompoundAction(getApplication(), false);
    }

    @Override
    protected void promptSaveBeforeClose()
    {
        // An empty model has nothing unsaved, so only a non-empty one reaches the base prompt.
        if (!getApplication().getRefCard().isEmpty())
            {
                super.promptSaveBeforeClose();
            }
    }

    //---------- ModuleCommand Methods --------

    protected RefCardModule getApplication()
    {
        return (RefCardModule)super.getModule();
    }

    //---------- CloseDocumentCommand Methods --------

    @Override
    protected AutosaveModule getModule()
    {
        // Reads through getApplication, which uses super.getModule, so this override does not call
        // itself.
        return this.getApplication();
    }
}
