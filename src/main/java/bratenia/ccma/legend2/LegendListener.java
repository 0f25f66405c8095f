package bratenia.ccma.legend2;

import java.nio.file.Path;

import javafx.scene.paint.Color;

/**
 * A {@link LegendItemListener} that ignores every change; a subclass overrides the changes it
 * follows.
 */
public abstract class LegendListener implements LegendItemListener {

    @Override
    public void itemAdded(Object key, Object parent) {
        // ignored unless overridden
    }

    @Override
    public void itemRemoved(Object key, Object parent) {
        // ignored unless overridden
    }

    @Override
    public void nameChanged(Object key, Object parent, String name) {
        // ignored unless overridden
    }

    @Override
    public void pathChanged(Object key, Object parent, Path path) {
        // ignored unless overridden
    }

    @Override
    public void descriptionChanged(Object key, Object parent, String description) {
        // ignored unless overridden
    }

    @Override
    public void colorChanged(Object key, Object parent, Color color) {
        // ignored unless overridden
    }

    @Override
    public void visibilityChanged(Object key, Object parent, boolean visible) {
        // ignored unless overridden
    }
}
