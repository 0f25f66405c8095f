package bratenia.ccma.filechooser;

import static bratenia.ccma.core.CommonMessages.*;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

import bratenia.utils.OperatingSystem;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * Builds and shows the platform open, save and directory choosers from a location, an optional
 * initial path, a filter list and a title. Each choose method runs its dialog through an
 * FxSupplier, so the chooser is created on the FX thread whatever thread the caller is on.
 */
public final class FileDialog
{
   /**
    * Filters allowing loading of both Bratenia convertible and NMRPipe files
    */
   public static final ExtensionFilter[] nmrFilters = OperatingSystem.isMac()
      ? new ExtensionFilter[]
         {
            createFilter(fileFilterConvertible$, false, new String[] {"fid","phasefile","1r",".jdf",".jdx",".jcm",".dx",".dx1",".mnova"}),
            createFilter(fileFilterNMRPipe$, false, new String[] {".fid",".ft2"})
         }
      : new ExtensionFilter[]
         {
            createFilter(fileFilterConvertible$, false, new String[] {"fid","phasefile","1r",".jdf",".jdx",".jcm",".dx",".dx1",".mnova",".fid",".ft2"})
         };

   /**
    * Filters allowing loading of both Bratenia spectrum and NMRPipe files
    */
   public static final ExtensionFilter[] spectrumFilters = OperatingSystem.isMac()
      ? new ExtensionFilter[]
         {
            createFilter(fileFilterSpectrumData$, false, new String[] {"fid","phasefile","1r",".jdf",".jdx",".jcm",".dx",".dx1",".mnova",FileType.CNX.getExtension()}),
            createFilter(fileFilterNMRPipe$, false, new String[] {".fid",".ft2"})
         }
      : new ExtensionFilter[]
         {
            createFilter(fileFilterSpectrumData$, false, new String[] {"fid","phasefile","1r",".jdf",".jdx",".jcm",".dx",".dx1",".mnova",".fid",".ft2",FileType.CNX.getExtension()})
         };

   public static final ExtensionFilter cnxFilter = createFilter(fileFilterCNX$, FileType.CNX.getExtension());

   public static final ExtensionFilter csvFilter = createFilter(fileFilterCSV$, FileType.CSV.getExtension());

   public static final ExtensionFilter tsvFilter = createFilter(fileFilterTSV$, FileType.TSV.getExtension());

   public static final ExtensionFilter xlsxFilter = createFilter(fileFilterXLSX$, FileType.XLSX.getExtension());

   public static final ExtensionFilter xssFilter = createFilter(fileFilterXSS$, FileType.XSS.getExtension());

   public static final ExtensionFilter cnxLicFilter = createFilter(fileFilterCNXLIC$, FileType.CNXLIC.getExtension());

   public static final ExtensionFilter xmcFilter = createFilter(fileFilterXMC$, FileType.XMC.getExtension());

   public static final ExtensionFilter xcpdFilter = createFilter(fileFilterXCPD$, FileType.XCPD.getExtension());

   public static final ExtensionFilter packFilter = createFilter(fileFilterPACK$, FileType.PACK.getExtension());

   /**
    * Built with no extensions, so it matches every file. It is appended to every chooser after the
    * caller's filters.
    */
   private static final ExtensionFilter allFilter = createFilter(fileFilterAll$);

   final FileLocation location;

   private Path initialPath;

   private String title;

   private ObservableList<ExtensionFilter> filters = FXCollections.observableArrayList();

   private ExtensionFilter selectedFilter;

   /**
    * @param location cannot be {@code null}
    */
   public FileDialog(final FileLocation location)
   {
      // The cast picks the Path constructor, since a bare null would be ambiguous between the
      // String and Path overloads.
      this(location, (Path) null);
   }

   /**
    * The filename is given to the dialog as its initial file name.
    *
    * @param location cannot be {@code null}
    * @param fileName may be {@code null}; may not contain path separators
    * @throws IllegalArgumentException if fileName contains path separators
    */
   public FileDialog(final FileLocation location, final String fileName)
   {
      // Delegating first means location is checked for null before the file name is validated.
      this(location);
      setFileName(fileName);
   }

   public FileDialog(final FileLocation location, final Path initialPath)
   {
      checkNotNull(location);
      this.location = location;
      this.initialPath = initialPath;
   }

   public ObservableList<ExtensionFilter> getFilters()
   {
      return filters;
   }

   public ExtensionFilter getSelectedFilter()
   {
      return selectedFilter;
   }

   public void setSelectedFilter(final ExtensionFilter selectedFilter)
   {
      this.selectedFilter = selectedFilter;
   }

   public void setTitle(final String title)
   {
      this.title = title;
   }

   public void setInitialPath(final Path initialPath)
   {
      this.initialPath = initialPath;
   }

   /**
    * Convenience method to set the initial path from a bare filename.
    * Optionally, pass only the bare filename to setInitialPath.
    * @param fileName may be {@code null}; may not contain path separators
    * @throws IllegalArgumentException if fileName contains path separators
    */
   public void setFileName(final String fileName)
   {
      // The name count check rejects "a/b", which gives two names. An empty string gives one empty
      // name and passes.
      final Path path = fileName == null ? null : Paths.get(fileName);
      checkArgument(path == null || path.getNameCount() == 1,
         "filename cannot contain path separators");
      setInitialPath(path);
   }

   public Path getInitialPath()
   {
      return initialPath;
   }

   public Path chooseDirectory(final Window owner)
   {
      File directory = new FxSupplier<File>()
      {
         @Override
         protected File compute()
         {
            return showDirectoryDialog();
         }

         protected File showDirectoryDialog()
         {
            final DirectoryChooser chooser = new DirectoryChooser();
            // The directory chooser ignores initialPath and always starts from the location's
            // directory.
            chooser.setInitialDirectory(location.getDirectory().toFile());
            chooser.setTitle(title != null ? title : iFileChooserDirTitle$);
            return chooser.showDialog(owner);
         }
      }.evaluate();

      Path path = directory == null ? null : directory.toPath();
      rememberDirectory(path);
      return path;
   }

   public Path chooseOpenFile(final Window owner)
   {
      File file = new FxSupplier<File>()
      {
         @Override
         protected File compute()
         {
            return showOpenDialog();
         }

         protected File showOpenDialog()
         {
            final FileChooser chooser = createChooser();
            if(chooser.getTitle() == null) chooser.setTitle(iFileChooserOpenTitle$);
            final File selection = chooser.showOpenDialog(owner);
            // Records the filter that was active when the dialog closed, even on cancel. A later
            // dialog from this object starts with that filter selected.
            selectedFilter = chooser.getSelectedExtensionFilter();
            return selection;
         }
      }.evaluate();

      Path path = file == null ? null : file.toPath();
      rememberDirectory(path);
      return path;
   }

   public List<Path> chooseOpenFiles(final Window owner)
   {
      List<File> files = new FxSupplier<List<File>>()
      {
         @Override
         protected List<File> compute()
         {
            return showOpenMultipleDialog();
         }

         protected List<File> showOpenMultipleDialog()
         {
            final FileChooser chooser = createChooser();
            if(chooser.getTitle() == null) chooser.setTitle(iFileChooserMultiOpenTitle$);
            final List<File> selection = chooser.showOpenMultipleDialog(owner);
            selectedFilter = chooser.getSelectedExtensionFilter();
            return selection;
         }
      }.evaluate();

      // Stays null on cancel, so callers must tell null (cancelled) apart from an empty list.
      List<Path> paths = null;

      if(files != null)
      {
         paths = Lists.newArrayList(files.stream().map(File::toPath).iterator());
         // Only the first selection's parent is remembered. All the files share one directory in a
         // single chooser.
         rememberDirectory(paths.isEmpty() ? null : paths.get(0));
      }

      return paths;
   }

   public Path chooseSaveFile(final Window owner)
   {
      File file = new FxSupplier<File>()
      {
         @Override
         protected File compute()
         {
            return showSaveDialog();
         }

         protected File showSaveDialog()
         {
            final FileChooser chooser = createChooser();
            // The match-all filter is dropped on Mac when saving. If selectedFilter was that
            // filter, createChooser has already selected it, and it is now no longer in the list.
            if(OperatingSystem.isMac()) chooser.getExtensionFilters().remove(allFilter);
            if(chooser.getTitle() == null) chooser.setTitle(iFileChooserSaveTitle$);
            final File selection = chooser.showSaveDialog(owner);
            selectedFilter = chooser.getSelectedExtensionFilter();
            return selection;
         }
      }.evaluate();

      Path path = file == null ? null : file.toPath();
      rememberDirectory(path);
      return path;
   }

   /**
    * Composes and returns a new FileChooser using the current state of this FileDialog object.
    */
   private final FileChooser createChooser()
   {
      // FileChooser must be built on the FX thread. This fails fast if a caller skips the
      // FxSupplier wrapper.
      FxThread.assertThread(true);
      FileChooser chooser = new FileChooser();

      // A relative initialPath is treated only as a suggested file name placed in the location's
      // directory. Any directory parts it holds are dropped, so "x/y.cnx" yields "y.cnx".
      if(initialPath == null)
      {
         chooser.setInitialDirectory(location.getDirectory().toFile());
      }
      else if(initialPath.isAbsolute())
      {
         // Assumes an absolute initialPath has a parent, meaning it is not a bare root.
         chooser.setInitialDirectory(initialPath.getParent().toFile());
         chooser.setInitialFileName(FileUtils.getFileName(initialPath).toString());
      }
      else
      {
         chooser.setInitialDirectory(location.getDirectory().toFile());
         chooser.setInitialFileName(FileUtils.getFileName(initialPath).toString());
      }

      chooser.setTitle(title);
      chooser.getExtensionFilters().addAll(filters);
      chooser.getExtensionFilters().add(allFilter);

      if(selectedFilter != null) chooser.setSelectedExtensionFilter(selectedFilter);

      return chooser;
   }

   private final void rememberDirectory(final Path path)
   {
      // Stores the chosen path's parent as the next start directory. For chooseDirectory that is
      // the directory above the one picked.
      if(path != null) location.setDirectory(path.getParent());
   }

   /**
    * Adjusts values as needed & creates and returns new extension filter.
    * @see #createFilter(String, boolean, String...)
    * @param fileTypeDescription must not be {@code null}
    * @param extensions may be {@code null} or empty; individual items must not be or
    *                   contain {@code null} or empty string
    */
   public static ExtensionFilter createFilter(final String fileTypeDescription,
      final String... extensions)
   {
      return createFilter(fileTypeDescription, true, extensions);
   }

   /**
    * Adjusts values as needed & creates and returns new extension filter.
    * @param fileTypeDescription must not be {@code null}
    * @param adjustExtensions adjust the extension filter set or not
    * @param extensions may be {@code null} or empty; individual items must not be or
    *                   contain {@code null} or empty string
    * @return a new extension filter
    * @throws NullPointerException  if fileTypeDescription is {@code null}
    * @throws IllegalArgumentException if any of the extensions are {@code null} or empty string
    */
   static ExtensionFilter createFilter(final String fileTypeDescription,
      final boolean adjustExtensions, final String... extensions)
   {
      checkNotNull(fileTypeDescription);
      // The length check is redundant after the first two alternatives; the guard only rejects ""
      // and null items. Items that become empty after trim, such as " ", still pass.
      checkArgument(extensions == null || extensions.length == 0 ||
         extensions.length > 0 && !newArrayList(extensions).contains("") && !newArrayList(extensions).contains(null));

      /*
       * Every extension is lowercased and trimmed. If the caller says adjust extensions (the
       * normal case), a leading decimal point is added where missing, and a bare point becomes
       * the empty string. The normalized list goes into the description; the filter itself gets
       * each extension, prefixed with "*" when it starts with a point.
       */
      final List<String> normalizedExtensions = new LinkedList<>();
      final List<String> filterExtensions = new ArrayList<>();
      if(extensions != null)
      {
         for(String extension : extensions)
         {
            if(extension != null)
            {
               extension = extension.toLowerCase().trim();
               if(adjustExtensions)
               {
                  if(!extension.startsWith("."))
                  {
                     extension = "." + extension;
                  }
                  // An input of "." or " . " normalizes to "". It is kept in the list and later
                  // adds nothing but a space to the description.
                  if(".".equals(extension)) extension = "";
               }
               normalizedExtensions.add(extension);
            }
            // Only extensions that start with a point get a "*" glob. Unadjusted bare names such
            // as "fid" or "1r" are passed as exact file-name patterns. Example: ".JDX" becomes
            // "*.jdx", while "fid" stays "fid".
            filterExtensions.add((extension.startsWith(".") ? "*" : "") + extension);
         }
      }

      final StringBuffer extList = new StringBuffer();
      for(String efe : normalizedExtensions) extList.append(efe + " ");
      final String fileExtensionList = extList.toString().trim();

      // No usable extensions means a match-all filter. Mac uses "*.*" and other systems use "*".
      if(fileExtensionList.isEmpty())
         return new ExtensionFilter(fileTypeDescription,
            new String[] {OperatingSystem.isMac() ? "*.*" : "*"});

      String description = fileTypeDescription;

      // Windows shows patterns in the dialog itself, so the list is appended only elsewhere.
      // Example: "CSV files (.csv) " keeps its trailing space.
      if(!OperatingSystem.isWindows())
      {
         description += " (" + fileExtensionList + ") ";
      }

      return new ExtensionFilter(description, filterExtensions);
   }
}
