package bratenia.ccma.device;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This class is the blocking diskbased library backend.
 * 
 * It must be initialized before use.
 * 
 */

public final class LibraryDatabase {


	static {
		synchronized (LibraryDatabase.class) {

			// Created eagerly at class load, so getInstance() never returns null. It still needs
			// initialize() before use.
			INSTANCE = new LibraryDatabase();
		}
	}
	private static final LibraryDatabase INSTANCE  ;;

	public static LibraryDatabase getInstance() {
		synchronized (LibraryDatabase.class) {

			return INSTANCE;
		}
	}

	/**
	 * returns the compound library
	 */
	public static ItemLibrary getCompounds() {
		synchronized (LibraryDatabase.class) {

			// we have to release this lock before doing anything more complicated than returning a reference:
			if (INSTANCE.status != State.OK) {
				throw new IllegalStateException("library shouldn't be used when the backend status is not ok!");
			}
			// Only the reference is returned. Its contents are changed on the FX thread.
			return getInstance().compounds;
		}
	}

	/** @see #getCompounds() */
	public static ItemLibrary getCompoundLibrary() {
		return getCompounds();
	}

	/**
	 * returns the setlibrary
	 */
	public static SetLibrary getCompoundSets() {
		synchronized (LibraryDatabase.class) {
			if (INSTANCE.status != State.OK) {
				throw new IllegalStateException("Compoundsets shouldn't be used when the backend status is not ok!");

			}
			return getInstance().compoundSets;
		}
	}

	private CompoundStore backend;
	final ItemLibrary   compounds;
	private final SetLibrary compoundSets;
	private NestedTransaction undoManager;

	private boolean shutDown;
	public enum State {
		UNINITIALIZED,
		OK,
		ERROR
	}
	private State status;

	// ---------------------------------------------------------------
	// INITIALIZATION
	// ---------------------------------------------------------------

	private LibraryDatabase() {
		status = State.UNINITIALIZED;
		shutDown = false;
		compounds = new ItemLibrary();
		compoundSets = new SetLibrary();
	}

	/**
	 * This method represents the first time where a background thread does sth concrete on this platform and is blocking!
	 */
	public State initialize() {
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			if (shutDown) throw new IllegalStateException("library has been shutdown") ;  

			// Clears both item libraries and closes any earlier backend so a re-initialize starts
			// empty. It sets shutDown as a side effect, so the flag is reset right after.
			shutdown();
			shutDown = false;

			try {
				Path libraryDir = getDatabaseDirectory();
				backend = new DerbyCompoundStore(libraryDir, AppPaths.getLibraryLogFile());
				List<BaseCompound> comps = backend.getAll();
				// Status must be OK before the loads below, because they go through checkUsable(),
				// which throws for any other state.
				status = State.OK;
				// The undo manager must exist before reindexIfNeeded, since that runs its work
				// through performTask().
				undoManager = new NestedTransaction(backend);
				loadCompounds(comps);
				loadCompoundSets();
				// Runs after the loads, on the same list read from the backend. Any reindex
				// failure throws and lands in the catch below.
				reindexIfNeeded(comps);
			} catch (Throwable e) {
				Log.logObjectWithThrowable("LibraryDatabase initialization error: ", e);
				status = State.ERROR;
				shutdown();
				// A failed initialize can be retried. Only an explicit shutdown() between calls
				// makes initialize throw.
				shutDown = false;  // not permanently shut down, so initialize may be called again
			}

			// Invariant: the backend is open exactly when status is OK.
			assert ((status == State.OK) == (backend != null));
			return status;
		}
	}

	private Path getDatabaseDirectory() throws IOException {
		Path libraryDir = AppPaths.getLibraryDir();
		Files.createDirectories(libraryDir);

		// the backend directory structure is like this:
		// <libraryDir>/<dbVersion> for the library data

		// 1. create the db directory based on the local version
		// 2. if needed copy the db from an older directory as initialization.

		// get the local library db
		Path localDb = Paths.get(libraryDir.toString(), ""+ BuildInfo.getDatabaseKey());
		// Migration only happens when the directory for the current database key is missing. An
		// existing directory is used as it is.
		if (!Files.exists(localDb)) {
			// there is no local db

			// get the next bigger version directory that is smaller than the current version
			int newestOlderVersion = -1;
			Iterable<Path> numberedDirs = ReferencePacks.listNumberedDirs(libraryDir);
			for (Path versionDir : numberedDirs)  {
				// Picks the largest numbered directory below the current key. For example, with
				// key 7 and directories 3, 5 and 9, it picks 5. Each directory name must parse as
				// an int, or this throws.
				int number = Integer.parseInt(FileUtils.getFileName(versionDir).toString());
				if ((number > newestOlderVersion) && (number < BuildInfo.getDatabaseKey())) {
					newestOlderVersion = number;
				}
			}

			Path initDb = null; // the dir which got used for initialization
			if (newestOlderVersion != -1) {
				// there is a smaller version than the current version
				initDb = Paths.get(libraryDir.toString(), ""+ newestOlderVersion);
			}
			else {
				// there are no numbered directories beneath libraryDir which are smaller than the current numbered version
				// look for a library db of an older installation layout
				Path preOtaLibrary = AppPaths.getLibraryDbDir(false);
				// The newer old layout is tried first. The oldest layout is only a fallback when
				// the first is absent.
				if (!Files.exists(preOtaLibrary)) {
					preOtaLibrary = null;
				}

				// otherwise fall back to the even older layout
				if (preOtaLibrary == null) {
					preOtaLibrary = AppPaths.getLibraryDbDir(true);
				}

				// if one of them is found, then use it for initializing the new db later
				if (Files.exists(preOtaLibrary)) {
					initDb = preOtaLibrary;
				}
			}

			Files.createDirectories(localDb);
			if (initDb != null) {
				// copy from specified source
				boolean success = FileUtils.copyTree(initDb, localDb);
				// After a failed copy, the directory is deleted, but its path is still returned.
				if (!success) {
					// delete local db dir again, because something went wrong
					FileUtils.deleteTree(localDb);
				}
			}
		}

		return localDb;
	}

	/** Inserts given collection into the itemlibrary. This is done asynchronously.
	 */
	private void loadCompounds(final List<BaseCompound> compoundList) {
		checkUsable();
		assert compounds != null;
		if (compoundList == null) {
			return;
		}
		else if (compoundList.isEmpty()) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Relies on shutdown() in initialize having emptied the library first.
				assert compounds.size() == 0 ;  
				String someFlag  = LibraryDatabase.class.getName();
				// The flag brackets the bulk add. The finally clears it even if an add throws.
				try { compounds.setFlag(someFlag, true);
				for (BaseCompound comp : compoundList) compounds.add(comp, null) ;  
				}
				finally {compounds.setFlag(someFlag, false); }
			}
		};
		// The add runs later on the FX thread, so this returns before the library is filled.
		FxThread.runLater(r);
	}

	private void loadCompoundSets() {
		checkUsable();
		UUID[] compoundSetIDs = listCompoundSetIds();
		final List<CompoundSet> compoundSets2 = new ArrayList<>(compoundSetIDs.length);
		for (UUID id : compoundSetIDs) {
			CompoundSet compoundSet = loadCompoundSet(id);
			if (compoundSet == null) {
				// A single unreadable set aborts the whole initialize, which then ends in ERROR.
				throw new RuntimeException("Can't read compoundset from the db");
			}
			compoundSets2.add(compoundSet);
		}

		FxThread.runLater(new Runnable() {
			@Override
			public void run() {
				assert compoundSets.size() == 0 ;  
				compoundSets.start(compoundSets2, false);
			}
		});
	}

	private void reindexIfNeeded(List<BaseCompound> compoundList) {
		int reindexedCompounds = 0;

		for (final BaseCompound compound : compoundList) {
			// A negative cluster count marks a compound to rebuild. Load, remove and add run in
			// one task, so they either all commit or all roll back.
			if (compound.getClusterCount() < 0) {
				// this could mean, that the compound isn't indexed correctly yet :-/
				// do reindex again
				boolean success = performTask(new Performable() {
					@Override
					public boolean perform() {
						Compound baseModel = compound.getBaseModel();
						// Loaded before removal, because after removal the key is no longer in the
						// store.
						Compound storeCompound = loadCompound(baseModel);
						if (storeCompound != null && removeCompound(baseModel, null)) {
							return addCompound(storeCompound, null);
						}
						return false;
					}
				}, false);

				if (!success) {
					throw new RuntimeException("Can't reindex database");
				}
				++reindexedCompounds;
			}
		}

		if (reindexedCompounds > 0) {
			Log.logObject("LibraryDatabase reindexed " + reindexedCompounds + " compounds.");
		}
	}

	public void shutdown() {
		FxThread.assertThread(false);

		// Library changes are done on the FX thread, and this call waits for them. That is why
		// shutdown() must not be called on the FX thread.
		FxThread.runNowOrWait(() -> {
			String someFlag = LibraryDatabase.class.getName();
			try {
				compounds.setFlag(someFlag, true);
				// remove all compounds
				for (Compound key : compounds.getKeys()) {
					compounds.remove(key, null);
				}
			} finally {
				compounds.setFlag(someFlag, false);
			}
		});

		// remove all compound sets
		FxThread.runNowOrWait(() -> {
			compoundSets.stop();
		});

		// Every backend access locks CompoundStore.class, so shutdown cannot close the store while
		// another call is using it.
		synchronized (CompoundStore.class) {
			if (backend != null) {
				try {
					backend.close();
				}
				catch (Throwable e) {
					// in this case something is really weird on shutdown
					Log.logObjectWithThrowable("Unexpected error shutting down library", e);
				} finally {
					backend = null;
					undoManager = null;
				}
			}
			// Set even when no backend was open. After this, checkUsable() and initialize() throw.
			shutDown = true;
		}
	}

	// ---------------------------------------------------------------
	// BACKEND ACCESS
	// ---------------------------------------------------------------


	/**
	 * Returns whether or not given key exists in the underlying database.
	 */
	public boolean containsCompound(Compound key) {
		if (key == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			boolean result = false;
			try {
				result = backend.contains(key.getKey());
			} catch (Throwable e) {
				Log.logObjectWithThrowable("UNEXPECTED ERROR: ", e);
				result = false;
			}
			return result;
		}
	}

	/**
	 * Returns how many entries there are in this library.
	 */
	public int countCompounds() {
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			int result = 0;
			try {
				result = backend.size();
			} catch (Throwable e) {
				Log.logObjectWithThrowable("UNEXPECTED ERROR: ", e);
				result = 0;
			}
			return result;
		}
	}

	/**
	 * Returns the keys contained in this library.
	 */
	public Compound[] listCompounds() {
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			Compound[] result = null;
			try {
				result = backend.getKeys();
			} catch (Throwable e) {
				Log.logObjectWithThrowable("UNEXPECTED ERROR: ", e);
				result = null;
			}
			return result;
		}
	}

	/**
	 * @return false when compound is already in the db or couldn't be added
	 */
	public boolean addCompound(final Compound compound, final String flagName) {
		if (compound == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			boolean result = false;
			Object txKey = null;
			try {
				txKey = undoManager.begin();
				Compound key = compound.getBaseModel();
				// A duplicate key throws here, so the catch returns false and rolls back.
				if (backend.contains(key.getKey())) throw new IllegalArgumentException() ;  

				backend.addLibraryEntry(compound);
				// The item library changes only when the transaction commits, not at this point. A
				// rollback leaves it untouched.
				undoManager.onCommit (() -> compounds.add(new BaseCompound(compound), flagName), txKey);
				undoManager.commit(txKey);
				result = true; 
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't add compound to library", e);
				result = false;
				if (txKey != null) {
					undoManager.rollback(txKey);
				}
			}
			return result;
		}
	}

	/**
	 * @return false when compound is NOT in the db or couldn't be removed
	 */
	public boolean removeCompound(final Compound compound, final String flagName) {
		if (compound == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			boolean result = false;
			Object txKey = null;
			try {
				txKey = undoManager.begin();

				// A missing key throws, so the caller gets false rather than a silent no-op.
				if (!backend.contains(compound.getKey())) throw new IllegalArgumentException() ;  
				backend.removeEntry(compound.getKey());
				undoManager.onCommit (() -> compounds.remove(compound, flagName), txKey);
				undoManager.commit(txKey);
				result = true; 
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't remove compound from library", e);
				result = false;
				if (txKey != null) {
					undoManager.rollback(txKey);
				}
			}
			return result;
		}
	}

	/** @see #containsCompound(Compound) */
	public boolean contains(Compound key) {
		return containsCompound(key);
	}

	/** @see #loadCompound(Compound) */
	public LoadedCompound load(Compound key) {
		return loadCompound(key);
	}

	/**
	 * @return null when compound is NOT in the db or couldn't be loaded
	 */
	public LoadedCompound loadCompound(Compound key) {
		if (key == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			LoadedCompound result = null;
			try {
				if (!backend.  contains(key.getKey())) throw new IllegalArgumentException() ;  
				final Compound entry = backend.getLibraryEntry(key.getKey());
				result = (entry == null) ? null : new LoadedCompound(entry);
				// An optional delay read from preferences after each load, applied while the store
				// lock is held.
				int loadDelay = Prefs.getInt("platform.library.load.delay");
				ThreadUtils.sleep(loadDelay);
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't load " + key.getName(), e);
				result  = null;
			}
			return result;

		}
	}

	// ---------------------------------------------------------------
	// SEARCHING/FINDING COMPOUNDS
	// ---------------------------------------------------------------

	/** returns the found compounds. If cancelCheck is set, the Searching might be cancelled. If something goes wrong, null is returned.
	 */
	public Set<Compound> findCompounds(final CompoundSet compoundSet, final CancelCheck cancelCheck, final ProgressListener progress) {
		checkUsable();
		if (compoundSet == null)
			throw new IllegalArgumentException();
		FxThread.assertThread(false);
		final Set<Compound> result = Sets.newHashSet();

		return performTask(new Performable() {
			@Override
			public boolean perform() {
				CancelCheck actualProgressMonitor = null;
				ProgressListener actualProgress = null;
				if (cancelCheck == null) actualProgressMonitor = CancelCheck.NEVER;  
				else actualProgressMonitor = cancelCheck;
				if (progress == null) actualProgress = ProgressListener.NONE;  
				else actualProgress = progress;

				// the keys are looked up in the item library on the FX thread
				FxSupplier<Set<Compound>> finderRunnable = new FxSupplier<Set<Compound>>() {
					public Set<Compound> findKeys() {
						return compounds.findKeys(compoundSet, false);
					}

					@Override
					public Set<Compound> compute() {
						return findKeys();
					}
				};
				Set<Compound> compoundKeys = finderRunnable.evaluate();
				final ProgressCounter progressCounter = new ProgressCounter(actualProgress, compoundKeys.size());
				boolean success = true;
				for (Compound compoundKey : compoundKeys) {
					// On cancel, partial results are dropped but success stays true, so the caller
					// gets an empty set rather than null.
					if (actualProgressMonitor.isCancelled()) {
						result.clear() ;  
						break;
					}

					// Keys found in the item library but absent from the store are skipped and not
					// counted as progress.
					if (!containsCompound(compoundKey))  continue ; 

					Compound storeCompound = loadCompound(compoundKey);
					if (storeCompound != null) {
						result.add(storeCompound);
						progressCounter.increment();
					} else {
						// A single failed load ends the search, and the whole call returns null.
						success = false;
						break;
					}
				}
				return success;
			}
		},
		true)
		?  result :   null;
	}

	// ---------------------------------------------------------------
	// SUBMITTING TASKS TO THE BACKEND
	// ---------------------------------------------------------------

	/**
	 * @param isTransaction whether the item library flag is set around the task; the flag changes are applied on commit
	 */
	public boolean performTask(final Performable task, boolean isTransaction) {
		if (task == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		// The nanoTime suffix makes the flag name unique for each call of the same task class.
		final String flagName = task.getClass().getSimpleName() + System.nanoTime();
		synchronized (CompoundStore.class) {
			boolean rollback = true;
			boolean result = false;
			Object txKey = null;
			try {
				txKey = undoManager.begin();

				if (isTransaction) {
					// Both flag changes are commit callbacks. They bracket the callbacks the task
					// registers in between, and they apply only if the task commits.
					undoManager.onCommit(()->  compounds.setFlag(flagName, true), txKey);
				}
				result = task.perform();
				if (isTransaction) {
					undoManager.onCommit(() -> compounds.setFlag(flagName, false), txKey);
				}

				// Commits only when the task succeeded, was not cancelled, and no nested call
				// triggered a rollback. Otherwise the finally block rolls back.
				if (result && !task.isCancelled()   && !undoManager.isRollingBack()) {
					// the task has done its job successfully and hasn't cancelled the task
					rollback = false;
					undoManager.commit(txKey);
				}
			} catch (Throwable e) {
				Log.logObjectWithThrowable("Unexpected error in Performable", e);
				result = false;
				rollback = true;
			} finally {
				// do cleanup
				if (rollback) {
					if (txKey != null)
						undoManager.rollback(txKey);
				}
			}
			return result;
		}
	}


	// ---------------------------------------------------------------
	// COMPOUND SETS
	// ---------------------------------------------------------------

	/**
	 * @param compoundSet not null
	 * @return whether compoundset was added
	 */
	public boolean addCompoundSet(final CompoundSet compoundSet) {
		if (compoundSet == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);

		synchronized (CompoundStore.class) {
			boolean result = false;
			Object txKey = null;
			try {
				txKey = undoManager.begin();

				backend.saveCompound(compoundSet);
				undoManager.onCommit(() -> { compoundSets.  handleUpdated(compoundSet);  }, txKey);
				undoManager.commit(txKey);
				result =  true;
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't add compoundset to library", e);
				result =  false;
				if (txKey != null) {
					undoManager.rollback(txKey);
				}
			}
			return result;

		}
	}

	/** returns null if compoundSet doesn't exist
	 */
	public CompoundSet loadCompoundSet(UUID uuid) {
		if (uuid == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			CompoundSet result =  null;
			try {
				result = backend.loadCompound(uuid);
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't load compoundset", e);
				result  = null;
			}
			return result;
		}
	}

	/**
	 * @return a boolean indicating whether it worked or not 
	 */
	public boolean removeCompoundSet(final UUID uuid) {
		if (uuid == null)
			throw new IllegalArgumentException();
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			boolean result = false;
			Object txKey = null;
			try {
				txKey = undoManager.begin();

				// Reenters the same lock, which works because Java monitors are reentrant. The set
				// is loaded before removal so it can still be removed from the item library on
				// commit.
				final CompoundSet compoundSet = loadCompoundSet(uuid);
				if (compoundSet == null) throw new RuntimeException("compoundset is already removed") ;  

				backend.removeById(uuid);
				undoManager.onCommit (() -> compoundSets.  handleDeleted(compoundSet), txKey);
				undoManager.commit(txKey);
				result = true;
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't remove compoundset from library", e);
				result = false;
				if (txKey != null) {
					undoManager.rollback(txKey);
				}
			}
			return result;
		}
	}

	/**
	 * @return the ids of all known compoundSets.
	 */
	public UUID[] listCompoundSetIds() {
		checkUsable();
		FxThread.assertThread(false);
		synchronized (CompoundStore.class) {
			UUID[] result =  null;
			try {
				result = backend.getUuids();
			} catch (Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't load compoundsets", e);
				result  = null;
			}
			return result;
		}
	}

	// ---------------------------------------------------------------
	// HELPER METHODS
	// ---------------------------------------------------------------

	private void checkUsable() {
		// Permanent shutdown is checked before status, so it wins over every state.
		if (shutDown) throw new IllegalStateException("This class has be permanently shutdown!");
		switch (status) {
		case ERROR:
			throw new IllegalStateException ("the database backend is unusable."); 

		case UNINITIALIZED:
			throw new IllegalStateException("the database must be initialized before use");

		case OK:
			// backend must be available
			assert (backend != null);
			break;

		default:
			break;
		}

	}

	/**
	 * A unit of work run by performTask() under the store lock and one undo transaction. cancel()
	 * from inside perform() forces a rollback even if perform() returns true.
	 */
	public abstract static class Performable { 
		/**
		 * This method always runs in background!
		 * @return if the Task finished without error.
		 */
		public abstract  boolean perform();

		private boolean cancelled = false;

		/**
		 * cancels this task
		 */
		protected final void cancel() {
			cancelled = true;
		}

		/**
		 * indicates whether this Task got cancelled. If true, the changes of <code>perform</code> are rolled back.
		 */
		private boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * @return true while a task run by {@link #performTask(Performable, boolean)} holds the
	 *         compound library's flag
	 */
	public boolean isBusy() {
		return compounds.isEnabled();
	}

	/**
	 * Adds a listener to the events of the compound library.
	 *
	 * @see ItemLibrary#addListener(ConnectionListener)
	 */
	public void addListener(ConnectionListener listener) {
		getCompounds().addListener(listener);
	}

	/** @see ItemLibrary#removeListener(ConnectionListener) */
	public void removeListener(ConnectionListener listener) {
		getCompounds().removeListener(listener);
	}
}
