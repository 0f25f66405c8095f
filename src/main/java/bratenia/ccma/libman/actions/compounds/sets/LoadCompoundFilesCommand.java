/*
 * Command that creates a compound set from a set of file paths. The first run opens
 * CsFromProfileDialog under the selection lock and, if the dialog returns a set, adds it to the
 * library and makes it the selected set. Its inverse carries the stored set, so undo removes it
 * and redo adds it again without showing the dialog.
 */
package bratenia.ccma.libman.actions.compounds.sets;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.dialogs2.CsFromProfileDialog;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoadCompoundFilesCommand extends BackgroundTask {

    private final LibmanModule profiler;
    private final Set<Path> paths = new HashSet<Path>();
    private CompoundSet compound;

    public LoadCompoundFilesCommand(LibmanModule context, Path... paths) {
        // A null varargs array becomes an empty path set instead of failing.
        this(context, paths == null ? null : Sets.newHashSet(paths), null, false);
    }

    private LoadCompoundFilesCommand(LibmanModule context, Collection<Path> paths, CompoundSet compound, boolean undoable) {
        super(false, true, undoable);
        Preconditions.checkNotNull(context);
        profiler = context;
        if (paths != null) {
            this.paths.addAll(paths);
        }
        this.compound = compound;
    }

    @Override
    public void run() {
        super.run();

        final CompoundSelectionState selection = profiler.getModel();
        // The compound field is null only on the first run; inverses are built with the stored
        // set, so they also skip the selection change.
        boolean addNew = compound == null;
        if (addNew) {
            // begin the operation only when adding new, not on undo/redo
            selection.requestLock(this.getClass().getSimpleName());
        }
        try {
            if (addNew) {
                compound = (CompoundSet) new CsFromProfileDialog(profiler, paths).show().getResult();
                // A dialog closed without a result cancels the command, leaving the library
                // untouched.
                setCancelled(compound == null);
            }

            if (!isCancelled()) {
                // Library changes go through runNowOrWait, so this task waits until they finish.
                FxThread.runNowOrWait(() -> {
                    SetLibrary library = LibraryDatabase.getCompoundSets();
                    if (!isUndo()) {
                        // The result of store replaces the field, so createInverse refers to the set
                        // as stored.
                        compound = library.addCompoundSet(compound, addNew, "libman.undoable.change");
                    } else {
                        library.removeCompoundSet(compound, "libman.undoable.change");
                    }

                    if (addNew) {
                        selection.setCompoundSetType(compound);
                    }
                });
            }
        } finally {
            selection.releaseLock(this.getClass().getSimpleName());
        }
    }

    @Override
    public Command createInverse() {
        // Paths are not needed again, so null is passed; undoable is set to the opposite of
        // isUndo.
        return new LoadCompoundFilesCommand(profiler, null, compound, !isUndo());
    }
}
