package bratenia.ccma.filechooser;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.prefs.Prefs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A FileLocation points, directly or through stored preferences, to a directory in a file system.
 * It does not matter whether the FileLocation is to be used as a save or open location. The actual
 * directory of the location may vary with time, hence a FileLocation does not necessarily contain
 * an immutable reference to it.
 */
public final class FileLocation
{
   /***********************************************************************************************
    *
    * PUBLIC INITIALIZATION
    *
    **********************************************************************************************/

   /**
    * Creates and returns a new default FileLocation, pointing to the user's documents directory.
    *
    * @return a non-{@code null} FileLocation instance
    */
   public static final FileLocation createDefault()
   {
      return fromPath(null);
   }

   /**
    * Creates and returns a new FileLocation from the specified file system path. A directory is used
    * as is, a file is replaced by its parent. If the path is {@code null} or does not exist, the
    * user's documents directory is used.
    *
    * @param path may be {@code null}
    *
    * @return a non-{@code null} FileLocation instance
    */
   public static final FileLocation fromPath(final Path path)
   {
      FileLocation loc = new FileLocation();
      loc.directory = resolveDirectory(path);
      assert loc.directory != null;
      loc.checkInvariants();
      return loc;
   }

   /**
    * Creates and returns a new FileLocation backed by the preference store. The directory is read
    * from and written to the preference under the given key.
    * <p>
    * If the group is specified, then the name must be as well, and not <code>null</code>.
    *
    * @param key preference key of the directory; must not be <code>null</code>
    * @param group may be <code>null</code>; preference key of a flag that, when set, makes the
    *        directory be read from the preference under name instead
    * @param name preference key of the alternative directory
    *
    * @return a non-<code>null</code> FileLocation instance
    */
   public static final FileLocation fromStore(String key, String group, String name)
   {
      // These reads have no result that is used. They touch the preference keys up front, so a bad
      // key shows up at construction time instead of on first use.
      Prefs.getString(key);

      FileLocation loc = new FileLocation();
      loc.key = key;

      // name is only read and stored when group is given. A name passed without a group is
      // ignored.
      if(group != null)
      {
         Prefs.getBoolean(group);
         Prefs.getString(name);

         loc.name = name;
         loc.group = group;
      }

      assert loc.key != null;
      loc.checkInvariants();
      return loc;
   }

   public static final FileLocation createTemporary()
   {
      return fromTemporaryPath(null);
   }

   /**
    * Creates and returns a new FileLocation from the specified temporary file system path. The
    * directory of such a location never changes.
    * <p>
    * A directory is used as is, a file is replaced by its parent. If the path is {@code null} or
    * does not exist, the user's documents directory is used.
    *
    * @param path may be {@code null}
    * @return a non-{@code null} FileLocation instance
    */
   public static final FileLocation fromTemporaryPath(final Path path)
   {
      FileLocation loc = new FileLocation();
      loc.explicitDirectory = resolveDirectory(path);
      loc.checkInvariants();
      return loc;
   }

   private FileLocation()
   { /* use static factory methods to create instances */
   }

   /***********************************************************************************************
    *
    * PRIVATE IMPLEMENTATION
    *
    **********************************************************************************************/

   private void checkInvariants()
   {
      /*
       * Exactly one kind of location applies:
       *
       * 1. explicitDirectory != null => fixed directory, all other values unused
       * 2. directory != null => in-memory directory, all other values unused
       * 3. key != null => directory stored in the preferences; if group is set, name is set too
       */
      if(explicitDirectory != null)
      {
         // All other values are unused in this case
         assert directory == null;
         assert key == null;
         assert group == null;
         assert name == null;
      }
      else if(directory != null)
      {
         assert explicitDirectory == null;
         assert key == null;
         assert group == null;
         assert name == null;
      }
      else if(key != null)
      {
         assert explicitDirectory == null;
         assert directory == null;
         assert group == null || name != null;
      }
   }

   /* in-memory directory */
   private Path directory = null;

   /* preference key of the directory */
   private String key = null;

   /* optional preference key of the flag selecting name over key */
   private String group = null;

   /* optional preference key of the alternative directory */
   private String name = null;

   /**
    * Used by temporary locations; setDirectory never changes it, so the directory stays fixed.
    */
   private Path explicitDirectory = null;

   public synchronized void setDirectory(final Path directory)
   {
      // A missing path or null falls back to the user's documents directory, and a file becomes
      // its parent. The stored value is therefore always an existing directory at the time of the
      // call, or the documents directory.
      final Path rsvd = resolveDirectory(directory);
      if(this.directory != null)
      {
         /****************************************************************************************
          *
          * CASE I: in-memory storage only
          *
          ***************************************************************************************/
         this.directory = resolveDirectory(rsvd);
      }
      else if(key != null)
      {
         /****************************************************************************************
          *
          * CASE II: preference-backed storage
          *
          ***************************************************************************************/
         Prefs.setValue(key, rsvd.toAbsolutePath().toString());
      }
   }

   public synchronized Path getDirectory()
   {
      if(explicitDirectory != null)
      {
         /****************************************************************************************
          *
          * CASE I: explicit directory
          *
          ***************************************************************************************/
         return explicitDirectory;
      }
      else if(directory != null)
      {
         /****************************************************************************************
          *
          * CASE II: intermediate directory
          *
          ***************************************************************************************/
         return directory;
      }
      else if(key != null)
      {
         /****************************************************************************************
          *
          * CASE III: backing store directory
          *
          ***************************************************************************************/
         boolean isNamedGroup = (group != null && Prefs.getBoolean(group));
         // Each read resolves again, so a stored directory that has since been deleted falls back
         // to the documents directory.
         Path directory = (isNamedGroup == true ? resolveDirectory(Paths.get(Prefs.getString(name)))
            : resolveDirectory(Paths.get(Prefs.getString(key))));
         return directory;
      }
      else
         throw new IllegalStateException();
   }

   private static Path resolveDirectory(final Path path)
   {
      Path directory = null;

      if(path != null)
      {
         final Path abspath = path.toAbsolutePath();
         if(Files.exists(abspath))
         {
            directory = Files.isRegularFile(abspath) ? abspath.getParent() : abspath;
         }
      }

      if(directory == null) directory = AppPaths.getUserDocumentsDir();
      assert directory != null;
      return directory;
   }
}
