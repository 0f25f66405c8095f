package bratenia.ccma.compoundset2;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.core.data.device.CompoundChangeAdapter;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Provides caching for compound set contents.  Clients can register with this class to be informed whenever
 * the contents of compound sets change.
 * 
 */

public final class CompoundSetCache
{
   /**
    * Builds the initial cache and registers listeners.
    */
   private CompoundSetCache()
   {
      // Construction reads the libraries and registers listeners, so it must run on the FX thread.
      FxThread.assertThread(true);
      
      // create initial cache
      SetLibrary setLibrary = LibraryDatabase.getCompoundSets();
      ItemLibrary itemLibrary = LibraryDatabase.getCompounds();
      // Every set's contents are cached up front. processChanges and computeSets then compare new
      // results against these snapshots.
      for (CompoundSet compoundSet: setLibrary.getSets())
         _cache.put(compoundSet.getUuid(), itemLibrary.findKeys(compoundSet, false));
      
      registerListeners();
   }
   
   /**
    * Resets the compound set cache.
    */
   private void reset()
   {
      _cache.clear();
      _addedKeys.clear();
      _removedKeys.clear();
      _listeners.clear();
      
      // Library listeners are removed after the local state is cleared, so nothing that arrives
      // during teardown touches this instance's buffers.
      unregisterListeners();
   }

   /**
    * Registers listener with the CompoundSetCache.
    * 
    * Note: this method must be called on the FX thread.
    * 
    * @param listener to receive notifications for changes to compound sets' contents.
    */
   public static void addListener(CompoundSetListener listener)
   {
      FxThread.assertThread(true);
      
      // The singleton is created lazily by the first listener. Adding a null listener still builds
      // the cache but registers nothing.
      if (_instance == null)
         _instance = new CompoundSetCache();
      
      if (listener != null)
         _instance._listeners.add(listener);
   }

   /**
    * Removes listener from the caching.
    * 
    * Note: this method must be called on the FX thread.
    * 
    * @param listener to remove from notifications.
    */
   public static void removeListener(CompoundSetListener listener)
   {
      FxThread.assertThread(true);
      if ((_instance != null) && (listener != null))
      {
         _instance._listeners.remove(listener);
         // When the last listener leaves, the cache is torn down and the library listeners are
         // removed. The next addListener rebuilds everything from scratch.
         if (_instance._listeners.isEmpty())
         {
            _instance.reset(); // clean up any budding leaks
            _instance = null;
         }
      }
   }
   
   /**
    * Registers listeners w/ control components that track changes to compounds
    * and compound sets.  When changes occur, caching is updated and the CompoundSetCache's listeners
    * notified.
    */
   private void registerListeners()
   {
      SetLibrary setLibrary = LibraryDatabase.getCompoundSets();

      // changes to compounds cause a re-calculation of cached compound set contents
      _csListener = new CompoundChangeAdapter()
      {
         @Override
         public void compoundAdded(BaseCompound baseCompound, String changedId, boolean batchMode)
         {
            _addedKeys.add(baseCompound.getBaseModel());
            
            // In batch mode, changes pile up in the buffers until a later non-batch event or a
            // partial reload flushes them all at once.
            if (!batchMode)
               processChanges();
         }

         @Override
         public void compoundRemoved(BaseCompound baseCompound, String changedId, boolean batchMode)
         {
            _removedKeys.add(baseCompound.getBaseModel());
            
            if (!batchMode)
               processChanges();
         }
         
         @Override
         public void compoundsReloaded(boolean allReloaded)
         {
            // After a partial reload, the buffered changes are processed. A full reload is not
            // handled here.
            if (!allReloaded)
               processChanges();
         }
      };
      LibraryDatabase.getCompounds().addListener(_csListener);

      // changes to the definition of compound sets cause a re-calculation of their contents
      _smartListener = new SetLibraryListener()
      {
         @Override
         public void setChanged(CompoundSet cSet, String changedId)
         {
            Set<CompoundSet> changed = computeSets(cSet.getUuid());
            
            if (!changed.isEmpty())
               FxThread.runLater(() -> notifyListeners(changed));
         }

         @Override
         public void setAdded(CompoundSet cSet, String changedId)
         {
            Set<CompoundSet> changed = computeSets(cSet.getUuid());
            // A new set is always reported, even when its recomputed contents look unchanged.
            changed.add(cSet);
            FxThread.runLater(() -> notifyListeners(changed));
         }

         @Override
         public void setRemoved(CompoundSet cSet, String changedId)
         {
            Set<CompoundSet> changed = computeSets(cSet.getUuid());
            
            // The removed set's own entry leaves the cache, so the result may be empty.
            if (!changed.isEmpty())
               FxThread.runLater(() -> notifyListeners(changed));
         }
      };
      setLibrary.addListener(_smartListener);
   }

   /**
    * Unregisters listeners w/ control components that track changes to compounds
    * and compound sets.
    */
   private void unregisterListeners()
   {
      LibraryDatabase.getCompounds().removeListener(_csListener);
      LibraryDatabase.getCompoundSets().removeListener(_smartListener);
   }
   
   /**
    * Recomputes the compounds associated w/ the given compound set and w/ all smart compound sets, and returns a
    * set populated w/ those whose membership has changed. The given compound set is dropped from the cache if it
    * no longer exists.
    * 
    * @param compoundSetUUID the UUID of the compound set that changed.
    * 
    * @return a set populated w/ those compound sets whose membership has changed.  May well be empty!
    * 
    * @throws IllegalArgumentException if <code>compoundSetUUID</code> is null.
    */
   private Set<CompoundSet> computeSets(UUID compoundSetUUID)
   {
      if (compoundSetUUID == null)
      {
         throw new IllegalArgumentException();
      }
      
      Set<CompoundSet> result = Sets.newHashSet();

      SetLibrary setLibrary = LibraryDatabase.getCompoundSets();
      ItemLibrary itemLibrary = LibraryDatabase.getCompounds();
      
      // compute new contents of the given compound set and of the smart compound sets and compare w/ cache
      Map<UUID, Set<Compound>> computedValues = Maps.newHashMap();
      for (CompoundSet compoundSet: setLibrary.getSets())
      {
         UUID keyUUID = compoundSet.getUuid();
         
         // Smart sets are always recomputed because their rules may refer to the set that changed.
         if (keyUUID.equals(compoundSetUUID) || (compoundSet instanceof SmartCompoundSet))
         {

            Set<Compound> contents = itemLibrary.findKeys(compoundSet, false);
            
            // A set with no cached entry compares against null, so it counts as changed unless
            // ObjectUtils treats null as equal to its contents.
            if (!ObjectUtils.areEqual(_cache.get(keyUUID), contents))
               result.add(compoundSet);
            
            // override whatever was cached w/ current contents (if changed)
            computedValues.put(keyUUID, contents);         
         }
      }
      
      // remove deleted compound sets
      if (!setLibrary.containsSet(compoundSetUUID))
         _cache.remove(compoundSetUUID);

      // update cache
      _cache.putAll(computedValues);
      
      return result;
   }
   
   /**
    * Processes any changes to compounds, updating the cache, and notifying listeners with the subset of sets
    * whose contents have been changed.
    */
   private void processChanges()
   {
      SetLibrary setLibrary = LibraryDatabase.getCompoundSets();
      ItemLibrary itemLibrary = LibraryDatabase.getCompounds();

      // This runs only when the item library reports that it is not enabled.
      assert !itemLibrary.isEnabled();

      Set<CompoundSet> listenersToNotify = Sets.newHashSet();
      Set<Compound> changedKeys = Sets.newHashSet();
      // Added and removed compounds are merged into one set. For each changed compound, every
      // cached set is checked for a change in membership.
      changedKeys.addAll(_addedKeys);
      changedKeys.addAll(_removedKeys);
      
      // process changes
      for (final UUID computedCSUUID: _cache.keySet())
      {
         Set<Compound> cachedKeys = _cache.get(computedCSUUID);
         assert setLibrary.containsSet(computedCSUUID);  // catches  changes that were missed in computeSets()
         final CompoundSet compoundSet = setLibrary.getSet(computedCSUUID);
         for (Compound changedKey: changedKeys)
         {
            // Once a set has been flagged, it needs no further checks, so the scan of the
            // remaining changed keys stops.
            if (listenersToNotify.contains(compoundSet))
               break;
            
            // Contents are recomputed for each changed key, not once per set, so the cost grows
            // with the number of keys times the number of sets.
            Set<Compound> currentKeys = itemLibrary.findKeys(compoundSet, false);
                 
            if (cachedKeys.contains(changedKey) != currentKeys.contains(changedKey))
            {
               listenersToNotify.add(compoundSet);
               // Writing back into _cache while iterating its keySet is allowed because the key
               // already exists. Replacing a value is not a structural change to the map.
               _cache.put(compoundSet.getUuid(), currentKeys);   // update cache w/ new keys
            }
            else if (compoundSet.matches(changedKey) && (_addedKeys.contains(changedKey) || _removedKeys.contains(changedKey)))
               listenersToNotify.add(compoundSet);
         }
      }
      
      // reset contents of buffers of changes
      _addedKeys.clear();
      _removedKeys.clear();
      
      if (!listenersToNotify.isEmpty())
         notifyListeners(listenersToNotify);
   }
   
   /**
    *  Informs registered listeners of changes to the collection of compound sets.
    *  
    *  @param compoundSets contains the compound sets that have changed.
    *  
    *  @throws IllegalArgumentException if compound sets is empty.
    */
   private void notifyListeners(Set<CompoundSet> compoundSets)
   {
      // An empty set of changes is rejected, so callers must check first.
      Preconditions.checkArgument(!compoundSets.isEmpty());
      for (CompoundSetListener listener: _listeners)
         listener.setsChanged(compoundSets);
   }
   
   /**
    * Caches the members of each compound set.  Key is the UUID of the compound set, value
    * is the set of keys of compounds that belong to the compound set.
    */
   private final Map<UUID, Set<Compound>> _cache = Maps.newHashMap();
   
   /**
    * Buffers compounds added to the dataset so that changes to compound set contents can be processed.
    */
   private final Set<Compound> _addedKeys = Sets.newHashSet();
   
   /**
    * Buffers compounds removed from the dataset so that changes to compound set contents can be processed.
    */
   private final Set<Compound> _removedKeys = Sets.newHashSet();
   
   /**
    * Listeners informed of changes to the contents of compound sets.
    */
   private final Set<CompoundSetListener> _listeners = Sets.newHashSet();
   
   /**
    * Listens for changes to compounds in the database. 
    */
   private ConnectionListener _csListener;
   
   /**
    * Listens for changes to compound sets.
    */
   private SetLibraryListener _smartListener;

   /**
    * Singleton instance.
    */
   private static CompoundSetCache _instance;
}
