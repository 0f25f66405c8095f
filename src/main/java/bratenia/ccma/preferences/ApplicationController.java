package bratenia.ccma.preferences;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.help.HelpHost;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.utils.fxthread.BackgroundTask;

/**
 * Module that offers the preferences action: it hands the controllers of its menus its state and
 * runs their tasks.
 */
public abstract class ApplicationController extends HelpHost {

    /**
     * The module id is handed to HelpHost unchanged.
     */
    protected ApplicationController(final ModuleId module) {
        super(module);
    }

    /**
     * Queues the task on the module's command invoker.
     */
    @Override
    public void runTask(final BackgroundTask<?> task) {
        getLifecycleRegistry().invokeLater(task);
    }

    /**
     * The module's state is the one its controllers follow.
     */
    @Override
    public ModuleState getState() {
        // Subclasses supply the state through getModuleState; this override only forwards to it.
        return getModuleState();
    }

    /**
     * The module's window is the stage of its document.
     */
    @Override
    public ModuleStage getWindow() {
        // Likewise, the window comes from getModuleStage, so subclasses implement that rather than
        // getWindow.
        return getModuleStage();
    }

    /**
     * @return the state of the module, read by the actions to enable themselves
     */
    public abstract ModuleState getModuleState();

    /**
     * @return the window of the module
     */
    public abstract ModuleStage getModuleStage();

    /**
     * @return the controller of the preferences action
     */
    public abstract PreferencesButton getPreferencesButton();

    /**
     * @return the controller of the help actions
     */
    public abstract HelpActions getHelpActions();

    /**
     * @return the controller of the undo and redo actions
     */
    public abstract UndoRedoActions getUndoRedoActions();
}
