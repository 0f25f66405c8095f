package bratenia.ccma.dualist;

import bratenia.ccma.controls.menus.ColorPalettePopup;

import javafx.geometry.Side;
import javafx.scene.control.Button;

/**
 * A button that opens its menu below itself when pressed, and closes it when pressed again.
 */
public class MenuButton extends Button {

    private final ColorPalettePopup menu = new ColorPalettePopup();

    public MenuButton() {
        getStyleClass().add("menu-button");
        setOnAction(event -> {
            // A press while the menu shows hides it rather than showing it again, so the button
            // toggles. The menu opens under the button's lower edge.
            if (menu.isShowing()) {
                menu.hide();
            } else {
                menu.show(this, Side.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * The menu the button opens; its items are the button's entries.
     */
    public final ColorPalettePopup getMenu() {
        return menu;
    }
}
