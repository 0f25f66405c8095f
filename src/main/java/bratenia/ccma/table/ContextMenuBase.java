package bratenia.ccma.table;

import bratenia.ccma.controls.menus.ColorPalettePopup;

/**
 * Base of the context menus of table cells. Subclasses build their items in
 * {@link #populateItems(javafx.scene.Node)} each time the menu is about to show.
 */
public class ContextMenuBase extends ColorPalettePopup {

    public ContextMenuBase() {
        super();
    }

    /**
     * Rebuilds the items of a menu that is showing, so they follow changes made meanwhile.
     */
    public void refresh() {
        if (isShowing() && !populateItems(getOwnerNode())) {
            hide();
        }
    }

    /**
     * Hides the menu and drops its items.
     */
    public void dispose() {
        hide();
        getItems().clear();
    }
}
