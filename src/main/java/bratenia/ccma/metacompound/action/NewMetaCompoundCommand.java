/*
 * Menu command for the reference card module whose work is done by a NewMetaCompoundAction, built
 * with showDialog set to true, which closes the current metacompound and leaves an empty one in
 * its place.
 */
package bratenia.ccma.metacompound.action;

import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.SpectrumActionBase;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound.action.file.NewMetaCompoundAction;
import bratenia.utils.command.Command;

/** Creates a new empty data model. */
public final class NewMetaCompoundCommand extends SpectrumActionBase
{
    //---------- Public Constructors --------

    /** Create the command. */
    public NewMetaCompoundCommand(final RefCardModule application)
    {
        super(application);
    }

    //---------- ModuleCommand Methods --------

    @Override
    protected Command createCommand(final ModuleBase application)
    {
        return new NewMetaCompoundAction((RefCardModule)application, true);
    }
}
