package bratenia.ccma.a.b.filter;

/**
 * Brings something up to date after the filter it depends on changed.
 */
@FunctionalInterface
public interface Refreshable {

    /**
     * Called synchronously by fireRefresh, in the order the refreshables were added.
     */
    void refresh();
}
