/*
 * Watches the directory named by the "platform.refcards.override.location" preference and reloads
 * the user metacompounds when files there change. start registers a preference listener that
 * rebuilds the watcher whenever that location changes, creates a WatchThread, then blocks until
 * the first RefreshThread has finished loading. WatchThread turns filesystem events into
 * scheduleRefresh calls, which debounce them through lastChangeDeadline and start at most one
 * pending RefreshThread at a time. That thread waits for the deadline, then either rebuilds the
 * watchers (when pendingChange is set) or calls MetaCompoundManager.loadUserMetaCompounds. All
 * shared static state is read and written under the class monitor, and stop is permanent because
 * no code resets stopped.
 */
package bratenia.ccma.metacompound2;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.OperatingSystem;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.log.Log;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class MetaCompoundWatcher {

    // static members only.
    private MetaCompoundWatcher() {
    }

    /**
     * Debounce deadline in epoch milliseconds; -1 means no refresh is pending. Events at t=0 and
     * t=600 push it to 1600, and the one RefreshThread started at t=0 keeps sleeping until the
     * clock passes 1600.
     */
    private static long lastChangeDeadline = -1;
    /**
     * Set when the next refresh must rebuild the watchers instead of only reloading; each
     * scheduleRefresh call overwrites it, so it reflects the most recent call.
     */
    private static boolean pendingChange = false;

    /**
     * The current watcher, or null; closeWatcher clears it only when the closing thread is this
     * one.
     */
    private static WatchThread watchThread = null;
    private static RefreshThread refreshThread = null;
    private static boolean stopped = false;

    /**
     * Used by start to wait until the first refresh thread has loaded the user metacompounds.
     */
    private static Object refreshLock = new Object();
    /**
     * Set by RefreshThread after a load and read by start under refreshLock; start sets it back to
     * false once it has seen it.
     */
    private static boolean refreshDone = false;
    /**
     * Registered once; each preference change rebuilds the watcher on its own named thread.
     */
    private static PreferenceListener prefListener;

    // starts watching the reference card location and waits until the first refresh has completed
    static void start() {
        FxThread.assertThread(false);
        if (prefListener == null) {
            prefListener = p -> new NamedThread("MCWatcherRestartThread", () -> {
                restartWatching();
            }).start();
            Prefs.addListenerFor(prefListener, "platform.refcards.override.location");
        }
        boolean isActive = false;
        synchronized (MetaCompoundWatcher.class) {
            if (watchThread != null) {
                // registerRootKey closes the watcher when the root is missing or now registers to
                // a different key, which leaves watchThread null so startWatching builds a new
                // one; if the key is unchanged the old watcher stays and startWatching returns
                // false, so start does not wait.
                watchThread.registerRootKey();
            }
            // True only when this call created a new WatchThread.
            isActive = startWatching();
        }
        if (isActive) {
            synchronized (refreshLock) {
                // The new thread's first scheduleRefresh sets the deadline to the current time, so
                // the first load begins after at most about one 100 ms sleep and then sets
                // refreshDone.
                watchThread.start();
                // The loop rechecks the flag after every wakeup; an interrupt is caught and
                // waiting goes on.
                while (!refreshDone) {
                    try {
                        refreshLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                // Reset so that a later call to start waits for its own refresh.
                refreshDone = false;
            }
        }
    }

    /**
     * Uses the same class monitor as the synchronized blocks. Returns false when stopped, when the
     * path does not exist, or when a watcher already exists; an IOException stops watching for
     * good and is rethrown unchecked.
     */
    private static synchronized boolean startWatching() {
        Path path = Paths.get(Prefs.getString("platform.refcards.override.location"));
        boolean ok = false;
        if (!stopped && Files.exists(path))  {
            if (watchThread == null) {
                try {
                    watchThread = new WatchThread(path);
                    ok = true;
                } catch (IOException ex) {
                    watchThread = null;
                    Log.logObjectWithThrowable("WARNING: error encountered starting MetaCompoundWatcher:", ex);
                    stop();
                    throw new RuntimeException(ex);
                }
            }
        }
        return ok;
    }

    /**
     * Cancels the running refresh's tracker and clears the deadline so the next scheduleRefresh
     * starts a fresh RefreshThread, closes the old watcher (which nulls watchThread), then builds
     * one for the current preference path. RefreshThread calls this while already holding the
     * class monitor, which Java monitors allow.
     */
    private static void restartWatching() {
        boolean active = false;
        synchronized (MetaCompoundWatcher.class) {
            if (watchThread != null) {
                if (refreshThread != null) {
                    refreshThread.changeTracker.cancel();
                    lastChangeDeadline = -1;
                }
                watchThread.closeWatcher();
            }
            active = startWatching();
        }
        if (active) {
            watchThread.start();
        }
    }
    /**
     * Repeated calls do nothing once stopped is set.
     */
    static synchronized void stop() {
        if (!stopped) {
            Prefs.removeListener(prefListener);
            if (watchThread != null) {
                watchThread.closeWatcher();
            }
            stopped = true;
        }
    }

    /**
     * When indefinitelyDelay is true the deadline becomes the current time, otherwise one second
     * ahead. A new RefreshThread is started only when no deadline was pending; otherwise the
     * running thread simply sees the later deadline.
     */
    private static synchronized void scheduleRefresh(boolean pendingTree, boolean indefinitelyDelay) {
        boolean isActiveDelay = lastChangeDeadline > 0;

        // adjust deadline
        lastChangeDeadline = indefinitelyDelay
            ? System.currentTimeMillis()
            : System.currentTimeMillis() + 1000;

        // set flag
        MetaCompoundWatcher.pendingChange = pendingTree;

        // start refresher thread, if necessary
        if (!isActiveDelay ) {
            // Cancels the check handed to the previous thread's load.
            if (refreshThread != null) {
                refreshThread.changeTracker.cancel();
            }
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
    }


    /**
     * Waits until the debounce deadline passes, then either rebuilds the watchers or has the manager
     * load the user metacompounds, cancelled through its change tracker.
     */
    private static class RefreshThread extends NamedThread {

        /**
         * Handed to loadUserMetaCompounds; cancelled by scheduleRefresh and restartWatching.
         */
        private final CancelCheck changeTracker = new CancelCheck();

        private RefreshThread() {
            super("MCWatcherRefreshThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                boolean deadlineReached = false;
                synchronized (MetaCompoundWatcher.class) {
                    // Strictly after the deadline, so a deadline set to the current time passes on
                    // a later millisecond.
                    if (System.currentTimeMillis() > lastChangeDeadline) {
                        lastChangeDeadline = -1;
                        deadlineReached = true;
                        if (pendingChange) {
                            pendingChange = false;
                            // Returns without loading or setting refreshDone; the rebuilt
                            // WatchThread's first scheduleRefresh starts another RefreshThread
                            // that does the load.
                            restartWatching();
                            return;
                        }
                    }
                }
                if (deadlineReached) {
                    break;
                }
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                }
            }
            // Runs outside the class monitor, so events can keep scheduling refreshes during a
            // load.
            MetaCompoundManager.loadUserMetaCompounds(changeTracker);
            synchronized (refreshLock) {
                refreshDone = true;
                refreshLock.notifyAll();
            }
        }

    }

    /**
     * Owns one WatchService and the keys registered with it; run loops until that set is empty,
     * and closing the service empties it.
     */
    private static class WatchThread extends NamedThread {

        private final Path rootPath;
        private WatchKey rootKey;
        /**
         * Stays empty unless the Windows FILE_TREE modifier is in use; registerRootKey reuses it
         * so the root is re-registered the same way.
         */
        private WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[0];

        private static final WatchEvent.Kind<?>[] watchKinds = new WatchEvent.Kind<?>[] {
            StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY
        };

        private final WatchService watchService;
        private final Set<WatchKey> watchKeys = new HashSet<>();
        /**
         * Null until registerDirectory first runs; true means one recursive registration, false
         * means one key per directory.
         */
        private Boolean recursive = null;

        private WatchThread(Path path) throws IOException {
            super("MCWatcherWatchThread");
            setDaemon(true);
            // toRealPath throws when the path is gone, and startWatching turns that IOException
            // into a stop.
            rootPath = path.toRealPath();
            watchService = FileSystems.getDefault().newWatchService();
            registerDirectory(rootPath);
        }


        @Override
        public void run() {
            try {
                scheduleRefresh(false, true);
                while (!watchKeys.isEmpty()) {
                    //declare some vars
                    WatchKey watchKey;
                    boolean treeChanged, leafChanged, deletedDirectory;

                    // poll for changes
                    try {
                        // The 30 second timeout lets registerRootKey recheck the root even when no
                        // events arrive.
                        watchKey = watchService.poll(30, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        return;
                    } catch (ClosedWatchServiceException ex) {
                        break;
                    }

                    // re-register main watchKey
                    registerRootKey();

                    // bail if all watch keys have been cancelled
                    if (watchKeys.isEmpty()) {
                        // well, lets schedule a refresh anyway.
                        scheduleRefresh(false, true);
                        // Reached after registerRootKey has closed the watcher because the root
                        // vanished or changed.
                        break;
                    }

                    // continue if no watch key, most likely because poll(..) has timed-out
                    if (watchKey == null) {
                        continue;
                    }

                    synchronized (MetaCompoundWatcher.class) {
                        // Starting from pendingChange keeps a rebuild request that is already
                        // pending from being replaced by false below.
                        deletedDirectory = pendingChange;
                    }

                    // there is a watchKey present, which means one or more filesystem changes have occurred
                    treeChanged = false;
                    leafChanged = false;
                    // The key's watchable is the registered directory; each event context is a
                    // name relative to it.
                    Path parentPath = (Path) watchKey.watchable();
                    assert watchKey != null;
                    for (WatchEvent<?> event : watchKey.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        Path context = parentPath.resolve((Path) event.context());
                        boolean isLeaf = FileUtils.matchesExtension(context, FileType.XMC.getExtension());
                        // OVERFLOW means events were lost; with per-directory keys this asks for a
                        // rebuild.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            deletedDirectory = !recursive;
                            leafChanged = true;
                        } else if (deletedDirectory) {
                            leafChanged = true;
                        } else if (isLeaf && kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            leafChanged = true;
                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            // With per-directory keys a deleted entry may have been a watched
                            // directory, so the watchers are rebuilt.
                            deletedDirectory = !recursive;
                            leafChanged = true;
                        } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // In per-directory mode a new directory and its subdirectories are
                            // registered at once, adding to watchKeys.
                            if (Files.isDirectory(context, LinkOption.NOFOLLOW_LINKS)) {
                                if (!recursive) {
                                    registerDirectory(context);
                                }
                                treeChanged = true;
                            } else if (isLeaf){
                                leafChanged = true;
                            }
                        }
                    }

                    // reset watchKey
                    if (!watchKey.reset()) {
                        watchKeys.remove(watchKey);
                    }

                    // refresh library, if necessary
                    if (treeChanged || leafChanged) {
                        // Uses the one-second debounce, so a burst of events leads to one refresh.
                        scheduleRefresh(deletedDirectory, false);
                    }

                }

                // Closing also detaches this thread from watchThread.
                closeWatcher();
            } catch (Throwable th) {
                // Any error ends watching permanently.
                Log.logObjectWithThrowable("Error encountered while watching for MetaCompounds: ", th);
                MetaCompoundWatcher.stop();
                throw new RuntimeException(th);
            }
        }

        /**
         * Registering a path that is already registered returns its existing key, so a different
         * key means the root directory was replaced; a missing root also counts as a change and
         * closes the watcher.
         */
        private void registerRootKey() {
            boolean hasChanged = false;
            WatchKey newRootKey = null;
            if (Files.exists(rootPath)) {
                try {
                    newRootKey = rootPath.register(watchService, watchKinds, modifiers);
                } catch (NoSuchFileException ex) {
                    // rootPath does not exist. fall through.
                    hasChanged = true;
                } catch (Throwable ex) {
                    Log.logObjectWithThrowable("Error testing main watch key: ", ex);
                    MetaCompoundWatcher.stop();
                    throw new RuntimeException(ex);
                }
                hasChanged = rootKey != newRootKey;
            } else {
                hasChanged = true;
            }

            // if rootKey or rootPath have changed, discard service and related objects.
            if (hasChanged) {
                if (newRootKey != null) {
                    // The new key is cancelled because its service is about to be closed.
                    newRootKey.cancel();
                }
                closeWatcher();
            }
        }

        /**
         * Closing the service invalidates every key, and clearing the set makes the run loop end.
         */
        private void closeWatcher() {
            synchronized (MetaCompoundWatcher.class) {
                try {
                    watchService.close();
                } catch (IOException ex) {
                    Log.logObject("WARNING: error closing metacompounds watch service: " + ex);
                    throw new RuntimeException(ex);
                }
                watchKeys.clear();
                // if itself is a watchThread, we must detach.
                if (watchThread == this) {
                    watchThread = null;
                }
            }
        }

        private void registerDirectory(Path path) {

            // on Windows a single recursive (FILE_TREE) registration is used
            if (OperatingSystem.isWindows()) {
                // Only one recursive registration is made per service here.
                if (recursive != null) {
                    MetaCompoundWatcher.stop();
                    throw new UnsupportedOperationException("Cannot register more than one directory in Windows!");
                }
                try {
                    // Loads the JDK-specific FILE_TREE modifier by reflection.
                    Class modClass = Class.forName("com.sun.nio.file.ExtendedWatchEventModifier");
                    WatchEvent.Modifier modifier = (WatchEvent.Modifier) modClass.getField("FILE_TREE").get(null);
                    modifiers = new WatchEvent.Modifier[]{modifier};

                    WatchKey newRootKey = path.register(watchService, new WatchEvent.Kind<?>[]{
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY
                    }, modifiers);

                    rootKey = newRootKey;
                    watchKeys.add(newRootKey);
                    recursive = true;
                } catch (Throwable th) {
                    // FILE_TREE modifier unavailable; fall back to registering each directory
                    Log.logObjectWithThrowable("ERROR: FILE_TREE modifier not usable on Windows", th);

                    // With recursive false the walk below still registers directories one by one.
                    recursive = false;
                    MetaCompoundWatcher.stop();
                    new RuntimeException(th);
                }
            } else {

                recursive = false;
            }

            // we must emulate recursive mode by manually adding every directory.
            if (!recursive) {
                try {
                    // With a maximum depth of 5, directories from the root (depth 0) down to depth
                    // 4 reach preVisitDirectory; deeper ones are not registered.
                    Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), 5, new SimpleFileVisitor() {

                        @Override
                        public FileVisitResult preVisitDirectory(Object t, BasicFileAttributes bfa) throws IOException {
                            return visitDirectory((Path) t, bfa);
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Object t, IOException ex) throws IOException {
                            // A failure on the root is rethrown; failures elsewhere are skipped.
                            if (rootPath.equals(t)) {
                                throw ex;
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        public FileVisitResult visitDirectory(Path dir, BasicFileAttributes bfa) throws IOException {
                            WatchKey watchKey;
                            try {
                                watchKey = dir.register(watchService, watchKinds, modifiers);
                            } catch (IOException ex) {
                                if (dir.equals(rootPath)) {
                                    throw ex;
                                }
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            // At 500 keys the walk stops and the remaining directories go
                            // unwatched.
                            if (watchKeys.size() < 500) {
                                // The first key registered for the root becomes rootKey.
                                if (rootKey == null && dir.equals(rootPath)) {
                                    rootKey = watchKey;
                                }
                                watchKeys.add(watchKey);
                            } else {
                                Log.logObject("WARNING: reached maximum number of watch directories.");
                                return FileVisitResult.TERMINATE;
                            }
                            return FileVisitResult.CONTINUE;
                        }

                    });
                } catch (IOException ex) {
                    Log.logObject("ERROR: error encountered registering directories: " + ex);
                    MetaCompoundWatcher.stop();
                    throw new RuntimeException(ex);
                }
            }
        }

    }
}
