/*
 * Treats AutoSaveCache as a process-wide static cache and imitates restarts of the program inside
 * one JVM. restart shuts down the current run, resets the private static fields by reflection so
 * init behaves as in a new JVM, and calls init. The started flag records whether a shutdown is
 * still owed, and the AfterEach method pays it and deletes the autosaves directory so tests see no
 * files left by one another. Tests that seed cache.index write lines of the form
 * uuid=MODULE,number,readOnly,path themselves and then restart.
 */
package bratenia.ccma.application.cache;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.cache.AutoSaveCache.CacheEntry;
import bratenia.ccma.application.cache.AutoSaveCache.CacheKey;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.utils.extension.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Session restore: documents put in the auto-save cache are still there after a restart, clear empties it, and the
 * index is tidied (orphans, stray files) or, when unreadable, the cache is dropped.
 */
class AutoSaveCacheTest
{
    /**
     * True between a restart and the matching shutdown. It is static because restart is static.
     */
    private static boolean started;

    @TempDir
    Path docs;

    @BeforeAll
    static void profile() throws Exception
    {
        // A profile location set earlier in the same JVM is kept; a temporary one is made only
        // when none is set.
        if (System.getProperty("platform.profile.location") == null)
            System.setProperty("platform.profile.location", Files.createTempDirectory("ccma-cache").toString());
        assertTrue(AppPaths.initProfileLocation());
        // Files left by earlier runs are removed before any test starts.
        FileUtils.deleteDirectory(AppPaths.getAutosavesDir());
    }

    /** A new run of the program: the previous one shut the cache down, the new JVM starts with it uninitialised. */
    private static void restart() throws Exception
    {
        if (started)
            AutoSaveCache.shutdown();
        for (String name : new String[] {"cacheMap", "shutdownFlag"})
        {
            Field field = AutoSaveCache.class.getDeclaredField(name);
            field.setAccessible(true);
            // The field names must match AutoSaveCache's private fields, or getDeclaredField
            // throws NoSuchFieldException. cacheMap becomes null and shutdownFlag becomes false.
            field.set(null, name.equals("cacheMap") ? null : Boolean.FALSE);
        }
        AutoSaveCache.init();
        started = true;
    }

    @AfterEach
    void shutdown()
    {
        // The flag is cleared even when no run was active, so the next restart does not shut down
        // twice.
        if (started)
            AutoSaveCache.shutdown();
        started = false;
        FileUtils.deleteDirectory(AppPaths.getAutosavesDir());
    }

    /**
     * Passed to put as the writer of the cache file; a failed write reports false instead of
     * throwing.
     */
    private static boolean writeWork(Path file)
    {
        try
        {
            Files.writeString(file, "unsaved work");
            return true;
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }

    @Test
    void entryIsKeptAcrossARestartAndClearEmptiesTheCache() throws Exception
    {
        restart();
        CacheKey key = new CacheKey(ModuleId.PROFILER, 2);
        // The comma and space in the name check that a path survives the comma-separated index
        // line, where the path is the last field.
        Path document = docs.resolve("my, spectrum.cnx");
        AutoSaveCache.put(key, new DocumentLocation(document, true),
                AutoSaveCacheTest::writeWork);

        restart();
        // After the restart, the keys come from the index on disk, not from memory.
        assertEquals(Set.of(key), AutoSaveCache.keys());
        CacheEntry entry = AutoSaveCache.get(key);
        assertEquals(document, entry.info.getPath());
        assertTrue(entry.info.isReadOnly());
        assertEquals("unsaved work", Files.readString(entry.file));

        AutoSaveCache.clear();
        assertTrue(AutoSaveCache.keys().isEmpty());
        // Clearing removes the autosaves directory itself, not only its entries.
        assertFalse(Files.exists(AppPaths.getAutosavesDir()));
    }

    @Test
    void startDropsEntriesWithoutFilesAndFilesWithoutEntries() throws Exception
    {
        Path dir = Files.createDirectories(AppPaths.getAutosavesDir());
        UUID kept = UUID.randomUUID();
        UUID orphan = UUID.randomUUID();
        Path stray = dir.resolve(UUID.randomUUID().toString());
        Files.writeString(dir.resolve(kept.toString()), "a");
        Files.writeString(stray, "b");
        // kept has both a file and an entry, orphan has an entry but no file, stray has a file but
        // no entry, and the third entry names the unknown module NOSUCHTOOL.
        Files.writeString(dir.resolve("cache.index"),
                kept + "=PROFILER,1,false," + docs.resolve("a.cnx") + "\n"
                + orphan + "=SIMULATOR,0,true," + docs.resolve("b.sim") + "\n"
                + UUID.randomUUID() + "=NOSUCHTOOL,0,true," + docs.resolve("c.x") + "\n",
                StandardCharsets.UTF_8);

        restart();
        // Only kept survives: the orphan and the NOSUCHTOOL entry have no file, and the unknown
        // module is not a ModuleId.
        assertEquals(Set.of(new CacheKey(ModuleId.PROFILER, 1)), AutoSaveCache.keys());
        assertFalse(Files.exists(stray));
        // The index is rewritten without the dropped entry.
        assertFalse(Files.readString(dir.resolve("cache.index")).contains(orphan.toString()));
    }

    @Test
    void unreadableIndexDropsTheWholeCache() throws Exception
    {
        Path dir = Files.createDirectories(AppPaths.getAutosavesDir());
        UUID id = UUID.randomUUID();
        Files.writeString(dir.resolve(id.toString()), "a");
        // maybe is not a boolean, so the read-only field cannot be parsed and the whole index
        // counts as unreadable.
        Files.writeString(dir.resolve("cache.index"), id + "=PROFILER,1,maybe," + docs.resolve("a.cnx") + "\n");

        restart();
        AutoSaveCache.shutdown();   // waits for the start to finish
        // The AfterEach method must not shut down this run a second time.
        started = false;
        // The whole directory goes, including the document file that did exist.
        assertFalse(Files.exists(dir));
        restart();                  // the next run starts empty
        assertTrue(AutoSaveCache.keys().isEmpty());
    }

    /** A cache found corrupt at the start answers the session restore with no keys, and still shuts down at quit. */
    @Test
    void corruptCacheHasNoKeysAndStillShutsDown() throws Exception
    {
        Path dir = Files.createDirectories(AppPaths.getAutosavesDir());
        Files.writeString(dir.resolve("cache.index"), UUID.randomUUID() + "=PROFILER,1,maybe," + docs.resolve("a.cnx") + "\n");

        restart();
        // The block below shuts down by itself, so the AfterEach method must not.
        started = false;
        // The block runs on another thread and fails after 20 s, so a hang in keys, clear or
        // shutdown fails the test instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertTrue(AutoSaveCache.keys().isEmpty());
            AutoSaveCache.clear();
            AutoSaveCache.shutdown();
        });
    }
}
