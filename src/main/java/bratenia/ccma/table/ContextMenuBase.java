package bratenia.ccma.table;

import bratenia.ccma.controls.menus.ColorPalettePopup;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

/**
 * Base of the context menus of table cells. Subclasses build their items in
 * {@link #populateItems(javafx.scene.Node)} each time the menu is about to show.
 */
public class ContextMenuBase extends ColorPalettePopup {

    /** The items the menu was built with, taken at its first show. */
    private List<MenuItem> baseItems = null;

    public ContextMenuBase() {
        super();
    }

    /**
     * Fills in the base items: those the menu was built with, in place of the items of an earlier show, which
     * subclasses capture and append after their own.
     */
    @Override
    protected boolean populateItems(Node owner) {
        // The first show snapshots the items set up by the constructor. Later shows reset to that
        // snapshot, so items that subclasses append do not pile up from one show to the next.
        if (baseItems == null) {
            baseItems = new ArrayList<>(getItems());
        }
        getItems().setAll(baseItems);
        return super.populateItems(owner);
    }

    /**
     * Rebuilds the items of a menu that is showing, so they follow changes made meanwhile.
     */
    public void refresh() {
        // A menu that is not showing is left alone. When the rebuild returns false, the menu is
        // hidden instead of staying open.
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
