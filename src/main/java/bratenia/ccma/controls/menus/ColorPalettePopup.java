package bratenia.ccma.controls.menus;

import bratenia.ccma.ui.action.Action;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * A popup menu that lets subclasses rebuild their items each time it is about to show and
 * decide whether it shows at all.
 */
public class ColorPalettePopup extends ContextMenu {

    public ColorPalettePopup() {
        super();
    }

    public ColorPalettePopup(MenuItem... items) {
        super(items);
    }

    /**
     * A popup with one item for each of the given actions.
     */
    public ColorPalettePopup(Action... actions) {
        super();
        // Each action gets its own ActionMenuItem, added in the given order.
        addActions(actions);
    }

    public void addItem(MenuItem item) {
        getItems().add(item);
    }

    public void addAction(Action action) {
        addItem(new ActionMenuItem(action));
    }

    public void addActions(Action... actions) {
        for (Action action : actions) {
            addAction(action);
        }
    }

    /**
     * Called before each show with the node the popup is shown for; subclasses fill the items
     * here. Returns whether the popup should show, which by default is when it has items.
     */
    protected boolean populateItems(Node owner) {
        return !getItems().isEmpty();
    }

    /**
     * Returns whether the popup may show for the given node; a disabled node gets no popup.
     */
    protected boolean isActiveFor(Node eventTarget) {
        // A null target counts as active, so a popup shown without a node can still appear.
        return eventTarget == null || !eventTarget.isDisabled();
    }

    private boolean mayShow(Node anchor) {
        // Short-circuits: populateItems, which subclasses may use to rebuild the items, runs only
        // once the node is active.
        return isActiveFor(anchor) && populateItems(anchor);
    }

    @Override
    public void show(Node anchor, Side side, double dx, double dy) {
        // Both show overloads go through mayShow, so neither one shows a popup that populateItems
        // or isActiveFor refuses.
        if (mayShow(anchor)) {
            super.show(anchor, side, dx, dy);
        }
    }

    @Override
    public void show(Node anchor, double screenX, double screenY) {
        if (mayShow(anchor)) {
            super.show(anchor, screenX, screenY);
        }
    }
}
