package bratenia.ccma.ui.colorpicker;

import bratenia.ccma.colorpicker.ColorPickerModel;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.ui.action.Action;

import javafx.scene.paint.Color;

/**
 * A menu that offers the choices of a color picker (the swatches, a custom color and clearing the
 * color) as its items. Its text and graphic come from the given action; picking a color fires the
 * model's action handler.
 */
public class ColorPickerMenu extends DisableableMenu {

    /**
     * Black is the model's color until one is picked.
     */
    private final ColorPickerModel model = new ColorPickerModel(Color.BLACK);

    /**
     * @param action the action whose text and graphic the menu shows
     */
    public ColorPickerMenu(Action action) {
        super(action);
        // The model's choices are added once, at construction, and follow the action's menu text
        // and graphic.
        getItems().addAll(model.getMenuItems());
    }

    /**
     * @return the model holding the picked color and the handler called when one is picked
     */
    public ColorPickerModel getModel() {
        return model;
    }
}
