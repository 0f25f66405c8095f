package bratenia.ccma.legend2;

import java.nio.file.Path;

import javafx.scene.paint.Color;

/**
 * A {@link LegendItemListener} that ignores every change; a subclass overrides the changes it
 * follows.
 */
public abstract class LegendListener implements LegendItemListener {

    /**
     * Called by each change of an item that the subclass does not handle itself.
     */
    public void itemChanged(Object key, Object parent) {
        // ignored unless overridden
    }

    /**
     * Additions and removals do not reach itemChanged; a subclass overrides these to follow them.
     */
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
        // The five property changes all funnel into itemChanged, so overriding that alone follows
        // every change of name, path, description, colour and visibility.
        itemChanged(key, parent);
    }

    @Override
    public void pathChanged(Object key, Object parent, Path path) {
        itemChanged(key, parent);
    }

    @Override
    public void descriptionChanged(Object key, Object parent, String description) {
        itemChanged(key, parent);
    }

    @Override
    public void colorChanged(Object key, Object parent, Color color) {
        itemChanged(key, parent);
    }

    @Override
    public void visibilityChanged(Object key, Object parent, boolean visible) {
        itemChanged(key, parent);
    }
}
