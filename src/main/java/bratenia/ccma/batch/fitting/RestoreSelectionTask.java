/*
 * Keeps a process-wide cache of the remembered compound selection, which initialize loads from the
 * profiler selection file on a background thread and loadSelection refreshes. Running the task
 * maps each cached compound to its entry in the loaded library, clears the profiler table's
 * filter, selects the matching rows and reports how many were restored. The constructor requires
 * the initial load to have finished, and all access to the cache synchronizes on the set itself.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.app.tables.LibraryTable;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compounds.CompoundKeysSerializer;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

public final class RestoreSelectionTask extends BackgroundTask {

    // ===== STATIC PROPERTIES =================================================
    private static final Set<Compound> selection = Sets.newTreeSet();
    /**
     * This flag is set to true only after the background load completes, and the constructor
     * checks it.
     */
    private static boolean initialized = false;

    // ===== STATIC METHODS THAT SUPPORT STARTUP INITIALIZER ===================
    protected static final void loadSelection() {

        // to be invoked on a background thread
        FxThread.assertThread(false);

        // prepare to detect and delete bad target
        Path target = AppPaths.getProfilerSelectedFile();

        // update in-memory cache
        synchronized (selection) {
            // The cache is cleared first. A missing file therefore leaves it empty, and an
            // unreadable file also leaves it empty and gets deleted.
            selection.clear();
            if (Files.exists(target)) {
                CompoundKeysSerializer ser = new CompoundKeysSerializer();
                Set<Compound> found = ser.read(target);
                // A null read marks the file as invalid. A failure to delete it is logged and
                // ignored, so the load still finishes.
                if (found == null) {
                    try {
                        Log.logObject("removing invalid profiler selection file");
                        Files.delete(target);
                    } catch (Throwable t) {
                        Log.logObjectWithThrowable("Failed to delete: " + target, t);
                    }
                } else {
                    selection.addAll(found);
                }
            }
        }
    }

    public static final void initialize() {

        // initialized is only set by the background thread after loading, so until then the
        // constructor rejects new tasks.
        if (!initialized) {
            new NamedThread("RestoreSelectionInitializer") {
                @Override
                public void run() {
                    loadSelection();
                    RestoreSelectionTask.initialized = true;
                }
            }.start();
        }
    }

    public static final Set<Compound> getSelection() {
        synchronized(selection) {
            // Returns an immutable snapshot taken under the lock, so callers can iterate it while
            // the cache is being reloaded.
            return ImmutableSet.copyOf(selection);
        }
    }

    // ===== CONSTRUCTORS ======================================================
    public RestoreSelectionTask(final ProfilerWindow app) {

        // acquire lock, do not create undo
        super(true, false);

        Preconditions.checkNotNull(app);
        // Building the task before the initial load finishes throws IllegalArgumentException.
        Preconditions.checkArgument(initialized);

        this.app = app;
    }

    // ===== EXECUTABLE METHOD =================================================
    @SuppressWarnings("unchecked")
    @Override
    public void run() {

        // associate stored compounds to loaded library
        ItemLibrary dbcmp = LibraryDatabase.getCompounds();
        // Each stored compound is replaced by the library's instance with the same UUID when one
        // exists. Otherwise the stored object is kept, and the table may not contain it.
        Set<Compound> storeSet = getSelection().stream().map(k -> {
            Compound cmp = dbcmp.getKeyByUuid(k.getUuid());
            return ((cmp == null) ? k : cmp);
        }).collect(Collectors.toSet());

        // populate profiler UI and selection model

        app.getProfileChooser().getItemSource().resetFilter(true, true);

        int restoredCount = 0;

        CompoundTable cmptbl = app.getCompoundTable();
        TableView.TableViewSelectionModel<?> ssmodel = cmptbl.getSelectionModel();

        // initialize list, ordered by index in the profiler table

        SortedSet<Integer> positionSet = new TreeSet<>();
        for (Compound cmp : storeSet) {
            // Compounds that the table doesn't contain (index -1) are skipped and not counted, and
            // the TreeSet sorts the rest in ascending order.
            int pos = ((LibraryTable) cmptbl).indexOf(cmp);
            if (pos != -1) {
                positionSet.add(pos);
                restoredCount++;
            }
        }

        // and create the array of selected indices, matching the ordering

        int[] positions = new int[positionSet.size()];
        Iterator<Integer> positionIt = positionSet.iterator();
        for (int i = 0; i < positions.length; i++) {
            positions[i] = positionIt.next();
        }

        // clear the selection, then select all indices in one batch
        ssmodel.clearSelection();
        if (!positionSet.isEmpty()) {
            ssmodel.selectIndices(-1, positions);
        }

        // set first position
        if (!positionSet.isEmpty()) {
            // Scrolls to the smallest selected index, which is the topmost restored row.
            cmptbl.scrollTo(positionSet.iterator().next());
        }

        FadingMessageBar statusBar = app.getStatusBar();
        // For example, 4 remembered compounds of which 3 are found gives the plural message with
        // 3, and none found gives the failure message.
        if (restoredCount == 0) {
            statusBar.showMessage(ProfilerMessages.restoreSelectionFailedStatusText$);
        } else {
            statusBar.showMessage(ProfilerMessages.printf(ProfilerMessages.pluralize(
                    ProfilerMessages.restoreSelectionStatusText$, restoredCount != 1), restoredCount));
        }
    }

    // ===== INSTANCE PROPERTIES ===============================================
    private final ProfilerWindow app;
}
