package bratenia.utils.extension;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.text.Font;

/**
 * File and file name helpers. Extensions are written with their leading dot (".cnx"); a file name "changes
 * extension" by losing one of the given old extensions (if it has one) and gaining the new one (if it lacks it).
 */
public final class FileUtils
{
    /** The line separator of this platform. */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /** The line break written into the application's own text files. */
    public static final String NEWLINE = "\n";

    /** What each "\n" becomes in text saved for the user: the line separator of this platform. */
    public static final String NEWLINE_REPLACEMENT = LINE_SEPARATOR;

    /**
     * The ellipsis is counted in the measured width of every shortened text.
     */
    private static final String ELLIPSIS = "...";

    /** Characters that are not allowed in file names on one of the supported platforms. */
    private static final String UNSAFE_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    /** Files and folders that the file lists leave out. */
    private static final Set<String> IGNORED_NAMES = Set.of(".DS_Store", "Thumbs.db", "desktop.ini", "__MACOSX",
                                                            "$RECYCLE.BIN", "System Volume Information");

    /**
     * The number of characters readFile reads at a time.
     */
    private static final int COPY_BUFFER = 8192;

    private FileUtils()
    {
    }

    // ----------------------------------------------------------------------------------------------
    // names and extensions
    // ----------------------------------------------------------------------------------------------

    /**
     * @return the extension of the name, with its dot, or "" if it has none
     */
    public static String getExtension(final String name)
    {
        final int dot = name.lastIndexOf('.');
        final int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        // Only a dot after the last separator starts an extension. "a.tar.gz" gives ".gz",
        // "dir.v2/file" gives "", ".bashrc" gives ".bashrc" and "name." gives ".".
        return (dot > sep && dot >= 0) ? name.substring(dot) : "";
    }

    public static String getExtension(final Path path)
    {
        final Path name = path.getFileName();
        // A root has no file name and so no extension.
        return name == null ? "" : getExtension(name.toString());
    }

    /**
     * @return true if the name ends with the extension, in any case
     */
    public static boolean hasExtension(final String name, final String extension)
    {
        // The test is a plain suffix match, so "x.tar.gz" has both ".gz" and ".tar.gz".
        // Locale.ROOT keeps case folding independent of the default locale.
        return name != null && extension != null
               && name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean hasExtension(final Path path, final String extension)
    {
        final Path name = path.getFileName();
        return name != null && hasExtension(name.toString(), extension);
    }

    public static boolean matchesExtension(final Path path, final String extension)
    {
        return hasExtension(path, extension);
    }

    /**
     * @return the extension of a (zip entry) name in lower case, for comparing with a file type's extension
     */
    public static String normalizeName(final String name)
    {
        // Only the extension is returned, not the whole name.
        return getExtension(name).toLowerCase(Locale.ROOT);
    }

    /**
     * Drops the first of the old extensions that the name ends with, then adds the new extension if it is not blank
     * and the name does not already end with it. An extension given without its dot ("png", an image format's name)
     * is taken with it.
     */
    public static String changeExtension(final String name, final String newExtension, final String... oldExtensions)
    {
        String result = name;
        if (oldExtensions != null)
        {
            for (final String given : oldExtensions)
            {
                final String old = withDot(given);
                // The blank test is on the given value, because withDot turns "" into ".", which
                // would match any name ending in a dot.
                if (!StringUtils2.isBlank(given) && hasExtension(result, old))
                {
                    result = result.substring(0, result.length() - old.length());
                    // Only the first matching old extension is removed: with (".gz", ".tar.gz"),
                    // "a.tar.gz" becomes "a.tar".
                    break;
                }
            }
        }
        // changeExtension("scan.fid", ".cnx", ".fid") gives "scan.cnx", while "photo.PNG" with
        // "png" stays unchanged because the case is ignored.
        if (!StringUtils2.isBlank(newExtension) && !hasExtension(result, withDot(newExtension)))
        {
            result = result + withDot(newExtension);
        }
        return result;
    }

    private static String withDot(final String extension)
    {
        // null is passed through unchanged.
        return extension == null || extension.startsWith(".") ? extension : "." + extension;
    }

    /**
     * Changes the extension of the path's file name; see {@link #changeExtension(String, String, String...)}.
     */
    public static Path changeExtension(final Path path, final String newExtension, final String... oldExtensions)
    {
        final Path name = path.getFileName();
        if (name == null)
        {
            return path;
        }
        // resolveSibling keeps the folder, so only the last name changes.
        return path.resolveSibling(changeExtension(name.toString(), newExtension, oldExtensions));
    }

    public static Path replaceExtension(final Path path, final String newExtension, final String... oldExtensions)
    {
        return changeExtension(path, newExtension, oldExtensions);
    }

    public static String replaceExtension(final String name, final String newExtension, final String... oldExtensions)
    {
        return changeExtension(name, newExtension, oldExtensions);
    }

    public static String replaceFileNameExtension(final String name, final String newExtension, final String... oldExtensions)
    {
        return changeExtension(name, newExtension, oldExtensions);
    }

    public static Path ensureExtension(final Path path, final String extension, final String... otherExtensions)
    {
        return changeExtension(path, extension, otherExtensions);
    }

    public static String ensureExtension(final String name, final String extension, final String... otherExtensions)
    {
        return changeExtension(name, extension, otherExtensions);
    }

    public static Path withExtension(final Path path, final String extension, final String... otherExtensions)
    {
        return changeExtension(path, extension, otherExtensions);
    }

    public static String withExtension(final String name, final String extension, final String... otherExtensions)
    {
        return changeExtension(name, extension, otherExtensions);
    }

    public static Path withExtensions(final Path path, final String extension, final String... otherExtensions)
    {
        return changeExtension(path, extension, otherExtensions);
    }

    public static Path appendExtension(final Path path, final String extension)
    {
        // With no old extensions, nothing is removed: "a.txt" with ".csv" becomes "a.txt.csv".
        return changeExtension(path, extension);
    }

    public static String appendExtension(final String name, final String extension)
    {
        return changeExtension(name, extension);
    }

    /**
     * @return the sibling of the path whose name has the old extension replaced by the new one, e.g. the ".cnx"
     *         file that belongs to a ".fid" folder
     */
    public static Path findFile(final Path path, final String newExtension, final String... oldExtensions)
    {
        return changeExtension(path, newExtension, oldExtensions);
    }

    /**
     * @return the path with the old extension dropped and the new one added
     */
    public static Path resolve(final Path path, final String newExtension, final String... oldExtensions)
    {
        return changeExtension(path, newExtension, oldExtensions);
    }

    /**
     * @return the name without its extension
     */
    public static String removeExtension(final String name)
    {
        // A name that is only an extension, such as ".bashrc", becomes "".
        return name.substring(0, name.length() - getExtension(name).length());
    }

    public static Path removeExtension(final Path path)
    {
        final Path name = path.getFileName();
        return name == null ? path : path.resolveSibling(removeExtension(name.toString()));
    }

    /**
     * @return the last name of the path, or the path itself if it has no names (a root)
     */
    public static Path getFileName(final Path path)
    {
        final Path name = path.getFileName();
        return name == null ? path : name;
    }

    public static Path leafName(final Path path)
    {
        return getFileName(path);
    }

    public static Path getSimpleName(final Path path)
    {
        return getFileName(path);
    }

    public static String fileNameOf(final Path path)
    {
        return getFileName(path).toString();
    }

    public static String baseName(final Path path)
    {
        return fileNameOf(path);
    }

    public static String displayName(final Path path)
    {
        return path == null ? "" : fileNameOf(path);
    }

    /**
     * @return the parent of the path, or the empty path if it has none
     */
    public static Path parentOf(final Path path)
    {
        final Path parent = path.getParent();
        // The empty path resolves against the working folder.
        return parent == null ? Paths.get("") : parent;
    }

    /**
     * @return the absolute, normalized form of the path
     */
    public static Path absolutePath(final Path path)
    {
        return path.toAbsolutePath().normalize();
    }

    public static Path toAbsolute(final Path path)
    {
        return absolutePath(path);
    }

    public static Path toDisplayPath(final Path path)
    {
        return absolutePath(path);
    }

    public static Path normalizePath(final Path path)
    {
        return path.normalize();
    }

    public static Path toPath(final File file)
    {
        return file.toPath();
    }

    public static Path toPath(final String name)
    {
        return Paths.get(name);
    }

    /**
     * @return the path relative to the working folder, or the absolute path if it lies elsewhere
     */
    public static Path toRelativePath(final Path path)
    {
        return relativePath(path, Paths.get(""), null);
    }

    /** @return the path's file name, which a caller resolves under a folder of its own */
    public static Path toRelative(final Path path)
    {
        // A root has no file name, so this gives null for it.
        return path.getFileName();
    }

    /**
     * @param base the folder to relate the file to; null to use the fallback
     * @param fallback the name to use if the file does not lie under the base; null for the file's absolute path
     */
    public static Path relativePath(final Path file, final Path base, final String fallback)
    {
        final Path absolute = absolutePath(file);
        if (base != null)
        {
            final Path absoluteBase = absolutePath(base);
            // startsWith compares whole name elements, so "/data/ab" does not lie under "/data/a".
            if (absolute.startsWith(absoluteBase))
            {
                return absoluteBase.relativize(absolute);
            }
        }
        // A fallback replaces the whole path, not just its folder.
        return fallback == null ? absolute : Paths.get(fallback);
    }

    /**
     * @return the deepest folder that holds all the paths, or null if there is none (no paths, or different roots)
     */
    public static Path commonParent(final Collection<Path> paths)
    {
        Path common = null;
        boolean first = true;
        for (final Path p : paths)
        {
            final Path parent = absolutePath(p).getParent();
            if (first)
            {
                common = parent;
                first = false;
            }
            // Climbs until the common folder holds this path's parent: "/a/b/x.txt" then
            // "/a/c/y.txt" gives "/a/b", then "/a". A path with no parent drives the result to
            // null, and so does an empty collection.
            while (common != null && (parent == null || !parent.startsWith(common)))
            {
                common = common.getParent();
            }
        }
        return common;
    }

    public static Path findCommonParent(final Collection<Path> paths)
    {
        return commonParent(paths);
    }

    public static boolean hasCommonRoot(final Collection<Path> paths)
    {
        return commonParent(paths) != null;
    }

    /**
     * @return true if no two of the paths have the same file name
     */
    public static boolean hasUniqueFileNames(final Collection<Path> paths)
    {
        final Set<String> names = new HashSet<>();
        for (final Path p : paths)
        {
            // Names compare as exact strings, so "A.txt" and "a.txt" count as different.
            if (!names.add(fileNameOf(p)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the name with every character that is unsafe in a file name replaced
     */
    public static String sanitize(final String name, final char replacement)
    {
        // Trimming comes after the replacement: "a:b?.txt" with '_' gives "a_b_.txt", and
        // surrounding spaces are removed.
        return name.replaceAll(UNSAFE_CHARS, Character.toString(replacement)).trim();
    }

    public static String sanitizeName(final String name, final char replacement)
    {
        return sanitize(name, replacement);
    }

    public static String toSafeName(final String name, final char replacement)
    {
        return sanitize(name, replacement);
    }

    public static String toSafeFileName(final String name, final char replacement)
    {
        return sanitize(name, replacement);
    }

    public static String replaceChar(final String name, final char replacement)
    {
        return sanitize(name, replacement);
    }

    public static String replaceChars(final String name, final char replacement)
    {
        return sanitize(name, replacement);
    }

    /**
     * @return the name, or if it is taken, the name with " (2)", " (3)"... before its extension; the name returned
     *         is not added to the used names
     */
    public static String uniqueName(final String name, final Collection<String> usedNames)
    {
        String candidate = name;
        final String extension = getExtension(name);
        final String stem = removeExtension(name);
        // Numbering starts at 2. With "report.pdf" and "report (2).pdf" taken, the result is
        // "report (3).pdf". A null collection means no name is taken.
        for (int n = 2; usedNames != null && usedNames.contains(candidate); n++)
        {
            candidate = stem + " (" + n + ")" + extension;
        }
        return candidate;
    }

    /**
     * The same as {@link #uniqueName(String, Collection)}; the used names are only read (PackFiles passes a
     * read-only live view and records the name itself).
     */
    public static String makeUnique(final String name, final Collection<String> usedNames)
    {
        return uniqueName(name, usedNames);
    }

    /**
     * @return a safe file name made of the name and the extension that is none of the given names
     */
    public static String makeUniqueName(final String name, final String extension, final String... usedNames)
    {
        final List<String> used = new ArrayList<>();
        if (usedNames != null)
        {
            // List.of rejects null elements, so usedNames must not contain null.
            used.addAll(List.of(usedNames));
        }
        // Sanitizing comes before adding the extension, so its dot survives, and uniqueness is
        // checked on the final name.
        return uniqueName(changeExtension(sanitize(name, '_'), extension), used);
    }

    /**
     * @return the path, or if something exists there, the first sibling with " (2)", " (3)"... in its name that
     *         does not exist
     */
    public static Path uniquePath(final Path path)
    {
        final Set<String> taken = new HashSet<>();
        Path candidate = path;
        // The existence test and the later use of the path are separate steps.
        while (Files.exists(candidate))
        {
            taken.add(fileNameOf(candidate));
            // Each existing candidate joins the taken names, so uniqueName moves on to the next
            // number, always starting from the original name: with "a.txt" and "a (2).txt"
            // present, the result is "a (3).txt".
            candidate = path.resolveSibling(uniqueName(fileNameOf(path), taken));
        }
        return candidate;
    }

    /**
     * Shortens the text in its middle, with "...", until it fits the width in the given font.
     */
    public static String abbreviate(final String text, final double width, final Font font)
    {
        if (StringUtils2.measureWidth(text, font) <= width)
        {
            return text;
        }
        int keep = text.length() - 1;
        String candidate = ELLIPSIS;
        while (keep > 0)
        {
            final int head = keep / 2;
            // keep counts the original characters kept, with the extra one of an odd count going
            // to the tail. From "abcdefgh" with keep 5, the candidate is "ab...fgh".
            candidate = text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (keep - head));
            if (StringUtils2.measureWidth(candidate, font) <= width)
            {
                break;
            }
            keep--;
        }
        // If no candidate fits, the last one tried is returned: "..." and the final character, or
        // "..." alone for a one-character text.
        return candidate;
    }

    /**
     * Shortens the text at its end, with "...", until it fits the width in the given font.
     */
    public static String truncateToWidth(final String text, final double width, final Font font)
    {
        if (StringUtils2.measureWidth(text, font) <= width)
        {
            return text;
        }
        int keep = text.length() - 1;
        while (keep > 0 && StringUtils2.measureWidth(text.substring(0, keep) + ELLIPSIS, font) > width)
        {
            keep--;
        }
        // When nothing fits, keep reaches 0 and only "..." is returned.
        return text.substring(0, keep) + ELLIPSIS;
    }

    // ----------------------------------------------------------------------------------------------
    // file tests
    // ----------------------------------------------------------------------------------------------

    public static boolean exists(final Path path)
    {
        return path != null && Files.exists(path);
    }

    public static boolean isReadableFile(final Path path)
    {
        return path != null && Files.isRegularFile(path) && Files.isReadable(path);
    }

    public static boolean isSymlink(final Path path)
    {
        return Files.isSymbolicLink(path);
    }

    /**
     * @return true for a hidden file, or one whose name starts with a dot
     */
    public static boolean isHidden(final Path path)
    {
        final Path name = path.getFileName();
        // A name starting with a dot counts as hidden on every platform, not only where the file
        // system says so.
        if (name != null && name.toString().startsWith("."))
        {
            return true;
        }
        try
        {
            return Files.isHidden(path);
        }
        catch (final IOException ex)
        {
            // A file whose hidden state cannot be read is treated as visible.
            return false;
        }
    }

    /**
     * @return true for files and folders that the file lists leave out: hidden ones and the operating systems'
     *         own bookkeeping files
     */
    public static boolean isIgnored(final Path path)
    {
        final Path name = path.getFileName();
        // A root has no name and is never ignored.
        return name != null && (IGNORED_NAMES.contains(name.toString()) || isHidden(path));
    }

    // ----------------------------------------------------------------------------------------------
    // confirmation before writing
    // ----------------------------------------------------------------------------------------------

    /**
     * Asks the user whether an existing file may be overwritten.
     *
     * @return true if the file does not exist or the user agreed to overwrite it
     */
    public static boolean confirmOverwrite(final Path path, final ManagedStage owner)
    {
        if (!Files.exists(path))
        {
            return true;
        }
        final String answer = MessageDialog.askQuestion(owner,
                                                        CommonMessages.printf(CommonMessages.fileutilsOverwriteText$, displayName(path)),
                                                        CommonMessages.fileutilsOverwriteTitle$, true);
        // Any answer other than the yes button, including a closed dialog, refuses. Calling equals
        // on the constant keeps a null answer from throwing.
        return MessageDialog.yesButtonName.equals(answer);
    }

    public static boolean confirmWrite(final Path path, final ManagedStage owner)
    {
        return confirmOverwrite(path, owner);
    }

    /**
     * @return true if the file can be written (its folder exists and is writable, and the file itself is writable
     *         if it exists) and the user agreed to overwrite an existing one
     */
    public static boolean confirmWritable(final Path path, final ManagedStage owner)
    {
        // Making the path absolute first gives a bare name such as "x.txt" the working folder as
        // its parent, instead of null.
        final Path parent = absolutePath(path).getParent();
        final boolean writable = parent != null && Files.isDirectory(parent) && Files.isWritable(parent)
                                 && (!Files.exists(path) || Files.isWritable(path));
        // The dialog is only shown once the file is known to be writable.
        return writable && confirmOverwrite(path, owner);
    }

    public static boolean isValidTarget(final Path path, final ManagedStage owner)
    {
        return confirmWritable(path, owner);
    }

    // ----------------------------------------------------------------------------------------------
    // listing
    // ----------------------------------------------------------------------------------------------

    /**
     * Collects the files that the matcher accepts, under the given roots down to the given depth; folders are
     * walked, not collected. Ignored files are skipped, and the walk stops early when the cancel check is cancelled.
     *
     * @param cancel may be null
     * @param progress may be null; told the share of roots walked
     */
    public static SortedSet<Path> findFiles(final Collection<Path> roots, final PathMatcher matcher, final int maxDepth,
                                            final CancelCheck cancel, final ProgressListener progress)
    {
        final CancelCheck usedCancel = cancel == null ? CancelCheck.NEVER : cancel;
        // A TreeSet keeps the result sorted and collects a file only once when roots overlap.
        final SortedSet<Path> found = new TreeSet<>();
        int walked = 0;
        for (final Path root : roots)
        {
            if (usedCancel.isCancelled())
            {
                break;
            }
            try
            {
                // Without FOLLOW_LINKS, a link to a folder is passed to visitFile and not walked.
                // Folders at maxDepth are also passed to visitFile, which is why it checks
                // isDirectory.
                Files.walkFileTree(root, Set.of(), maxDepth, new SimpleFileVisitor<Path>()
                {
                    @Override
                    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                    {
                        if (usedCancel.isCancelled())
                        {
                            return FileVisitResult.TERMINATE;
                        }
                        // The root is walked even if it is hidden itself; only folders below it
                        // can be skipped.
                        if (!dir.equals(root) && isIgnored(dir))
                        {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                    {
                        if (!attrs.isDirectory() && !isIgnored(file) && matcher.matches(file))
                        {
                            found.add(file);
                        }
                        // Cancellation is checked after every file, not only at folders.
                        return usedCancel.isCancelled() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(final Path file, final IOException exc)
                    {
                        // An unreadable entry is skipped so the walk goes on with its siblings.
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            catch (final IOException ex)
            {
                // A root that cannot be walked is logged, and the next root is still tried.
                Log.logObject("Unable to list " + root + ": " + ex.getMessage());
            }
            walked++;
            if (progress != null)
            {
                // Progress counts roots, not files: after 2 of 4 roots, it reads 0.5.
                progress.setProgress(walked / (double) roots.size());
            }
        }
        return found;
    }

    public static SortedSet<Path> collectFiles(final Collection<Path> roots, final PathMatcher matcher, final int maxDepth,
                                               final CancelCheck cancel, final ProgressListener progress)
    {
        return findFiles(roots, matcher, maxDepth, cancel, progress);
    }

    public static SortedSet<Path> collectMatching(final Collection<Path> roots, final PathMatcher matcher, final int maxDepth,
                                                  final CancelCheck cancel, final ProgressListener progress)
    {
        return findFiles(roots, matcher, maxDepth, cancel, progress);
    }

    public static SortedSet<Path> listFiles(final Collection<Path> roots, final PathMatcher matcher, final int maxDepth,
                                            final CancelCheck cancel, final ProgressListener progress)
    {
        return findFiles(roots, matcher, maxDepth, cancel, progress);
    }

    public static SortedSet<Path> listSorted(final Collection<Path> roots, final PathMatcher matcher, final int maxDepth,
                                             final CancelCheck cancel, final ProgressListener progress)
    {
        return findFiles(roots, matcher, maxDepth, cancel, progress);
    }

    /**
     * @return the entries of the folder that are not ignored, sorted; empty if it is no folder or cannot be read
     */
    public static List<Path> listFiles(final Path dir)
    {
        final List<Path> entries = new ArrayList<>();
        if (Files.isDirectory(dir))
        {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir))
            {
                for (final Path entry : stream)
                {
                    if (!isIgnored(entry))
                    {
                        entries.add(entry);
                    }
                }
            }
            catch (final IOException ex)
            {
                Log.logObject("Unable to list " + dir + ": " + ex.getMessage());
            }
        }
        // The list is sorted even when reading stopped part way through.
        entries.sort(Comparator.naturalOrder());
        return entries;
    }

    /**
     * @return the files dropped with the drag event, as paths; empty if it carries none
     */
    public static List<Path> getDroppedPaths(final DragEvent event)
    {
        final List<Path> paths = new ArrayList<>();
        final Dragboard board = event.getDragboard();
        if (board != null && board.hasFiles())
        {
            for (final File file : board.getFiles())
            {
                paths.add(file.toPath());
            }
        }
        return paths;
    }

    // ----------------------------------------------------------------------------------------------
    // places
    // ----------------------------------------------------------------------------------------------

    /**
     * @return the application's own folder under the system's temporary folder
     * @param create whether to create it if it does not exist
     */
    public static Path getTempDirectory(final boolean create) throws IOException
    {
        // The user name in the folder name gives each user of a shared temporary folder a folder
        // of their own.
        final Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "bratenia-" + System.getProperty("user.name"));
        if (create)
        {
            Files.createDirectories(dir);
        }
        return dir;
    }

    /**
     * @return a new empty file in the application's temporary folder, deleted when the program ends
     */
    public static Path createTempFile(final String prefix) throws IOException
    {
        final Path file = Files.createTempFile(getTempDirectory(true), prefix, ".tmp");
        // The file is deleted only when the virtual machine exits normally.
        file.toFile().deleteOnExit();
        return file;
    }

    /**
     * @return a new empty folder in the application's temporary folder
     */
    public static Path createTempDirectory(final String prefix) throws IOException
    {
        // Unlike createTempFile, nothing schedules this folder for deletion.
        return Files.createTempDirectory(getTempDirectory(true), prefix);
    }

    public static Path createTempPath(final String prefix) throws IOException
    {
        return createTempFile(prefix);
    }

    /**
     * @return the path of a file with the given name in the user's documents folder, where saved logs go by default
     */
    public static Path logFilePath(final String fileName)
    {
        return AppPaths.getUserDocumentsDir().resolve(fileName);
    }


    // ----------------------------------------------------------------------------------------------
    // reading, writing and copying
    // ----------------------------------------------------------------------------------------------

    private static Charset orUtf8(final Charset charset)
    {
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public static BufferedReader openReader(final Path path, final Charset charset) throws IOException
    {
        return Files.newBufferedReader(path, orUtf8(charset));
    }

    public static BufferedReader newBufferedReader(final Path path, final Charset charset) throws IOException
    {
        return openReader(path, charset);
    }

    /**
     * @return the text of the file, at most maxChars characters of it
     */
    public static String readFile(final Path path, final Charset charset, final int maxChars) throws IOException
    {
        try (Reader reader = openReader(path, charset))
        {
            final StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[COPY_BUFFER];
            int n;
            // Each read asks only for what is still allowed, so the text never exceeds maxChars.
            // With maxChars 10000, the reads ask for 8192 and then 1808 characters. A maxChars of
            // zero or less reads nothing.
            while (sb.length() < maxChars && (n = reader.read(buffer, 0, Math.min(buffer.length, maxChars - sb.length()))) > 0)
            {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        }
    }

    /**
     * @return the text of the file
     * @throws IOException if the file is longer than maxBytes bytes, or cannot be read
     */
    public static String readString(final Path path, final Charset charset, final long maxBytes) throws IOException
    {
        // The size is checked before reading, so an oversized file is never loaded into memory.
        final long size = Files.size(path);
        if (size > maxBytes)
        {
            throw new IOException("File too large (" + size + " bytes): " + path);
        }
        return new String(Files.readAllBytes(path), orUtf8(charset));
    }

    /**
     * Writes the text to the file, replacing what it held; a null charset writes UTF-8.
     */
    public static void writeFile(final Path path, final Charset charset, final String text) throws IOException
    {
        // The file is created or truncated; line breaks in the text are written as they are.
        Files.write(path, text.getBytes(orUtf8(charset)));
    }

    public static void writeString(final Path path, final Charset charset, final String text) throws IOException
    {
        writeFile(path, charset, text);
    }

    public static void write(final Path path, final Charset charset, final String text) throws IOException
    {
        writeFile(path, charset, text);
    }

    /**
     * Copies everything the input gives to the output; neither is closed.
     */
    public static long copy(final InputStream in, final OutputStream out, final int bufferSize) throws IOException
    {
        final byte[] buffer = new byte[bufferSize];
        long total = 0;
        int n;
        // read returns -1 only at the end of the stream. The total is a long, so streams longer
        // than 2 GB are counted correctly.
        while ((n = in.read(buffer)) >= 0)
        {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static long copyStream(final InputStream in, final OutputStream out, final int bufferSize) throws IOException
    {
        return copy(in, out, bufferSize);
    }

    /**
     * Copies everything the reader gives to the writer; neither is closed.
     */
    public static long copy(final Reader in, final Writer out, final int bufferSize) throws IOException
    {
        final char[] buffer = new char[bufferSize];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) >= 0)
        {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies a folder with everything in it (or a single file) to the target, replacing existing files.
     *
     * @return true if everything was copied
     */
    public static boolean copyTree(final Path source, final Path target)
    {
        // Files.walk gives each folder before its contents, so a folder is created before its
        // files are copied into it.
        try (Stream<Path> walk = Files.walk(source))
        {
            final Iterator<Path> it = walk.iterator();
            while (it.hasNext())
            {
                final Path from = it.next();
                // Resolving the relative name as a string lets the source and target belong to
                // different file systems, such as a zip file and the default one.
                final Path to = target.resolve(source.relativize(from).toString());
                if (Files.isDirectory(from))
                {
                    Files.createDirectories(to);
                }
                else
                {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The first failure stops the copy, and whatever was already copied stays.
            return true;
        }
        catch (final IOException ex)
        {
            Log.logObjectWithThrowable("Unable to copy " + source + " to " + target, ex);
            return false;
        }
    }

    // ----------------------------------------------------------------------------------------------
    // deleting
    // ----------------------------------------------------------------------------------------------

    /**
     * Deletes the file, or the folder with everything in it.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteRecursively(final Path path)
    {
        // NOFOLLOW_LINKS lets a link whose target is gone still count as present, so it gets
        // deleted.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
        {
            return true;
        }
        // Files.walk does not follow links, so only links themselves are deleted, never what they
        // point to.
        try (Stream<Path> walk = Files.walk(path))
        {
            final List<Path> all = new ArrayList<>();
            walk.forEach(all::add);
            // Reverse order puts every entry before its parent ("/a/b" before "/a"), so folders
            // are empty when their turn comes.
            all.sort(Comparator.reverseOrder());
            for (final Path p : all)
            {
                // Entries that vanished during the walk do not count as failures.
                Files.deleteIfExists(p);
            }
            return true;
        }
        catch (final IOException ex)
        {
            Log.logObject("Unable to delete " + path + ": " + ex.getMessage());
            return false;
        }
    }

    public static boolean deleteTree(final Path path)
    {
        return deleteRecursively(path);
    }

    public static boolean deleteDirectory(final Path path)
    {
        return deleteRecursively(path);
    }

    /**
     * Deletes the file (or empty folder) if it exists.
     *
     * @return true if nothing is left at the path
     */
    public static boolean delete(final Path path)
    {
        try
        {
            // A folder that is not empty fails here and gives false.
            Files.deleteIfExists(path);
            return true;
        }
        catch (final IOException ex)
        {
            Log.logObject("Unable to delete " + path + ": " + ex.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(final Path path)
    {
        return delete(path);
    }

    public static boolean deleteIfExists(final Path path)
    {
        return delete(path);
    }

    public static boolean deleteQuietly(final Path path)
    {
        return delete(path);
    }
}
