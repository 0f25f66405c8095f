package bratenia.ccma.controls.menus;

import bratenia.ccma.ui.action.Action;

import javafx.scene.control.CheckMenuItem;

/**
 * A check menu item, optionally bound to an {@link Action}.
 */
public class ToggleMenuItem extends CheckMenuItem {

    public ToggleMenuItem(String text) {
        super(text);
    }

    public ToggleMenuItem(Action action) {
        super();
        action.bindMenuItem(this);
    }

    @Override
    public void fire() {
        // Noted before the toggle fires, so code it triggers can look up this item through
        // ItemActivator.
        ItemActivator.activate(this);
        super.fire();
    }
}
