/*
 * Tracks a set of named reasons and counts the owner as active while at least one reason is held.
 * It calls onActiveChanged only when a change flips that state. Each mutator reads the state,
 * changes the set under the object's lock, and then calls back after releasing the lock.
 */
package bratenia.utils.fxthread;

import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public abstract class ActivityTracker
{
    /**
     * Duplicates collapse, so adding the same reason twice and then removing it once leaves the
     * tracker inactive.
     */
    private final Set<String> reasons = Sets.newHashSet();

    protected ActivityTracker()
    {
    }

    public void addReason(String reason)
    {
        Preconditions.checkArgument(!StringUtils2.isBlank(reason));

        boolean notify;
        synchronized (this)
        {
            boolean wasActive = isActive();
            this.reasons.add(reason);
            // Example: with {"save"} held, adding "load" leaves both reads true, so there is no
            // callback. Adding "save" to an empty set flips false to true and fires.
            notify = wasActive != isActive();
        }
        // The callback runs outside the lock and gets a fresh isActive() read, so it sees the
        // state at the moment of the call.
        if (notify)
        {
            onActiveChanged(isActive());
        }
    }

    public void removeReason(String reason)
    {
        Preconditions.checkArgument(!StringUtils2.isBlank(reason));

        boolean notify;
        synchronized (this)
        {
            boolean wasActive = isActive();
            this.reasons.remove(reason);
            notify = wasActive != isActive();
        }
        if (notify)
        {
            onActiveChanged(isActive());
        }
    }

    public boolean isActive()
    {
        synchronized (this)
        {
            return !this.reasons.isEmpty();
        }
    }

    public void clearReasons()
    {
        boolean notify;
        synchronized (this)
        {
            boolean wasActive = isActive();
            for (String reason : new HashSet<>(this.reasons))
            {
                Preconditions.checkArgument(!StringUtils2.isBlank(reason));
                this.reasons.remove(reason);
            }
            notify = wasActive != isActive();
        }
        if (notify)
        {
            onActiveChanged(isActive());
        }
    }

    /**
     * Called with the new state, on whichever thread made the change.
     */
    public abstract void onActiveChanged(boolean isActive);
}
