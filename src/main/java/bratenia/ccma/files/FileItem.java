package bratenia.ccma.files;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * An item of the files pane: a file, and the folder the pane showed when the item was made.
 * Items are equal when their files are, and sort in the natural order of their files.
 */
final class FileItem implements Comparable<FileItem>
{
    /**
     * Equality, hashing and ordering use only this path, so the same file listed under two folders
     * counts as one item.
     */
    private final Path path;
    private final Path folder;

    /**
     * @param path the file
     * @param folder the folder shown in the pane, may be null
     */
    FileItem(Path path, Path folder)
    {
        this.path = Preconditions.checkNotNull(path);
        this.folder = folder;
    }

    Path getPath()
    {
        return path;
    }

    Path getFolder()
    {
        return folder;
    }

    /**
     * @return whether the item is a folder
     */
    boolean isFolder()
    {
        return Files.isDirectory(path);
    }

    /**
     * @return the item's path relative to the folder when it lies inside it, else its file name
     */
    Path getRelativePath()
    {
        // Path.startsWith matches whole name elements, so /a/bc is not inside /a/b. The folder
        // itself is excluded because relativizing it to itself gives an empty path.
        if (folder != null && path.startsWith(folder) && !path.equals(folder))
        {
            return folder.relativize(path);
        }
        final Path name = path.getFileName();
        // A root such as / has no file name, so the whole path is shown instead.
        return (name == null) ? path : name;
    }

    /**
     * @return the name shown for the item: its relative path (see {@link #getRelativePath()})
     */
    String getDisplayName()
    {
        return getRelativePath().toString();
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof FileItem) && path.equals(((FileItem) o).path);
    }

    @Override
    public int compareTo(FileItem o)
    {
        return path.compareTo(o.path);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(path);
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}
