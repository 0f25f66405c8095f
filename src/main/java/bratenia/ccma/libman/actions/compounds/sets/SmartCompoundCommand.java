/*
 * Command that creates or edits a smart compound set. A command built by either factory shows the
 * Repository editor under the selection lock. Unless the editor is cancelled, it writes the result
 * to the library through FxThread.runNowOrWait and selects it. Its inverse skips the editor and
 * replays the stored set: for a new set, undo removes it and redo adds it again; for an edit, each
 * step writes back the version captured before the previous write.
 */
package bratenia.ccma.libman.actions.compounds.sets;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.ui.compoundset.CompoundSetList;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.dialogs.editors.Repository;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Creates a new smart compound set in the library or edits an existing one.
 */
public final class SmartCompoundCommand extends BackgroundTask {

    private final LibmanModule profiler;
    private SmartCompoundSet compound;
    private final boolean newSmart;
    private final boolean fromSource;

    /**
     * Both factories pass fromSource true, so the editor is shown; only this one sets newSmart and
     * switches the menu to the compound set list panel.
     */
    public static SmartCompoundCommand newSmartCompound(LibmanModule context) {
        context.getMenuHandler().selectItem(CompoundSetList.PANEL);
        return new SmartCompoundCommand(context, null, true, true, false);
    }

    public static SmartCompoundCommand editSmartCompound(LibmanModule context, CompoundSet compound) {
        return new SmartCompoundCommand(context, compound, true, false, false);
    }

    private SmartCompoundCommand(LibmanModule context, CompoundSet compound, boolean fromSource, boolean newSmart, boolean undoable) {
        super(false, true, undoable);
        Preconditions.checkNotNull(context);
        // A null set is accepted for a new smart set; any other set must be a SmartCompoundSet or
        // construction fails.
        Preconditions.checkArgument(compound == null || compound instanceof SmartCompoundSet);
        this.profiler = context;
        this.compound = (SmartCompoundSet) compound;
        this.fromSource = fromSource;
        this.newSmart = newSmart;
        setUndoName(this.newSmart ? LibManMessages.newSmartCSUndoMenuName$ : LibManMessages.editSmartCSUndoMenuName$);
        setRedoName(this.newSmart ? LibManMessages.newSmartCSRedoMenuName$ : LibManMessages.editSmartCSRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(false);

        final CompoundSelectionState selection = profiler.getModel();
        final String opName = getClass().getName();

        try {
            // Only runs that show the editor request the selection lock.
            if (this.fromSource) {
                selection.requestLock(opName);
            }
            SmartCompoundSet newCompound = null;
            if (fromSource) {
                Repository repository = new Repository(profiler, compound);
                repository.showAndWait();

                // Cancelling the editor cancels the command, so the library is left unchanged.
                if (!repository.wasCancelled()) {
                    newCompound = repository.getResult();
                } else {
                    newCompound = null;
                    setCancelled(true);
                }
            } else {
                newCompound = compound;
            }

            if (!isCancelled()) {
                final SmartCompoundSet updatedCompound = newCompound;
                FxThread.runNowOrWait(() -> {
                    SetLibrary library = LibraryDatabase.getCompoundSets();
                    assert updatedCompound != null;
                    if (newSmart) {
                        // New smart compound
                        if (!isUndo()) {
                            // fromSource is passed as the add-new flag, so only the editor run
                            // adds the set as new; the stored result replaces the field for the
                            // inverse.
                            compound = (SmartCompoundSet) library.addCompoundSet(updatedCompound, fromSource, "libman.undoable.change");
                        } else {
                            library.removeCompoundSet(updatedCompound, "libman.undoable.change");
                        }
                    } else {
                        // Edited smart compound
                        compound = (SmartCompoundSet) library.getCompoundSet(compound.getUuid());
                        // The field was set to the stored set just before this update, so the
                        // inverse writes that prior version back. Example: editing A into A2
                        // leaves compound holding A; the undo command updates the library with A,
                        // and its own capture of A2 lets redo restore A2.
                        library.updateCompoundSet(updatedCompound, "libman.undoable.change");
                    }

                    if (this.fromSource) {
                        // A new set is selected as the library stored it, perhaps renamed.
                        selection.setCompoundSetType(newSmart ? compound : updatedCompound);
                    }
                });
            }
        } finally {
            selection.releaseLock(opName);
        }

    }

    @Override
    public Command createInverse() {
        // The inverse passes fromSource false, so it replays the stored set without the editor;
        // undoable is set to the opposite of isUndo.
        return new SmartCompoundCommand(profiler, compound, false, newSmart, !isUndo());
    }

}
