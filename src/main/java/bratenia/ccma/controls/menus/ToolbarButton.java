/*
 * A MnemonicButton styled as a toolbar button, with a computed minimum width and, unless a tooltip
 * already exists, a WrappingTooltip bound to its text.
 */
package bratenia.ccma.controls.menus;

import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.ui.action.Action;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;

public class ToolbarButton extends MnemonicButton {
    
    public ToolbarButton() {
        super();
    }

    public ToolbarButton(Action action) {
        super(action);
    }

    @Override
    protected void init() {
        super.init();
        
        // -1 is the computed size, which replaces the MIN_WIDTH that super.init just set.
        setMinWidth(-1);
        
        getStyleClass().add("toolbar-button");
        
        if (null == getTooltip()) {
            Tooltip tooltip = new WrappingTooltip();
            ObservableValue prop;
            // This relies on MnemonicButton storing the handler before calling init. With an
            // accelerator, the tooltip shows the text, three spaces and the accelerator's display
            // text in parentheses, and it is rebuilt whenever the text changes.
            if (getHandler() != null && getHandler().getAccelerator() != null) {
                KeyCombination accelerator = getHandler().getAccelerator();
                prop = Bindings.createStringBinding(
                        () -> textProperty().get() + String.format("   (%s)", accelerator.getDisplayText()),
                            textProperty());
            } else prop = textProperty();
            tooltip.textProperty().bind(prop);
            setTooltip(tooltip);
        }        
    }
    
    
}
