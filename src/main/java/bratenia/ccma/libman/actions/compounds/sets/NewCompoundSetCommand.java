/*
 * Command that adds a new list compound set with a random UUID and the default name, selects it,
 * and opens an in-place rename in the compound set list. A RenameHandler, shared by the command
 * and all its inverses, records whether a rename edit ended and with what name. Until then each
 * run adds the set as new and restarts the rename. Merging the following RenameCompoundSetCommand
 * reloads the renamed set, so undo removes it and redo restores it with its final name.
 */
package bratenia.ccma.libman.actions.compounds.sets;

import bratenia.ccma.libman.commands.library.compoundset.RenameCompoundSetCommand;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.ui.compoundset.CompoundSetList;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.dialogs.editors.BeginRenameTask;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.UUID;

import javafx.event.EventHandler;
import javafx.scene.control.ListView;

/**
 * Creates a new compound set in the library, sets it as the active set and starts renaming it.
 */
public final class NewCompoundSetCommand extends BackgroundTask {

    public final static String defaultName = LibManMessages.newCSDefaultCSName$;
    private final LibmanModule profiler;
    private ListCompoundSet compound;
    private ListCompoundSet originalCompound;
    private RenameHandler nameHandler;

    /**
     * The menu is switched to the compound set list panel before the command runs; the command
     * starts non-undoable, with no original set and a fresh handler.
     */
    public static NewCompoundSetCommand create(LibmanModule context, Set<Compound> members) {
        Preconditions.checkNotNull(context);
        UUID uuid = UUID.randomUUID();
        ListCompoundSet compoundSet = new ListCompoundSet(uuid, defaultName, members);
        context.getMenuHandler().selectItem(CompoundSetList.PANEL);
        return new NewCompoundSetCommand(context, compoundSet, null, new RenameHandler(), false);
    }

    private NewCompoundSetCommand(LibmanModule context, ListCompoundSet compound,
            ListCompoundSet originalCompound, RenameHandler nameHandler, boolean undoable) {
        super(true, true, undoable);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(compound);
        setUndoName(LibManMessages.newCSUndoMenuName$);
        setRedoName(LibManMessages.newCSRedoMenuName$);
        this.profiler = context;
        this.compound = compound;
        this.originalCompound = originalCompound;
        this.nameHandler = nameHandler;
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(true);

        final CompoundSelectionState selection = profiler.getModel();
        final CompoundSetListView list = profiler.getCompoundSetHandler();
        final SetLibrary device = LibraryDatabase.getCompoundSets();

        // committed turns true after the first commit or cancel of the rename edit, so later redos
        // add the set without starting another rename.
        boolean addNew = !nameHandler.committed;
        boolean undoing = isUndo();

        // use the original if one is set
        compound = (originalCompound == null) ? compound : originalCompound;

        if (!undoing) {
            // The set returned by the library replaces the field, so later undo, merge and inverse
            // calls work on the stored instance.
            compound = (ListCompoundSet) device.addCompoundSet(compound, addNew, "libman.undoable.change");
            if (addNew) {
                selection.setCompoundSetType(compound);
                // The rename starts from a separate thread that waits 100 ms and then hands back
                // through FxThread.runLater. It begins only if the new set is still the selected
                // one, and the handler is attached to both edit events after it begins.
                new NamedThread("rename-starter") {

                    @Override
                    public void run() {
                        // give the selection a moment to take effect before starting the rename
                        ThreadUtils.sleep(100);
                        FxThread.runLater(() -> {
                            if (selection.getCompoundSetType().equals(compound)) {
                                new BeginRenameTask(
                                        profiler,
                                        compound)
                                                .run();
                                list.addEventHandler(ListView.editCancelEvent(), nameHandler);
                                list.addEventHandler(ListView.editCommitEvent(), nameHandler);
                            }
                        });
                    }
                }.start();
            }
        } else {
            device.removeCompoundSet(compound, "libman.undoable.change");
        }
    }

    @Override
    public boolean mergeWith(Command other) {
        boolean replaceOk = false;
        if (other instanceof RenameCompoundSetCommand) {
            // Merges only before an original is set, and only when the recorded name differs from
            // the set's current name. For example, a default-named set committed as "Buffers" is
            // reloaded by uuid and the rename is absorbed; an edit that recorded no name is not
            // merged.
            if (originalCompound == null && nameHandler.newName != null && !nameHandler.newName.equals(compound.getName())) {
                // the new set was renamed; pick up the stored version (merged on the command thread)
                final UUID uuid = compound.getUuid();
                compound = new FxSupplier<ListCompoundSet>() {
                    @Override
                    protected ListCompoundSet compute() {
                        return (ListCompoundSet) LibraryDatabase.getCompoundSets().getCompoundSet(uuid);
                    }
                }.evaluate();
                replaceOk = true;
            }
        }
        return replaceOk;
    }

    @Override
    public Command createInverse() {
        ListCompoundSet newCompound = compound;
        // The inverse shares the same handler, so once a rename has ended, redo will not reopen
        // the editor.
        return new NewCompoundSetCommand(profiler, newCompound, originalCompound, nameHandler, !isUndo());
    }

    /**
     * Registered for both the cancel and commit edit events. The first event of either kind marks
     * committed, keeps the new value's name (null when there is none) and removes both
     * registrations, so it fires once per rename.
     */
    private static class RenameHandler implements EventHandler<ListView.EditEvent<CompoundSet>> {

        private boolean committed = false;
        private String newName;

        @Override
        public void handle(ListView.EditEvent<CompoundSet> event) {
            committed = true;
            CompoundSet cmp = event.getNewValue();
            newName = (cmp == null) ? null : cmp.getName();

            event.getSource().removeEventHandler(ListView.editCancelEvent(), this);
            event.getSource().removeEventHandler(ListView.editCommitEvent(), this);
        }
    }
}
