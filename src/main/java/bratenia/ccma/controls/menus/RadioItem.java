package bratenia.ccma.controls.menus;

import bratenia.ccma.ui.action.Action;

import javafx.scene.control.RadioMenuItem;

/**
 * A radio menu item bound to an {@link Action}.
 */
public class RadioItem extends RadioMenuItem {

    public RadioItem(String text) {
        super(text);
    }

    public RadioItem(Action action) {
        super();
        action.bindMenuItem(this);
    }

    @Override
    public void fire() {
        // Recorded before super.fire() so that the action's handlers can see this item as the
        // source.
        ItemActivator.activate(this);
        super.fire();
    }
}
