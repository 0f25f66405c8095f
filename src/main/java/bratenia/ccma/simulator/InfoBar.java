/*
 * Builds the Spin Simulator's menu bar (File, Edit, View, Simulation, Tools, then the modules and
 * common menus) and a tool bar that is built on first request, each entry wrapping an action from
 * the simulator's SimulatorActions. Four View-menu check items mirror flags of the simulator's
 * model. The constructor registers one state listener on the model for the navigator, couplings
 * and both sidebar changes, and each notification copies all four flags into those items. dispose
 * clears the menus and removes that listener before the superclass cleanup.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.MnemonicMenuBar;
import bratenia.ccma.controls.menus.ToggleMenuItem;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.module.ModuleMenuBar;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.simulator.overlay.SimulationOverlay;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The menu bar of the Spin Simulator, with its tool bar. Every item is bound to one of the
 * {@link SimulatorActions}, which keep their enabled state up to date.
 */
final class InfoBar extends ModuleMenuBar
{
    /**
     * Gives access to the actions behind every entry and to the model that the toggles read;
     * dispose also uses it to reach the model.
     */
    private final Simulator simulator;

    /** View menu toggles; their check marks follow the model. */
    private final ToggleMenuItem showNavigatorToggle;
    private final ToggleMenuItem showCouplingsToggle;
    private final ToggleMenuItem showLeftSidebarToggle;
    private final ToggleMenuItem showRightSidebarToggle;

    /**
     * Kept in a field so that dispose can remove the very instance registerListener added.
     */
    private StateListener toggleListener;

    /** Built once, on first request. */
    private ToolBar toolBar = null;

    /**
     * The four toggles are created before registerListener and buildMenus because buildViewMenu
     * adds these same fields and updateToggles writes to them.
     */
    InfoBar(final Simulator simulator)
    {
        super(simulator);
        Preconditions.checkNotNull(simulator);
        this.simulator = simulator;

        final SimulatorActions actions = simulator.getSimulatorActions();
        showNavigatorToggle = new ToggleMenuItem(actions.toggleSpinNavigatorAction);
        showCouplingsToggle = new ToggleMenuItem(actions.toggleJValuesDraggerAction);
        showLeftSidebarToggle = new ToggleMenuItem(actions.leftToggle);
        showRightSidebarToggle = new ToggleMenuItem(actions.rightToggle);

        // The listener is registered before the menus are built; the updateToggles call at the end
        // of buildMenus sets the first check marks from the model's current state without waiting
        // for a change.
        registerListener();
        buildMenus();
    }

    @Override
    public void dispose()
    {
        // The listener is removed after the menus are cleared, so later model changes no longer
        // reach toggles of a disposed bar; super.dispose runs last.
        getMenus().clear();
        simulator.getModel().removeStateListener(toggleListener);
        super.dispose();
    }

    private void registerListener()
    {
        final SimulationOverlay model = simulator.getModel();
        // The change itself is ignored: any of the four registered kinds refreshes all four
        // toggles.
        toggleListener = change -> updateToggles();
        // One registration mixes overlay change kinds with the sidebar actions for showing the
        // left and right sidebars.
        model.addStateListener(toggleListener,
                               SimulationOverlay.ChangeKind.SHOW_NAVIGATOR_SS,
                               SimulationOverlay.ChangeKind.SHOW_COUPLINGS,
                               SidebarAction.SHOW_LEFT_SIDEBAR,
                               SidebarAction.SHOW_RIGHT_SIDEBAR);
    }

    /**
     * Reads the model's current values rather than the reported change, so repeated notifications
     * all end in the same check marks.
     */
    private void updateToggles()
    {
        final SimulationOverlay model = simulator.getModel();
        showNavigatorToggle.setSelected(model.isShowNavigator());
        showCouplingsToggle.setSelected(model.isShowCouplings());
        showLeftSidebarToggle.setSelected(model.isLeftSidebarVisible());
        showRightSidebarToggle.setSelected(model.isRightSidebarVisible());
    }

    /**
     * Each builder appends to getMenus, so the order of these calls is the left-to-right order of
     * the menus.
     */
    private void buildMenus()
    {
        buildFileMenu();
        buildEditMenu();
        buildViewMenu();
        buildSimulationMenu();
        buildToolsMenu();
        // The Modules menu lists the other modules, not this one.
        addMenu(ModuleId.SIMULATOR);
        addCommonMenus(simulator.getSimulatorActions());

        // Runs once every menu has been added, so that all menu titles are seen when mnemonics are
        // assigned.
        MnemonicMenuBar.assignMnemonics(this);
        // Sets the initial check marks; the listener only runs on later changes.
        updateToggles();
    }

    private void buildFileMenu()
    {
        final Menu menu = new DisableableMenu(SimulatorMessages.menuBarFileMenuName$);
        getMenus().add(menu);
        final SimulatorActions actions = simulator.getSimulatorActions();

        // The export submenu is filled first and then inserted between separators in the File
        // menu.
        final Menu exportMenu = new DisableableMenu(SimulatorMessages.menuBarFileMenuExportSubmenuName$);
        exportMenu.setGraphic(ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));
        exportMenu.getItems().add(new ActionMenuItem(actions.exportSubtractionLineAction));
        exportMenu.getItems().add(new ActionMenuItem(actions.exportGraphAction));
        exportMenu.getItems().add(new ActionMenuItem(actions.copyGraphToClipboardAction));

        // Items appear in the order they are added; separators split New/Open/Close, Save, Export,
        // Preferences and Exit into groups.
        final List<MenuItem> items = menu.getItems();
        items.add(new ActionMenuItem(actions.newAction));
        items.add(new ActionMenuItem(actions.openAction));
        items.add(new ActionMenuItem(actions.closeAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.saveAction));
        items.add(new ActionMenuItem(actions.saveAsAction));
        items.add(new SeparatorMenuItem());
        items.add(exportMenu);
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.preferencesAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.exitAction));
    }

    private void buildEditMenu()
    {
        final Menu menu = new DisableableMenu(SimulatorMessages.menuBarEditMenuName$);
        getMenus().add(menu);
        final SimulatorActions actions = simulator.getSimulatorActions();

        final List<MenuItem> items = menu.getItems();
        items.add(new ActionMenuItem(actions.undoAction));
        items.add(new ActionMenuItem(actions.redoAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.selectAllAction));
    }

    private void buildViewMenu()
    {
        final Menu menu = new DisableableMenu(SimulatorMessages.menuBarViewMenuName$);
        getMenus().add(menu);
        final SimulatorActions actions = simulator.getSimulatorActions();

        final List<MenuItem> items = menu.getItems();
        // The toggle fields themselves are added, not new items, so updateToggles changes the
        // items shown here.
        items.add(showNavigatorToggle);
        items.add(showCouplingsToggle);
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.zoomToClusterPrevAction));
        items.add(new ActionMenuItem(actions.zoomToClusterNextAction));
        items.add(new ActionMenuItem(actions.zoomOutFullyAction));
        items.add(new ActionMenuItem(actions.undoZoomAction));
        items.add(new ActionMenuItem(actions.redoZoomAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.toggleGridlinesAction));
        items.add(new ActionMenuItem(actions.graphOverviewAction));
        items.add(new SeparatorMenuItem());
        // The sidebar toggles sit in their own group at the end of the View menu.
        items.add(showLeftSidebarToggle);
        items.add(showRightSidebarToggle);
    }

    private void buildSimulationMenu()
    {
        final Menu menu = new DisableableMenu(SimulatorMessages.menuBarSimulationMenuName$);
        getMenus().add(menu);
        final SimulatorActions actions = simulator.getSimulatorActions();

        final List<MenuItem> items = menu.getItems();
        items.add(new ActionMenuItem(actions.addSpinSystemAction));
        items.add(new ActionMenuItem(actions.removeSpinSystemAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.toggleAddModeAction));
        items.add(new ActionMenuItem(actions.reassignSpinDefAction));
        items.add(new ActionMenuItem(actions.removeSpinDefAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.addJModifierAction));
        items.add(new ActionMenuItem(actions.editJModifierAction));
        items.add(new ActionMenuItem(actions.removeJModifierAction));
        items.add(new ActionMenuItem(actions.uncoupleJModifierAction));
        items.add(new ActionMenuItem(actions.groupJModifierAction));
    }

    private void buildToolsMenu()
    {
        final Menu menu = new DisableableMenu(SimulatorMessages.menuBarToolsMenuName$);
        getMenus().add(menu);
        final SimulatorActions actions = simulator.getSimulatorActions();

        final List<MenuItem> items = menu.getItems();
        items.add(new ActionMenuItem(actions.addAction));
        items.add(new ActionMenuItem(actions.removeAction));
        items.add(new ActionMenuItem(actions.autofitAction));
    }

    /**
     * @return the tool bar shown below the menu bar
     */
    Node getToolBar()
    {
        // Built on the first call and cached, so every later call returns the same node; dispose
        // does not clear it.
        if (toolBar == null)
        {
            final SimulatorActions actions = simulator.getSimulatorActions();
            toolBar = new ToolBar();
            final List<Node> items = toolBar.getItems();
            // Buttons wrap the same action objects as the menu items, so a button and its menu
            // entry share one action.
            items.add(new ToolbarButton(actions.newAction));
            items.add(new ToolbarButton(actions.openAction));
            items.add(new ToolbarButton(actions.saveAction));
            items.add(new Separator());
            items.add(new ToolbarButton(actions.undoAction));
            items.add(new ToolbarButton(actions.redoAction));
            items.add(new Separator());
            items.add(new ToolbarButton(actions.zoomOutFullyAction));
            items.add(new ToolbarButton(actions.undoZoomAction));
            items.add(new ToolbarButton(actions.redoZoomAction));
            items.add(new Separator());
            items.add(new ToolbarButton(actions.addSpinSystemAction));
            items.add(new ToolbarButton(actions.removeSpinSystemAction));
            items.add(new ToolbarButton(actions.toggleAddModeAction));
            items.add(new ToolbarButton(actions.reassignSpinDefAction));
            items.add(new ToolbarButton(actions.removeSpinDefAction));
            items.add(new Separator());
            items.add(new ToolbarButton(actions.addJModifierAction));
            items.add(new ToolbarButton(actions.editJModifierAction));
            items.add(new ToolbarButton(actions.removeJModifierAction));
            items.add(new ToolbarButton(actions.uncoupleJModifierAction));
            items.add(new ToolbarButton(actions.groupJModifierAction));
        }
        return toolBar;
    }
}
