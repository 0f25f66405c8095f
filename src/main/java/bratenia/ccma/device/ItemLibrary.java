package bratenia.ccma.device;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.utils.fxthread.ActivityTracker;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Library of compounds, indexed by key and by UUID
 */
public final class ItemLibrary {
    /** Private map of keys to item.  This keeps track of everything in the library */
    private Map<Compound, BaseCompound> itemsByKey = Maps.newHashMap();
    /**Index {@link Compound} keys by UUID for fast scans.  For any UUID there may be 0, 1 or many keys.
     * Each UUID must have the keys sorted with the latest version in the 0 element
     */
    private Map<UUID, List<Compound>> keysByUuid = Maps.newHashMap();
    /** List of listeners */
    private final ListenerRegistry<ConnectionListener> listeners = new ListenerRegistry<>();
    /**List of current available IDs (everything, regardless of flag)*/
    private Multiset<Integer> allIds = HashMultiset.create();
    /**List of current available IDs (for the set validity flag filter)*/
    private Multiset<Integer> visibleIds = HashMultiset.create();
    /**The notifier for activity notification*/
    private ActivityTracker notifier = new ActivityTracker()
    {
        @Override
        public void onActiveChanged(boolean active)
        {
            // The reasons tracked by setFlag change the active state, and listeners hear of it on
            // the graphics thread.
            FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
            listeners.fireAll((observer) -> observer.enabledChanged(active));
        }
    };
    
    /**Package-private constructor*/
    ItemLibrary()
    {}
    
    /**Add an item to this library.
     * @param item the item to add
     * @param catalogName the name of the catalog, passed on to the listeners
     */
    void add(BaseCompound item, String catalogName)
    {
        Preconditions.checkArgument(item != null);
        FxThread.assertThread(true);
        Compound key = item.getBaseModel();

        if(containsKey(key))
        {
            Log.logObject(key);
            throw new IllegalArgumentException("compoundkey is already in the library!");
        }
        
        // This test is always true, since the duplicate case has already thrown.
        if(!containsKey(key))
        {
            // Record the distinct id counts before inserting. A listener is told idsChanged only
            // when a new id appears in either set, not every time one more item shares an existing
            // id.
            int startCount = allIds.elementSet().size();
            int startVisibleCount = visibleIds.elementSet().size();
            insert(item);
            notifyAdded(item, catalogName);
            // Listeners always receive itemAdded before idsChanged.
            if(startCount != allIds.elementSet().size() || startVisibleCount != visibleIds.elementSet().size())
            {
                notifyFlagChanged(catalogName);
            }
        }
    }
    
    /**Remove a {@link BaseCompound} from the compound library.
     * @param key specifies which one to remove
     * @param catalogName the name of the catalog, passed on to the listeners
     */
    void remove(Compound key, String catalogName)
    {
        if(key == null)
        {
            throw new IllegalArgumentException();
        }
        FxThread.assertThread(true);
        
        // Removing a key that is not in the library does nothing and notifies no one.
        if(containsKey(key))
        {
            BaseCompound item = getItem(key);
            // Take the counts before deleting, so idsChanged fires only when an id's last item
            // leaves either set.
            int startCount = allIds.elementSet().size();
            int startVisibleCount = visibleIds.elementSet().size();
            delete(key);
            // The item is fetched before the delete so listeners still get the removed object.
            notifyRemoved(item, catalogName);
            if(startCount != allIds.elementSet().size() || startVisibleCount != visibleIds.elementSet().size())
            {
                notifyFlagChanged(catalogName);
            }
        }
    }
    
    /**Get the most recent version of an object with the given UUID
     * @param ccmaKey find an object with a UUID matching this one
     * @return the most recent key or null if no key was found
     */
    public Compound getKeyByUuid(UUID ccmaKey)
    {
        if(ccmaKey == null)
        {
            throw new IllegalArgumentException();
        }

        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        Compound ret = null;
        List<Compound> keys = keysByUuid.get(ccmaKey);
        // An empty list is treated the same as no entry, so this returns null.
        if(keys != null && keys.size() > 0)
        {
            ret = keys.get(0);
        }
        return ret;
    }

    
    /**
     * Return the BaseCompound associated with this key
     * @param pk
     * @return if found, will return the BaseCompound.  null otherwise
     */
    public BaseCompound getItem(Compound pk)
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        Preconditions.checkNotNull(pk);
        return itemsByKey.get(pk);
    }

    /**
     * Return all the keys in this compound database
     * @return an array of compound keys
     */
    public Compound[] getKeys()
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // Passing an array of exactly the right size lets toArray fill it directly. The order
        // follows the hash map and is not sorted.
        return itemsByKey.keySet().toArray(new Compound[size()]);
    }
    
    /**
     * Find a compound by its name
     * @param name the name to look for
     * @return the key of a compound with that name, or null if there is none
     */
    public Compound findCompound(String name)
    {
        for (Compound key : getKeys())
        {
            if (key.getName().equals(name))
            {
                return key;
            }
        }
        return null;
    }

    /**
     * Return all the items in this compound database
     * @return an array of BaseCompounds
     */
    public BaseCompound[] getItems()
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        return itemsByKey.values().toArray(new BaseCompound[size()]);
    }

    /**Get the ids out of the specified library with the specified set filter
     * @param validOnly if true then only return ids of valid items
     * @return the specified set of ids (in ascending order)
     */
    public SortedSet<Integer> getIds(boolean validOnly)
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // elementSet holds each id once, whatever its count. The TreeSet copy gives ascending
        // order, and changing it leaves the library untouched.
        Set<Integer> src = validOnly ? visibleIds.elementSet() : allIds.elementSet();
        TreeSet<Integer> dst = new TreeSet<Integer>(src);

        return dst;
    }
    
    
    /**
     * Is the specified key already in the bank?
     * @param pk the compound key to check
     * @return true if the key can be found, false otherwise 
     */
    public boolean containsKey(Compound pk)
    {
        Preconditions.checkNotNull(pk);
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        return itemsByKey.containsKey(pk);
    }
    
    /**
     * Return the number of keys in the DB
     * @return the number of keys
     */
    public int size()
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        return itemsByKey.size();
    }

    /**
     * Return a set of all the {@link Compound} keys that match this set definition
     * @param set - a set to match against all the results
     * @param includeDescription if true, also merge in the keys of the set via {@link CompoundSet#mergeInto}
     * @return the set of keys that match the specified set
     */
    public Set<Compound> findKeys(CompoundSet set, boolean includeDescription) 
    {
        if(set == null)
        {
            throw new IllegalArgumentException();
        }

        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        // set is never null at this point because of the check above.
        HashSet<CompoundSet> itemSets = Sets.newHashSet();
        if(set != null)
        {
            itemSets.add(set);
        }
        
        return findKeys(itemSets, includeDescription);
    }
    
    /**
     * Return a set of all the {@link Compound} keys that match this set definition
     * @param sets - those sets to match against all the results
     * @param includeDescription if true, also merge in the keys of each set via {@link CompoundSet#mergeInto}
     * @return the set of keys that match the specified sets
     */
    public Set<Compound> findKeys(Set<CompoundSet> sets, boolean includeDescription) 
    {
        if(sets == null)
        {
            throw new IllegalArgumentException();
        }

        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        Set<Compound> ret = Sets.newLinkedHashSet();
        // Each key is checked against every set and kept as soon as one matches. Sets with a
        // non-null description never match here and are handled only through mergeInto.
        for(Compound key : itemsByKey.keySet())
        {
            if(key != null && !ret.contains(key))
            {
                for(CompoundSet set : sets)
                {
                    if(set.getDescription() == null && set.matches(key))
                    {
                        ret.add(key);
                        break;
                    }
                }
            }
        }
        
        // When asked, mergeInto adds each set's own keys into the result, which may bring in keys
        // that are not in this library.
        if(includeDescription)
        {
            for(CompoundSet set : sets)
            {
                CompoundSet.mergeInto(ret, set);
            }
        }
        
        return ret;
    }

    /** @return true if the notifier is active. */
    public boolean isEnabled()
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        // Active while at least one reason added through setFlag has not been removed.
        return notifier.isActive();
    }
    
    /**Set a flag to toggle the isEnabled
     * @param flag the reason to add or remove
     * @param state if true,  enable
     */
    public void setFlag(String flag, boolean state)
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        if(state)
        {
            // The flag string is the reason key, so removing a flag needs the same string that
            // added it.
            notifier.addReason(flag);
        }
        else
        {
            notifier.removeReason(flag);
        }
        
    }
    
    /**
     * Add a {@link ConnectionListener} to listen to events of this library.
     * @param l the listener to add
     */
    public void addListener(ConnectionListener l)
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        
        listeners.addWildcard(l);
    }
    
    /** @see #addListener(ConnectionListener) */
    public void addConnectionListener(ConnectionListener l)
    {
        addListener(l);
    }

    /** @see #removeListener(ConnectionListener) */
    public void removeConnectionListener(ConnectionListener l)
    {
        removeListener(l);
    }

    /**
     * The ids of the items are their profile frequencies (MHz): these are the devices that the
     * library has compounds profiled for.
     *
     * @see #getIds(boolean)
     */
    public SortedSet<Integer> getProfiledDevices(boolean validOnly)
    {
        return getIds(validOnly);
    }

    /**
     * @param key a compound key
     * @return the library's item for the key, or null if the library does not hold it
     * @see #getItem(Compound)
     */
    public BaseCompound containsCompound(Compound key)
    {
        return getItem(key);
    }

    /** @see #findKeys(CompoundSet, boolean) */
    public Set<Compound> getMatchingCompounds(CompoundSet set, boolean includeDescription)
    {
        return findKeys(set, includeDescription);
    }

    /** @see #findKeys(CompoundSet, boolean) */
    public Set<Compound> getCompoundsFor(CompoundSet set, boolean includeDescription)
    {
        return findKeys(set, includeDescription);
    }

    /** @see #findKeys(CompoundSet, boolean) */
    public Set<Compound> getCompounds(CompoundSet set, boolean includeDescription)
    {
        return findKeys(set, includeDescription);
    }

    /**
     * Remove a {@link ConnectionListener} from the events of this library.
     * @param l the listener to remove
     */
    public void removeListener(ConnectionListener l)
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        listeners.removeListener(l);
    }

    /**
     * Notify listeners of a BaseCompound add
     * @param origin
     */
    private void notifyAdded(BaseCompound origin, String catalogName)
    {
        // isEnabled() is read at fire time, so every listener is told the current active state.
        listeners.fireAll((listener) -> listener.itemAdded(origin, catalogName, isEnabled()));
    }
    
    /**
     * Notify listeners of a BaseCompound removal
     * @param origin
     */
    private void notifyRemoved(BaseCompound origin, String catalogName)
    {
        listeners.fireAll((listener) -> listener.itemRemoved(origin, catalogName, isEnabled()));
    }

    /**
     * Notify listeners that the set of available ids changed
     */
    private void notifyFlagChanged(String catalogName)
    {
        listeners.fireAll((listener) -> listener.idsChanged(catalogName, isEnabled()));
    }

    /**
     * Place the item into the indexes.
     * @param item the item to insert.
     */
    private void insert(BaseCompound item)
    {
        Preconditions.checkArgument(item != null);
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        Compound ck = item.getBaseModel();
        itemsByKey.put( ck, item);
        
        // Append the key to the uuid index
        List<Compound> keys = keysByUuid.get(ck.getUuid());
        List<Compound> newList = Lists.newArrayList();
        newList.add(item.getBaseModel());
        if(keys != null)
        {
            // Build a fresh list instead of appending to the stored one, because every list stored
            // in keysByUuid is unmodifiable.
            newList.addAll(keys);
        }
        // Reverse natural order puts the greatest key first, which getKeyByUuid reads as the
        // latest version. With keys v1 and v3 stored, adding v2 gives [v3, v2, v1].
        Collections.sort(newList, Collections.reverseOrder());      //Sort to stick in descending version order (latest on top)
        keysByUuid.put(ck.getUuid(), Collections.unmodifiableList(newList));      //Every stored list is a new, unmodifiable one

        // The score is truncated to an int before counting, so scores 4.2 and 4.9 both count as id
        // 4. The multiset keeps that id present until every item holding it is removed.
        allIds.add((int)item.getScore());
        if(item.isValid())
        {
            // Only valid items count toward visibleIds. delete checks the same isValid() result,
            // so the flag must not change while the item is in the library, or the counts drift.
            visibleIds.add((int)item.getScore());
        }
        
        // checkConsistent runs only with assertions enabled. It confirms the uuid index holds
        // exactly as many keys as itemsByKey.
        assert checkConsistent();
    }
    
    /**
     * Remove an item from the list.
     * @param key the key to use to compare with all the compounds in the library
     */
    private void delete(Compound key)
    {
        FxThread.assertThreadMessage(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");

        if(key == null)
        {
            return;
        }
        
        BaseCompound item = getItem(key);
        if(item == null)    //It doesnt exist so do nothing
        {
            return;
        }
        
        itemsByKey.remove(key);
        UUID uuid = key.getUuid();
        // The list is never null here, because insert indexes every key that goes into itemsByKey.
        List<Compound> keys = keysByUuid.get(uuid);
        //Remove the key from the list
        if(keys.size() > 1)         //if the list has keys, make sure we remove the one we want
        {
            List<Compound> newList = Lists.newArrayList();
            newList.addAll(keys);
            newList.remove(item.getBaseModel());
            // The copy is already in descending order, but it is sorted again so the latest-first
            // rule holds no matter how remove changed it.
            Collections.sort(newList, Collections.reverseOrder());      //Sort to stick in descending version order
            //(latest on top)
            keysByUuid.put(uuid, Collections.unmodifiableList(newList));        //Every stored list is a new, unmodifiable one
        }
        else
        {
            keysByUuid.remove(uuid);
        }

        // Multiset.remove takes away one occurrence, so an id shared by other items stays present
        // until its last item is gone.
        allIds.remove((int)item.getScore());
        if(item.isValid())
        {
            visibleIds.remove((int)item.getScore());
        }
        assert checkConsistent();
    }
    
    /**
     * Check a few invariants. Use only for debugging
     * 
     * 
     * @return if the invariant is met
     */
    private boolean checkConsistent()
    {
        boolean ret = true;
        // Null values in either map would mean a half-finished insert or delete.
        ret &= !itemsByKey.containsValue(null);
        ret &= !keysByUuid.containsValue(null);
        
        //Make sure the # of keys is matched up
        int keyCount = 0;
        for(List<Compound> keys : keysByUuid.values())
        {
            keyCount += keys.size();
        }
        // Every key in itemsByKey must show up exactly once across all the UUID lists.
        ret &= keyCount == itemsByKey.size();
        
        return ret;
    }
}
