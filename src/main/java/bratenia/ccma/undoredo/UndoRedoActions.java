package bratenia.ccma.undoredo;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleController;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.command.UndoHistory;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.NamedThread;

import com.google.common.base.Preconditions;

import javafx.event.ActionEvent;

/**
 * Provides the undo and redo actions of a module. Both work on the undo history of the module's
 * command invoker and are enabled while the module is enabled and the history has a command to
 * undo or redo. Their texts name the command they would run, when it has a name.
 */
public class UndoRedoActions extends ModuleController {

    /**
     * Assigned only in the constructor; the action lambdas read it when they fire.
     */
    private ModuleBase module = null;

    /**
     * Undoes the last command of the module. Undo and redo wait for the command to finish, like
     * invokeAndWait, so they run off the FX thread, which the command may need.
     */
    public final Action undoAction = ActionBuilder.builder()
            .text(CommonMessages.undoRedoUndoActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/undo.png")
            .acceleratorFromText(CommonMessages.undoRedoUndoActionHotKey$)
            .onAction((ActionEvent event) -> new NamedThread("Undo", getCommandInvoker()::undo).start())
            .create();

    /** Redoes the last undone command of the module. */
    public final Action redoAction = ActionBuilder.builder()
            .text(CommonMessages.undoRedoRedoActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/redo.png")
            .acceleratorFromText(CommonMessages.undoRedoRedoActionHotKey$)
            .onAction((ActionEvent event) -> new NamedThread("Redo", getCommandInvoker()::redo).start())
            .create();

    /**
     * The action fields are built before this body runs, but their handlers read the module only
     * when they fire. By then the module is set and checked.
     */
    public UndoRedoActions(final ModuleBase module) {
        super(module);
        this.module = module;
        Preconditions.checkNotNull(this.module);
    }

    /**
     * Returns the command invoker whose undo history these actions work on.
     */
    private CommandInvoker getCommandInvoker() {
        // The module's lifecycle registry serves as the command invoker. Undo and redo read it
        // anew on each click.
        return module.getLifecycleRegistry();
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // This is recomputed on every state change. Both actions are off while the module is
        // disabled, and each one is off while the history holds nothing for it.
        final boolean enabled = module.getState().isEnabled();
        final UndoHistory history = getCommandInvoker().getUndoHistory();
        final Command undo = history.getUndoCommand();
        final Command redo = history.getRedoCommand();
        undoAction.setEnabled(enabled && undo != null);
        redoAction.setEnabled(enabled && redo != null);

        // Only BackgroundTask commands carry names. Any other command, or a null name, falls back
        // to the generic text. The text is set on every change, so an earlier command's name does
        // not linger.
        final String undoName = (undo instanceof BackgroundTask) ? ((BackgroundTask<?>) undo).getUndoName() : null;
        final String redoName = (redo instanceof BackgroundTask) ? ((BackgroundTask<?>) redo).getRedoName() : null;
        undoAction.setText(undoName != null ? undoName : CommonMessages.undoRedoUndoActionName$);
        redoAction.setText(redoName != null ? redoName : CommonMessages.undoRedoRedoActionName$);
    }
}
