package bratenia.ccma.cache;

import bratenia.ccma.compound.Compound;

/**
 * Mirrors the callbacks of CompoundDataCache.DataListener, a separate type.
 */
public interface CompoundInvalidationListener {
    /**
     * Notification that the compound's reported values (intensities, values, etc) have become invalid.
     */
    void onCompoundInvalidated(Compound key);

    /**
     * Notification that the reported values of all compounds have become invalid.
     */
    void onCacheCleared();
}
