package bratenia.ccma.core.model.notify;

import bratenia.ccma.notify.Notifier;
import bratenia.ccma.notify.StateListener;

import com.google.common.base.Preconditions;

/**
 * A state listener attached to one notifier for the keys it observes. A subclass says in
 * {@link #accepts(Object)} whether it handled a change, and detaches with {@link #onDispose()}.
 */
public abstract class KeyedListener implements StateListener {

    private final Notifier source;

    protected KeyedListener(Notifier source) {
        Preconditions.checkNotNull(source);
        this.source = source;
    }

    /** Starts listening to the source for changes of the given key. */
    protected final void observeKey(Object key) {
        // Can be called once for each key; every call registers this same listener with the
        // source.
        source.addStateListener(this, key);
    }

    @Override
    public final void stateChanged(Object change) {
        // The result of accepts is dropped here; it matters only where accepts is called directly.
        accepts(change);
    }

    /**
     * Handles a change of the source.
     *
     * @param key the key of the change
     * @return true if the change was handled
     */
    protected abstract boolean accepts(Object key);

    /** Stops listening to the source. */
    public void onDispose() {
        // onDispose is not final, so an override must call it to detach from the source.
        source.removeStateListener(this);
    }
}
