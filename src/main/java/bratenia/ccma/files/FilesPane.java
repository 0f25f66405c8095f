/*
 * Shows the entries of the owner's current folder in a sorted list and lets subfolders be opened
 * in place beneath their parent. Changing the owner's current path, or opening or closing a
 * folder, starts a Scanner thread that reads the disk off the FX thread and then applies the new
 * items and open-folder paths on the FX thread. Only one scan runs at a time under scanLock, and a
 * rescan of the whole folder cancels a running scan through the shared cancel token. Document file
 * changes move the marked current item, and tearDown removes the listeners that the constructor
 * installs.
 */
package bratenia.ccma.files;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.Event;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * A list control that shows the files of the current folder, with subfolders
 * that can be opened in place.
 */
final class FilesPane extends ShortcutListView<FileItem> {

    private final AbstractFilesPane owner;
    /**
     * Paths of the subfolders that are currently open in place; the current folder itself is never
     * added here, and cells listen to this set to redraw their folder icons.
     */
    private final ObservableSet<Path> filePaths
            = FXCollections.observableSet();
    /**
     * The item matching the document's file, or null; cells show their arrow when their item
     * equals this value.
     */
    private final ObjectProperty<FileItem> currentItem
            = new UniqueObjectProperty<>(null);
    /**
     * Held by Scanner.run for the whole scan, so a second scan thread waits until the first one
     * has finished.
     */
    private Object scanLock = new Object();
    /**
     * Non-null while a scan runs; read and written under the owner's monitor. It starts as a fresh
     * token, so until the first scan finishes and sets it to null, only recursive scans get past
     * Scanner.start.
     */
    private CancelCheck cancelToken = new CancelCheck();
    /**
     * Folders being listed by the running scan; while it is non-empty the owner shows busy. The
     * scan clears it on the FX thread, or in its finally block if the scan fails.
     */
    private final Set<Path> pendingPaths = Sets.newHashSet();
    /**
     * Unsorted backing list that the scans modify; the control displays a sorted view of it, so
     * indices in this list differ from the displayed order.
     */
    private final ObservableList<FileItem> items
            = FXCollections.observableArrayList();
    private InvalidationListener dirListener;
    private StateListener docListener;
    private KeyHandler keyFilter;
    private ChangeListener<Boolean> focusListener;

    public FilesPane(AbstractFilesPane owner) {
        super();
        Preconditions.checkNotNull(owner);
        this.owner = owner;

        // Set initial list of items to a sorted copy of the backing list
        final Comparator comparator = Comparator.naturalOrder();
        // The control's items are a sorted view that follows the backing list, so scans add and
        // remove items without caring about order.
        this.setItems(items.sorted(comparator));

        // Changes to the items must happen on the FX thread
        this.getItems().addListener((Observable obs) -> FxThread.assertThread(true));

        // Disable auto selecting first item when focussed
        // because we will implement our own selection logic
        getProperties().put("selectOnFocusGain", Boolean.FALSE);

        // cell factory
        final FilesPaneContextMenu contextMenu
                = new FilesPaneContextMenu(FilesPane.this);
        this.setCellFactory((ListView<FileItem> view) -> {
            final FilesPaneCell cell = new FilesPaneCell();
            cell.setContextMenu(contextMenu);
            return cell;
        });

        attachListeners();
    }

    /**
     * Removes the listeners installed by this control.
     */
    void tearDown() {
        detachListeners();
    }

    final AbstractFilesPane getOwner() {
        return owner;
    }

    ObjectProperty<FileItem> currentItemProperty() {
        return this.currentItem;
    }

    ObservableSet<Path> getFilePaths() {
        return filePaths;
    }

    boolean containsPath(Path path) {
        FxThread.assertThread(true);
        return filePaths.contains(path);
    }

    /**
     * Builds a non-recursive scan list made of the current folder, every open folder and the new
     * path. For example, with current /a, open {/a/b} and new path /a/c, the list is [/a, /a/b,
     * /a/c], and the scan expands only /a/c.
     */
    void addPath(Path path) {
        FxThread.assertThread(true);
        if (filePaths.contains(path) == false) {
            final List<Path> paths = Lists.newArrayList();
            paths.add(owner.getCurrentPath().get());
            paths.addAll(filePaths);
            paths.add(path);

            final Scanner scanner
                    = this.new Scanner(false, paths.toArray(new Path[0]));
            scanner.start();
        }
    }

    /**
     * Rebuilds the scan list without the given folder, so the scan sees it as removed and drops
     * its items and any open subfolders below it. For example, with current /a and open {/a/b},
     * removing /a/b gives the list [/a].
     */
    void removePath(Path path) {
        if (filePaths.contains(path)) {
            final List<Path> paths = Lists.newArrayList();
            paths.add(owner.getCurrentPath().get());
            for (final Path p : filePaths) {
                if (p.equals(path) == false) {
                    paths.add(p);
                }
            }
            final Scanner scanner
                    = this.new Scanner(false, paths.toArray(new Path[0]));
            scanner.start();
        }
    }

    /**
     * Activates the selected item
     */
    void activateSelected() {
        // A folder toggles between open and closed according to filePaths; any other item is
        // handed to the owner to open.
        final FileItem item = this.getSelectionModel().getSelectedItem();

        // Open or close a folder
        if (item != null && item.isFolder()) {
            if (this.containsPath(item.getPath())) {
                // Close the folder
                removePath(item.getPath());
            } else {
                // Open the folder
                addPath(item.getPath());
            }
        } else if (item != null) { // open the file
            getOwner().openItem(false, item);
        }
    }

    /**
     * Each listener is kept in a field so that detachListeners can remove the same instance later.
     */
    private void attachListeners() {
        final DocumentState state = owner.getHost().getDocumentState();
        docListener = value -> updateCurrentItem();
        state.addListener(docListener, DocumentState.DocumentEvent.DOCUMENT_FILE);

        // Rescan when the current folder changes
        dirListener = (InvalidationListener) (Observable observable) -> {
            // A recursive scan clears all items and open folders and then lists only the new
            // current folder.
            final Scanner scanner
                    = this.new Scanner(true, owner.getCurrentPath().get());
            scanner.start();
        };
        owner.getCurrentPath().addListener(dirListener);

        // Handle Ctrl/Cmd+A key combination
        keyFilter = (KeyEvent t) -> {
            // Apply only if the file list has focus
            if (t.getTarget() == FilesPane.this
                    && KeyCombination.valueOf("shortcut+a").match(t)) {
                // Consuming stops the list's own handling of the combination; the copy is fired at
                // the scene so that scene-level handlers still receive it.
                t.consume(); // halt the bubbling combination
                final KeyEvent copy = t.copyFor(FilesPane.this, getScene());
                // re-fire to let the scene handle it
                Event.fireEvent(getScene(), copy);
            }
        };
        this.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);

        // Handles loss of focus: deselects all items
        focusListener = (ObservableValue<? extends Boolean> value,
                Boolean oldValue, Boolean newValue) -> {
                    if (newValue == false) {
                        this.getSelectionModel().clearSelection();
                    }
                };
        this.focusedProperty().addListener(focusListener);

        // Handles the enter key for activating a file
        this.setOnKeyPressed((KeyEvent t) -> {
            if (KeyCombination.valueOf("enter").match(t)) {
                this.activateSelected();
            }
        });

        // Handles dragging items outside the app
        this.setOnDragDetected((MouseHandler) (MouseEvent t) -> {
            // The index list is filled from the unsorted backing list, and the loop also records
            // whether any folder is among the selected items.
            final List<FileItem> selectedItems
                    = this.getSelectionModel().getSelectedItems();
            final List<Integer> indices = new ArrayList<>();
            boolean hasFolder = false;
            for (final FileItem item : selectedItems) {
                final int index = this.items.indexOf(item);
                assert index >= 0;
                indices.add(index);
                if (item.isFolder()) {
                    hasFolder = true;
                }
            }

            if (!selectedItems.isEmpty()) {
                final Dragboard db = this.startDragAndDrop(TransferMode.COPY);
                final ClipboardContent cc = new ClipboardContent();
                Image snapshot = new Image(
                        "/graphics/icons/nmrSuite/48x48/nmr.suite.png");
                // The drag image starts as the application icon, turns into a folder if any folder
                // is selected, and turns into an error icon if none of the selected paths exist;
                // the error icon wins over the folder icon.
                if (hasFolder) {
                    snapshot = new Image(
                            "/graphics/icons/common/24x24/folder.closed.png");
                }
                // show error icon if trying to drag a file that doesn't exist
                final List<String> files
                        = this.getSelectionModel().getSelectedItems().stream()
                        .filter(f -> f.getPath().toFile().exists())
                        .map(f -> f.getPath().toString())
                        .collect(Collectors.toList());
                if (files.isEmpty()) {
                    snapshot = new Image(
                            "/graphics/icons/common/48x48/error.png");
                }
                db.setDragView(snapshot);

                // Only the selected paths that still exist on disk are put on the dragboard.
                cc.putFilesByPath(files);
                db.setContent(cc);

                t.consume();
            }
        });
    }

    /**
     * A thread that scans one list of paths. The first path is the current folder and the rest are
     * open folders; a recursive scan starts from scratch, and a non-recursive one works out which
     * folders were added or removed compared with filePaths.
     */
    private class Scanner extends NamedThread {

        private final List<Path> pathList;
        private final boolean recursive;
        final FilesPane pane;

        /**
         * The paths are copied into a mutable list because scan removes the ones that do not
         * exist. A null array, or one whose first element is null, becomes an empty list.
         */
        private Scanner(boolean recursive, Path... pathList) {
            super("FilesPaneScannerThread");
            pane = FilesPane.this;
            this.recursive = recursive;
            this.pathList = Lists.newArrayList(pathList != null
                    && (pathList.length <= 0
                    || pathList[0] != null) ? pathList : new Path[0]);
        }

        /**
         * This runs on the FX thread, under the owner's monitor like run, which changes
         * cancelToken. A recursive scan always starts and cancels a scan that is still running. A
         * non-recursive scan starts only when no token is held; otherwise the thread is never
         * started.
         */
        @Override
        public synchronized void start() {
            FxThread.assertThread(true);
            synchronized (pane.owner) {
                if (pane.cancelToken == null || recursive) {
                    if (recursive && pane.cancelToken != null) {
                        pane.cancelToken.cancel(); // cancel any scan still running
                    }
                    super.start();
                }
            }
        }

        /**
         * Any error is caught so that the busy state and the token can be reset first, and it is
         * thrown again at the end, wrapped in a RuntimeException.
         */
        @Override
        public void run() {
            // don't allow more than one scan to be going on at once
            synchronized (pane.scanLock) {
                Throwable err = null;
                synchronized (pane.owner) {
                    pane.cancelToken = new CancelCheck();
                }
                try {
                    this.scan();
                } catch (Throwable th) { // allow error handling in the finally block
                    err = th;
                } finally {
                    // pendingPaths is still non-empty only when scan stopped before its FX update,
                    // so the busy state is reset here.
                    if (!pane.pendingPaths.isEmpty()) {
                        FxThread.runNowOrWait(() -> {
                            pane.owner.getBusyProperty().set(false);
                            pane.setDisable(false);
                            pane.pendingPaths.clear();
                        });
                    }
                }
                synchronized (pane.owner) {
                    pane.cancelToken = null;
                }
                if (err != null) {
                    throw new RuntimeException("Error encountered scanning in the FilesList:", err);
                }
            }
        }

        /**
         * Works in three stages: it decides which folders to list and which to drop, it reads the
         * disk on this thread, and it applies all changes in one FX-thread update so that the list
         * never shows a half-applied state.
         */
        private void scan() {
            // The current folder is taken before paths that do not exist are removed, so it is
            // still the new items' base path even if it has vanished.
            final Path current = this.pathList.get(0);
            final Set<Path> expanded = Sets.newHashSet();
            final Set<Path> removed = Sets.newHashSet();

            // Remove any files that do not exist.
            final Collection<Path> invalidPaths = Collections2.filter(this.pathList, (Path input) -> {
                return !Files.exists(input);
            });
            this.pathList.removeAll(invalidPaths);

            // update file paths in background
            if (recursive) {
                expanded.addAll(this.pathList);
            } else {
                // Folders in the list that are not the current folder and are not open yet are to
                // be listed; open folders that are missing from the list are to be closed.
                for (final Path p : this.pathList) {
                    if (!p.equals(current) && !pane.filePaths.contains(p)) {
                        expanded.add(p);
                    }
                }
                for (final Path p : pane.filePaths) {
                    if (!this.pathList.contains(p)) {
                        removed.add(p);
                    }
                }
            }

            // If have paths to scan the folder
            final long start = System.currentTimeMillis();
            // Marks the pane busy for the folders to be listed. The pane is disabled only when the
            // list holds a single path, which is the case for a rescan of the current folder, not
            // for opening a subfolder.
            if (!expanded.isEmpty()) {
                FxThread.runNowOrWait(() -> {
                    Preconditions.checkState(pane.pendingPaths.isEmpty());
                    pane.pendingPaths.addAll(expanded);
                    pane.owner.getBusyProperty().set(true);
                    pane.setDisable(this.pathList.size() == 1);
                });
            }
            final SortedSet<Path> sorted = FileUtils.listSorted(expanded,
                    pane.owner.createFileFilter(), 1, pane.cancelToken, null);
            // A cancellation, for example by a newer recursive scan, throws away the listing;
            // otherwise the non-hidden, non-symlink subdirectories of each listed folder are added
            // to the result.
            if (pane.cancelToken.isCancelled()) {
                sorted.clear();
            } else {
                final Set<Path> children = Sets.newHashSet();
                for (final Path path : expanded) {
                    if (Files.exists(path) && !FileUtils.isHidden(path)
                            && !FileUtils.isSymlink(path)) {
                        try ( DirectoryStream<Path> dirStream
                                = Files.newDirectoryStream(path)) {
                            for (final Path child : dirStream) {
                                if (Files.isDirectory(child)
                                        && !FileUtils.isHidden(child)
                                        && !FileUtils.isSymlink(child)) {
                                    children.add(child);
                                }
                            }
                        } catch (IOException e) {
                            Log.logObjectWithThrowable("Unable to scan dir for the files pane.", e);
                        }
                    }
                }
                sorted.addAll(children);
            }

            // Collects every item below each closed folder, descending through subfolders, and
            // then closes any of those folders that are still open, so that filePaths keeps no
            // entries under a closed folder.
            final Set<FileItem> toRemove = Sets.newHashSet();
            for (final Path path : removed) {
                this.collectChildren(toRemove, path);
            }
            for (final FileItem item : toRemove) {
                if (item.isFolder() && pane.filePaths.contains(item.getPath())) {
                    removed.add(item.getPath());
                }
            }

            // Keep the busy state shown for a minimum time
            final long delay = 700 - (System.currentTimeMillis() - start);
            // Sleeps for the rest of 700 ms after the listing began, but only when folders were
            // listed; for example, a listing that took 200 ms waits another 500 ms.
            if (!pane.pendingPaths.isEmpty()) {
                ThreadUtils.sleepQuietly(delay);
            }

            // Update the file list
            // must be done on the FX thread to get a consistent update
            FxThread.runNowOrWait(() -> {
                final FileItem selectedItem
                        = pane.getSelectionModel().getSelectedItem();

                // A recursive scan replaces everything; a non-recursive scan adds newly opened
                // folders to filePaths and removes the closed ones.
                if (recursive) {
                    pane.items.clear();
                    pane.filePaths.clear();
                } else {
                    pane.filePaths.addAll(expanded);
                    pane.filePaths.removeAll(removed);
                }

                // An empty list in a recursive scan means the current folder did not exist.
                // Setting the path to the user's documents folder starts a new recursive scan
                // through dirListener whenever this changes the value.
                if (recursive && this.pathList.isEmpty()) {
                    Log.logObject("Warning: falling back to user's "
                            + "document dir in Files pane since "
                            + "dir doesn't exist!");
                    pane.owner.getCurrentPath()
                            .set(Paths.get(
                                    AppPaths.getUserDocumentsDir().toString()));
                }

                // Each new item gets the current folder as its base, and cells use the item's
                // relative path to indent it.
                final Set<FileItem> next = Sets.newHashSet();
                for (final Path path : sorted) {
                    next.add(new FileItem(path, current));
                }

                pane.items.addAll(next);
                pane.items.removeAll(toRemove);

                // The selection taken before the update is selected again after the items change.
                if (selectedItem != null) {
                    pane.getSelectionModel().select(selectedItem);
                }
                if (!pane.pendingPaths.isEmpty()) {
                    pane.owner.getBusyProperty().set(false);
                    pane.setDisable(false);
                    pane.pendingPaths.clear();
                }
                updateCurrentItem();
            });
        }

        /**
         * Runs on the FX thread to read the items, and calls itself for each folder it finds, so
         * it gathers a whole subtree whose paths are direct or indirect children of the given
         * path.
         */
        private void collectChildren(Set<FileItem> toRemove, Path path) {
            Preconditions.checkNotNull(toRemove);
            Preconditions.checkNotNull(path);

            FxThread.runNowOrWait(() -> {
                for (final FileItem item : pane.items) {
                    if (path.equals(item.getPath().getParent())) {
                        toRemove.add(item);
                        if (item.isFolder()) {
                            collectChildren(toRemove, item.getPath());
                        }
                    }
                }
            });
        }
    }

    // Updates the item that marks the document's file
    private void updateCurrentItem() {
        // A new item is marked only when a document file exists and its isReadOnly flag is set;
        // otherwise the current item becomes null.
        final DocumentState.DocumentLocation location = owner.getHost().getDocumentState().getFile();
        FileItem next = null;
        if (location != null) {
            if (location.isReadOnly()) {
                next = new FileItem(location.getPath(), owner.getCurrentPath().get());
            }
        }
        currentItem.set(next);

        // The list scrolls only when it contains an item equal to the marked one.
        if (next != null && this.getItems().contains(next)) {
            this.scrollTo(next);
        }
    }

    /**
     * Removes the listeners that attachListeners installed; drag and cell handlers are not removed
     * here.
     */
    private void detachListeners() {
        owner.getHost().getDocumentState().removeListener(docListener);
        owner.getCurrentPath().removeListener(dirListener);
        this.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        this.focusedProperty().removeListener(focusListener);
        setOnKeyPressed(null);
    }

}
