/*
 * Stores listeners under keys and calls them back on the JavaFX thread. Adds and removes from any
 * thread go into a locked queue of pending changes. drain applies that queue on the FX thread,
 * either through a posted drain or at the start of every fire, merge and check, so a fire sees
 * every change made before it. Listeners live in two maps from key to set: one for listeners added
 * with fireOnlyOnKeyedFires and one for the rest. A private wildcard key stands for "no key".
 * fireFor calls the listeners under the given key and then those under the wildcard, and fireAll
 * calls only the wildcard ones.
 */
package bratenia.utils.fxthread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ListenerRegistry<T>
{
    /**
     * A fresh private object, so no caller's key can ever equal it.
     */
    private static final Object wildcardKey = new Object();

    /**
     * Null while empty: drain creates each map on the first add and sets it back to null when its
     * last key goes.
     */
    private Map<Object, Set<T>> keyedListeners = null;
    private Map<Object, Set<T>> unkeyedListeners = null;
    /**
     * Its monitor also serves as the lock for changes to the maps in drain, transfer and clear.
     */
    private final Queue<PendingChange<T>> pending = new LinkedList<PendingChange<T>>();

    public final void addWildcard(T listener)
    {
        // Registers in the unkeyed map under the wildcard key, so the listener hears fireAll and
        // every fireFor.
        addListener(false, listener, new Object[0]);
    }

    /**
     * A null listener is ignored. With no keys, or a first key of null, the listener goes under
     * the wildcard key. Otherwise it is added under every non-null key given: into the keyed map
     * when fireOnlyOnKeyedFires is true, and into the unkeyed map otherwise. The change takes
     * effect at the next drain.
     */
    public final void addListener(boolean fireOnlyOnKeyedFires, T listener, Object... keys)
    {
        synchronized (pending)
        {
            if (listener != null)
            {
                if (keys == null || keys.length == 0 || keys[0] == null)
                {
                    keys = new Object[] {wildcardKey};
                }
                pending.add(new PendingChange<T>(true, fireOnlyOnKeyedFires, keys, listener));
                scheduleDrain();
            }
        }
    }

    /**
     * With no keys, or a first key of null, the listener is removed from every key in both maps;
     * otherwise it is removed from each given key in both maps. Removing a listener that is not
     * registered changes nothing.
     */
    public final void removeListener(T listener, Object... keys)
    {
        synchronized (pending)
        {
            if (listener != null)
            {
                // The fireOnlyOnKeyedFires flag has no effect on removals, since drain searches
                // both maps.
                pending.add(new PendingChange<T>(false, false, keys, listener));
                scheduleDrain();
            }
        }
    }

    public interface ListenerCallback<T>
    {
        /**
         * Invoked once per listener, on the FX thread, in the iteration order of the listener's
         * HashSet.
         */
        void fireOn(T listener);
    }

    public final void fireAll(ListenerCallback<T> callback)
    {
        fireFor(wildcardKey, callback);
    }

    /**
     * Runs on the FX thread and waits for it to finish. Example: listener A is added with keys "a"
     * and "b", and listener B with no keys. fireFor("a", cb) calls A through key "a" and then B
     * through the wildcard, while fireAll(cb) calls only B. An exception from a callback stops the
     * remaining calls and comes back through runNowOrWait.
     */
    public final void fireFor(final Object key, final ListenerCallback<T> callback)
    {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(callback);

        FxThread.runNowOrWait(new Runnable()
        {
            public void run()
            {
                fireKeyed(key, callback);
                // Skipped for fireAll so wildcard listeners are not called twice.
                if (key != wildcardKey)
                {
                    fireKeyed(wildcardKey, callback);
                }
            }
        });
    }

    /**
     * Copies every listener of source into this registry under the same keys and into the same
     * map, leaving source unchanged.
     */
    public final void mergeFrom(final ListenerRegistry<T> source)
    {
        FxThread.runNowOrWait(new Runnable()
        {
            public void run()
            {
                transfer(source, true);
            }
        });
    }

    /**
     * Removes from this registry every listener that source holds, under the same keys.
     */
    public final void unmergeFrom(final ListenerRegistry<T> source)
    {
        FxThread.runNowOrWait(new Runnable()
        {
            public void run()
            {
                transfer(source, false);
            }
        });
    }

    /**
     * Locks source's queue and then this one, so neither registry takes adds or removes during the
     * drains and the copy.
     */
    private void transfer(ListenerRegistry<T> source, boolean add)
    {
        FxThread.assertThread(true);

        Preconditions.checkNotNull(source);

        // needs to be synchronized because we're reading from the field directly rather than through a thread safe API
        synchronized (source.pending)
        {
            synchronized (pending)
            {
                // first let's absorb other queues
                source.drain();
                // Both queues are applied first, so the copy reflects the source's latest changes
                // and this registry's earlier changes come before the merged ones.
                this.drain();

                // then let's merge the listener lists
                if (source.keyedListeners != null)
                {
                    for (Object key : source.keyedListeners.keySet())
                    {
                        for (Object element : source.keyedListeners.get(key))
                        {
                            // Each entry becomes its own one-key change. An add keeps the map it
                            // came from, while a removal is looked up in both maps whatever its
                            // flag.
                            pending.add(new PendingChange<T>(add, true, new Object[] {key}, (T) element));
                        }
                    }
                }
                if (source.unkeyedListeners != null)
                {
                    for (Object key : source.unkeyedListeners.keySet())
                    {
                        for (Object element : source.unkeyedListeners.get(key))
                        {
                            pending.add(new PendingChange<T>(add, false, new Object[] {key}, (T) element));
                        }
                    }
                }

                // now drain the queue again
                drain();
            }
        }
    }

    /**
     * Posted rather than run in place so adds and removes can come from any thread; anything still
     * queued is applied anyway by the next fire.
     */
    private void scheduleDrain()
    {
        FxThread.runLater(new Runnable()
        {
            public void run()
            {
                drain();
            }
        });
    }

    private void drain()
    {
        // Only the FX thread changes the maps, which lets fireKeyed and assertNoListeners read
        // them after draining without taking the lock.
        FxThread.assertThread(true);

        synchronized (pending)
        {
            while (pending.peek() != null)
            {
                PendingChange<T> next = pending.remove();
                Object[] keys = next.keys;
                // Additions create the key's set on demand, and a set never holds the same
                // listener twice.
                if (next.add && keys != null)
                {
                    if (next.keyed)
                    {
                        if (keyedListeners == null)
                        {
                            keyedListeners = new HashMap<Object, Set<T>>();
                        }

                        for (Object key : keys)
                        {
                            if (key != null)
                            {
                                if (!keyedListeners.containsKey(key))
                                {
                                    keyedListeners.put(key, new HashSet<T>());
                                }
                                keyedListeners.get(key).add(next.value);
                            }
                        }
                    }
                    else
                    {
                        if (unkeyedListeners == null)
                        {
                            unkeyedListeners = new HashMap<Object, Set<T>>();
                        }

                        for (Object key : keys)
                        {
                            if (key != null)
                            {
                                if (!unkeyedListeners.containsKey(key))
                                {
                                    unkeyedListeners.put(key, new HashSet<T>());
                                }
                                unkeyedListeners.get(key).add(next.value);
                            }
                        }
                    }
                }
                else
                {
                    // Removal: a change with null keys stands for every key present, taken from a
                    // copy of the key set so entries can be deleted during the loop. Example: a
                    // listener under "a" and "b" that is removed with no keys is taken out of both
                    // sets, and any set left empty is dropped together with its key.
                    if (keyedListeners != null)
                    {
                        Set<Object> keyRef = ImmutableSet.copyOf(keyedListeners.keySet());
                        for (Object key : (next.keys == null ? keyRef.toArray(new Object[0]) : next.keys))
                        {
                            for (Object keyInRef : keyRef)
                            {
                                if (key.equals(keyInRef))
                                {
                                    Set<T> list = keyedListeners.get(keyInRef);
                                    list.remove(next.value);
                                    if (list.size() == 0)
                                    {
                                        keyedListeners.remove(keyInRef);
                                    }
                                }
                            }
                        }
                        // Setting an empty map back to null lets readers skip it with a single
                        // null check.
                        if (keyedListeners.size() == 0)
                        {
                            keyedListeners = null;
                        }
                    }
                    if (unkeyedListeners != null)
                    {
                        Set<Object> keyRef = ImmutableSet.copyOf(unkeyedListeners.keySet());
                        for (Object key : (next.keys == null ? keyRef.toArray(new Object[0]) : next.keys))
                        {
                            for (Object keyInRef : keyRef)
                            {
                                if (key.equals(keyInRef))
                                {
                                    Set<T> list = unkeyedListeners.get(keyInRef);
                                    list.remove(next.value);
                                    if (list.size() == 0)
                                    {
                                        unkeyedListeners.remove(keyInRef);
                                    }
                                }
                            }
                        }
                        if (unkeyedListeners.size() == 0)
                        {
                            unkeyedListeners = null;
                        }
                    }
                }
            }
        }
    }

    private void fireKeyed(Object key, ListenerCallback<T> callback)
    {
        FxThread.assertThread(true);

        // Queued changes are applied first, so a listener added just before the fire is called by
        // it.
        drain();

        if (keyedListeners != null && keyedListeners.containsKey(key))
        {
            for (Object element : keyedListeners.get(key))
            {
                @SuppressWarnings("unchecked")
                T listener = (T) element;
                callback.fireOn(listener);
            }
        }
        if (unkeyedListeners != null && unkeyedListeners.containsKey(key))
        {
            for (Object element : unkeyedListeners.get(key))
            {
                @SuppressWarnings("unchecked")
                T listener = (T) element;
                callback.fireOn(listener);
            }
        }
    }

    /**
     * Throws IllegalStateException naming the first listener found. Off the FX thread, the
     * exception reaches the caller wrapped in a RuntimeException by runNowOrWait.
     */
    public final void assertNoListeners()
    {
        FxThread.runNowOrWait(new Runnable()
        {
            public void run()
            {
                drain();

                if (keyedListeners != null)
                {
                    for (Object key : keyedListeners.keySet())
                    {
                        for (Object element : keyedListeners.get(key))
                        {
                            throw new IllegalStateException("Found unexpected listener: " + element);
                        }
                    }
                }
                if (unkeyedListeners != null)
                {
                    for (Object key : unkeyedListeners.keySet())
                    {
                        for (Object element : unkeyedListeners.get(key))
                        {
                            throw new IllegalStateException("Found unexpected listener: " + element);
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops queued changes as well as stored listeners, so an add made before clear but not yet
     * drained is lost too. Drains that were already posted find an empty queue.
     */
    public final void clear()
    {
        FxThread.runNowOrWait(new Runnable()
        {
            public void run()
            {
                synchronized (pending)
                {
                    pending.clear();
                    keyedListeners = null;
                    unkeyedListeners = null;
                }
            }
        });
    }

    /**
     * One queued add or remove of a single listener.
     */
    private static final class PendingChange<T>
    {
        public final boolean add;
        public final boolean keyed;
        public final Object[] keys;
        public final T value;

        public PendingChange(boolean add, boolean keyed, Object[] keys, T value)
        {
            // A null listener is rejected here, though addListener and removeListener already skip
            // null before building a change.
            Preconditions.checkNotNull(value);
            this.add = add;
            this.keyed = keyed;
            this.value = value;

            // an empty key array, or one starting with null, is stored as null, which stands for all keys
            this.keys = (keys == null || keys.length == 0 || keys[0] == null) ? null : keys;
        }
    }
}
