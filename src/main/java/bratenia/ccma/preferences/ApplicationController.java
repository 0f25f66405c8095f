package bratenia.ccma.preferences;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.help.HelpHost;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.undoredo.UndoRedoActions;

/**
 * Module that offers the preferences action: it hands the controllers of its menus its state and
 * runs their tasks.
 */
public abstract class ApplicationController extends HelpHost {

    protected ApplicationController(final ModuleId module) {
        super(module);
    }

    /**
     * @return the state of the module, read by the actions to enable themselves
     */
    public abstract ModuleState getModuleState();

    /**
     * @return the controller of the preferences action
     */
    public abstract PreferencesButton getPreferencesButton();

    /**
     * @return the controller of the undo and redo actions
     */
    public abstract UndoRedoActions getUndoRedoActions();
}
