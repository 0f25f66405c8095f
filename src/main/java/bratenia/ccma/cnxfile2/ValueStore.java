/*
 * Holds staged writes in one sorted map until commit moves them into a second. A null value staged
 * for a key removes that key on commit, and discard empties both maps. Every public method
 * synchronizes on the instance.
 */
package bratenia.ccma.cnxfile2;

import com.google.common.collect.Maps;

import java.util.TreeMap;

/**
 * A map-like object that implements crude transactional operations. Used for storing values
 * before they are committed.
 */
public final class ValueStore
{
    private TreeMap<String, Object> pending;
    private TreeMap<String, Object> committed;

    public ValueStore()
    {
        this.pending = Maps.newTreeMap();
        this.committed = Maps.newTreeMap();
    }

    /**
     * A later put for the same key replaces the earlier pending value.
     */
    public synchronized void put(final String key, final Object value)
    {
        if (key == null)
        {
            final String err = "Cannot use a null key.";
            throw new IllegalArgumentException(err);
        }

        this.pending.put(key, value);
    }

    public synchronized void commit()
    {
        for (final String key : this.pending.keySet())
        {
            final Object value = this.pending.get(key);

            // Example: with committed {a=1}, put(a, null) followed by commit leaves committed
            // empty.
            if (value == null && this.pending.containsKey(key))
            {
                this.committed.remove(key);
            }
            else
            {
                this.committed.put(key, value);
            }
        }

        this.pending.clear();
    }

    public synchronized void discard()
    {
        this.committed.clear();
        this.pending.clear();
    }
}
