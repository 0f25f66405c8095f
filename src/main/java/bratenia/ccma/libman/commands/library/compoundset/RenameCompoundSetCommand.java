package bratenia.ccma.libman.commands.library.compoundset;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.dialogs.editors.BeginRenameTask;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Renames a compound set of the library: stores the given set, which has the id of a stored set and
 * its new name. Given a set whose name is the stored one (the rename action of the menu), it starts
 * the in-place editing of the name instead; committing that edit runs this command again with the
 * new name. Only a real rename is recorded for undo.
 */
public final class RenameCompoundSetCommand extends BackgroundTask {

    private final LibmanModule libMan;
    private final CompoundSet renamed;
    /** The stored set before the rename; set by run. */
    private CompoundSet previous = null;

    public RenameCompoundSetCommand(final LibmanModule libMan, final CompoundSet renamed) {
        // Whether this is a real rename is decided when the command is built, against the library
        // as stored then.
        this(libMan, renamed, isRename(renamed), false);
    }

    private RenameCompoundSetCommand(final LibmanModule libMan, final CompoundSet renamed, final boolean rename, final boolean undoing) {
        super(true, rename, undoing);
        Preconditions.checkNotNull(libMan);
        setUndoName(LibManMessages.renameCSUndoMenuName$);
        setRedoName(LibManMessages.renameCSRedoMenuName$);
        this.libMan = libMan;
        this.renamed = renamed;
    }

    /**
     * @return whether the set carries a name other than that of the stored set with its id
     */
    private static boolean isRename(final CompoundSet renamed) {
        Preconditions.checkNotNull(renamed);
        final SetLibrary sets = LibraryDatabase.getCompoundSets();
        // False also when no stored set has this id.
        return sets.containsId(renamed.getUuid())
                && !sets.getCompoundSet(renamed.getUuid()).getName().equals(renamed.getName());
    }

    @Override
    public void run() {
        super.run();
        // The library and the list are FX state, so this must run on the FX thread.
        FxThread.assertThread(true);

        final SetLibrary sets = LibraryDatabase.getCompoundSets();
        // the set must still be in the library
        previous = sets.getCompoundSet(renamed.getUuid());

        if (previous.getName().equals(renamed.getName())) {
            // nothing to store yet: let the user type the new name
            new BeginRenameTask(libMan, previous).run();
        } else {
            // The stored set with this id is replaced by the renamed one.
            sets.updateCompoundSet(renamed, "libman.undoable.change");

            // keep the renamed set active if it was
            final CompoundSelectionState selection = libMan.getModel();
            // The active set is compared by id, because the object held may be the one from before
            // the rename.
            if (selection.getCompoundSetType().getUuid().equals(renamed.getUuid())) {
                selection.setCompoundSetType(renamed);
            }
        }
    }

    @Override
    public Command createInverse() {
        // the inverse of a recorded rename is a rename; built off the FX thread, so no library lookup
        return new RenameCompoundSetCommand(libMan, previous, true, !isUndo());
    }
}
