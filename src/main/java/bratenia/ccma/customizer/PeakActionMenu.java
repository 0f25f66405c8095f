package bratenia.ccma.customizer;

import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.controls.menus.DisableableMenu;

import com.google.common.base.Preconditions;

import javafx.scene.control.SeparatorMenuItem;

/**
 * PeakActionMenu offers the peak actions of the Customizer, optionally with the transform window actions.
 */
@SuppressWarnings("javadoc")
public final class PeakActionMenu extends ColorPalettePopup {

    /** Controller */
    private final CustomizerController context;

    /** Whether the transform window actions are shown */
    private final boolean transformWindowsEnabled;

    private final ActionMenuItem firstItem;

    private final ActionMenuItem secondItem;

    private final ActionMenuItem groupPeaksItem;

    private final ActionMenuItem thirdItem;

    private final ActionMenuItem optimizePeaksItem;

    private final ActionMenuItem adjustTransformItem;

    private final ActionMenuItem clearTransformItem;

    private final ActionMenuItem defaultTransformItem;

    /**
     * Construct a <code>PeakActionMenu</code>.
     * @param controller the Customizer controller
     * @param transformWindowsEnabled <code>true</code> if transform window actions should appear,
     *            <code>false</code> if they should be hidden
     */
    public PeakActionMenu(final CustomizerController controller, final boolean transformWindowsEnabled) {

        // Store parameters
        Preconditions.checkNotNull(controller);
        context = controller;
        this.transformWindowsEnabled = transformWindowsEnabled;
        final CustomizerToolbar toolbar = context.getCustomizerToolbar();

        // Basic peak options
        firstItem = new ActionMenuItem(toolbar.editPeaksAction);
        secondItem = new ActionMenuItem(toolbar.removePeaksAction);

        // Grouping option
        groupPeaksItem = new ActionMenuItem(toolbar.groupPeaksAction);
        // The shorter menu text replaces the action's own name in this menu.
        groupPeaksItem.setText(CustomizerMessages.groupPeaksShortActionName$);

        // Cleaning option
        thirdItem = new ActionMenuItem(toolbar.cleanPeaksAction);

        // Optimizing option
        optimizePeaksItem = new ActionMenuItem(toolbar.optimizePeaksAction);
        optimizePeaksItem.setText(CustomizerMessages.optimizePeaksShortActionName$);

        // Transform options
        if (this.transformWindowsEnabled) {
            adjustTransformItem = new ActionMenuItem(toolbar.editTransformAction);
            // The item names and actions are crossed here: clearTransformItem holds the default
            // action and defaultTransformItem holds the clear action. The menu below lists
            // defaultTransformItem before clearTransformItem, so the clear action is shown second
            // and the default action third.
            clearTransformItem = new ActionMenuItem(toolbar.defaultTransformAction);
            defaultTransformItem = new ActionMenuItem(toolbar.clearTransformAction);
        }

        // No transform options
        else {
            // Set to null because final fields must be assigned on every path. They are only read
            // when transformWindowsEnabled is true.
            adjustTransformItem = null;
            clearTransformItem = null;
            defaultTransformItem = null;
        }

        // Populate the real menu
        addItem(firstItem);
        addItem(secondItem);
        addItem(new SeparatorMenuItem());
        addItem(groupPeaksItem);
        addItem(new SeparatorMenuItem());
        addItem(thirdItem);
        addItem(new SeparatorMenuItem());
        addItem(optimizePeaksItem);

        // Add transform options
        if (this.transformWindowsEnabled) {
            addItem(new SeparatorMenuItem());
            final DisableableMenu windowsMenu = new DisableableMenu(CustomizerMessages.menuBarTransformWindowMenuName$);
            windowsMenu.getItems().setAll(adjustTransformItem, defaultTransformItem, clearTransformItem);
            addItem(windowsMenu);
        }
    }
}
