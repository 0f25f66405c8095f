/*
 * Builds the reference editor's five file-level actions and keeps their enabled state in step with
 * the edited compound. Each action's handler builds a new command and hands it to the editor's
 * runTask, so the work runs through the module, not the action. On each state change,
 * onStateChanged reads the current compound's flags and enables or disables every action. The
 * handlers read the editor field when they fire, not when they are built, so it must be set before
 * any action is used.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.application.options.MetaCompoundOptions;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.ccma.refeditor.refcards.action.ExitRefEditorCommand;
import bratenia.ccma.metacompound.action.file.OpenMetaCompoundAction;
import bratenia.ccma.metacompound.action.file.SaveMetaCompoundAction;

public final class RefEditorActions
    extends SidebarManager
{
    /**
     * Field initializers run before the constructor body, so this is still null while the actions
     * are built; the lambdas only read it when fired.
     */
    private RefCardModule editor = null;

    /**
     * New goes through the OpenMetaCompoundAction.create factory, while Open constructs the same
     * command type with fresh default MetaCompoundOptions.
     */
    public final Action newAction = ActionBuilder.builder()
        .text( RefEditorMessages.openMetaCompoundNewActionName$ )
        .graphicFromPath( "/graphics/icons/common/24x24/new.png" )
        .acceleratorFromText( RefEditorMessages.openMetaCompoundNewActionHotKey$ )
        .onAction( event -> editor.runTask( OpenMetaCompoundAction.create( editor ) ) )
        .create();

    public final Action openAction = ActionBuilder.builder()
        .text( RefEditorMessages.openMetaCompoundOpenActionName$ )
        .graphicFromPath( "/graphics/icons/common/24x24/open.png" )
        .acceleratorFromText( RefEditorMessages.openMetaCompoundOpenActionHotKey$ )
        .onAction( event -> editor.runTask( new OpenMetaCompoundAction( editor, new MetaCompoundOptions() ) ) )
        .create();

    public final Action saveAction = ActionBuilder.builder()
        .text( RefEditorMessages.saveMetaCompoundSaveActionName$ )
        .graphicFromPath( "/graphics/icons/common/24x24/save.png" )
        .acceleratorFromText( RefEditorMessages.saveMetaCompoundSaveActionHotKey$ )
        .onAction( event -> editor.runTask( new SaveMetaCompoundAction( editor, false ) ) )
        .create();

    /**
     * Unlike Save, Save As has no accelerator and is always constructed with true, the flag that
     * tells the two save commands apart.
     */
    public final Action saveAsAction = ActionBuilder.builder()
        .text( RefEditorMessages.saveMetaCompoundSaveAsActionName$ )
        .graphicFromPath( "/graphics/icons/common/24x24/save.as.png" )
        .onAction( event -> editor.runTask( new SaveMetaCompoundAction( editor, true ) ) )
        .create();

    public final Action exitAction = ActionBuilder.builder()
        .text( RefEditorMessages.exitRefEditorActionName$ )
        .graphicFromPath( "/graphics/icons/common/24x24/exit.png" )
        .onAction( event -> editor.runTask( new ExitRefEditorCommand( editor ) ) )
        .create();

    public RefEditorActions( RefCardModule editor )
    {
        super( editor );
        this.editor = editor;
    }

    @Override
    protected void onStateChanged()
    {
        // The inherited handling runs first; the per-action flags are then applied from the
        // compound as it is now.
        super.onStateChanged();
        MetaCompound compound = editor.getRefCard();

        boolean enabled = compound.isEnabled();
        boolean saveProhibited = compound.isSaveProhibited();
        boolean saveNeeded = compound.isSaveNeeded();
        newAction.setEnabled( enabled );
        openAction.setEnabled( enabled );
        // Save needs all three conditions, while Save As ignores saveNeeded. For example, enabled
        // = true, saveProhibited = false and saveNeeded = false gives Save disabled and Save As
        // enabled; saveProhibited = true disables both.
        saveAction.setEnabled( enabled && !saveProhibited && saveNeeded );
        saveAsAction.setEnabled( enabled && !saveProhibited );
        exitAction.setEnabled( enabled );
    }
}
