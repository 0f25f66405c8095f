/*
 * Keeps compounds loaded from the library database for the current spectrum and metaprofile, each
 * stored with its computed phase-limit state, and loads them on one background thread in the order
 * the table and profile need them. Overlay, profile, library and preference events feed
 * scheduleReload or enqueue, which fill loadQueue; the LoaderThread drains it, reusing entries
 * from the persistent cachedEntries pool before asking the library, and store publishes each
 * result. Two locks guard the shared state: loadQueue for the queue and loaderRunning, cache for
 * the three maps. Listener callbacks run through FxThread, and the loader thread waits for each to
 * finish.
 */
package bratenia.ccma.cache;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.device.CompoundSetAdapter;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.startup.tasks.ResetDatabaseAction;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.PhaseLimitCalculator;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.utils.Stopwatch;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableView;

/**
 * Cache of compounds loaded on a per compound key basis, together with their phase-limit state for the current
 * spectrum and metaprofile.
 * <p>
 * Loading is performed on a worker thread. Threads: notifications are performed on the FX thread.
 */
public final class CompoundCache {

    /**
     * Source of the current spectrum, metaprofile, selection and overlay filter, and the notifier
     * for the state events handled in registerListeners.
     */
    private final OverlaySettings controller;
    /**
     * Compounds loaded for the current spectrum and profile; getEntry reads only this map, and
     * store and evict keep its keys in step with states.
     */
    private final Map<Compound, LoadedCompound> cache = new HashMap<>(250);
    /**
     * Persistent pool of prepared compounds; it survives evict(…, false), so after a spectrum or
     * profile change the loader restores entries without reloading them from the library, and
     * trimCache thins it once it grows past the profiler.compoundcache.size preference.
     */
    private final Map<Compound, LoadedCompound> cachedEntries = new HashMap<>(250);
    /**
     * Phase-limit state per loaded compound, computed in store; getState maps a missing key to
     * Concentration.UNDEFINED.
     */
    private final Map<Compound, Concentration> states = Maps.newHashMap();
    /**
     * Pending keys; the head is loaded next and stays in the queue until its load completes, so
     * enqueue puts urgent keys in front with addFirst.
     */
    private final Deque<Compound> loadQueue = Lists.newLinkedList();
    private final Set<CompoundCacheListener> listeners = Sets.newHashSet();
    /**
     * Compounds actually loaded in the current loader run; its step from 0 to 1 fires
     * onLoadStarted, and the thread resets it to 0 when the queue runs dry.
     */
    private int loadingCount = 0;
    /**
     * Whether a loader thread is running; guarded by loadQueue.
     */
    private boolean loaderRunning = false;

    /**
     * Set once by setTable; while null, scheduleReload requests only the metaprofile's compounds.
     */
    private CompoundTable table = null;

    private StateListener spectrumListener;

    private ProfileListener changeListener;

    private ConnectionListener databaseListener;

    private PreferenceListener preferenceListener;

    private EventHandler<SortEvent<TableView<LoadedCompound>>> sortHandler = null;

    /**
     * Create a new compound cache for a given overlay model.
     */
    public CompoundCache(OverlaySettings model) {
        Preconditions.checkArgument(model != null);

        this.controller = model;

        // Listeners are attached here, so clear must be called to detach them from the overlay,
        // the library and the preferences.
        registerListeners();
    }

    /**
     * Completely discard and remove all registered listeners and cached compounds.
     */
    public void clear() {
        unregisterListeners();

        listeners.clear();
        synchronized (loadQueue) {
            loadQueue.clear();
        }
        synchronized (cache) {
            cache.clear();
            cachedEntries.clear();
            states.clear();
        }
    }

    private void registerListeners() {

        // Spectrum and metaprofile changes make every stored phase limit stale: entries leave the
        // live cache but stay in the persistent pool, and the reload stores them again against the
        // new spectrum and profile.
        spectrumListener = e -> {

            if (ChangeKind.SPECTRUM.equals(e)) {
                evictAll(false);
                scheduleReload();
            }
            else if (ChangeEvent.METAPROFILE.equals(e)) {
                evictAll(false);
                scheduleReload();
            }
            else if (OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR.equals(e)) {
                // Selected compounds go to the front of the queue without clearing it, so they
                // load ahead of anything already waiting.
                final Set<Compound> selected = controller.getSelectedCompounds();
                synchronized (cache) {
                    if (!selected.isEmpty()) {
                        enqueue(Lists.newArrayList(selected));
                    }
                }
            }
            else if (OverlaySettings.SettingKey.ACTIVE_CSET_CONTENTS.equals(e)) {
                // The active set's contents changed, so the queue is rebuilt from the table and
                // profile.
                scheduleReload();
            }
        };
        controller.addStateListener(spectrumListener, ChangeKind.SPECTRUM, ChangeEvent.METAPROFILE,
                OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR, OverlaySettings.SettingKey.ACTIVE_CSET_CONTENTS);

        changeListener = new NoOpProfileListener() {

            @Override
            public void onXformChanged(ClusterKey clusterKey, Factor was, Factor factor, boolean apply) {
                // A transform change only updates the factor at the cluster's index of an already
                // loaded entry; unloaded compounds are left alone.
                final Compound compound = clusterKey.getCluster();
                synchronized (cache) {
                    final LoadedCompound entry = cache.get(compound);
                    if (entry != null) {
                        entry.setFactor(clusterKey.getIndex(), factor);
                    }
                }
            }

            @Override
            public void onStateChanged(Compound compound, Concentration prev, Concentration phaseLimit, boolean apply) {
                synchronized (cache) {
                    final LoadedCompound entry = cache.get(compound);
                    // An unloaded compound with a non-zero phase limit is queued, and the enqueue
                    // runs later on the FX thread, after this cache lock is released; a zero limit
                    // for an unloaded compound is ignored.
                    if (entry == null) {
                        if (!phaseLimit.isZero()) {
                            // Queue the compound for loading
                            FxThread.runLater(() -> {
                                enqueue(Arrays.asList(compound));
                            });
                        }
                    }
                    else {
                        // A loaded entry just takes the new concentration.
                        entry.setConcentration(phaseLimit);
                    }
                }
            }
        };
        controller.getOverlayFilter().addListener(true, changeListener);

        databaseListener = new CompoundSetAdapter() {

            @Override
            public void onCompoundRemoved(final BaseCompound compound, String setName, boolean batch) {
                // Removal from the library drops the compound from both the live cache and the
                // persistent pool, even inside a batch.
                evict(compound.getBaseModel(), true);
            }

            @Override
            public void onCompoundAdded(final BaseCompound compound, String setName, boolean batch) {
                // Single additions reload at once; additions inside a batch wait for
                // onBatch(false), giving one reload per batch.
                if (!batch) {
                    scheduleReload();
                }
            }

            @Override
            public void onBatch(boolean batch) {
                if (!batch) {
                    scheduleReload();
                }
            }
        };
        // The library listener is attached on the FX thread, and runNowOrWait blocks until that is
        // done.
        FxThread.runNowOrWait(() -> {
            final ItemLibrary libraryDatabase = LibraryDatabase.getCompounds();
            libraryDatabase.addListener(databaseListener);
        });

        preferenceListener = key -> {
            // A new minimum half window is pushed into the current spectrum; evictAll(true) also
            // empties the persistent pool, so every compound is loaded from the library and
            // prepared again.
            if ("platform.library.xform.halfwindow.min".equals(key)) {
                if (controller.getSpectrum() != null) {
                    controller.getSpectrum().setHalfWindowMin(Prefs.getDouble("platform.library.xform.halfwindow.min"));
                    evictAll(true);
                    scheduleReload();
                }
            }
        };
        Prefs.addListenerFor(preferenceListener, "platform.library.xform.halfwindow.min");
    }

    private void unregisterListeners() {
        controller.removeStateListener(spectrumListener);

        controller.getOverlayFilter().removeListener(changeListener);

        final ItemLibrary database = LibraryDatabase.getCompounds();
        database.removeListener(databaseListener);

        // The sort handler exists only after setTable, so it is removed only when a table was set.
        if (table != null) {
            EventType<?> sortEvent = SortEvent.sortEvent();
            @SuppressWarnings("unchecked")
            EventType<? extends SortEvent<TableView<LoadedCompound>>> t = (EventType<SortEvent<TableView<LoadedCompound>>>) sortEvent;
            table.removeEventHandler(t, sortHandler);
        }

        Prefs.removeListener(preferenceListener);
    }

    /**
     * Set the table that is monitored to determine which compounds should be kept loaded sooner rather than later.
     */
    public void setTable(CompoundTable compoundTable) {
        Preconditions.checkNotNull(compoundTable);
        // setTable may run once; a second call fails with IllegalStateException.
        Preconditions.checkState(table == null, "This method can only be called once");
        table = compoundTable;
        scheduleReload();

        // A sort changes which keys are visible, so each sort rebuilds the queue with the new
        // visible keys first.
        sortHandler = new EventHandler<SortEvent<TableView<LoadedCompound>>>() {

            @Override
            public void handle(SortEvent<TableView<LoadedCompound>> event) {
                scheduleReload();
            }
        };
        EventType<?> sortEvent = SortEvent.sortEvent();
        // SortEvent.sortEvent() is generic; the unchecked cast gives it the table's concrete event
        // type so addEventHandler accepts sortHandler, and unregisterListeners repeats the same
        // cast for removal.
        @SuppressWarnings("unchecked")
        EventType<? extends SortEvent<TableView<LoadedCompound>>> type = (EventType<SortEvent<TableView<LoadedCompound>>>) sortEvent;
        table.addEventHandler(type, sortHandler);
    }

    /**
     * Determine whether compounds are currently being loaded.
     */
    public boolean isLoading() {
        // True from the first compound actually loaded in a run until the loader finds the queue
        // empty; keys skipped as already loaded do not count.
        return loadingCount > 0;
    }

    /** @see #isLoading() */
    public boolean isUpdating() {
        return isLoading();
    }

    /**
     * Return the loaded compound for the given compound key, or null if it is not loaded.
     */
    public LoadedCompound getEntry(Compound compoundKey) {
        // A null key yields null rather than failing.
        if (compoundKey == null) {
            return null;
        }

        final LoadedCompound result;
        synchronized (cache) {
            result = cache.get(compoundKey);
        }

        return result;
    }

    /**
     * Return the phase-limit state computed for the given compound key, or Concentration.UNDEFINED if there is none.
     */
    public Concentration getState(Compound compoundKey) {
        final Concentration state;
        if (compoundKey == null) {
            state = Concentration.UNDEFINED;
        }
        else {
            synchronized (cache) {
                final Concentration result = states.get(compoundKey);
                state = result == null ? Concentration.UNDEFINED : result;
            }
        }

        return state;
    }

    private void enqueue(List<Compound> additionsRaw) {
        // Null or empty input returns without starting a loader thread.
        if ((additionsRaw == null) || additionsRaw.isEmpty()) {
            return;
        }

        synchronized (loadQueue) {
            // Walking the list backwards with addFirst keeps the additions in their order at the
            // head: queue [C] plus [A, B] adds B, then A, giving [A, B, C].
            for (int idx = additionsRaw.size() - 1; idx >= 0; idx--) {
                loadQueue.addFirst(additionsRaw.get(idx));
            }

            // Add thread if not in process
            if (!loaderRunning) {
                // The thread clears loaderRunning under this same lock just before exiting, so at
                // most one loader runs and a key added as it exits still starts a new one.
                loaderRunning = true;
                new LoaderThread().start();
            }
        }
    }

    /**
     * Update the accumulation of compounds needing to be present and update their values in the cache.
     */
    private void scheduleReload() {
        // Deferred to the FX thread, where the table's items and the profile are read.
        FxThread.runLater(() -> {
            final MetaProfile profile = controller.getMetaProfile();
            // There is work only if the table has rows or the profile lists compounds; otherwise
            // only pending requests are dropped and loaded entries stay.
            final boolean hasTargets = (table == null ? 0 : table.getItems().size()) > 0 || profile != null
                    && profile.concCount() != 0;
            if (hasTargets) {
                // Priority order is visible rows, then profile compounds, then the rest of the
                // table; duplicates do no harm because the loader skips keys already in the cache.
                List<Compound> adds = new ArrayList<>();
                if (table != null) {
                    adds.addAll(table.getVisibleKeys());
                }
                if (profile != null) {
                    adds.addAll(profile.getConcs());
                }
                if (table != null) {
                    adds.addAll(table.getRemainingKeys());
                }

                synchronized (loadQueue) {
                    // The old queue is replaced, not merged, so keys no longer wanted stop
                    // loading; a load already in progress still finishes.
                    loadQueue.clear();

                    // Trimming sees the full request list, so no requested compound is evicted
                    // from the pool here.
                    trimCache(adds);

                    enqueue(adds);
                }
            }
            else {
                // remove outstanding requests only
                synchronized (loadQueue) {
                    loadQueue.clear();
                }
            }
        });
    }

    /**
     * Store the given compound and its derived values in the cache.
     */
    private void store(LoadedCompound compound, Spectrum2 spectrum, MetaProfile profile) {
        Preconditions.checkArgument(compound != null);
        Preconditions.checkArgument(spectrum != null);

        // The entry is bound to the spectrum and profile before its phase limit is calculated from
        // them, outside the cache lock.
        compound.setSpectrum(spectrum);
        compound.setProfile(profile);

        final Concentration phase = PhaseLimitCalculator.calculatePhaseLimit(spectrum, compound);
        final Compound compoundKey = compound.getKey();
        synchronized (cache) {
            final boolean wasLoaded = cache.containsKey(compoundKey);
            final boolean wasInitialized = states.containsKey(compoundKey);
            assert wasLoaded == wasInitialized;
            cache.put(compoundKey, compound);
            states.put(compoundKey, phase);

            // Every stored entry also enters the persistent pool, replacing any earlier instance
            // for the key.
            cachedEntries.put(compoundKey, compound);
        }

        // The loader thread blocks here until all listeners have seen the load.
        FxThread.runNowOrWait(() -> {
            listeners.forEach(l -> l.onCompoundChanged(compoundKey, true));
        });
    }

    /**
     * Discard the loaded compound and its state. The compound stays in the persistent cache unless discard is set.
     * 
     * @param compoundKey Compound key that will be discarded
     * @param discard also remove the compound from the persistent cache
     */
    private void evict(Compound compoundKey, boolean discard) {
        final LoadedCompound value;
        synchronized (cache) {
            final boolean wasLoaded = cache.containsKey(compoundKey);
            final boolean wasInitialized = states.containsKey(compoundKey);
            assert wasLoaded == wasInitialized;

            value = cache.remove(compoundKey);
            states.remove(compoundKey);

            // Without discard the entry stays in cachedEntries, and a later load reuses it without
            // going to the library.
            if (discard) {
                cachedEntries.remove(compoundKey);
            }
        }

        // Listeners hear only of entries that were live; dropping a key found only in the
        // persistent pool is silent.
        if (value != null) {
            FxThread.runNowOrWait(() -> {
                listeners.forEach(l -> l.onCompoundChanged(compoundKey, false));
            });
        }
    }

    /**
     * Discard all cached values and clear pending work. In-process work is not "pending".
     * 
     * @param discard clear persistent cache
     */
    public void evictAll(boolean discard) {
        // Only pending keys are dropped, so a compound in mid-load may be stored again right after
        // this returns.
        synchronized (loadQueue) {
            loadQueue.clear();
        }
        synchronized (cache) {

            // Iterates a copy because evict removes from cache.
            final Set<Compound> keyset = Sets.newHashSet(cache.keySet());
            for (Compound compound : keyset) {
                evict(compound, discard);
            }

            assert cache.size() == 0 && states.size() == 0;
        }
    }

    private void trimCache(List<Compound> compounds) {
        synchronized (cache) {
            // over the size limit, evict persistent entries that are neither requested nor in the profile
            final MetaProfile profile = controller.getMetaProfile();
            // With a limit of 200, 250 pooled entries, 180 of them requested and 10 others in the
            // profile, this evicts the other 60; everything unrequested and outside the profile
            // goes, not just the excess over the limit.
            if (cachedEntries.size() > Prefs.getInt("profiler.compoundcache.size")) {
                final Set<Compound> evictions = new HashSet<>(cachedEntries.keySet());
                evictions.removeAll(compounds);
                for (Compound key : evictions) {
                    // Profile compounds are kept even when they are not requested.
                    if (profile != null && profile.containsConc(key)) {
                        continue;
                    }

                    // discard is true, so the entry leaves both the live cache and the pool.
                    evict(key, true);
                }
            }
        }
    }

    /**
     * Add a listener for compound load events.
     */
    public void addListener(CompoundCacheListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener for compound load events.
     */
    public void removeListener(CompoundCacheListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Thread that processes queued compound keys and loads their compounds into the cache.
     */
    private class LoaderThread extends NamedThread {

        private Stopwatch timer = new Stopwatch();

        public LoaderThread() {
            super("CompoundCacheLoader");

            // As a non-daemon thread it keeps the JVM alive until the queue is drained.
            setDaemon(false);
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Load queued compounds until the queue is empty.
         */
        @Override
        public void run() {
            int loaded = 0;
            while (true) {
                Compound ck = null;
                try {
                    synchronized (loadQueue) {
                        if (loadQueue.isEmpty()) {
                            if (loadingCount > 0) {
                                // Hands this run's count to the finish notification and resets it
                                // for the next run.
                                loaded = loadingCount;
                                loadingCount = 0;
                            }
                            loaderRunning = false;
                            break;
                        }
                        else {
                            // The head is peeked, not removed, so it stays queued while it loads.
                            ck = loadQueue.getFirst();
                        }
                    }

                    // load a single compound outside of the lock
                    final boolean success = loadCompound(ck);

                    synchronized (loadQueue) {
                        // A false result from loadCompound drops the whole queue and runs the
                        // database reset action.
                        if (!success) {
                            loadQueue.clear();
                            Log.logObject("ERROR: LibraryDatabase error encountered while loading compounds.");

                            new ResetDatabaseAction().run();
                        }
                        else {
                            // On success the key leaves the queue; remove takes its first
                            // occurrence, even if enqueue has put other keys in front of it.
                            loadQueue.remove(ck);
                        }
                    }
                }
                catch (Throwable t) {
                    // Any other failure only skips this key, and the loop goes on with the next.
                    Log.logObjectWithThrowable("Exception loading compound: " + ck, t);
                    synchronized (loadQueue) {
                        loadQueue.remove(ck);
                    }
                }
            }

            // onLoadFinished fires only for runs that loaded at least one compound, matching the
            // runs that fired onLoadStarted.
            if (loaded > 0) {
                onLoadFinished(loaded);
            }
        }

        private boolean loadCompound(final Compound compound) {

            final LibraryDatabase library = LibraryDatabase.getInstance();
            return library.performTask(new LibraryDatabase.Performable() {

                @Override
                public boolean perform() {
                    final boolean needToLoad;
                    // perform skips null keys, keys already live and keys the library does not
                    // hold, returning true for them so they just leave the queue.
                    synchronized (cache) {
                        needToLoad = compound != null && !cache.containsKey(compound)
                                && library.containsCompound(compound);
                    }

                    if (needToLoad) {
                        loadingCount++;
                        if (loadingCount == 1) {
                            onLoadStarted();
                        }

                        LoadedCompound entry = null;
                        synchronized (cache) {
                            // An entry from the persistent pool is reused as is; only a fresh
                            // library load is prepared.
                            entry = cachedEntries.get(compound);
                        }

                        if (entry == null) {
                            entry = library.loadCompound(compound);
                            // A null from the library is the one failure perform reports, which
                            // makes run drop the queue.
                            if (entry == null) {
                                // loading failed
                                return false;
                            }

                            entry.prepare();
                        }

                        final Spectrum2 spectrum = controller.getSpectrum();
                        final MetaProfile profile = controller.getMetaProfile();
                        // Without both a spectrum and a profile the entry is neither stored nor
                        // pooled, yet the key still leaves the queue as a success.
                        if (spectrum != null && profile != null) {
                            store(entry, spectrum, profile);
                        }
                    }

                    return true;
                }
            }, false);
        }

        /**
         * Notify listeners of this manager that a load has begun.
         */
        private void onLoadStarted() {
            // Waiting on the FX thread while holding either lock could block FX work, such as
            // scheduleReload, that takes them; the assert checks that neither is held.
            assert !Thread.holdsLock(cache) && !Thread.holdsLock(loadQueue);

            FxThread.runNowOrWait(() -> {
                timer.start();
                listeners.forEach(l -> l.onLoadStarted());
            });
        }

        /**
         * Notify listeners of this manager that a load has finished.
         * 
         * @param loaded number of loaded compounds
         */
        private void onLoadFinished(final int loaded) {
            assert !Thread.holdsLock(cache) && !Thread.holdsLock(loadQueue);

            FxThread.runNowOrWait(() -> {
                // The log line is built on its own thread from the map sizes and the time measured
                // since onLoadStarted.
                new NamedThread("cache-logger") {

                    @Override
                    public void run() {
                        Log.logObject("-- CompoundCache loaded " + loaded + " compounds in "
                                + timer.getElapsedMillis() + " ms (loaded: " + cache.size() + ", cached: "
                                + cachedEntries.size() + "/" + Prefs.getInt("profiler.compoundcache.size") + ")");
                    }
                }.start();

                listeners.forEach(l -> l.onLoadFinished());
            });
        }
    }

    /** @see #getEntry(Compound) */
    public LoadedCompound getCompound(Compound compoundKey) {
        // Like lookup, getProfile, getPeaks and findCompound, this returns the live entry from
        // getEntry.
        return getEntry(compoundKey);
    }

    /** @see #getEntry(Compound) */
    public LoadedCompound lookup(Compound compoundKey) {
        return getEntry(compoundKey);
    }

    /** @see #getEntry(Compound) */
    public LoadedCompound getProfile(Compound compoundKey) {
        return getEntry(compoundKey);
    }

    /** @return the loaded compound that holds the peaks of the given compound; see {@link #getEntry(Compound)} */
    public LoadedCompound getPeaks(Compound compoundKey) {
        return getEntry(compoundKey);
    }

    /** @see #getEntry(Compound) */
    public LoadedCompound findCompound(Compound compoundKey) {
        return getEntry(compoundKey);
    }
}
