package bratenia.ccma.module;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LauncherActions;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.help.MenuBarBase;
import bratenia.ccma.help.SampleFileTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Base class for module MenuBars.
 */
public class ModuleMenuBar extends MenuBarBase {

    private final ModuleBase module;

    private StateListener stateListener;

    protected ModuleMenuBar(final ModuleBase module) {

        Preconditions.checkNotNull(module);
        this.module = module;
        this.registerListener();
    }

    /** Unregisters the state listener. */
    public void dispose() {
        unregisterListener();
    }

    private void registerListener() {
        final ModuleState state = this.module.getState();
        // The bar is disabled whenever the module state is not enabled.
        this.stateListener = (newState) -> ModuleMenuBar.this.setDisable(!state.isEnabled());
        state.fire(stateListener, ModuleState.Cause.USER_INPUT);
    }

    private void unregisterListener() {
        this.module.getState().fire(stateListener);
    }

    /**
     * Adds the Modules menu to this menu bar.
     *
     * @param exempt  modules to leave out of the menu
     */
    protected void addMenu(ModuleId... exempt) {
        assert (exempt != null) || (exempt != null);
        this.getMenus().add(buildModulesMenu(exempt));
    }

    /**
     * Creates a Modules menu that can be used by any module.
     *
     * @param exempted  modules to leave out of the menu
     */
    public static Menu buildModulesMenu(ModuleId... exempted) {
        assert (exempted != null) || (exempted != null);
        final Menu modulesMenu = new DisableableMenu(CommonMessages.moduleMenuBarModulesMenuName$);

        // define order of all menu items
        final List<ModuleId> buttonsToShow = Lists.newArrayList(
            ModuleId.PROFILER,
            ModuleId.PROCESSOR,
            ModuleId.CUSTOMIZER,
            ModuleId.SIMULATOR,
            ModuleId.LIBMAN
        );
        final List<ModuleId> buttonsToHide = Lists.newArrayList(
            ModuleId.PREFMAN,
            ModuleId.LAUNCHER,
            ModuleId.REFEDITOR
        );

        // Every ModuleId must appear in exactly one of the two lists; adding a constant requires
        // listing it here.
        assert (buttonsToShow.size() + buttonsToHide.size() == ModuleId.values().length);
        assert (Collections.disjoint(new HashSet<>(buttonsToShow), new HashSet<>(buttonsToHide)));

        // leave out the exempted modules
        final Set<ModuleId> excludes = Sets.newHashSet(exempted);
        // The exemptions are removed only from the shown list.
        buttonsToShow.removeAll(excludes);

        // the separator follows SIMULATOR unless it is the last item
        ModuleId separatorModule = ModuleId.SIMULATOR;
        // At least one module must remain after the exclusions, because the last element is read
        // here.
        if (separatorModule == buttonsToShow.get(buttonsToShow.size() - 1)) {
            separatorModule = null;
        }

        final LauncherActions launchActions = LauncherService.getInstance().getActions();
        final List<MenuItem> menuItems = modulesMenu.getItems();
        for (final ModuleId mId : buttonsToShow) {
            // one item per module launch action
            menuItems.add(new ActionMenuItem(launchActions.getAction(mId)));

            // The separator comes only after SIMULATOR, and only when SIMULATOR is still present
            // and is not the last item.
            if (mId == separatorModule) {
                menuItems.add(new SeparatorMenuItem());
            }
        }

        return modulesMenu;
    }

    /**
     * Adds the Help menu, built from the given help actions of the module; it offers a sample file only
     * where the module has one.
     *
     * @param actions the help actions of the module
     */
    protected void addCommonMenus(final HelpActions actions) {
        Preconditions.checkNotNull(actions);
        final Menu helpMenu = new DisableableMenu(CommonMessages.helpMenuBarMenuName$);
        final List<MenuItem> items = helpMenu.getItems();
        items.add(new ActionMenuItem(actions.helpAction));
        items.add(new ActionMenuItem(actions.userGuideLocalAction));
        items.add(new ActionMenuItem(actions.tutorialAction));
        if (SampleFileTask.isSampleAvailable(module.getType())) {
            items.add(new ActionMenuItem(actions.openSampleAction));
        }
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.saveLogAction));
        items.add(new ActionMenuItem(actions.activationAction));
        items.add(new ActionMenuItem(actions.updateAction));
        items.add(new SeparatorMenuItem());
        items.add(new ActionMenuItem(actions.aboutAction));
        this.getMenus().add(helpMenu);
    }

    /**
     * Adds a button that toggles the popup at the right end of the ToolBar, after a spacer that fills the spare room.
     */
    protected static void addPopupButton(final ToolBar toolBar, final ColorPalettePopup popup) {

        // create button
        final Button popupButton = new Button("", ImageUtils.loadImageView("/graphics/icons/common/24x24/debug.popup.png"));
        popupButton.getStyleClass().add("toolbar-button");

        // spacer that pushes the button to the right
        final Region spacingRegion = new Region();
        // The spacer grows to take all spare width, which pushes the button to the right end.
        HBox.setHgrow(spacingRegion, Priority.ALWAYS);

        // add button to toolbar and hook in its behavior
        toolBar.getItems().addAll(spacingRegion, popupButton);
        // Pressing the button toggles the popup: it hides the popup if showing, otherwise shows it
        // on the left side of the button.
        popupButton.setOnAction((ActionEvent event) -> {
            if (popup.isShowing()) {
                popup.hide();
            } else {
                popup.show(popupButton, Side.LEFT, 0, 0);
            }
        });
    }
}
