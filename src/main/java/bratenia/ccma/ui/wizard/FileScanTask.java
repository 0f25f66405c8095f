package bratenia.ccma.ui.wizard;

import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.progress.CancelCheck;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * This class scans the paths given in the constructor for matching files when started and then hands the
 * found files to a method that the subclass may implement.
 *
 * <p/>
 * @param <T> A {@link WizardModelBase} (sub)type that defines the {@link Wizard} for which this task will be run.
 */
public abstract class FileScanTask<T extends WizardModelBase> extends WizardTask<T>
{
    private final List<Path> paths;

    private final Set<Path> foundFiles = Sets.newHashSet();
    private final PathMatcher matcher;

    /**
     * Construct a new FileScanTask with the paths and matcher provided.
     *
     * @param page The {@link WizardPage} parent of this task.
     * @param paths An array containing paths to scan for files.
     * @param matcher A matcher for the files to collect.
     */
    protected FileScanTask(final WizardPage<T> page, final Path[] paths, final PathMatcher matcher)
    {
        // Cancelable progress that does not cancel the wizard and shows determinate progress.
        super(page, ProgressHandle.CancelMode.CANCEL, false, false);
        if (matcher == null)
        {
            throw new IllegalArgumentException();
        }

        if (paths == null)
        {
            // Null paths give an empty list, so the scan finds nothing and shouldSkip returns
            // true.
            this.paths = Lists.newLinkedList();
        }
        else
        {
            // Arrays.asList is a fixed-size view backed by the caller's array, so later writes to
            // that array change what is scanned.
            this.paths = Arrays.asList(paths);
        }
        this.matcher = matcher;
    }

    /**
     * Access the array of paths for scanning.
     *
     * @return A {@link Path} array containing paths to scan for files.
     */
    protected final Path[] getPaths()
    {
        return paths.toArray(new Path[paths.size()]);
    }

    /**
     * Access the list of files that were found.
     *
     * @return A {code Path} set containing the files that were found in the paths specified.
     */
    protected final Set<Path> getFoundFiles()
    {
        return foundFiles;
    }

    /**
     * Runs the task in the background thread. This default implementation scans the paths provided in the
     * constructor and calls processFiles to take further action with the found files.
     */
    @Override
    protected void doInBackground()
    {
        scanFiles();

        if (!isCancelled())
        {
            processFiles(foundFiles);
        }
    }

    /**
     * Collect the files under the given paths that match the matcher.
     */
    protected void scanFiles()
    {
        final CancelCheck cancelHandler = getProgress().getCancelHandler();
        foundFiles.clear();
        // The 20 is passed straight to findFiles; the set drops duplicates where paths overlap.
        foundFiles.addAll(FileUtils.findFiles(paths, matcher, 20, cancelHandler, null));

        // A cancel request marks this task as cancelled, so processFiles is not called.
        setCancelled(cancelHandler.isCancelled());
    }

    /**
     * Called with the found files unless the scan was cancelled.
     *
     * @param foundFiles a list of paths representing files that were found.
     */
    protected void processFiles(final Set<Path> foundFiles)
    {
        assert foundFiles != null;
    }

    /*
     * Skips the progress display when none of the paths is a directory.
     */
    @Override
    protected boolean shouldSkip()
    {
        // Checking whether a path is a directory touches the file system; with no directories the
        // scan is short, so no progress is shown and the handle stays EMPTY.
        boolean foundDirectory = false;
        for (final Path path: paths)
        {
            if (Files.isDirectory(path))
            {
                foundDirectory = true;
                break;
            }
        }

        return !foundDirectory;
    }
}
