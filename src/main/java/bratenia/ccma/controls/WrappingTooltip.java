/*
 * A Tooltip that wraps its text at a scaled maximum width, caps its preferred height at half the
 * primary screen's height, and shows only while its owner window has focus.
 */
package bratenia.ccma.controls;

import bratenia.ccma.ui.input.UiScale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tooltip;
import javafx.stage.Screen;
import javafx.stage.Window;

public class WrappingTooltip extends Tooltip {

    public WrappingTooltip() {
        super();
        init();
    }

    public WrappingTooltip(String message) {
        super(message);
        init();
    }

    private void init() {
        setMaxWidth(UiScale.scale(40));
        setWrapText(true);

        // Limit the height to half of the primary screen's height.
        //
        final double MAX_HEIGHT = Screen.getPrimary().getBounds().getHeight() * 0.5;

        // Each text change resets the preferred height to computed (-1) and then measures the
        // height the text needs at the maximum width; only above the cap is the height pinned, so
        // a 1080-pixel-high screen gives a 540 cap.
        ChangeListener<String> limitSize = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            setPrefHeight(-1.0);
            if (prefHeight(getMaxWidth()) > MAX_HEIGHT)
                setPrefHeight(MAX_HEIGHT);
        };

        // Prime the tooltip and hook change listener.

        limitSize.changed(textProperty(), "", getText());
        textProperty().addListener(limitSize);
    }

    @Override
    public void show(Window ownerWindow, double anchorX, double anchorY) {
        // When the window is not focused the call is dropped without showing anything.
        if (ownerWindow.isFocused())
            super.show(ownerWindow, anchorX, anchorY);
    }

}
