package bratenia.ccma.legend2;

import java.nio.file.Path;

import javafx.scene.paint.Color;

/**
 * Told by a {@link LegendModel} of changes to its items. Each call names the item's key and the key
 * of its parent.
 */
public interface LegendItemListener {

    /**
     * Additions and removals are reported here; a reordering of children reaches only a
     * LegendContentListener.
     */
    void itemAdded(Object key, Object parent);

    void itemRemoved(Object key, Object parent);

    void nameChanged(Object key, Object parent, String name);

    void pathChanged(Object key, Object parent, Path path);

    void descriptionChanged(Object key, Object parent, String description);

    void colorChanged(Object key, Object parent, Color color);

    void visibilityChanged(Object key, Object parent, boolean visible);
}
