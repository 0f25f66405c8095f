package bratenia.ccma.cache;

import bratenia.ccma.compound.Compound;

/**
 * Listeners for compound cache loading.
 * <p>
 * Notifications published by: CompoundCache
 * <p>
 * Threading: events are provided on the FX thread.
 */
public interface CompoundCacheListener {

    /**
     * A compound has been loaded or unloaded for the compound key.
     */
    void onCompoundChanged(Compound key, boolean loaded);

    /**
     * Notification that the compound cache has started caching compounds.
     */
    void onLoadStarted();

    /**
     * Notification that the cache has finished caching compounds and its load queue is empty.
     */
    void onLoadFinished();
}
