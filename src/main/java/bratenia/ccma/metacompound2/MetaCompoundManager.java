package bratenia.ccma.metacompound2;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.metacompound.MetaCompoundBinder;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.log.Log;
import bratenia.utils.persist.LenientInputStream;
import bratenia.utils.progress.CancelCheck;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manager class to load/store/manage metacompounds: the application metacompounds and the user
 * metacompounds from a location configurable in the preferences.
 * 
 */
public final class MetaCompoundManager {
  /**
   * Application metacompounds, kept apart so that user metacompounds can be replaced without
   * reloading them.
   */
  private static Set<MetaCompound> metaCompounds;
  /** Mapping of a metacompound id to its metacompound. */
  private static Map<Long, MetaCompound> byId;
  /**
   * Always holds the same keys as byId; both are cleared and refilled together under the class
   * lock.
   */
  private static Map<Long, Path> paths; //tied to ids map
  private static final ListenerRegistry<MetaCompoundListener> listeners = new ListenerRegistry<>();

  private MetaCompoundManager() {
    //Stop user from trying to create instance.
  }

  public static final boolean initialize() {
    // Runs once; calling it again without a reset throws IllegalStateException.
    Preconditions.checkState(byId == null && paths == null,
        "MetaCompound has already been initialized!");

    // Loading does file I/O, so it must run off the FX thread.
    FxThread.assertThread(false);

    byId = new HashMap<>();
    paths = new HashMap<>();
    metaCompounds = new HashSet<>();

    boolean success = false;
    Map<MetaCompound, Path> temp = loadFromPath(AppPaths.getMetaCompoundsDir(), null);
    if (temp != null && !temp.isEmpty()) {
      // Application compounds are kept apart so a later user reload can rebuild byId from them
      // without reading the archive again.
      metaCompounds = Collections.unmodifiableSet(temp.keySet());

      //Listeners are notified only once all compounds are loaded. This will move the
      //metacompounds to the id list and fire off new metacompound events.
      updateMetaCompounds(temp);

      // User compounds are loaded by the watcher only after the application set succeeded; an
      // empty or failed load returns false and starts no watcher.
      MetaCompoundWatcher.start();
      success = true;
    }

    return success;
  }

  /**
   * Tells the watcher to load the user metacompounds again.
   */
  public static void reload() {
    MetaCompoundWatcher.start();
  }

  /**
   * Clears the data and stops the watching.
   */
  public static synchronized void clear() {
    if (byId != null) {
      byId.clear();
    }

    if (paths != null) {
      paths.clear();
    }

    MetaCompoundWatcher.stop();
  }

  /**
   * Reads either a directory of .xmc files or a zip archive of them. Returns null on cancel or on
   * any failure the load treats as fatal; bad single files in a directory are only logged.
   */
  private static final Map<MetaCompound, Path> loadFromPath(Path path, CancelCheck cancelCheck) {
    //Allow concatenation of processing by using cancelCheck object.
    CancelCheck temp = cancelCheck == null ? CancelCheck.NONE : cancelCheck;

    boolean success = true;
    Map<MetaCompound, Path> gatheredCompounds = new HashMap<>();
    if (Files.isDirectory(path)) {
      try {
        //search up to 5 directory levels deep.
        ExtensionPathMatcher matcher = new ExtensionPathMatcher(FileType.XMC.getExtension());
        for (Path file : FileUtils.findFiles(ImmutableSet.of(path), matcher, 5, temp, null)) {
          if (temp.isCancelled()) {
            break;
          }

          try (InputStream stream = Files.newInputStream(file);) {
            MetaCompound compound = readMetaCompound(stream);
            if (compound != null) {
              gatheredCompounds.put(compound, file);
            } else {
              Log.logObject("WARNING: invalid metacompound: " + file + "\n");
            }
          } catch (IOException ex) {
            Log.logObject("WARNING: unable to read metacompound: " + file + "\n");
          }
        }
      } catch (Throwable t) {
        success = false;
        Log.logObjectWithThrowable(
            "WARNING: error encountered reading metacompounds.", t);
      }
    } else if (Files.isRegularFile(path)) {
      try {
        InputStream fis = Files.newInputStream(path);
        LenientInputStream lis = new LenientInputStream(fis);
        ZipInputStream zip = new ZipInputStream(lis);

        Set<String> entryNames = new HashSet<>();
        ZipEntry entry;
        // The cancel check comes after getNextEntry, so cancelling still consumes one more entry
        // header.
        while ((entry = zip.getNextEntry()) != null && !temp.isCancelled()) {
          String entryName = entry.getName();
          // An archive holding a directory entry throws here, and the catch below turns that into
          // a failed load.
          Preconditions.checkState(!entry.isDirectory());
          entryNames.add(entryName);

          boolean validEntry = FileUtils.hasExtension(entryName, FileType.XMC.getExtension());
          if (validEntry) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileUtils.copy(zip, bytes, 2048);
            MetaCompound compound = readMetaCompound(new ByteArrayInputStream(bytes.toByteArray()));
            if (compound != null) {
              gatheredCompounds.put(compound, path);
            } else {
              success = false;
              Log.logObject("WARNING: invalid metacompound: " + entryName + "\n");
              // One bad entry makes the whole archive invalid, unlike a directory where bad files
              // are skipped.
              break; //break because invalid file.
            }
          }
        }
        zip.close();

        //This should only be done in general metacompound file from the resources.
        if (!temp.isCancelled()) {
          // Only the application archive must contain each compound's relative structure file;
          // user locations are not checked.
          if (path.equals(AppPaths.getMetaCompoundsDir())) {
            for (MetaCompound compound : gatheredCompounds.keySet()) {
              //check to ensure metacompound has structure file within the metacompound file.
              Path structurePath = Paths.get(compound.getStructureFile());
              boolean hasFile = !structurePath.isAbsolute()
                  && entryNames.contains(structurePath.toString());
              if (!hasFile) {
                Log.logObject("ERROR: Missing structure for metacompound: " + compound.getId());
                success = false;
                break;
              }
            }
          }
        }
      } catch (Throwable t) {
        success = false;
        Log.logObjectWithThrowable("WARNING: error encountered reading from: " + path, t);
      }
    }

    // A cancelled load returns null even if compounds were gathered, so callers never see a
    // partial set.
    return success && !temp.isCancelled() ? gatheredCompounds : null;
  }

  private static final MetaCompound readMetaCompound(InputStream stream) {
    Preconditions.checkNotNull(stream);
    return new MetaCompoundBinder().read(stream);
  }

  /**
   * Requires that MetaCompounds has been initialized. If the id metacompound doesn't exist,
   * then it will return the unknown MetaCompound.
   * <p>
   * THREAD SAFETY: This will block while the compounds are being updated.
   */
  public static final synchronized MetaCompound getById(long id) {
    // Unknown ids give the UNKNOWN placeholder, never null.
    Preconditions.checkNotNull(byId, "MetaCompound has not been initialized!");
    MetaCompound compound = byId.get(id);
    return compound == null ? MetaCompound.UNKNOWN : compound;
  }

  /**
   * Similar to getById() but looks only at the application metacompounds, which are available
   * before they have been moved to the id list. Returns the unknown MetaCompound if none
   * matches.
   * <p>
   * DO NOT USE THIS METHOD UNLESS ABSOLUTELY CERTAIN!
   */
  public static final synchronized MetaCompound findById(long id) {
    Preconditions.checkNotNull(byId, "MetaCompound has not been initialized!");
    MetaCompound result = MetaCompound.UNKNOWN;
    // Searches only the application set, which exists before updateMetaCompounds fills byId; user
    // overrides are not seen.
    for (MetaCompound compound : metaCompounds) {
      if (compound.getId() == id) {
        result = compound;
        break;
      }
    }

    return result;
  }

  public static final Object getStructureData(long id) {
    FxThread.assertThread(false);
    Preconditions.checkArgument(id > 0);

    MetaCompound compound = null;
    Path path = null;
    // The compound and its path are read under one lock so they stay in step during a concurrent
    // reload.
    synchronized (MetaCompoundManager.class) {
      compound = byId.get(id);
      path = paths.get(id);
    }

    return compound != null && path != null ? loadStructure(compound, path) : "";
  }

  /**
   * Retrieves the structure of the metacompound. The path is the metacompound file or archive;
   * a relative structure file is resolved against it. Returns the SVG text, the raw bytes, or ""
   * if nothing could be read.
   * 
   * @param metaCompound the metacompound, may be null
   * @param path the file the metacompound was loaded from, may be null
   */
  public static final Object loadStructure(MetaCompound metaCompound, Path path) {
    Object result = null;

    //allow null mc and null paths. A null metacompound has no structure.
    String structureFile = metaCompound == null ? "" : metaCompound.getStructureFile();

    // Reference comparison with "": works for blanks because create() stores the interned literal,
    // but not for other empty strings.
    if (structureFile != "") {
      boolean isSVG = FileUtils.hasExtension(structureFile, FileType.SVG.getExtension());

      try {
        InputStream stream = null;
        // A non-.xmc path is treated as a zip archive and the structure is looked up as an entry;
        // if none matches, the stream is left at end of archive and reads no bytes.
        if (path != null && !FileType.XMC.matchesFile(path)) {
          stream = new BufferedInputStream(Files.newInputStream(path));
          LenientInputStream lenientInput = new LenientInputStream(stream);
          ZipInputStream zip = new ZipInputStream(lenientInput);
          ZipEntry entry;
          while ((entry = zip.getNextEntry()) != null) {
            String entryName = entry.getName();

            if (entryName.equals(structureFile)) {
              stream = zip;
              break;
            }
          }
        } else {
          Path structureLoc = Paths.get(structureFile);
          // Relative structure files resolve against the folder of the .xmc file; with a null path
          // they stay relative and are never read.
          if (path != null && !structureLoc.isAbsolute()) {
            Preconditions.checkArgument(path != null);
            structureLoc = path.getParent().resolve(structureLoc);
          }

          if (!Files.exists(structureLoc)) {
            Log.logObject("WARNING: error loading structure file because it doesn't exist: \n   "
                + structureLoc);
          } else if (structureLoc.isAbsolute()) {
            stream = new BufferedInputStream(Files.newInputStream(structureLoc));
          }
        }

        if (stream != null) {
          ByteArrayOutputStream structure = new ByteArrayOutputStream();
          FileUtils.copy(stream, structure, 2048);

          stream.close();
          structure.close();

          if (isSVG) {
            // SVG is returned as UTF-8 text, other formats as raw bytes.
            result = structure.toString(StandardCharsets.UTF_8.name());
          } else {
            result = structure.toByteArray();
          }
        }
      } catch (IOException ex) {
        result = null;
        Log.logObjectWithThrowable("WARNING: error encountered reading structure: ", ex);
      }
    }

    return result == null ? "" : result;
  }

  /**
   * Returns the sorted copy of all loaded metacompounds. Since this is a copy and will return
   * immutable, safe to use elsewhere without having to worry. Thread safe and paths are not copied.
   */
  public static final synchronized SortedSet<MetaCompound> getAll() {
    // Sorted by compareWith, so id order.
    return ImmutableSortedSet.copyOf(byId.values());
  }

  /**
   * On a BG thread, will load the user metacompounds so that we can work with it. It does it in
   * a single method so that we can take advantage of cancel checking on the load routines.
   */
  static final void loadUserMetaCompounds(CancelCheck cancelCheck) {
    FxThread.assertThread(false);

    //location of the user metacompounds from the preferences.
    Path path = Paths.get(Prefs.getString("platform.refcards.override.location"));
    Map<MetaCompound, Path> temp = loadFromPath(path, cancelCheck);

    //If null, then an error with loading, so continue without user metacompounds.
    if (temp == null) {
      Log.logObject("WARNING: couldn't load user metacompounds from: " + path);
      temp = new HashMap<>();
    }

    //Merge with the application metacompounds and notify of the changes.
    updateMetaCompounds(temp);
  }

  public static final void addListener(MetaCompoundListener listener) {
    listeners.addWildcard(listener);
  }

  public static final void removeListener(MetaCompoundListener listener) {
    listeners.removeListener(listener);
  }

  /**
   * Method to determine what changed and put it all together.
   * 
   * @param newCompounds user metacompounds with the paths they were loaded from
   */
  private static final void updateMetaCompounds(Map<MetaCompound, Path> newCompounds) {
    Preconditions.checkNotNull(newCompounds);
    Set<Long> oldIds;
    Set<MetaCompound> oldCompounds;
    // The whole rebuild happens under the lock so getById never sees a half-filled map.
    synchronized (MetaCompoundManager.class) {
      oldIds = new HashSet<>(byId.keySet());
      oldCompounds = new HashSet<>(byId.values());

      byId.clear();
      paths.clear();

      //add the application metacompounds first
      for (MetaCompound compound : metaCompounds) {
        byId.put(compound.getId(), compound);
        paths.put(compound.getId(), AppPaths.getMetaCompoundsDir());
      }

      //override any app compounds
      for (MetaCompound compound : newCompounds.keySet()) {
        // A user compound with the same id replaces the application one and points at the user
        // file.
        byId.put(compound.getId(), compound);
        paths.put(compound.getId(), newCompounds.get(compound));
      }
    }

    //Now that we've reloaded it, gather the changes and notify.
    Set<MetaCompound> addCompounds = new HashSet<>();
    Set<MetaCompound> updatedCompounds = new HashSet<>();
    Set<MetaCompound> removedCompounds = new HashSet<>();
    // Read after leaving the lock; a concurrent clear or update could change it during diffing.
    Set<Long> newIds = byId.keySet();
    Set<MetaCompound> newCompoundSet = new HashSet<>(byId.values());
    addCompounds.addAll(Sets.difference(newCompoundSet, oldCompounds));
    // Removed means the id vanished; a compound replaced under the same id counts as updated, not
    // removed.
    removedCompounds.addAll(Sets.filter(Sets.difference(oldCompounds, newCompoundSet), m -> {
      return !newIds.contains(m.getId());
    }));
    updatedCompounds.addAll(Sets.filter(addCompounds, m -> oldIds.contains(m.getId())));
    // Updated compounds have ids seen before; whatever is left in added has a new id.
    addCompounds.removeAll(updatedCompounds); //must do this after creating updated list
    if (!addCompounds.isEmpty() || !updatedCompounds.isEmpty() || !removedCompounds.isEmpty()) {
      notifyListeners(addCompounds, updatedCompounds, removedCompounds);
    }
  }

  private static final void notifyListeners(Set<MetaCompound> addCompounds,
      Set<MetaCompound> updatedCompounds, Set<MetaCompound> removedCompounds) {
    // Null sets become empty sets, so listeners never get null.
    listeners.fireAll(l -> {
      l.metaCompoundsChanged(addCompounds == null ? Collections.emptySet() : addCompounds,
          updatedCompounds == null ? Collections.emptySet() : updatedCompounds,
          removedCompounds == null ? Collections.emptySet() : removedCompounds);
    });
  }


}
