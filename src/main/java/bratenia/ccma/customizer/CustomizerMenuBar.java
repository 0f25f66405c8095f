/*
 * Builds the Customizer's menus and toolbar once, in the constructor, by wrapping actions from the
 * controller's CustomizerToolbar in ActionMenuItem, ToggleMenuItem or ToolbarButton, so one action
 * object can back both a menu entry and a button. The constructor appends the File, Edit, View,
 * Compound and Transform Window menus in that order, then the module menu and the common menus,
 * and assigns mnemonics before it builds the toolbar. Only the sidebars submenu is kept in a
 * field, so that dispose can release it before the menus are cleared and the base class disposes.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.MnemonicMenuBar;
import bratenia.ccma.controls.menus.ToggleMenuItem;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.module.ModuleMenuBar;
import bratenia.ccma.sidebar.SideBarsSubMenu;
import bratenia.utils.OperatingSystem;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The menu bar and the toolbar of the Customizer. Every item is bound to an action of the
 * customizer's toolbar controller, so menu items and buttons share their enabled state.
 */
final class CustomizerMenuBar extends ModuleMenuBar {

    /**
     * Every build method reads its action set from this controller through getCustomizerToolbar.
     */
    private final CustomizerController context;

    /** Sidebars submenu of the View menu. */
    private SideBarsSubMenu sideBarsItem;

    /** The toolbar under the menu bar; built once. */
    private final Node toolBar;

    CustomizerMenuBar(final CustomizerController context) {
        super(context);
        Preconditions.checkNotNull(context);
        this.context = context;

        // Each build method appends its menu with getMenus().add, so the order of these calls is
        // the left-to-right order of the menus on the bar.
        buildFileMenu();
        buildEditMenu();
        buildViewMenu();
        buildCompoundMenu();
        buildTransformWindowMenu();
        // The module menu and the common menus come after the five menus built here, and the
        // common menus get the same toolbar action set.
        addMenu(ModuleId.CUSTOMIZER);
        addCommonMenus(context.getCustomizerToolbar());
        // This runs after every menu is on the bar, so the mnemonics are assigned over the
        // complete set of menus.
        MnemonicMenuBar.assignMnemonics(this);

        // The toolbar is built last and kept in a final field, so getToolBar returns the same node
        // on every call.
        toolBar = createToolBar();
    }

    @Override
    public void dispose() {
        // buildViewMenu sets sideBarsItem during construction, so it is non-null here, and it is
        // disposed before its menu is cleared from the bar.
        sideBarsItem.dispose();
        // The menus are removed from the bar before the base class's dispose runs.
        getMenus().clear();
        super.dispose();
    }

    /**
     * @return the toolbar of the Customizer
     */
    Node getToolBar() {
        return toolBar;
    }

    private void buildFileMenu() {
        final Menu menu = new DisableableMenu(CustomizerMessages.menuBarFileMenuName$);
        getMenus().add(menu);

        final CustomizerToolbar actions = context.getCustomizerToolbar();

        final Menu exportMenu = new DisableableMenu(CustomizerMessages.menuBarFileMenuExportSubmenuName$);
        // Only the export submenu gets an icon, loaded from a classpath resource; no other menu
        // built here sets a graphic.
        exportMenu.setGraphic(ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));
        exportMenu.getItems().add(new ActionMenuItem(actions.exportGraphAction));
        exportMenu.getItems().add(new ActionMenuItem(actions.copyGraphToClipboardAction));

        // The File menu groups its items as create and open, then save and close, then export,
        // then preferences and exit, with a separator between groups.
        final List<MenuItem> items = menu.getItems();
        items.add(new ActionMenuItem(actions.newFileAction));
        items.add(new ActionMenuItem(actions.openFileAction));
        items.add(new ActionMenuItem(actions.importFileAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.saveFileAction));
        items.add(new ActionMenuItem(actions.saveAsFileAction));
        items.add(new ActionMenuItem(actions.closeFileAction));
        items.add(new SeparatorMenuItem());
        items.add(exportMenu);
        items.add(new SeparatorMenuItem());
        // On macOS the preferences entry lives in the application menu.
        if (!OperatingSystem.isMac()) {
            // Preferences and their trailing separator are added together, so either way exactly
            // one separator stands before Exit.
            items.add(new ActionMenuItem(actions.preferencesAction));
            items.add(new SeparatorMenuItem());
        }
        items.add(new ActionMenuItem(actions.exitAction));
    }

    private void buildEditMenu() {
        final Menu menu = new DisableableMenu(CustomizerMessages.menuBarEditMenuName$);
        getMenus().add(menu);

        final CustomizerToolbar actions = context.getCustomizerToolbar();

        final List<MenuItem> items = menu.getItems();
        // The Edit menu holds undo and redo, then selection, then the peak editing actions, with a
        // separator between groups.
        items.add(new ActionMenuItem(actions.undoAction));
        items.add(new ActionMenuItem(actions.redoAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.selectAllAction));
        items.add(new ActionMenuItem(actions.toggleSelectionModeAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.addPeakModeAction));
        items.add(new ActionMenuItem(actions.editPeaksAction));
        items.add(new ActionMenuItem(actions.removePeaksAction));
        items.add(new ActionMenuItem(actions.groupPeaksAction));
        items.add(new ActionMenuItem(actions.cleanPeaksAction));
    }

    private void buildViewMenu() {
        final Menu menu = new DisableableMenu(CustomizerMessages.menuBarViewMenuName$);
        getMenus().add(menu);

        final CustomizerToolbar actions = context.getCustomizerToolbar();

        // This is the only menu item kept in a field, because dispose must release it.
        sideBarsItem = new SideBarsSubMenu(context);

        final List<MenuItem> items = menu.getItems();
        items.add(sideBarsItem);
        // The side toggles are ToggleMenuItems here but plain ToolbarButtons on the toolbar.
        items.add(new ToggleMenuItem(actions.leftToggle));
        items.add(new ToggleMenuItem(actions.rightToggle));
        items.add(new SeparatorMenuItem());
        // The zoom history actions come first, then full and vertical zoom, then region selection.
        items.add(new ActionMenuItem(actions.undoZoomAction));
        items.add(new ActionMenuItem(actions.redoZoomAction));
        items.add(new ActionMenuItem(actions.zoomOutFullyAction));
        items.add(new ActionMenuItem(actions.autoVerticalZoomAction));
        items.add(new ActionMenuItem(actions.selectRegionModeAction));
        items.add(new ActionMenuItem(actions.expandSelectedRegionAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.toggleClusterNavigatorAction));
        items.add(new ActionMenuItem(actions.zoomToClusterPrevAction));
        items.add(new ActionMenuItem(actions.zoomToClusterNextAction));
        items.add(new SeparatorMenuItem());
        items.add(new ToggleMenuItem(actions.graphOverviewAction));
        items.add(new ToggleMenuItem(actions.toggleGridlinesAction));
        items.add(new SeparatorMenuItem());
        // Each of the three unit actions gets its own ToggleMenuItem.
        items.add(new ToggleMenuItem(actions.ppmUnitsAction));
        items.add(new ToggleMenuItem(actions.hzUnitsAction));
        items.add(new ToggleMenuItem(actions.ptsUnitsAction));
    }

    private void buildCompoundMenu() {
        final Menu menu = new DisableableMenu(CustomizerMessages.menuBarCompoundMenuName$);
        getMenus().add(menu);

        final CustomizerToolbar actions = context.getCustomizerToolbar();

        final List<MenuItem> items = menu.getItems();
        // Compound details comes first, on its own, before the cluster and peak actions.
        items.add(new ActionMenuItem(actions.compDetailsAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.generateClusterAction));
        items.add(new ActionMenuItem(actions.optimizePeaksAction));
        items.add(new ActionMenuItem(actions.phSensitivitiesAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.manageClusterIdsAction));
    }

    private void buildTransformWindowMenu() {
        final Menu menu = new DisableableMenu(CustomizerMessages.menuBarTransformWindowMenuName$);
        getMenus().add(menu);

        final CustomizerToolbar actions = context.getCustomizerToolbar();

        final List<MenuItem> items = menu.getItems();
        // The Transform Window menu has three items and no separators.
        items.add(new ActionMenuItem(actions.editTransformAction));
        items.add(new ActionMenuItem(actions.defaultTransformAction));
        items.add(new ActionMenuItem(actions.clearTransformAction));
    }

    /**
     * The toolbar holds the most used file, edit and compound actions.
     */
    private Node createToolBar() {
        // The toolbar reuses the same action objects as the menus, plus addAction and
        // removeAction, which none of the five menus built here contains.
        final CustomizerToolbar actions = context.getCustomizerToolbar();

        final ToolBar toolbar = new ToolBar();
        final List<Node> items = toolbar.getItems();
        // The toolbar groups its buttons as file, undo/redo, side toggles, peak editing, compound
        // actions and the add/remove pair, with a Separator between groups.
        items.add(new ToolbarButton(actions.newFileAction));
        items.add(new ToolbarButton(actions.openFileAction));
        items.add(new ToolbarButton(actions.saveFileAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.undoAction));
        items.add(new ToolbarButton(actions.redoAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.leftToggle));
        items.add(new ToolbarButton(actions.rightToggle));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.addPeakModeAction));
        items.add(new ToolbarButton(actions.editPeaksAction));
        items.add(new ToolbarButton(actions.removePeaksAction));
        items.add(new ToolbarButton(actions.groupPeaksAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.generateClusterAction));
        items.add(new ToolbarButton(actions.optimizePeaksAction));
        items.add(new ToolbarButton(actions.compDetailsAction));
        // Laying a spectrum under the compound; a toolbar button, since the overlay hotkey is Optimize Peaks' here.
        items.add(new Separator());
        items.add(new ToolbarButton(actions.addAction));
        items.add(new ToolbarButton(actions.removeAction));

        // The debug actions are offered only in debug mode.
        if (ResourceUtils.isDebugMode()) {
            // In debug mode one popup, holding only the random-compound action, is added to the
            // toolbar instead of a button per action.
            final ColorPalettePopup overflow = new ColorPalettePopup();
            overflow.getItems().add(new ActionMenuItem(actions.randomCompoundAction));
            addPopupButton(toolbar, overflow);
        }
        // The ToolBar is returned as a plain Node, which is the type getToolBar gives out.
        return toolbar;
    }
}
