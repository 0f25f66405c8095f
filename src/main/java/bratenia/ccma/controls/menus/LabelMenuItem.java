/*
 * A CustomMenuItem that shows its text and graphic in a Label, caps that Label's preferred width
 * at a scaled maximum, and fires when the label's parent node is clicked. Firing tells
 * ItemActivator first and, when hide-on-click is set, closes every enclosing menu and then the
 * popup.
 */
package bratenia.ccma.controls.menus;

import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.window.OverlayPane;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.action.Action;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.event.WeakEventHandler;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;

public final class LabelMenuItem extends CustomMenuItem {

    private static final double MAX_LABEL_WIDTH = UiScale.scale(30);

    private Label label = new Label();

    private MouseHandler clickHandler;

    public LabelMenuItem() {
        init();
    }

    public LabelMenuItem(Action handler) {
        init();
        handler.bindMenuItem(this);
    }

    private void init() {
        setMnemonicParsing(false);
        setContent(label);
        label.textProperty().bind(textProperty());
        label.textProperty().addListener((InvalidationListener) observable -> updateWidth());

        label.graphicProperty().bind(graphicProperty());

        // Clicks are ignored while the item is disabled or while neither its parent menu nor its
        // parent popup is showing. After firing, the handler walks up getParentMenu, hiding each
        // menu, and then hides the top item's popup, so a click in a nested submenu closes the
        // whole chain.
        clickHandler = event -> {
            final boolean isShowing =
                    (null != getParentMenu() && getParentMenu().isShowing())
                    || (null != getParentPopup() && getParentPopup().isShowing());
            if (isDisable() || !isShowing)
                return;
            fire();
            if (isHideOnClick()) { // Recursively hide all parents
                MenuItem item = this;
                Menu parent;
                while ((parent = item.getParentMenu()) != null) {
                    parent.hide();
                    item = parent;
                }
                if (item.getParentPopup() != null) {
                    item.getParentPopup().hide();
                }
            }
            event.consume();
        };
        // The clickHandler field holds the strong reference that the WeakEventHandler depends on;
        // without it the handler could be collected and clicks would stop working.
        WeakEventHandler whandler = new WeakEventHandler(clickHandler);

        // The handler follows the label, moving from its old parent to its new one, because clicks
        // are caught on whatever node currently contains the label.
        label.parentProperty().addListener((ChangeListener<Parent>) (ov, t, t1) -> {
            if (null != t)
                t.removeEventHandler(MouseEvent.MOUSE_CLICKED, whandler);
            if (null != t1)
                t1.addEventHandler(MouseEvent.MOUSE_CLICKED, whandler);
        });
        updateWidth();
    }

    /**
     * Method resizes static label node to match text and limits max width if exceeds max width.
     */
    private void updateWidth() {
        // A fresh Label with the same text is measured instead of the live label, whose width may
        // already be capped. It is laid out in a new OverlayPane inside a TrackingScene, with CSS
        // applied and layout run, so its width is valid when read. The live label is reset to
        // computed width and pinned to MAX_LABEL_WIDTH only when the measured width reaches that
        // value.
        Label dummy = new Label(label.getText());
        label.setPrefWidth(-1.0);
        OverlayPane overlay = new OverlayPane();
        new TrackingScene(overlay);
        overlay.setContent(new Group(dummy));
        overlay.applyCss();
        overlay.layout();
        if (dummy.getWidth() >= MAX_LABEL_WIDTH)
            label.setPrefWidth(MAX_LABEL_WIDTH);
    }

    @Override
    public void fire() {
        ItemActivator.activate(this);
        super.fire();
    }
}
