/*
 * Builds the module's JavaFX menu bar and a separate toolbar, each entry wrapping an action held
 * by the module's LibManMenu. The constructor creates the two compound submenus, registers a
 * listener on the module's CompoundSelectionState, then builds the File, Edit, View, Library and
 * Tools menus followed by the module menu and the common menus. The listener keeps the View menu's
 * two sidebar check items in step with the state's sidebar visibility. createToolBar is called
 * separately by the owner; dispose tears down the submenus, clears the menus and unregisters the
 * listener.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.MnemonicMenuBar;
import bratenia.ccma.controls.menus.ToggleMenuItem;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.module.ModuleMenuBar;
import bratenia.ccma.sidebar.SideBarsSubMenu;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.libman2.CompoundSelectionState;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;

/**
 * The menu bar for LibMan.
 */
final class LibManMenuBar extends ModuleMenuBar {

    /**
     * Hold on to module so that its internals can be queried
     */
    private final LibmanModule libMan;

    /**
     * Sidebars submenu of the View menu
     */
    private SideBarsSubMenu libraryItem;

    /**
     * Left Tool Panel view item
     */
    private CheckMenuItem showLeftSidebarItem;

    /**
     * Right Tool Panel view item
     */
    private CheckMenuItem showRightSidebarItem;

    /**
     * Add to compound set menu
     */
    private final AddToCompoundSetMenu selectionMenuItem;

    /**
     * Remove compound menu
     */
    private final RemoveCompoundMenu compoundSetMenu;

    /**
     * Handles sidebar visibility state change on library
     */
    private StateListener sidebarListener;

    /**
     * Create menu bar.
     * 
     * @param in module handling library management
     */
    LibManMenuBar(final LibmanModule in) {
        // Java requires the base constructor call first, so the null check on the module runs only
        // after super(in) has already received it.
        super(in);
        this.libMan = in;
        Preconditions.checkNotNull(this.libMan);
        // Both submenus must exist before buildMenus, because buildLibraryMenu adds
        // selectionMenuItem to the selected-compounds submenu and compoundSetMenu to the Library
        // menu.
        this.selectionMenuItem = new AddToCompoundSetMenu(this.libMan);
        this.compoundSetMenu = new RemoveCompoundMenu(this.libMan);

        // The listener is registered before buildViewMenu creates the check items, which is why
        // its body tests them for null; a notification arriving in between updates nothing.
        initSidebarListener();
        buildMenus();
    }

    @Override
    public void dispose() {
        // libraryItem is assigned only in buildViewMenu, so this teardown relies on the
        // constructor having completed buildMenus; the listener is unregistered after the menus
        // are cleared and before the base class is disposed.
        this.compoundSetMenu.dispose();
        this.selectionMenuItem.dispose();
        this.libraryItem.dispose();
        getMenus().clear();
        removeSidebarListener();
        super.dispose();
    }

    /**
     * setup listener on state
     */
    private void initSidebarListener() {
        final CompoundSelectionState libState = this.libMan.getModel();
        // Either of the two watched actions triggers a full refresh of both check items from the
        // state, without looking at which one changed.
        this.sidebarListener = (changed) -> {

            // watching several changes, do full update:
            if (this.showLeftSidebarItem != null) {
                this.showLeftSidebarItem.setSelected(libState.isLeftSidebarVisible());
            }

            if (this.showRightSidebarItem != null) {
                this.showRightSidebarItem.setSelected(libState.isRightSidebarVisible());
            }

        };

        // register listener
        libState.addListener(this.sidebarListener, SidebarState.SidebarAction.SHOW_LEFT_SIDEBAR,
                SidebarState.SidebarAction.SHOW_RIGHT_SIDEBAR);
    }

    /**
     * Unhook listeners
     */
    private void removeSidebarListener() {
        final CompoundSelectionState libState = this.libMan.getModel();
        libState.removeListener(this.sidebarListener);
    }

    /**
     * Update enable state of the sidebars submenu.
     */
    private void updateLibraryItemState() {
        final CompoundSelectionState state = this.libMan.getModel();
        // The sidebars submenu is disabled whenever the state reports not enabled; in this class
        // this runs once, at the end of buildMenus.
        this.libraryItem.setDisable(!state.isEnabled());
    }

    /**
     * Build all the menus.
     */
    private void buildMenus() {
        // The call order fixes the left-to-right order of the menus: the five module menus, then
        // the menu for ModuleId.LIBMAN, then the common menus.
        buildFileMenu();
        buildEditMenu();
        buildViewMenu();
        buildLibraryMenu();
        buildToolsMenu();
        addMenu(ModuleId.LIBMAN);
        addCommonMenus(this.libMan.getLibManMenu());
        // Mnemonics are assigned only after every menu has been added, so all of them are taken
        // into account.
        MnemonicMenuBar.assignMnemonics(this);

        updateLibraryItemState();
    }

    /**
     * Build the File menu.
     */
    private void buildFileMenu() {
        // Each top-level menu is appended to getMenus() as soon as it is created, before its items
        // are filled in.
        final Menu menu = new DisableableMenu(LibManMessages.menuBarFileMenuName$);
        getMenus().add(menu);

        final LibManMenu libManMenu = this.libMan.getLibManMenu();

        // Link to actions
        final List<MenuItem> items = menu.getItems();
        // Separators split the File menu into groups: creating sets, changing an existing set,
        // sending to the compound builder, preferences, and exit.
        items.add(new ActionMenuItem(libManMenu.newCompoundSetAction));
        items.add(new ActionMenuItem(libManMenu.newCompoundSetFromProfileAction));
        items.add(new ActionMenuItem(libManMenu.newSmartCompoundSetAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(libManMenu.editSmartCompoundSetAction));
        items.add(new ActionMenuItem(libManMenu.renameCompoundSetAction));
        items.add(new ActionMenuItem(libManMenu.deleteCompoundSetAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(libManMenu.sendToCompoundBuilderAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(libManMenu.preferencesAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(libManMenu.exitAction));
    }

    /**
     * Build the Edit menu
     */
    private void buildEditMenu() {
        final Menu menu = new DisableableMenu(LibManMessages.menuBarEditMenuName$);
        getMenus().add(menu);

        final LibManMenu libManMenu = this.libMan.getLibManMenu();

        // Link to actions
        final List<MenuItem> items = menu.getItems();
        items.add(new ActionMenuItem(libManMenu.undoAction));
        items.add(new ActionMenuItem(libManMenu.redoAction));

        items.add(new SeparatorMenuItem());

        items.add(new ActionMenuItem(libManMenu.selectAllAction));
    }

    /**
     * Build the View menu
     */
    private void buildViewMenu() {
        final Menu menu = new DisableableMenu(LibManMessages.menuBarViewMenuName$);
        getMenus().add(menu);

        final LibManMenu libManMenu = this.libMan.getLibManMenu();
        final CompoundSelectionState state = this.libMan.getModel();

        this.showLeftSidebarItem = new ToggleMenuItem(libManMenu.leftToggle);
        // The initial checked state is read directly from the state here; later changes arrive
        // through sidebarListener.
        this.showLeftSidebarItem.setSelected(state.isLeftSidebarVisible());

        this.showRightSidebarItem = new ToggleMenuItem(libManMenu.rightToggle);
        this.showRightSidebarItem.setSelected(state.isRightSidebarVisible());

        // Assigned here so that updateLibraryItemState, called at the end of buildMenus, and
        // dispose both find it set.
        this.libraryItem = new SideBarsSubMenu(this.libMan);

        final List<MenuItem> items = menu.getItems();
        items.add(this.libraryItem);

        items.add(new SeparatorMenuItem());

        items.add(this.showLeftSidebarItem);

        items.add(this.showRightSidebarItem);

        items.add(new SeparatorMenuItem());

        items.add(new ActionMenuItem(libManMenu.changeColumnsAction));
    }

    /**
     * Build the Library menu
     */
    private void buildLibraryMenu() {
        final Menu menu = new DisableableMenu(LibManMessages.menuBarLibraryMenuName$);
        getMenus().add(menu);

        final LibManMenu libManMenu = this.libMan.getLibManMenu();

        // Export Submenu
        final Menu exportComp = new DisableableMenu(LibManMessages.exportCompExportFromSetMenuName$);
        // Each submenu loads its own ImageView because a JavaFX node can have only one parent, so
        // the two menus cannot share one view of the same icon.
        final ImageView exportImage = ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png");
        exportComp.setGraphic(exportImage);
        final List<MenuItem> exportItems = exportComp.getItems();
        exportItems.add(new ActionMenuItem(libManMenu.exportPackAction));
        exportItems.add(new ActionMenuItem(libManMenu.exportFilesAction));

        // SimulateExport Submenu
        final Menu simulateExport = new DisableableMenu("Simulate And Export");
        final ImageView simExportImage = ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png");
        simulateExport.setGraphic(simExportImage);
        final List<MenuItem> simulateExportItems = simulateExport.getItems();
        simulateExportItems.add(new ActionMenuItem(libManMenu.exportPackWithRefsAction));
        simulateExportItems.add(new ActionMenuItem(libManMenu.exportFilesWithRefsAction));

        // Selection Submenu
        final Menu selCompsSubMenu = new DisableableMenu(LibManMessages.menuBarSelCompsSubMenuName$);
        final List<MenuItem> selCompsItems = selCompsSubMenu.getItems();
        // The add-to-set submenu, the remove action and the export submenu act on the currently
        // selected compounds.
        selCompsItems.add(this.selectionMenuItem);
        selCompsItems.add(new ActionMenuItem(libManMenu.removeCompoundsAction));
        selCompsItems.add(new SeparatorMenuItem());
        selCompsItems.add(exportComp);

        // Simulate Export is only offered when the activation allows it.
        if (Activation.getInstance().isCmxAuthoring()) {
            // When the activation does not allow CMX authoring, the simulate-and-export submenu is
            // still built but never attached to any menu.
            selCompsItems.add(simulateExport);
        }

        final List<MenuItem> libraryItems = menu.getItems();
        // The Library menu holds library-wide entries first, then the remove submenu, a separator
        // and the selected-compounds submenu.
        libraryItems.add(new ActionMenuItem(libManMenu.addCompoundsAction));
        libraryItems.add(new ActionMenuItem(libManMenu.updateReferenceCompoundsAction));
        libraryItems.add(this.compoundSetMenu);
        libraryItems.add(new SeparatorMenuItem());
        libraryItems.add(selCompsSubMenu);
    }

    /**
     * Build the Tools menu
     */
    private void buildToolsMenu() {
        final Menu menu = new DisableableMenu(LibManMessages.menuBarToolsMenuName$);
        getMenus().add(menu);

        final LibManMenu libManMenu = this.libMan.getLibManMenu();

        // Link to actions
        menu.getItems().add(new ActionMenuItem(libManMenu.showRefEditorAction));
    }

    /**
     * Create ToolBar with compound set tools and libman tools.
     * 
     * @return ToolBar
     */
    Node createToolBar() {

        final LibManMenu libManMenu = this.libMan.getLibManMenu();
        // The toolbar buttons wrap the same action objects as the corresponding menu items, so a
        // button and its menu entry invoke one action.
        final ToolBar toolbar = new ToolBar();
        final List<Node> items = toolbar.getItems();

        // new compound set
        items.add(new ToolbarButton(libManMenu.newCompoundSetAction));
        items.add(new ToolbarButton(libManMenu.newSmartCompoundSetAction));
        items.add(new ToolbarButton(libManMenu.editSmartCompoundSetAction));

        items.add(new Separator());

        // undo/redo
        items.add(new ToolbarButton(libManMenu.undoAction));
        items.add(new ToolbarButton(libManMenu.redoAction));

        items.add(new Separator());

        // side bars
        items.add(new ToolbarButton(libManMenu.leftToggle));
        items.add(new ToolbarButton(libManMenu.rightToggle));

        items.add(new Separator());

        // add compounds
        items.add(new ToolbarButton(libManMenu.addCompoundsAction));

        // CompoundBuilder
        items.add(new ToolbarButton(libManMenu.sendToCompoundBuilderAction));
        // The overflow popup with database maintenance actions is added only when ResourceUtils
        // reports debug mode; otherwise the toolbar ends at the compound builder button.
        if (ResourceUtils.isDebugMode()) {
            final ColorPalettePopup overflow = createOverflowMenu();
            addPopupButton(toolbar, overflow);
        }
        // The toolbar is returned unattached; the caller decides where to place it.
        return toolbar;
    }

    /**
     * Create the debug overflow menu.
     * 
     * @return the overflow popup
     */
    private ColorPalettePopup createOverflowMenu() {
        final LibManMenu libManMenu = this.libMan.getLibManMenu();
        // Overflow menu
        final ColorPalettePopup popupMenu = new ColorPalettePopup();

        final List<MenuItem> items = popupMenu.getItems();
        // Every entry in this debug popup is an ActionMenuItem bound to a LibManMenu action,
        // grouped as database actions and pack actions around one separator.
        items.add(new ActionMenuItem(libManMenu.validateDatabaseAction));
        items.add(new ActionMenuItem(libManMenu.restartDatabaseAction));
        items.add(new ActionMenuItem(libManMenu.breakDatabaseAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(libManMenu.fingerprintPackAction));
        items.add(new ActionMenuItem(libManMenu.createReferencePackAction));

        return popupMenu;
    }
}
