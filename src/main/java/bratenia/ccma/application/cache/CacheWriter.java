package bratenia.ccma.application.cache;

import java.nio.file.Path;

/**
 * Abstracts the logic required to save a document state to a specified file location. The {@code write(Path)} method
 * is responsible for persisting any state required by the {@code CacheEntry} constructor, separate from the cache index
 * file and independent of expecting to be called from the FX dispatch thread.
 *
 */
public interface CacheWriter {

	/**
	 * Persists any and all state information required by the cache needed for the {@code CacheEntry} constructor to
	 * operate. This method does not need to updated the cache index file itself as implied by the name, and isn't
	 * required to be called from the FX dispatch thread. Returns {@literal true} if no error was encountered persisting
	 * the file, {@literal false} otherwise.
	 *
	 * This is the only contract guaranteed by the cache.
	 *
	 * @param path
	 * 		a file location to persist state information
	 * @return {@literal true} if no error was encountered persisting the file, {@literal false} otherwise
	 */
	boolean write(Path path);
}
