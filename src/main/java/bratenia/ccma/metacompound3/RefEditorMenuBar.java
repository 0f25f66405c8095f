/*
 * Builds the reference editor's menu bar and a separate toolbar, both wired to the shared action
 * objects from RefEditorActions, so a menu item and its button always share enabled state. The
 * constructor builds the File and Edit menus, then the module and common menus, and assigns
 * mnemonics last. The window calls createToolBar separately, and each call makes a new toolbar.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.MnemonicMenuBar;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.module.ModuleMenuBar;
import bratenia.utils.OperatingSystem;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

final class RefEditorMenuBar
    extends ModuleMenuBar
{
    private final RefCardModule editor;

    public RefEditorMenuBar( RefCardModule editor )
    {
        super( editor );
        this.editor = editor;
        // Runs after the editor field is set, because every build step reads the actions through
        // it.
        buildLayout();
    }

    private void buildLayout()
    {
        buildFileMenu();
        buildEditMenu();

        // The module and common menus come after File and Edit, so they appear to the right of
        // them.
        addMenu( ModuleId.REFEDITOR );
        addCommonMenus( editor.getRefEditorActions() );
        // Mnemonics are assigned last so that every menu added above is covered.
        MnemonicMenuBar.assignMnemonics( this );
    }

    private void buildFileMenu()
    {
        Menu fileMenu = new DisableableMenu( RefEditorMessages.menuBarFileMenuName$ );
        getMenus().add( fileMenu );

        RefEditorActions actions = editor.getRefEditorActions();

        ObservableList<MenuItem> items = fileMenu.getItems();
        items.add( new ActionMenuItem( actions.newAction ) );
        items.add( new ActionMenuItem( actions.openAction ) );
        items.add( new SeparatorMenuItem() );
        items.add( new ActionMenuItem( actions.saveAction ) );
        items.add( new ActionMenuItem( actions.saveAsAction ) );
        items.add( new SeparatorMenuItem() );
        // Preferences and its separator go into the File menu only when not running on a Mac;
        // otherwise Exit follows Save As directly after one separator.
        if( !OperatingSystem.isMac() )
        {
            items.add( new ActionMenuItem( actions.preferencesAction ) );
            items.add( new SeparatorMenuItem() );
        }
        items.add( new ActionMenuItem( actions.exitAction ) );
    }

    private void buildEditMenu()
    {
        Menu editMenu = new DisableableMenu( RefEditorMessages.menuBarEditMenuName$ );
        getMenus().add( editMenu );

        RefEditorActions actions = editor.getRefEditorActions();

        ObservableList<MenuItem> items = editMenu.getItems();
        items.add( new ActionMenuItem( actions.undoAction ) );
        items.add( new ActionMenuItem( actions.redoAction ) );
    }

    /**
     * Package-private and called by the window. The toolbar holds New, Open, Save, Undo and Redo
     * only; Save As, Preferences and Exit are reachable from the menus alone.
     */
    Node createToolBar()
    {
        RefEditorActions actions = editor.getRefEditorActions();

        ToolBar toolBar = new ToolBar();
        ObservableList<Node> items = toolBar.getItems();
        items.add( new ToolbarButton( actions.newAction ) );
        items.add( new ToolbarButton( actions.openAction ) );
        items.add( new ToolbarButton( actions.saveAction ) );
        items.add( new Separator() );
        items.add( new ToolbarButton( actions.undoAction ) );
        items.add( new ToolbarButton( actions.redoAction ) );
        return toolBar;
    }
}
