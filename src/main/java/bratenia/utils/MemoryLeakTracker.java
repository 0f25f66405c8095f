package bratenia.utils;

import bratenia.utils.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps weak references to objects that should be collected once they are no longer used (such as closed
 * modules), so that a debug key can list those that were not.
 */
public final class MemoryLeakTracker
{
    /**
     * The list grows with every watch. Cleared entries are removed only by dumpUncollected.
     */
    private static final List<WeakReference<Object>> WATCHED = new ArrayList<>();

    private MemoryLeakTracker()
    {
    }

    /**
     * Starts watching the object, without keeping it from being collected.
     */
    public static synchronized void watch(final Object object)
    {
        if (object != null)
        {
            // Only a weak reference is kept, so watching keeps nothing alive.
            WATCHED.add(new WeakReference<>(object));
        }
    }

    /**
     * Asks for a garbage collection, then logs each watched object that still exists.
     */
    public static void dumpUncollected()
    {
        // The collection and its wait run outside the lock, so watch is not blocked for half a
        // second.
        ObjectUtils.collectGarbage(500L);
        synchronized (MemoryLeakTracker.class)
        {
            int alive = 0;
            for (final Iterator<WeakReference<Object>> it = WATCHED.iterator(); it.hasNext();)
            {
                final Object object = it.next().get();
                if (object == null)
                {
                    // Collected objects are dropped so later dumps skip them.
                    it.remove();
                }
                else
                {
                    alive++;
                    Log.logObject("Not collected: " + object.getClass().getName() + "@"
                                  + Integer.toHexString(System.identityHashCode(object)));
                }
            }
            Log.logObject(alive + " watched objects not collected");
        }
    }
}
