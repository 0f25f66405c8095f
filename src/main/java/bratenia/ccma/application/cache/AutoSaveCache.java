package bratenia.ccma.application.cache;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static bratenia.ccma.application.AppPaths.getAutosavesDir;
import static bratenia.utils.ObjectUtils.parseBoolean;
import static bratenia.utils.extension.FileUtils.createTempFile;
import static bratenia.utils.extension.FileUtils.deleteDirectory;
import static bratenia.utils.extension.FileUtils.deleteFile;
import static bratenia.utils.extension.FileUtils.getFileName;
import static bratenia.utils.extension.FileUtils.readString;
import static bratenia.utils.extension.FileUtils.writeString;
import static bratenia.utils.log.Log.logObject;
import static bratenia.utils.log.Log.logObjectWithThrowable;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.util.UUID.randomUUID;

/**
 * A simple cache used to store open documents in an auto saved state. Loading, removing, storing and clearing are all
 * asynch methods run on a separate thread. If the cache index starts to become corrupt the cache will stop responding
 * and all errors are reported by logging. It is assumed that the cache persists between launches, but when integrity
 * is lost the cache is not recoverable.
 *
 */
public final class AutoSaveCache {

	/**
	 * A marker signifying that the cache is in a corrupt state.
	 */
	private static final Map<CacheKey, CacheEntry> corruptMarker = Collections.emptyMap();

	/**
	 * The file name used to track the cache index in the cache directory.
	 */
	private static final Path indexFileName = Paths.get("cache.index");

	/**
	 * The main cache which maps from a {@code CacheKey} to a {@code CacheEntry}. The map is {@literal null} until
	 * initialization is complete. If the cache becomes corrupted,
	 * {@link AutoSaveCache#markCorrupt()} should be used to set the map to be the singleton
	 * {@link AutoSaveCache#corruptMarker}. In this state, only requests to {@link AutoSaveCache#shutdown()} are
	 * processed.
	 */
	private static Map<CacheKey, CacheEntry> cacheMap;

	/**
	 * A list of queued tasks. Tasks are queued to maintain sequential integrity between synchronous and asynchronous
	 * tasks. For example, a call to {@link AutoSaveCache#put(CacheKey, bratenia.ccma.document.command.DocumentState.DocumentLocation, CacheWriter)}
	 * followed by {@link AutoSaveCache#shutdown()} would not be guaranteed to save the cache index if tasks weren't
	 * processed sequentially.
	 */
	private static final Queue<CacheTask<?>> pendingTasks = Lists.newLinkedList();

	/**
	 * Flag tracking whether the cache thread is processing tasks. Only one thread should be processing work at a time.
	 */
	private static boolean threadRunning = false;

	/**
	 * Flag set when the cache should be shutdown. This flag is used to block future requests to the cache after
	 * {@link AutoSaveCache#shutdown()} is called.
	 */
	private static boolean shutdownFlag = false;

	/**
	 * Loads the cache index to prepare the cache for use. This method is non-blocking.
	 */
	public static void init() {
		// Initialization runs on the cache thread like any other task, so it always precedes later
		// queued calls.
		enqueue(new CacheTask<Object>() {
			@Override
			protected Object compute() {
				// Throws inside the task if init is called twice; the caller does not see it
				// because init does not wait.
				checkState(cacheMap == null, "AutoSaveCache is already initialized!");

				cacheMap = Maps.newHashMap();
				if (!loadIndex()) {
					// A missing index file counts as success, giving an empty cache; only an
					// unreadable or malformed index reaches here.
					markCorrupt();
				} else {
					final Path dir = getAutosavesDir();
					final DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
						@Override
						public boolean accept(final Path entry) {
							return !getFileName(entry).equals(indexFileName);
						}
					};

					// read directory contents
					Set<Path> files = Sets.newHashSet();
					// With no cache directory there are no files, so every loaded key will be
					// dropped as orphaned.
					if (!Files.exists(dir)) {
						files = Sets.newHashSet();
					} else {
						try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
							files = Sets.newHashSet(stream);
						} catch (final Throwable t) {
							logObjectWithThrowable("Error encountered reading cache dir!", t);
							markCorrupt();
						}
					}

					// if the cache wasn't marked corrupt try and do some cleanup of files from the cache dir which
					// don't have corresponding entries in the index and keys from the index which don't have
					// corresponding files in the cache dir
					if (cacheMap != corruptMarker) {
						final Set<CacheKey> keysToClear = Sets.newHashSet();
						final Set<Path> filesInIndex = Sets.newHashSet();
						for (final CacheKey key : cacheMap.keySet()) {
							final CacheEntry entry = cacheMap.get(key);
							if (!files.contains(entry.file)) {
								keysToClear.add(key);
							}
							filesInIndex.add(entry.file);
						}

						boolean indexChanged = false;
						for (final Path file : files) {
							if (!filesInIndex.contains(file)) {
								indexChanged = true;
								// Deleting a stray file changes no map entry, yet it still forces
								// an index save below.
								deleteFile(file);
							}
						}

						for (final CacheKey key : keysToClear) {
							cacheMap.remove(key);
						}

						// The index is rewritten only when something was cleaned; a failed save
						// makes the cache corrupt.
						if ((!keysToClear.isEmpty() || indexChanged) && !saveIndex()) {
							logObject("Unable to store index after initialization");
							markCorrupt();
						}
					}
				}

				return null;
			}
		});
	}

	/**
	 * Shutdown the cache by saving the cache index. This method is blocking.
	 */
	public static void shutdown() {
		// Queued rather than run directly so that every earlier put or remove finishes before the
		// flag is set.
		final CacheTask<Object> task = new CacheTask<Object>() {
			@Override
			protected Object compute() {
				synchronized (pendingTasks) {
					// Only the corrupt marker triggers a save here; put and remove already save
					// after each change.
					if (cacheMap == corruptMarker) {
						saveIndex();
					}

					// Set under the queue lock so enqueue and the cache thread both stop taking
					// work at once.
					shutdownFlag = true;
				}

				return null;
			}
		};

		enqueue(task);
		// Blocks the caller; if shutdown was already requested, enqueue drops the task and this
		// waits forever.
		task.awaitResult();
	}

	/**
	 * Inserts the a new document into the cache. This involves using the {@code writer} parameter to persist the
	 * document data to a file and then storing the {@code key} and {@code info} in the cache index. If an existing
	 * entry exists with {@code key}, the existing entry is simply replaced with the new one. This method is non-
	 * blocking and also thread safe, though it may throw exceptions if the cache is currently corrupt.
	 *
	 * @param key
	 * 		the key identifying the document (tool + index in tool)
	 * @param info
	 * 		state information about the document
	 * @param writer
	 * 		a writer used to persist auto save data for the document
	 * @throws NullPointerException
	 * 		if {@code key}, {@code info}, or {@code writer} is {@literal null}.
	 */
	public static void put(final CacheKey key, final DocumentState.DocumentLocation info, final CacheWriter writer) {
		// Arguments are checked on the calling thread so null fails fast instead of inside the
		// queued task.
		checkNotNull(key);
		checkNotNull(info);
		checkNotNull(writer);

		enqueue(new CacheTask<Object>() {
			@Override
			public Object compute() {
				checkNotNull(cacheMap, "Cache isn't initialized!");
				// A put after corruption throws on the cache thread; the caller does not see it.
				checkState(cacheMap != corruptMarker, "Cannot add to cache since the cache is corrupt!");

				boolean ok = true;

				// reuse the file of an existing entry, if any
				final CacheEntry entry = cacheMap.get(key);
				Path file;
				if (entry == null) {
					// A new entry gets a fresh random file name; a replaced key overwrites its old
					// file.
					file = pathFor(randomUUID());
				} else {
					file = entry.file;
				}
				// ensure the cache dir exists
				final Path dir = getAutosavesDir();
				if (!Files.exists(dir)) {
					try {
						Files.createDirectories(dir);
						ok = true;
					} catch (final IOException ignored) {
						ok = false;
						logObjectWithThrowable("Counldn't create cache dir!", ignored);
					}
				}

				if (ok) {
					// persist the document state using the provided writer
					ok = writer.write(file);
				}

				if (ok) {
					// write the index back to disk
					cacheMap.put(key, new CacheEntry(info, file));
					// The map is updated before the save, so a failed save leaves memory ahead of
					// disk until markCorrupt.
					ok = saveIndex();
				}

				if (!ok) {
					logObject("Couldn't add file to cache: " + info);
					markCorrupt();
				}

				return null;
			}
		});
	}

	/**
	 * Removes the auto saved file associated with the {@code key} and removes the corresponding entry from the cache
	 * index. This method is non-blocking and also thread safe, though it may throw exceptions if the cache is currently
	 * in a corrupt state.
	 *
	 * @param key
	 * 		the key associated with the entry about to be removed
	 * @throws NullPointerException
	 * 		if {@code key} is {@literal null}
	 */
	public static void remove(final CacheKey key) {
		checkNotNull(key);

		enqueue(new CacheTask<Object>() {
			@Override
			public Object compute() {
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot remove from cache since the cache is corrupt!");

				final CacheEntry entry = cacheMap.get(key);
				boolean ok = true;
				if (entry != null) {
					// The map entry is dropped only after its file is deleted; a failed delete
					// marks the cache corrupt.
					ok = deleteFile(entry.file);
					if (ok) {
						cacheMap.remove(key);
						ok = saveIndex();
					}

					if (!ok) {
						logObject("Couldn't remove file from cache: " + entry.info.getPath());
						markCorrupt();
					}
				}

				return null;
			}
		});
	}

	/**
	 * Removes all entries from the cache, with each removal being affected through {@link AutoSaveCache#remove(CacheKey)}
	 * calls. This method is non-blocking and also thread safe, though it may cause exceptions if the cache is currently
	 * corrupt.
	 *
	 * @see AutoSaveCache#remove(CacheKey)
	 */
	public static void clear() {
		// keys() blocks, so clear must not be called on the FX thread; each removal is queued
		// after the snapshot.
		for (final CacheKey key : keys()) {
			remove(key);
		}
	}

	/**
	 * Returns a set of all keys currently in the cache. This method is blocking, and should not be invoked on the FX
	 * thread.
	 *
	 * @return a set of all keys currently in the cache
	 * @see FxThread#assertThread(boolean)
	 */
	public static Set<CacheKey> keys() {
		// Blocking calls are refused on the FX thread so the UI never waits on disk work.
		FxThread.assertThread(false);

		@SuppressWarnings("RedundantTypeArguments")
		final CacheTask<Set<CacheKey>> task = new CacheTask<Set<CacheKey>>() {
			protected Set<CacheKey> doKeys() {
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot perform operation on cache since the cache is corrupt!");
				// Returns a copy so callers never iterate the map the cache thread mutates.
				return Sets.newHashSet(cacheMap.keySet());
			}

			@Override
			protected Set<CacheKey> compute() {
				return doKeys();
			}
		};

		enqueue(task);
		// A failed task (for example on a corrupt cache) gives null: there are no keys then.
		final Set<CacheKey> keys = task.awaitResult();
		return (keys == null) ? Sets.<CacheKey>newHashSet() : keys;
	}

	/**
	 * Returns the entry associated with {@code key}, or {@literal null} if no such value exists in the cache. The
	 * caller is responsible for cleaning up or moving the file produced by this method. This method does no moving so
	 * as to allow calling code to have an easier time tracking and cleaning up temporary files. This method is
	 * blocking, and should not be invoked on the FX thread.
	 *
	 * @param key
	 * 		the key identifying the required entry
	 * @return the entry associated with {@code key}, or {@literal null} if no such entry exists
	 * @throws NullPointerException
	 * 		if {@code key} is {@literal null}.
	 * @see FxThread#assertThread(boolean)
	 */
	public static CacheEntry get(final CacheKey key) {
		FxThread.assertThread(false);
		checkNotNull(key);

		@SuppressWarnings("RedundantTypeArguments") final CacheTask<CacheEntry> task = new CacheTask<CacheEntry>() {
			protected CacheEntry doGet() {
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot perform operation on cache since the cache is corrupt!");
				checkNotNull(cacheMap, "Cache isn't initialized!");
				checkState(cacheMap != corruptMarker, "Cannot perform operation on cache since the cache is corrupt!");

				Path path = null;
				CacheEntry entry = cacheMap.get(key);
				if (entry != null) {
					// copy entry file to temp dir
					if (Files.exists(entry.file)) {
						try {
							// The caller receives a temp copy and owns it; the cached file stays
							// in place for later gets.
							final Path temp = createTempFile("");
							path = Files.copy(entry.file, temp, REPLACE_EXISTING);
						} catch (final IOException ignored) {
							logObjectWithThrowable("Error encountered extracting cache file: " + entry.info.getPath(), ignored);
							markCorrupt();
							path = null;
						}
					} else {
						// An index entry whose file vanished is dropped and null is returned, as
						// for an absent key.
						logObject("Warning: clearing orphaned auto save cache entry from index for: " + entry.info.getPath());
						path = null;
						cacheMap.remove(key);
						saveIndex();
					}

					entry = path == null ? null : new CacheEntry(entry.info, path);
				}

				return entry;
			}

			@Override
			protected CacheEntry compute() {
				return doGet();
			}
		};

		enqueue(task);
		return task.awaitResult();
	}

	/**
	 * Enqueues a new task for processing on a separate thread. If required, a new cache thread will be started to
	 * handle processing queued tasks. This method does nothing if the cache has been shutdown.
	 *
	 * @param task
	 * 		a cache task to be processed
	 */
	private static void enqueue(final CacheTask<?> task) {
		// The flag check and add share the queue lock with the thread's empty check, so no task is
		// left queued with no thread running.
		synchronized (pendingTasks) {
			if (!shutdownFlag) {
				pendingTasks.add(task);

				// At most one cache thread runs; a new one starts only after the previous one has
				// cleared the flag.
				if (!threadRunning) {
					threadRunning = true;
					new CacheThread().start();
				}
			}
		}
	}

	/**
	 * Marks the cache corrupt and attempts to save the index.
	 */
	private static void markCorrupt() {
		// After this the map is the shared empty marker, so the save below deletes the whole cache
		// directory.
		cacheMap = corruptMarker;
		saveIndex();
	}

	/**
	 * Constructs an absolute path for a cache file with the name {@code uuid}. This method does not do anything, and
	 * the file isn't guaranteed to exist.
	 *
	 * @param uuid
	 * 		the UUID used to create the path
	 * @return the cache file path for {@code uuid}
	 */
	private static Path pathFor(final UUID uuid) {
		return getAutosavesDir().resolve(uuid.toString());
	}

	/**
	 * Attempts to find the {@code ModuleId} matching the passed in string. This method is case insensitive.
	 *
	 * @param valueString
	 * 		a string to match to a {@code ModuleId}
	 * @return the {@code ModuleId} corresponding to {@code valueString}, or {@literal null} if no such {@code ModuleId} can
     *         be found
	 */
	private static ModuleId toolNamed(final String valueString) {
		ModuleId value = null;
		for (final ModuleId id : ModuleId.values()) {
			// The name is trimmed before comparing, so " profiler " matches PROFILER.
			if (id.name().equalsIgnoreCase(valueString.trim())) {
				value = id;
				break;
			}
		}

		return value;
	}

	/**
	 * Attempts to load the cache index. This method doesn't do any format checking - it simply attempts to read the
	 * index file.
	 *
	 * @return {@literal true} if no error occurred loading the index, {@literal false} otherwise
	 */
	private static boolean loadIndex() {
		boolean ok = true;
		final Path indexFile = getAutosavesDir().resolve(indexFileName);

		// attempt to read the cache index
		if (Files.exists(indexFile)) {
			try {
				// Reading is capped at 1 MiB.
				final String data = readString(indexFile, UTF_8, 1048576L /* 1 MiB */);

				// each line: uuid=tool,index,readOnly,path
				final Pattern pattern = Pattern.compile("(?m)^(.*?)=(.*)$");
				final Matcher matcher = pattern.matcher(data);
				// Limit 4 keeps any commas in the path inside the last field, e.g.
				// "PROFILER,2,false,a,b.txt" gives path "a,b.txt".
				final Splitter splitter = Splitter.on(',').limit(4).omitEmptyStrings();

				while (matcher.find()) {
					final String fileName = matcher.group(1).trim();
					final String infoString = matcher.group(2).trim();

					final UUID uuid = UUID.fromString(fileName);
					final List<String> components = Lists.newArrayList(splitter.split(infoString));
					final ModuleId tool = toolNamed(components.get(0));

					// ignore keys associated with an invalid tool name
					if (tool != null) {
						final int index = Integer.parseInt(components.get(1).trim());
						final Boolean readOnly = parseBoolean(components.get(2).trim());
						// An unparsable boolean fails the whole load rather than skipping one
						// line.
						checkNotNull(readOnly, "Couldn't parse boolean while loading cache!");
						final DocumentLocation info = new DocumentLocation(Paths.get(components.get(3).trim()), readOnly);

						// The file name comes only from the UUID, so a file's location always
						// follows the current autosaves directory.
						cacheMap.put(new CacheKey(tool, index), new CacheEntry(info, pathFor(uuid)));
					}
				}
			} catch (final Throwable ignored) {
				ok = false;
				logObjectWithThrowable("Couldn't read auto save cache index: " + indexFile, ignored);
			}
		}

		return ok;
	}

	/**
	 * Attempts to save the cache index. If the cache is empty, the cache dir is obliterated.
	 *
	 * @return {@literal true} if no error occurred saving the index, {@literal false} otherwise
	 */
	private static boolean saveIndex() {
		boolean ok = true;
		final Path dir = getAutosavesDir();
		final Path indexFile = dir.resolve(indexFileName);

		// persist cache index
		if (cacheMap.isEmpty()) {
			// no cache elements to persist, obliterate the dir
			deleteDirectory(dir);
		} else {
			try {
				if (!Files.exists(dir)) {
					// directory was removed, re-create the cache dir
					Files.createDirectories(dir);
				}

				// translate map to uuid=tool,index,readOnly,path lines
				final StringBuffer buffer = new StringBuffer();
				for (final Map.Entry<CacheKey, CacheEntry> pair : cacheMap.entrySet()) {
					buffer.append(getFileName(pair.getValue().file));
					buffer.append('=');
					buffer.append(pair.getKey().tool.name());
					buffer.append(',');
					buffer.append(pair.getKey().index);
					buffer.append(',');
					buffer.append(pair.getValue().info.isReadOnly());
					buffer.append(',');
					buffer.append(pair.getValue().info.getPath().toString());
					buffer.append('\n');
				}

				writeString(indexFile, UTF_8, buffer.toString());
			} catch (Throwable ignored) {
				ok = false;
				logObjectWithThrowable("Couldn't write auto save cache index: " + indexFile, ignored);
			}
		}

		return ok;
	}

	/**
	 * A key used to track cache entries distinguished by {@code ModuleId} and an index within that tool.
	 *
	 */
	public static class CacheKey {
		/**
		 * The tool owning the auto save entry
		 */
		public final ModuleId tool;

		/**
		 * The index of the document within its tool
		 */
		public final int index;

		/**
		 * Constructs a new cache key with {@code tool} and {@code index}.
		 *
		 * @param tool
		 * 		the tool owning the auto save document
		 * @param index
		 * 		the index of the document within {@code tool}
		 */
		public CacheKey(final ModuleId tool, final int index) {
			checkNotNull(tool);

			this.tool = tool;
			this.index = index;
		}

		@Override
		public boolean equals(final Object object) {
			boolean result = false;
			if (object instanceof CacheKey) {
				result = this.tool.equals(((CacheKey) object).tool) && index == ((CacheKey) object).index;
			}

			return result;
		}

		@Override
		public int hashCode() {
			// Consistent with equals: both use only the tool and the index.
			return (tool.hashCode() * 7) + (index * 3);
		}
	}

	/**
	 * A cache entry encapsulates the location and state information for a cache entry.
	 *
	 */
	public static class CacheEntry {
		/**
		 * The state info extracted from the cached document
		 */
		public final DocumentLocation info;

		/**
		 * The local file where the cached document is persisted
		 */
		public final Path file;

		/**
		 * Constructs a new cache entry with {@code info} and {@code file}.
		 *
		 * @param info
		 * 		the document state info extracted from the cached document
		 * @param file
		 * 		the local file where the cached document is persisted
		 */
		private CacheEntry(final DocumentState.DocumentLocation info, final Path file) {
			checkNotNull(info);
			checkNotNull(file);

			this.info = info;
			this.file = file;
		}
	}

	/**
	 * The cache thread is responsible for polling tasks from the queue and ultimately executing their work. This thread
	 * should be disposed of after all work is completed, and doesn't need or want to resume after taking a nap. This
	 * allows us to replace references to this thread by creating a new one and starting it.
	 *
	 */
	private static final class CacheThread extends NamedThread {
		/**
		 * Creates an auto save cache thread.
		 */
		public CacheThread() {
			super("AutoSaveCacheThread");
			// A non-daemon thread keeps the JVM alive until the queued work is done.
			this.setDaemon(false);
		}

		@Override
		public void run() {
			while (true) {
				final CacheTask<?> task;

				// poll the next task or, if no pending tasks are waiting, or shutdown was requested,
				// reset the thread running flag and return
				synchronized (pendingTasks) {
					// Tasks still queued after shutdown are never run, and their awaitResult
					// callers wait forever.
					if (pendingTasks.isEmpty() || shutdownFlag) {
						threadRunning = false;
						break;
					} else {
						task = pendingTasks.remove();
					}
				}

				// run the polled task
				task.run();
			}

			// let the thread fall out of scope so we can obliterate it
		}
	}
}
