/*
 * Builds the profiler window's menu bar and a separate tool bar, binding each item to an action
 * taken from the window's ProfilerMenuController. The constructor creates the shared submenus and
 * toggles, registers listeners on the window model, the preferences and the compound table, and
 * then builds the menus; building ends with a call to updateMenuState, so the first state already
 * matches the model. After that, each change the listeners report reruns updateMenuState, which
 * enables menus by whether a spectrum is open and copies model flags into the toggles. Three
 * fit-concentration items also add stage-wide key filters, so their shortcuts work outside the
 * menu. onDispose disposes the submenus and removes the listeners.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.CameraButton;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.MnemonicMenuBar;
import bratenia.ccma.controls.menus.ToggleMenuItem;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.dualist.RecentFilesMenu;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.graph.canvas.MouseModifierFilter;
import bratenia.ccma.a.c.c.axis.XScaleMenu;
import bratenia.ccma.a.c.c.axis.YScaleMenu;
import bratenia.ccma.graph.animation.ZoomMenu;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentState.DocumentEvent;
import bratenia.ccma.overlay.OverlayCommand.Option;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.sidebar.SideBarsSubMenu;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.overlay.OverlaySettings.SettingKey;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/*******************************************************************************
 * Main menu bar and tool bar of the profiler window
 *******************************************************************************/
final class MainMenuBar
        extends MouseModifierFilter
{

    // --- MEMBER VARIABLES -----------------------------------------------------------------------

    // Context
    final ProfilerWindow mainWindow;

    // View
    private final RecentFilesMenu recentFiles;
    /**
     * Created in the constructor but filled in buildFileMenu, which adds its items before
     * inserting it into the File menu. updateMenuState disables it while no spectrum is open.
     */
    private final DisableableMenu exportMenu;
    /**
     * Placed at the end of the Edit menu. It wraps toggleEnforceXformWindowsAction, but
     * updateMenuState sets its selected state from isDataViewVisible.
     */
    private final ToggleMenuItem dataViewToggle;
    /**
     * This field and the next four hold the View menu's submenus. updateMenuState disables each of
     * them while no spectrum is open.
     */
    private final ConcUnitsMenu layoutMenuItem;
    private final XScaleMenu sidebarMenuItem;
    private final YScaleMenu navigatorMenuItem;
    /**
     * Declared as a DisableableMenu but holds a ZoomMenu. buildViewMenu appends a separator and
     * two zoom actions after the ZoomMenu's own items.
     */
    private final DisableableMenu panelMenuItem;
    private final SideBarsSubMenu sliderMenuItem;
    /**
     * This toggle and the next five sit on the View menu. Each is resynced from the model on every
     * updateMenuState call, so its check mark follows the setting even when the setting changes
     * elsewhere.
     */
    private final ToggleMenuItem showOverviewToggle;
    private final ToggleMenuItem enforceXformsToggle;
    private final ToggleMenuItem showNavigatorToggle;
    private final ToggleMenuItem showLeftSidebarToggle;
    private final ToggleMenuItem showRightSidebarToggle;
    private final ToggleMenuItem showStackSliderToggle;

    // Tools menu
    private final DisableableMenu selectedCompoundsMenu = new DisableableMenu("On Selected Clusters/Compounds");

    // Compound Tools
    private final ApplyColorMenu fallbackCompoundsItem;
    /**
     * The clear, snap and fit-concentration submenus are fields rather than locals because
     * updateMenuState enables them by the current selection and data.
     */
    private final DisableableMenu compoundsClearMenu = new DisableableMenu(
            ProfilerMessages.menuBarCompoundsMenuClearSubmenuName$);
    private final DisableableMenu compoundsSnapMenu = new DisableableMenu(
            ProfilerMessages.menuBarCompoundsMenuSnapSubmenuName$);
    private final DisableableMenu compoundsFitConcMenu = new DisableableMenu(
            ProfilerMessages.menuBarCompoundsMenuFitConcSubmenuName$);

    // Listeners
    private StateListener selectionListener;
    /**
     * The listener instances are kept in fields so unregisterListeners can remove exactly the
     * objects that registerListeners added.
     */
    private PreferenceListener recentFilesListener;
    private InvalidationListener compoundsListener;

    /**
     * buildToolsMenu fills this menu, nests selectedCompoundsMenu inside it, and then adds it as
     * the last entry of the Tools menu.
     */
    private final DisableableMenu batchOperationsMenu = new DisableableMenu("Batch operations");

    // --- CONSTRUCTORS ---------------------------------------------------------------------------

    MainMenuBar(ProfilerWindow mainWindow)
    {
        super(mainWindow);
        Preconditions.checkNotNull(mainWindow);
        // Must be set before registerListeners and buildMenus run, because both read this field
        // and not the constructor parameter.
        this.mainWindow = mainWindow;
        // Every toggle created below wraps an action from this controller, so the toggle and any
        // tool bar button built on the same action share that action.
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Menu items
        recentFiles = new RecentFilesMenuItem(mainWindow);
        // The export submenu gets its own icon, loaded from the classpath resource path given
        // here.
        exportMenu = new DisableableMenu(ProfilerMessages.menuBarFileMenuExportSubmenuName$);
        exportMenu.setGraphic(ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));
        dataViewToggle = new ToggleMenuItem(msi.toggleEnforceXformWindowsAction);
        layoutMenuItem = new ConcUnitsMenu(mainWindow);
        // Each of these submenus receives the window itself and builds its own items. onDispose
        // later disposes the XScaleMenu, YScaleMenu and SideBarsSubMenu instances.
        sidebarMenuItem = new XScaleMenu(this.mainWindow);
        navigatorMenuItem = new YScaleMenu(this.mainWindow);
        panelMenuItem = new ZoomMenu(this.mainWindow);
        sliderMenuItem = new SideBarsSubMenu(this.mainWindow);
        showOverviewToggle = new ToggleMenuItem(msi.graphOverviewAction);
        enforceXformsToggle = new ToggleMenuItem(msi.enforceXformsAction);
        showNavigatorToggle = new ToggleMenuItem(msi.showNavigatorAction);
        showLeftSidebarToggle = new ToggleMenuItem(msi.leftToggle);
        showRightSidebarToggle = new ToggleMenuItem(msi.rightToggle);
        showStackSliderToggle = new ToggleMenuItem(msi.sliderAction);
        // The ApplyColorMenu is created on every platform, but buildCompoundsMenu adds it only
        // outside macOS. onDispose disposes it in either case. All fields are assigned at this
        // point, so a listener that fires during the next two calls finds no unset field.
        fallbackCompoundsItem = new ApplyColorMenu(mainWindow);

        // Register settings and preference listeners
        registerListeners();

        // Assemble menu
        buildMenus();
    }

    // --- OVERRIDDEN METHODS ---------------------------------------------------------------------

    @Override
    public void onDispose()
    {
        // Dispose of sub menus
        sidebarMenuItem.dispose();
        // Each disposable submenu is released before the menu list is cleared.
        navigatorMenuItem.dispose();
        sliderMenuItem.dispose();
        fallbackCompoundsItem.dispose();

        // Finally, clear menu and unregister listeners
        this.getMenus().clear();
        // Listeners are removed only after the menus are emptied, and the superclass dispose runs
        // last.
        unregisterListeners();
        super.onDispose();
    }

    // --- METHODS --------------------------------------------------------------------------------

    private void registerListeners()
    {
        // Refresh menu state on settings changes
        assert selectionListener == null;
        // The model is read once here and captured by the lambda. unregisterListeners later
        // fetches the model again from the window to remove the listener.
        final OverlaySettings settings = mainWindow.getModel();
        selectionListener = key -> {
            // On a document-file event, the document's path is added to the recent files list only
            // if the location is non-null and isReadOnly returns true. Every listened key,
            // including this one, then goes on to updateMenuState.
            if (key.equals(DocumentEvent.DOCUMENT_FILE))
            {
                final DocumentState.DocumentLocation location = settings.getDocumentFile();
                if ((location != null) && (location.isReadOnly()))
                {
                    recentFiles.addRecentPath(location.getPath());
                }
            }
            updateMenuState();
        };
        // Subscribes with Cause.USER_INPUT and only the listed keys. They cover the selected
        // compounds, the concentration unit, the document file and the setting behind each toggle
        // that updateMenuState resyncs.
        settings.addListener(selectionListener,
                             Cause.USER_INPUT,
                             SettingKey.SELECTED_COMPOUNDS_PR,
                             SettingKey.CONC_UNIT,
                             DocumentEvent.DOCUMENT_FILE,
                             SidebarAction.SHOW_LEFT_SIDEBAR,
                             SidebarAction.SHOW_RIGHT_SIDEBAR,
                             ChangeKind.SHOW_OVERVIEW,
                             SettingKey.ENFORCE_XFORMS,
                             SettingKey.SHOW_NAVIGATOR_PR,
                             Option.SHOW_STACK_SLIDER);

        // Listeners
        recentFilesListener = preference -> {
            // Refreshes the recent-file items whenever the watched preference changes.
            if (recentFiles != null)
            {
                recentFiles.refreshItems();
            }
        };
        // This is the same preference key that RecentFilesMenuItem.getMaxItems reads, so a changed
        // count takes effect as soon as the items are refreshed.
        Prefs.addListenerFor(recentFilesListener, "profiler.recentfile.count");

        // Fit concentrations follows the compounds that the table lists (hasCompounds below)
        compoundsListener = items -> updateMenuState();
        // Any change to the compound table's item list, such as rows being added or removed,
        // reruns updateMenuState, because hasCompounds reads that list's size.
        mainWindow.getCompoundTable().getItems().addListener(compoundsListener);
    }

    /**
     * Undoes registerListeners. Each removal passes the instance stored in its field.
     */
    private void unregisterListeners()
    {
        mainWindow.getModel().removeListener(selectionListener);
        Prefs.removeListener(recentFilesListener);
        mainWindow.getCompoundTable().getItems().removeListener(compoundsListener);
    }

    /***************************************************************************
     * Enables or disables the menus and updates the toggles from the settings.
     **************************************************************************/
    private void updateMenuState()
    {
        // Retrieve settings
        final OverlaySettings settings = mainWindow.getModel();

        // Read new values
        final Spectrum2 spectrum = settings.getSpectrum();
        // The menus below, except Open Recent, act on the open document: they are enabled while a
        // spectrum is open.
        final boolean hasSpectrum = (spectrum != null);
        // Worked case: a spectrum is open, nothing is selected, no profile is loaded and the table
        // has 3 rows. Then hasSelectedRegions is false, so clear and snap are disabled, while fit
        // stays enabled because hasCompounds is true.
        final boolean hasSelectedRegions = !settings.getSelectedCompounds().isEmpty();
        final MetaProfile metaProfile = settings.getMetaProfile();
        // hasConcs is false both when there is no meta profile and when the profile has zero
        // concentrations.
        final boolean hasConcs = ((metaProfile != null) && (metaProfile.concCount() > 0));
        final boolean hasCompounds = mainWindow.getCompoundTable().getItems().size() > 0;

        // Enable/disable menus
        recentFiles.setDisable(false);
        // These six menus depend only on hasSpectrum; the recent files entry above is enabled
        // unconditionally.
        exportMenu.setDisable(!hasSpectrum);
        layoutMenuItem.setDisable(!hasSpectrum);
        sidebarMenuItem.setDisable(!hasSpectrum);
        navigatorMenuItem.setDisable(!hasSpectrum);
        panelMenuItem.setDisable(!hasSpectrum);
        sliderMenuItem.setDisable(!hasSpectrum);

        // Clear and snap need an open spectrum plus at least one selected compound; an empty
        // selection disables them.
        this.compoundsClearMenu.setDisable(!hasSpectrum || !hasSelectedRegions);
        compoundsSnapMenu.setDisable(!hasSpectrum || !hasSelectedRegions);
        // Fit concentration needs a spectrum, and at least one of concentrations or compounds;
        // for example a spectrum with no profile and no compounds leaves it disabled.
        compoundsFitConcMenu.setDisable(!hasSpectrum || (!hasConcs && !hasCompounds));

        // Update toggles to reflect current values
        if (showLeftSidebarToggle != null)
        {
            // Toggles are set from the model rather than flipped, so calling updateMenuState
            // several times in a row gives the same result.
            showLeftSidebarToggle.setSelected(settings.isShowLeftSidebar());
        }
        if (dataViewToggle != null)
        {
            dataViewToggle.setSelected(settings.isDataViewVisible());
        }
        if (showOverviewToggle != null)
        {
            showOverviewToggle.setSelected(settings.isShowOverview());
        }
        if (enforceXformsToggle != null)
        {
            enforceXformsToggle.setSelected(settings.isEnforceXforms());
        }
        if (showNavigatorToggle != null)
        {
            showNavigatorToggle.setSelected(settings.isShowNavigator());
        }
        if (showRightSidebarToggle != null)
        {
            showRightSidebarToggle.setSelected(settings.isShowRightSidebar());
        }
        if (showStackSliderToggle != null)
        {
            showStackSliderToggle.setSelected(settings.isShowStackSlider());
        }
    }

    // Assemble menu
    private void buildMenus()
    {
        // Build all submenus
        buildFileMenu();
        // Menus appear on the bar in the order these builders append them: File, Edit, View,
        // Compounds, Tools, then whatever addMenu adds, then Special.
        buildEditMenu();
        buildViewMenu();
        buildCompoundsMenu();
        buildToolsMenu();
        // Called with an empty ModuleId array, so it places any items it adds between the Tools
        // and Special menus.
        addMenu(new ModuleId[0]);
        buildSpecialMenu();
        if (ResourceUtils.isDebugMode())
        {
        }
        // The common menus supplied for the controller are appended after all the
        // profiler-specific menus.
        addCommonMenus(mainWindow.getProfilerState());

        // Assign mnemonic keys to main menu items and sub items.
        MnemonicMenuBar.assignMnemonics(this);

        // Set enable/disable and initialize menus
        updateMenuState();
    }

    /**
     * Builds the File menu. It places the shared recentFiles and exportMenu fields among freshly
     * created action items separated by SeparatorMenuItems.
     */
    private void buildFileMenu()
    {
        // Create outer menu
        Menu menu = new DisableableMenu(ProfilerMessages.menuBarFileMenuName$);
        getMenus().add(menu);
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Sub menu items
        List<MenuItem> list = menu.getItems();
        list.add(new ActionMenuItem(msi.openSpectrumAction));
        list.add(recentFiles);
        list.add(new ActionMenuItem(msi.importAction));
        list.add(new ActionMenuItem(msi.importSamplesAction));
        list.add(new ActionMenuItem(msi.closeSpectrumAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.saveFileAction));
        list.add(new ActionMenuItem(msi.saveFileAsAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.sendToProcessorAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.importMetaProfileLegacyAction));
        List<MenuItem> exportlist = exportMenu.getItems();
        exportlist.add(new ActionMenuItem(msi.exportCompoundTableAction));
        exportlist.add(new ActionMenuItem(msi.exportProfiledPackAction));
        // The debug export item is added only when the activation is beta and the user.name system
        // property equals one fixed account name.
        if (Activation.getInstance().isBeta() && System.getProperty("user.name").compareTo("jdoe") == 0)
        {
            exportlist.add(new ActionMenuItem(msi.exportDebugAction));
        }
        exportlist.add(new ActionMenuItem(msi.exportSummaryAction));
        list.add(exportMenu);
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.preferencesAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.exitProfilerAction));

    }

    /**
     * Builds the Edit menu: undo and redo, selection commands, remember and restore selection, and
     * finally the shared dataViewToggle.
     */
    private void buildEditMenu()
    {
        // Create outer menu
        Menu menu = new DisableableMenu(ProfilerMessages.menuBarEditMenuName$);
        getMenus().add(menu);
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Sub menu items
        List<MenuItem> list = menu.getItems();
        list.add(new ActionMenuItem(msi.undoAction));
        list.add(new ActionMenuItem(msi.redoAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.invertSelectionAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.selectAllAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.rememberSelectionAction));
        list.add(new ActionMenuItem(msi.restoreSelectionAction));
        list.add(new SeparatorMenuItem());
        list.add(dataViewToggle);

    }

    /**
     * Builds the View menu from the five submenu fields and the six toggle fields, ending with the
     * reset-layout action.
     */
    private void buildViewMenu()
    {
        // Create outer menu
        Menu menu = new DisableableMenu(ProfilerMessages.menuBarViewMenuName$);
        getMenus().add(menu);
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Sub menu items
        List<MenuItem> list = menu.getItems();
        list.add(layoutMenuItem);
        list.add(sidebarMenuItem);
        list.add(navigatorMenuItem);
        list.add(panelMenuItem);
        // The separator and the two zoom-to-selection actions are appended to the ZoomMenu after
        // its own items.
        List<MenuItem> zoomlist = panelMenuItem.getItems();
        zoomlist.add(new SeparatorMenuItem());
        zoomlist.add(new ActionMenuItem(msi.autoZoomSelectedRegionAction));
        zoomlist.add(new ActionMenuItem(msi.expandSelectedRegionAction));
        list.add(sliderMenuItem);
        list.add(new SeparatorMenuItem());
        list.add(showOverviewToggle);
        list.add(enforceXformsToggle);
        list.add(showLeftSidebarToggle);
        list.add(showNavigatorToggle);
        list.add(showStackSliderToggle);
        list.add(showRightSidebarToggle);
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.resetLayoutAction));
    }

    /**
     * Builds the Compounds menu. The snap, fit and clear submenus are the fields that
     * updateMenuState enables by the current selection and data.
     */
    private void buildCompoundsMenu()
    {
        // Create outer menu
        Menu menu = new DisableableMenu(ProfilerMessages.menuBarCompoundsMenuName$);
        getMenus().add(menu);
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Sub menu items
        List<MenuItem> list = menu.getItems();
        List<MenuItem> snapList = compoundsSnapMenu.getItems();
        snapList.add(new ActionMenuItem(msi.snapFirstAction));
        snapList.add(new ActionMenuItem(msi.snapSecondAction));
        list.add(compoundsSnapMenu);
        List<MenuItem> fitConcList = compoundsFitConcMenu.getItems();
        // The fit submenu lists the Space, Shift+Space and plain-key items in this order; each
        // creator also installs its own keyboard filter.
        fitConcList.add(createSpaceKeyMenuItem());
        fitConcList.add(createShiftSpaceKeyMenuItem());
        fitConcList.add(createPlainKeyMenuItem());
        list.add(compoundsFitConcMenu);
        list.add(new ActionMenuItem(msi.addStarAction));
        list.add(new ActionMenuItem(msi.addPinAction));
        list.add(new ActionMenuItem(msi.addTransfLockAction));
        list.add(new ActionMenuItem(msi.addConcLockAction));
        list.add(new ActionMenuItem(msi.addPeakAnnotationAction));
        // On macOS a single choose-color action item is used; on other systems the ApplyColorMenu
        // submenu takes its place.
        if (OperatingSystem.isMac())
        {
            list.add(new ActionMenuItem(msi.chooseColorAction));
        }
        else
        {
            list.add(fallbackCompoundsItem);
        }
        list.add(new ActionMenuItem(msi.scaleConcentrationAction));
        list.add(new SeparatorMenuItem());
        // The clear submenu groups its reset and clear actions with separators between the groups.
        List<MenuItem> clearlist = compoundsClearMenu.getItems();
        clearlist.add(new ActionMenuItem(msi.resetCompoundAction));
        clearlist.add(new SeparatorMenuItem());
        clearlist.add(new ActionMenuItem(msi.clearFitAction));
        clearlist.add(new ActionMenuItem(msi.clearColorsAction));
        clearlist.add(new ActionMenuItem(msi.unpinAction));
        clearlist.add(new ActionMenuItem(msi.unstarAction));
        clearlist.add(new SeparatorMenuItem());
        clearlist.add(new ActionMenuItem(msi.clearTransfLocksAction));
        clearlist.add(new ActionMenuItem(msi.clearTransformsAction));
        clearlist.add(new SeparatorMenuItem());
        clearlist.add(new ActionMenuItem(msi.clearConcLocksAction));
        clearlist.add(new ActionMenuItem(msi.clearPeakAnnotationsAction));
        clearlist.add(new ActionMenuItem(msi.clearConcentrationsAction));
        list.add(compoundsClearMenu);

    }

    /**
     * Builds the Special menu with two batch actions.
     */
    private void buildSpecialMenu()
    {
        // Create outer menu
        Menu menu = new DisableableMenu("Special");
        getMenus().add(menu);
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Sub menu items
        List<MenuItem> list = menu.getItems();
        list.add(new ActionMenuItem(msi.batchCsiLineWidthAction));
        list.add(new ActionMenuItem(msi.batchEreticQuantificationAction));
        // The profile-update batch item appears only when debug mode is on and the user.name
        // property matches one fixed account name.
        if (ResourceUtils.isDebugMode() && System.getProperty("user.name").equals("jdoe"))
        {
            list.add(new ActionMenuItem(msi.batchProfileUpdateAction));
        }

    }

    /**
     * Wraps fitConcentrationsAction in a menu item and makes its accelerator fire that item from
     * anywhere in the stage.
     */
    private MenuItem createSpaceKeyMenuItem()
    {
        // Action in menu item
        Action spaceAction = mainWindow.getProfilerState().fitConcentrationsAction;
        // Checks the expected Space accelerator only when assertions are enabled; without them,
        // the filter simply matches whatever accelerator the action has.
        assert spaceAction.getAccelerator().equals(KeyCombination.valueOf("SPACE"));
        final ActionMenuItem item = new ActionMenuItem(spaceAction);

        // Simulate keyboard by adding filter
        FxThread.runLater(() -> {
            // The filter is added on a later FX thread pass. A KEY_PRESSED filter on the stage
            // sees the key before the focused control does.
            mainWindow.getStage().addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
                // Key presses aimed at a text input are skipped, so typing the key into a text
                // field still works there.
                if ((spaceAction.getAccelerator().match(event))
                        && (!(event.getTarget() instanceof TextInputControl)))
                {
                    // The event is consumed only when the item itself is enabled. Otherwise the
                    // key passes on to normal handling and the action does not fire.
                    if (!item.isDisable())
                    {
                        event.consume();
                        item.fire();
                    }
                }
            });
        });
        return item;
    }

    /**
     * Same pattern as the Space item, using autofitCompoundsAction, but with no assertion on which
     * accelerator that action has.
     */
    private MenuItem createPlainKeyMenuItem()
    {
        // Action in menu item
        Action plainKeyAction = mainWindow.getProfilerState().autofitCompoundsAction;
        final ActionMenuItem item = new ActionMenuItem(plainKeyAction);

        // Simulate keyboard by adding filter
        FxThread.runLater(() -> {
            mainWindow.getStage().addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
                // The accelerator is read on each key press, so a later change to the action's
                // accelerator is picked up by this filter.
                if ((plainKeyAction.getAccelerator().match(event))
                        && (!(event.getTarget() instanceof TextInputControl)))
                {
                    if (!item.isDisable())
                    {
                        event.consume();
                        item.fire();
                    }
                }
            });
        });

        return item;
    }

    /**
     * Same pattern as the Space item, using fitConcentrationsQuickAction and the Shift+Space
     * accelerator.
     */
    private MenuItem createShiftSpaceKeyMenuItem()
    {
        // Action in menu item
        Action spaceAction = mainWindow.getProfilerState().fitConcentrationsQuickAction;
        // Shift+Space is not matched by the plain Space filter, since KeyCombination.match also
        // checks modifier keys, so the two items never both fire for one key press.
        assert spaceAction.getAccelerator().equals(KeyCombination.valueOf("SHIFT+SPACE"));
        final ActionMenuItem item = new ActionMenuItem(spaceAction);

        // Simulate keyboard by adding filter
        FxThread.runLater(() -> {
            mainWindow.getStage().addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
                if ((spaceAction.getAccelerator().match(event))
                        && (!(event.getTarget() instanceof TextInputControl)))
                {
                    if (!item.isDisable())
                    {
                        event.consume();
                        item.fire();
                    }
                }
            });
        });
        return item;
    }

    /**
     * Builds the Tools menu: analysis actions, pH calibration, and a batch submenu that itself
     * holds the selected-clusters/compounds submenu.
     */
    private void buildToolsMenu()
    {

        // Create outer menu
        Menu menu = new DisableableMenu(ProfilerMessages.menuBarToolsMenuName$);
        getMenus().add(menu);
        ProfilerMenuController msi = mainWindow.getProfilerState();

        // Sub menu items
        List<MenuItem> list = menu.getItems();
        list.add(new ActionMenuItem(msi.filterCompoundsAction));
        list.add(new ActionMenuItem(msi.regionStatisticsAction));
        list.add(new ActionMenuItem(msi.matchFactorsAction));
        list.add(new ActionMenuItem(msi.confidenceIntervalAction));
        list.add(new SeparatorMenuItem());
        list.add(new ActionMenuItem(msi.calibratePhAction));
        list.add(new SeparatorMenuItem());
        // These items act on the selection and go into selectedCompoundsMenu, which is nested
        // under batchOperationsMenu below.
        List<MenuItem> selectedList = selectedCompoundsMenu.getItems();
        selectedList.add(new ActionMenuItem(msi.batchSnapSelectedClustersAction));
        selectedList.add(new ActionMenuItem(msi.batchSnapSelectedCompoundsAction));
        selectedList.add(new SeparatorMenuItem());
        selectedList.add(new ActionMenuItem(msi.concentrationFitterAction));
        selectedList.add(new SeparatorMenuItem());
        selectedList.add(new ActionMenuItem(msi.batchUnlockSelectedClustersAction));
        selectedList.add(new ActionMenuItem(msi.batchLockSelectedClustersAction));
        selectedList.add(new SeparatorMenuItem());
        selectedList.add(new ActionMenuItem(msi.batchUnlockSelectedCompoundsAction));
        selectedList.add(new ActionMenuItem(msi.batchLockSelectedCompoundsAction));
        // The auto-pH items for the selection are added only when the activation is beta and
        // user.name matches one fixed account name.
        if (Activation.getInstance().isBeta() && System.getProperty("user.name").equals("jdoe"))
        {
            selectedList.add(new SeparatorMenuItem());
            selectedList.add(new ActionMenuItem(msi.batchAutoPhSelectedClustersAction));
            selectedList.add(new ActionMenuItem(msi.batchAutoPhSelectedCompoundsAction));
        }

        // The batch submenu holds the general batch actions, with the selection submenu placed
        // after the first group.
        List<MenuItem> batchList = batchOperationsMenu.getItems();
        batchList.add(new ActionMenuItem(msi.batchEditAction));
        batchList.add(new ActionMenuItem(msi.batchImportProfileAction));
        batchList.add(new ActionMenuItem(msi.spectralBinningAction));
        batchList.add(new ActionMenuItem(msi.exportDataAction));
        batchList.add(new SeparatorMenuItem());
        batchList.add(selectedCompoundsMenu);
        batchList.add(new SeparatorMenuItem());
        batchList.add(new ActionMenuItem(msi.batchAutofitAction));
        batchList.add(new ActionMenuItem(msi.batchSnapCompoundAction));
        batchList.add(new ActionMenuItem(msi.batchLinearFitAction));
        batchList.add(new SeparatorMenuItem());
        batchList.add(new ActionMenuItem(msi.batchAlignAction));
        batchList.add(new SeparatorMenuItem());
        batchList.add(new ActionMenuItem(msi.batchLegacyAutofitAction));
        // The same beta-and-account condition guards the last two batch actions.
        if (Activation.getInstance().isBeta() && System.getProperty("user.name").equals("jdoe"))
        {
            batchList.add(new SeparatorMenuItem());
            batchList.add(new ActionMenuItem(msi.batchAutoPhAction));
            batchList.add(new ActionMenuItem(msi.exportDiscoverMAction));
        }
        // Added last, so the batch submenu is the final entry of the Tools menu.
        list.add(batchOperationsMenu);

    }

    /***************************************************************************
     * Creates the tool bar (with a debug popup in debug mode).
     * 
     * @return the tool bar
     **************************************************************************/
    Node installFilters()
    {
        // Builds and returns a new tool bar; the tool bar is not part of the menu bar, and the
        // caller decides where to place the returned node. Its buttons reuse the same actions as
        // the menu items, so both stay in step with those actions.
        ProfilerMenuController msi = mainWindow.getProfilerState();
        ToolBar bar = new ToolBar();
        List<Node> barList = bar.getItems();
        barList.add(new ToolbarButton(msi.openSpectrumAction));
        barList.add(new ToolbarButton(msi.saveFileAction));
        barList.add(new Separator());
        barList.add(new ToolbarButton(msi.undoAction));
        barList.add(new ToolbarButton(msi.redoAction));
        barList.add(new Separator());
        barList.add(new ToolbarButton(msi.zoomOutFullyAction));
        barList.add(new ToolbarButton(msi.autoVerticalZoomAction));
        barList.add(new ToolbarButton(msi.undoZoomAction));
        barList.add(new ToolbarButton(msi.redoZoomAction));
        // The five recall buttons each get their slot number from 1 to 5 and the window.
        barList.add(new CameraButton(msi.recallViewSetting1Action, 1, mainWindow));
        barList.add(new CameraButton(msi.recallViewSetting2Action, 2, mainWindow));
        barList.add(new CameraButton(msi.recallViewSetting3Action, 3, mainWindow));
        barList.add(new CameraButton(msi.recallViewSetting4Action, 4, mainWindow));
        barList.add(new CameraButton(msi.recallViewSetting5Action, 5, mainWindow));
        barList.add(new Separator());
        barList.add(new ToolbarButton(msi.graphOverviewAction));
        barList.add(new ToolbarButton(msi.enforceXformsAction));
        barList.add(new Separator());
        barList.add(new ToolbarButton(msi.selectRegionModeAction));
        barList.add(new Separator());
        barList.add(new ToolbarButton(msi.sendToProcessorAction));

        // In debug mode, the popup from createDebugMenu is added to the bar through
        // addPopupButton, after the last button.
        if (ResourceUtils.isDebugMode())
        {
            addPopupButton(bar, createDebugMenu());
        }
        return bar;
    }

    // A special popup menu used for debugging
    private ColorPalettePopup createDebugMenu()
    {
        // Lists the debug-only actions in a ColorPalettePopup; the only caller is installFilters,
        // in debug mode.
        ProfilerMenuController msi = mainWindow.getProfilerState();
        ColorPalettePopup menu = new ColorPalettePopup();
        List<MenuItem> list = menu.getItems();
        list.add(new ActionMenuItem(msi.generateOverwriteTransformAction));
        list.add(new ActionMenuItem(msi.regenerateSumLineAction));
        list.add(new ActionMenuItem(msi.adjustConcMaximumAction));
        list.add(new ActionMenuItem(msi.calculateMatchFactorsAction));
        list.add(new ActionMenuItem(msi.calculateConcConfIntervalAction));
        list.add(new ActionMenuItem(msi.doThingAction));
        list.add(new ActionMenuItem(msi.getInfoAction));

        return menu;
    }

    /**
     * Recent files submenu for the profiler. It reads its item limit from the preferences, stores
     * its list in the profiler's recent-files file, and opens an entry by running an
     * OpenProfileCommand.
     */
    private static class RecentFilesMenuItem
            extends RecentFilesMenu
    {
        private final ProfilerWindow mainWindow;

        public RecentFilesMenuItem(ProfilerWindow window)
        {
            super(ProfilerMessages.openSpectrumRecentActionName$,
                  "/graphics/icons/common/24x24/open.png");
            mainWindow = window;
            Preconditions.checkNotNull(mainWindow);
        }

        @Override
        protected int getMaxItems()
        {
            // The limit is read each time it is asked for, so a changed preference applies on the
            // next refresh that registerListeners triggers.
            return Prefs.getInt("profiler.recentfile.count");
        }

        @Override
        protected void openRecent(Path path)
        {
            // The chosen path is wrapped in CompSelectionOptions and opened through the window's
            // runCommand.
            mainWindow.runCommand(new OpenProfileCommand(mainWindow,
                                                         new CompSelectionOptions(path)));
        }

        @Override
        protected Path getStoragePath()
        {
            // The list is kept in the recent-files file for ModuleId.PROFILER, as given by
            // AppPaths.
            return AppPaths.getRecentFilesFile(ModuleId.PROFILER);
        }
    }

}
