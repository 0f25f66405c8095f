package bratenia.ccma.controls.menus;

import bratenia.ccma.ui.action.Action;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

/**
 * A menu item that can be bound to an {@link Action}, whose text, graphic, accelerator and
 * state it then follows.
 */
public class ActionMenuItem extends MenuItem {

    public ActionMenuItem() {
        super();
    }

    public ActionMenuItem(String text) {
        super(text);
    }

    public ActionMenuItem(String text, Node graphic) {
        super(text, graphic);
    }

    public ActionMenuItem(Action action) {
        super();
        // The bound action supplies text, graphic, accelerator and state in place of constructor
        // arguments.
        action.bindMenuItem(this);
    }

    @Override
    public void fire() {
        // Recorded before super.fire() so that handlers run by the firing can already ask
        // ItemActivator which item started them.
        ItemActivator.activate(this);
        super.fire();
    }
}
