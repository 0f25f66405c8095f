package bratenia.ccma.legend2;

/**
 * Told by a {@link LegendModel} when the children of a parent key are added, removed or reordered.
 */
@FunctionalInterface
public interface LegendContentListener {

    /** @param parent the key whose children changed */
    void contentsChanged(Object parent);
}
