package bratenia.ccma.common.ui.util;

import javafx.event.EventHandler;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;

/**
 * Key event filters for controls.
 */
public final class KeyFilters {

    private KeyFilters() {
    }

    /**
     * A KEY_PRESSED filter for a slider: LEFT/RIGHT (when {@code arrowKeys}) step the slider by
     * its block increment, PAGE_UP/PAGE_DOWN (when {@code pageKeys}) by its major tick unit. The
     * handled keys are consumed, so they move the slider instead of the focus.
     */
    public static EventHandler<KeyEvent> forSlider(final Slider slider, final boolean arrowKeys, final boolean pageKeys) {
        return event -> {
            switch (event.getCode()) {
                case LEFT:
                case RIGHT:
                    if (arrowKeys) {
                        if (event.getCode() == javafx.scene.input.KeyCode.LEFT) {
                            slider.decrement();
                        } else {
                            slider.increment();
                        }
                        event.consume();
                    }
                    break;
                case PAGE_UP:
                case PAGE_DOWN:
                    if (pageKeys) {
                        double step = event.getCode() == javafx.scene.input.KeyCode.PAGE_UP
                                ? slider.getMajorTickUnit() : -slider.getMajorTickUnit();
                        slider.setValue(Math.max(slider.getMin(), Math.min(slider.getMax(), slider.getValue() + step)));
                        event.consume();
                    }
                    break;
                default:
                    break;
            }
        };
    }
}
