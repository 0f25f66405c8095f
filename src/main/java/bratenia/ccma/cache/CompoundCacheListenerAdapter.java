/*
 * Empty bodies for all three CompoundCacheListener callbacks, so subclasses override only the
 * events they need.
 */
package bratenia.ccma.cache;

import bratenia.ccma.compound.Compound;

/**
 * No-op implementation of CompoundCacheListener.
 */
public class CompoundCacheListenerAdapter implements CompoundCacheListener {

    @Override
    public void onLoadFinished() {}

    @Override
    public void onLoadStarted() {}

    @Override
    public void onCompoundChanged(Compound key, boolean loaded) {}
}
