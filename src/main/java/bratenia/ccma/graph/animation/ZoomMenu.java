/*
 * Builds the zoom submenu of the graph's view menu by wrapping actions held on the graph's toolbar
 * in menu items. Items are grouped by separators: zoom-out, auto vertical zoom, undo, redo and the
 * five view-setting recalls; then set zoom; then the four vertical and horizontal step actions;
 * then region-selection mode.
 */
package bratenia.ccma.graph.animation;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;

import com.google.common.base.Preconditions;

import javafx.scene.control.SeparatorMenuItem;

/**
 * This class represents the zoom sub-menu in the graph's view menu
 */
public final class ZoomMenu extends DisableableMenu
{
    private final ChartContext graph;

    public ZoomMenu(ChartContext graph)
    {
        // A null graph is rejected here because init reads its toolbar right away.
        this.graph = Preconditions.checkNotNull(graph);
        init();
    }

    /**
     * Initialize the menu.
     */
    private void init()
    {
        setText(CommonMessages.menuBarViewMenuZoomSubmenuText$);

        // The toolbar must already hold its actions when this menu is built; the items wrap those
        // action objects.
        GraphToolbar toolbar = this.graph.getToolbar();

        getItems().add(new ActionMenuItem(toolbar.zoomOutFullyAction));
        getItems().add(new ActionMenuItem(toolbar.autoVerticalZoomAction));
        getItems().add(new ActionMenuItem(toolbar.undoZoomAction));
        getItems().add(new ActionMenuItem(toolbar.redoZoomAction));
        getItems().add(new ActionMenuItem(toolbar.recallViewSetting1Action));
        getItems().add(new ActionMenuItem(toolbar.recallViewSetting2Action));
        getItems().add(new ActionMenuItem(toolbar.recallViewSetting3Action));
        getItems().add(new ActionMenuItem(toolbar.recallViewSetting4Action));
        getItems().add(new ActionMenuItem(toolbar.recallViewSetting5Action));
        // Separator between the undo/recall group and the set-zoom item.
        getItems().add(new SeparatorMenuItem());
        getItems().add(new ActionMenuItem(toolbar.setZoomAction));
        getItems().add(new SeparatorMenuItem());
        // Step actions come in increase/decrease pairs, vertical before horizontal.
        getItems().add(new ActionMenuItem(toolbar.verticalZoomIncreaseAction));
        getItems().add(new ActionMenuItem(toolbar.verticalZoomDecreaseAction));
        getItems().add(new ActionMenuItem(toolbar.horizontalZoomIncreaseAction));
        getItems().add(new ActionMenuItem(toolbar.horizontalZoomDecreaseAction));
        getItems().add(new SeparatorMenuItem());
        // Region-selection mode stands alone after the last separator.
        getItems().add(new ActionMenuItem(toolbar.selectRegionModeAction));
    }

}
