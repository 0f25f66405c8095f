/*
 * Keeps an in-memory registry of compound sets keyed by UUID, mirrors caller edits into the
 * library database on one background queue, and folds database change notifications back into the
 * registry. start fills the map and, outside testing mode, registers a database listener and runs
 * syncProfiled then syncCurrent. stop shuts the queue, drops the listener and fires a removal for
 * each held set. Profiled sets are rebuilt from the database's device list and their UUIDs kept in
 * systemIds, which callers may not update or remove. The persist thread and the handle methods
 * share ignoreNextChange so that the echo of this library's own write is dropped.
 */
package bratenia.ccma.device;

import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.utils.ObjectUtils;
import bratenia.utils.command.DispatchQueue;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class SetLibrary
{
    /**
     * Passed to assertThreadMessage by every public accessor and mutator that checks the thread
     * itself; the alias methods reach that check through the method they forward to.
     */
    private static final String CALLED_FROM_GRAPHICS_THREAD = "This method must be calledfrom the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()";

    /**
     * Shared handler passed with each task posted to the persist queue, so failures thrown inside
     * a persist or delete task go there.
     */
    public static final ErrorHandler2 errorHandler = new ErrorHandler2();

    /**
     * Primary store; its values are what listeners receive, and replacing an entry is how a set is
     * changed.
     */
    private final Map<UUID, CompoundSet> compoundSets = Maps.newHashMap();

    // ids of all compoundsets that came from the compound database. they should never be removed or modified by callers.
    private final Set<UUID> systemIds = Sets.newHashSet();

    private final ListenerRegistry<SetLibraryListener> listeners = new ListenerRegistry<SetLibraryListener>();
    /**
     * Created in start and stopped and nulled in stop; persistAsync and deleteAsync post to it, so
     * they need start to have run.
     */
    private DispatchQueue persistQueue = null;

    // set to true immediately before _this_ library instance writes to the database, so that the change notification
    // it later receives for its own write is ignored
    private volatile boolean ignoreNextChange = false;
    /**
     * When true, start registers no database listener and runs no sync, and add, update and remove
     * never queue database writes.
     */
    private boolean testingMode = false;
    /**
     * Kept so unregisterConnectionListener can remove the same instance it added.
     */
    private ConnectionListener connectionListener;


    /**
     * Package-private; the instance holds nothing and has no queue until start is called.
     */
    SetLibrary()
    {
    }

    /**
     * Calls stop first, so restarting fires removal events for the previous sets and leaves the
     * map empty, which the assert checks. A null collection starts an empty library. If two sets
     * share a UUID the later one wins in the map, but each still fires an added event, with this
     * class's name as the source.
     */
    void start(Collection<CompoundSet> sets, boolean testingMode)
    {
        FxThread.assertThread(true);
        this.testingMode = testingMode;
        this.stop();
        assert compoundSets.isEmpty();

        // Single low-priority thread, so database writes run one at a time in posting order and
        // compete less with the graphics thread.
        this.persistQueue = new DispatchQueue("SetLibraryPersistThread");
        this.persistQueue.setThreadPriority(Thread.MIN_PRIORITY);

        if (sets != null)
        {
            for (CompoundSet set : sets)
            {
                this.compoundSets.put(set.getUuid(), set);
                this.notifyAdded(set, SetLibrary.class.getName());
            }
        }

        if (!testingMode)
        {
            // The database is only touched outside testing mode, so tests can start a library with
            // just the supplied sets.
            registerConnectionListener();
            syncProfiled();
            syncCurrent();
        }
    }

    /**
     * Can be called on a library that is already stopped, because both the queue and the
     * connection listener are null-checked before use.
     */
    void stop()
    {
        FxThread.assertThread(true);
        if (this.persistQueue != null)
        {
            this.persistQueue.stop();
            this.persistQueue = null;
        }

        this.unregisterConnectionListener();

        // The map is copied and cleared before any removal event fires, so listeners already see
        // an empty library and cannot disturb the iteration.
        Map<UUID, CompoundSet> copy = new HashMap<UUID, CompoundSet>(this.compoundSets);
        this.compoundSets.clear();
        for (CompoundSet set : copy.values())
        {
            this.notifyRemoved(set, SetLibrary.class.getName());
        }
    }

    /**
     * Merges an update reported by the database. When ignoreNextChange is set, this call is taken
     * as the echo of this library's own write: the flag is cleared and the set is ignored whatever
     * its UUID. Otherwise an unknown UUID fires added, a different value fires changed, and an
     * equal value does nothing. The null source marks an external origin.
     */
    void handleUpdated(CompoundSet set)
    {
        FxThread.assertThread(true);
        if (set == null)
        {
            throw new IllegalArgumentException();
        }
        else if (this.ignoreNextChange)
        {
            this.ignoreNextChange = false;
        }
        else
        {
            UUID uuid = set.getUuid();
            CompoundSet oldVal = this.compoundSets.get(uuid);
            if (oldVal == null)
            {
                this.compoundSets.put(uuid, set);
                this.notifyAdded(set, null);
            }
            else if (!oldVal.equals(set))
            {
                this.compoundSets.put(uuid, set);
                this.notifyChanged(set, null);
            }
        }
    }

    /**
     * Removes a set only when the held value equals the reported one, so a deletion report for a
     * set that has since been edited here is ignored; an unknown UUID is also ignored.
     */
    void handleDeleted(CompoundSet set)
    {
        FxThread.assertThread(true);
        if (set == null)
        {
            throw new IllegalArgumentException();
        }
        else if (this.ignoreNextChange)
        {
            this.ignoreNextChange = false;
        }
        else
        {

            UUID uuid = set.getUuid();
            CompoundSet oldVal = this.compoundSets.get(uuid);
            if ((oldVal != null) && (oldVal.equals(set)))
            {
                this.compoundSets.remove(uuid);
                this.notifyRemoved(set, null);
            }
        }
    }

    private void registerConnectionListener()
    {
        // Events created by this process (selfCreated) are skipped. A valid compound resyncs the
        // profiled sets; any other compound resyncs the current set. A connectionChanged with
        // linked false resyncs both.
        connectionListener = new CompoundSetAdapter()
        {
            @Override public void libraryUriChanged(String libUri, boolean selfCreated)
            { if (selfCreated) return; syncProfiled(); }

            @Override public void compoundRemoved(BaseCompound compound, String libUri, boolean selfCreated)
            { if (selfCreated) return; if (compound.isValid()) { syncProfiled(); } else { syncCurrent(); } }

            @Override public void compoundAdded(BaseCompound compound, String libUri, boolean selfCreated)
            { if (selfCreated) return; if (compound.isValid()) { syncProfiled(); } else { syncCurrent(); } }

            @Override public void connectionChanged(boolean linked)
            { if (linked) return; syncProfiled(); syncCurrent(); }
        };

        LibraryDatabase.getCompounds().addConnectionListener(connectionListener);
    }

    private void unregisterConnectionListener()
    {
        if (connectionListener != null)
        {
            LibraryDatabase.getCompounds().removeConnectionListener(connectionListener);
            connectionListener = null;
        }
    }

    /**
     * Rejects a UUID that is already held. Callers must use the returned set, since makeUnique may
     * hand back a renamed copy.
     */
    public CompoundSet addCompoundSet(CompoundSet set, boolean makeUnique, String source)
    {
        if (set == null)
        {
            throw new IllegalArgumentException("received null compound set!");
        }
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);

        UUID uuid = set.getUuid();
        if (this.compoundSets.containsKey(uuid))
        {
            throw new IllegalArgumentException("the supplied set is already in the SetLibrary");
        }
        if (makeUnique)
        {
            set = this.makeNameUnique(set);
        }

        // A set counts as valid when its description is null. The snapshot is taken before
        // insertion and compared afterwards, so any other set whose validity flips as a result of
        // the addition gets a changed event.
        Map<UUID, Boolean> valids = Maps.newHashMap();
        for (CompoundSet s : this.compoundSets.values())
        {
            valids.put(s.getUuid(), s.getDescription() == null);
        }

        this.compoundSets.put(uuid, set);
        this.notifyAdded(set, source);

        // Without this entry, valids.get would return null for the new UUID and unboxing it at the
        // next lines would throw. Recording its state after notifyAdded means the new set does not
        // also receive a changed event.
        valids.put(uuid, set.getDescription() == null);
        for (CompoundSet s : this.compoundSets.values())
        {
            boolean prevValid = valids.get(s.getUuid());
            boolean newValid = (s.getDescription() == null);
            if (newValid != prevValid)
            {
                this.notifyChanged(s, source);
            }
        }

        // The map and listeners are updated first; the database write happens later on the persist
        // thread.
        if (!testingMode) this.persistAsync(set);
        return set;
    }

    /**
     * Collects every held name and asks FileUtils.uniqueName for a name outside that set. A copy
     * is built only when the name actually changes, and only list and smart sets can be copied;
     * any other subclass throws IllegalStateException.
     */
    private CompoundSet makeNameUnique(CompoundSet set)
    {
        Set<String> names = Sets.newHashSet();
        for (CompoundSet s : this.compoundSets.values())
        {
            names.add(s.getName());
        }

        String oldName = set.getName();
        String newName = FileUtils.uniqueName(oldName, names);

        if (!newName.equals(oldName))
        {
            if (set instanceof ListCompoundSet)
            {
                set = new ListCompoundSet((ListCompoundSet) set, newName);
            }
            else if (set instanceof SmartCompoundSet)
            {
                set = new SmartCompoundSet((SmartCompoundSet) set, newName);
            }
            else
            {
                throw new IllegalStateException();
            }
        }
        return set;
    }

    /**
     * Requires a held, non-system UUID. An equal value is a no-op, with no event and no database
     * write.
     */
    public void updateCompoundSet(CompoundSet set, String source)
    {
        if (set == null)
        {
            throw new IllegalArgumentException("received null compound set!");
        }
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);

        UUID uuid = set.getUuid();
        if (!this.compoundSets.containsKey(uuid))
        {
            throw new IllegalArgumentException("the supplied set is not in this SetLibrary");
        }
        Preconditions.checkArgument(!this.systemIds.contains(uuid), "Cannot update a system compound set!");

        CompoundSet oldVal = this.compoundSets.get(uuid);
        if (!oldVal.equals(set))
        {
            this.compoundSets.put(uuid, set);
            this.notifyChanged(set, source);
            if (!testingMode) this.persistAsync(set);
        }
    }

    /**
     * The system check runs before the membership check, so a system UUID fails with that message
     * even if the value is stale. The argument must equal the held value; a stale copy with the
     * same UUID is rejected.
     */
    public void removeCompoundSet(CompoundSet set, String source)
    {
        if (set == null)
        {
            throw new IllegalArgumentException("received null uuid!");
        }
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);

        UUID uuid = set.getUuid();
        Preconditions.checkArgument(!this.systemIds.contains(uuid), "Cannot remove a system compoundset!");

        if (!set.equals(this.compoundSets.get(uuid)))
        {
            throw new IllegalArgumentException("the supplied set is not in the compound set registry");
        }

        Map<UUID, Boolean> isValid = Maps.newHashMap();
        for (CompoundSet s : this.compoundSets.values())
        {
            isValid.put(s.getUuid(), s.getDescription() == null);
        }

        this.compoundSets.remove(uuid);
        this.notifyRemoved(set, source);
        // The removed set's snapshot entry is dropped, and the loop below only visits the
        // remaining sets, each of which has an entry.
        isValid.remove(uuid);

        for (CompoundSet s : this.compoundSets.values())
        {
            boolean prevValid = isValid.get(s.getUuid());
            boolean newValid = (s.getDescription() == null);
            if (newValid != prevValid)
            {
                this.notifyChanged(s, source);
            }
        }

        if (!testingMode)
        {
            this.deleteAsync(set);
        }
    }

    /**
     * Throws for an unknown UUID instead of returning null; use containsId to probe.
     */
    public CompoundSet getCompoundSet(UUID uuid)
    {
        if (uuid == null)
        {
            throw new IllegalArgumentException();
        }
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);

        CompoundSet r = this.compoundSets.get(uuid);
        if (r == null)
        {
            throw new IllegalArgumentException("unknown uuid");
        }
        return r;
    }

    /**
     * Derives the UUID from the device number, so it returns null when that device is not
     * currently profiled.
     */
    public CompoundSet getProfiledCompoundSet(int device)
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        UUID uuid = ProfiledCompound.uuidForDevice(device);
        return this.compoundSets.get(uuid);
    }

    /** @see #getProfiledCompoundSet(int) */
    public CompoundSet getReferenceSet(int device)
    {
        return getProfiledCompoundSet(device);
    }

    /** @see #getProfiledCompoundSet(int) */
    public CompoundSet getSetAt(int device)
    {
        return getProfiledCompoundSet(device);
    }

    /**
     * Checks only the runtime type, not whether the set is held here.
     */
    public boolean isProfiled(CompoundSet set)
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        return set instanceof ProfiledCompound;
    }

    /**
     * Returns null unless syncCurrent has put the current set into the map, which it does only
     * when the database has compounds matching it.
     */
    public CompoundSet getCurrentCompoundSet()
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        UUID currentId = CurrentCompoundSet.get().getUuid();
        if (this.containsId(currentId))
        {
            return this.getCompoundSet(currentId);
        }
        return null;
    }

    public int size()
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        return this.compoundSets.size();
    }

    public boolean containsId(UUID uuid)
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        return this.compoundSets.containsKey(uuid);
    }

    /**
     * Returns a new array, so later additions or removals are not reflected in it.
     */
    public CompoundSet[] getCompoundSets()
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);

        int size = this.compoundSets.size();
        return this.compoundSets.values().toArray(new CompoundSet[size]);
    }

    /**
     * Filters by runtime type into a new set on each call.
     */
    public Set<ListCompoundSet> getListCompoundSets()
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);

        Set<ListCompoundSet> sets = Sets.newHashSet();
        for (CompoundSet set : this.compoundSets.values())
        {
            if (set instanceof ListCompoundSet)
            {
                sets.add((ListCompoundSet) set);
            }
        }

        return sets;
    }

    public void addListener(SetLibraryListener listener)
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        // Registered as a wildcard, so the listener receives every added, changed and removed
        // event.
        this.listeners.addWildcard(listener);
    }

    /** @see #addListener(SetLibraryListener) */
    public void addChangeListener(SetLibraryListener listener)
    {
        addListener(listener);
    }

    /** @see #removeListener(SetLibraryListener) */
    public void removeChangeListener(SetLibraryListener listener)
    {
        removeListener(listener);
    }

    public void removeListener(SetLibraryListener listener)
    {
        FxThread.assertThreadMessage(true, SetLibrary.CALLED_FROM_GRAPHICS_THREAD);
        this.listeners.removeListener(listener, new Object[0]);
    }

    private void notifyAdded(final CompoundSet set, final String source)
    {
        // Each listener receives the same set and source. A null source marks a change that came
        // from the database rather than from a caller.
        this.listeners.fireAll(listener -> listener.compoundSetAdded(set, source));
    }

    private void notifyRemoved(final CompoundSet set, final String source)
    {
        this.listeners.fireAll(listener -> listener.compoundSetRemoved(set, source));
    }

    private void notifyChanged(final CompoundSet set, final String source)
    {
        this.listeners.fireAll(listener -> listener.compoundSetChanged(set, source));
    }

    /**
     * The current set is valid when the database has at least one compound matching it. It is
     * added when valid and absent, removed when invalid and present, and otherwise left alone with
     * no event. It is not put into systemIds, so callers may update or remove it.
     */
    private void syncCurrent()
    {
        final CompoundSet settings = CurrentCompoundSet.get();
        boolean valid = !LibraryDatabase.getCompounds().getMatchingCompounds(settings, false).isEmpty();
        boolean accessible = this.compoundSets.containsKey(settings.getUuid());

        if (valid && !accessible)
        {
            this.compoundSets.put(settings.getUuid(), settings);
            this.notifyAdded(settings, null);
        }
        else if (!valid && accessible)
        {
            this.compoundSets.remove(settings.getUuid());
            this.notifyRemoved(settings, null);
        }
    }

    /**
     * Runs in three passes: add sets for newly profiled devices, drop sets whose devices are gone,
     * then refresh each remaining set's series.
     */
    private void syncProfiled()
    {
        Set<Integer> devices = LibraryDatabase.getCompounds().getProfiledDevices(true);
        Set<UUID> active = Sets.newHashSet();

        for (Integer device : devices)
        {
            UUID id = ProfiledCompound.uuidForDevice(device);
            active.add(id);

            if (!this.systemIds.contains(id))
            {
                // New profiled sets start with a null series; the third pass replaces them if a
                // series can be found.
                ProfiledCompound profiled = new ProfiledCompound(device, null);

                this.systemIds.add(id);
                this.compoundSets.put(id, profiled);
                this.notifyAdded(profiled, null);
            }
        }

        // Sets.difference is a live view over systemIds, so it is copied first; removing from
        // systemIds while iterating the view would fail.
        Set<UUID> toRemove = new HashSet<UUID>(Sets.difference(this.systemIds, active));
        for (UUID id : toRemove)
        {
            this.systemIds.remove(id);
            CompoundSet profiled = this.compoundSets.remove(id);
            assert profiled != null;
            this.notifyRemoved(profiled, null);
        }

        for (UUID id : this.systemIds)
        {
            // The cast holds because only ProfiledCompound instances are stored under systemIds.
            ProfiledCompound profiled = (ProfiledCompound) this.compoundSets.get(id);

            UUID packUuid = ReferencePacks.uuidForPackEntry(profiled);
            DeviceSpec deviceSpec = DeviceSpec.fromUuid(packUuid);
            // The series comes from the device spec for the set's reference pack UUID, and it is
            // null when there is no spec. For example, a device just added with a null series
            // whose spec reports series 3 is replaced here, and it fires changed right after its
            // added event.
            Integer series = (deviceSpec == null) ? null : deviceSpec.getSeries();

            // ObjectUtils.equal handles a null on either side, so a missing spec against a null
            // series is not treated as a change.
            if (!ObjectUtils.equal(series, profiled.getSeries()))
            {
                ProfiledCompound updated = new ProfiledCompound(profiled.getDevice(), series);

                this.compoundSets.put(id, updated);
                this.notifyChanged(updated, null);
            }
        }
    }

    /**
     * Exceptions thrown by the task go to errorHandler.
     */
    private void persistAsync(final CompoundSet set)
    {
        assert !testingMode : "not allowed in testing mode";
        if (set == null)
        {
            throw new IllegalArgumentException("received null compound set!");
        }

        Runnable runnable = () ->
        {
            final LibraryDatabase database = LibraryDatabase.getInstance();
            final LibraryDatabase.Performable operation = new LibraryDatabase.Performable()
            {
                @Override public boolean perform()
                {
                    // The flag is set inside perform, immediately before the write, so the update
                    // notification that write produces is swallowed by handleUpdated.
                    SetLibrary.this.ignoreNextChange = true;
                    return database.addCompoundSet(set);
                }
            };

            if (!database.performTask(operation, false))
            {
                // Reset on failure so that no notification arrives for this write and an unrelated
                // later change is not swallowed.
                SetLibrary.this.ignoreNextChange = false;
                Log.logObject("WARNING: error persisting compound set: " + set);
            }
        };
        this.persistQueue.postWithHandler(runnable, SetLibrary.errorHandler);
    }

    /**
     * Follows the same pattern as persistAsync, but deletes by UUID; the later deletion echo is
     * absorbed by handleDeleted.
     */
    private void deleteAsync(final CompoundSet set)
    {
        assert !testingMode : "not allowed in testing mode";
        if (set == null)
        {
            throw new IllegalArgumentException("received null compound set");
        }

        Runnable runnable = () ->
        {
            final LibraryDatabase database = LibraryDatabase.getInstance();
            final LibraryDatabase.Performable operation = new LibraryDatabase.Performable()
            {
                @Override public boolean perform()
                {
                    SetLibrary.this.ignoreNextChange = true;
                    UUID uuid = set.getUuid();
                    return database.removeCompoundSet(uuid);
                }
            };

            if (!database.performTask(operation, false))
            {
                // Reset on failure so that a later external change is not ignored by mistake.
                SetLibrary.this.ignoreNextChange = false;
                Log.logObject("WARNING: error trying to delete compound set:  " + set);
            }
        };
        this.persistQueue.postWithHandler(runnable, SetLibrary.errorHandler);
    }

    /** @see #containsId(UUID) */
    public boolean contains(UUID uuid)
    {
        return containsId(uuid);
    }

    /** @see #getCompoundSet(UUID) */
    public CompoundSet get(UUID uuid)
    {
        return getCompoundSet(uuid);
    }

    /** @see #getCompoundSet(UUID) */
    public CompoundSet getSetById(UUID uuid)
    {
        return getCompoundSet(uuid);
    }

    /** @see #getCompoundSets() */
    public CompoundSet[] values()
    {
        return getCompoundSets();
    }

    /** @see #getCurrentCompoundSet() */
    public CompoundSet getSelected()
    {
        return getCurrentCompoundSet();
    }

    /** @see #getCurrentCompoundSet() */
    public CompoundSet getCustomSet()
    {
        // Same result as getCurrentCompoundSet, including null when the current set is not held.
        return getCurrentCompoundSet();
    }

    /** @see #containsId(UUID) */
    public boolean containsSet(UUID uuid)
    {
        return containsId(uuid);
    }

    /** @see #getCompoundSet(UUID) */
    public CompoundSet getSet(UUID uuid)
    {
        return getCompoundSet(uuid);
    }

    /** @see #getCompoundSets() */
    public CompoundSet[] getSets()
    {
        return getCompoundSets();
    }

    /** @see #getProfiledCompoundSet(int) */
    public CompoundSet findByFrequency(int device)
    {
        // The device number is passed straight through; no frequency conversion happens here.
        return getProfiledCompoundSet(device);
    }
}
