/*
 * Removes compounds from the library, removes compounds from a list compound set, or removes a
 * whole compound set. It works as an undoable command that re-adds the set or restores the set's
 * members. The two factories pick the mode. run performs the library removal inside a
 * LibraryDatabase task with a progress dialog, then rebuilds or removes the set on the FX thread
 * and posts a status message. createInverse builds the matching undo command, which re-enters run
 * with isUndo() true.
 */
package bratenia.ccma.app.library.compound;

import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.startup.tasks.ResetDatabaseAction;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.progress.ProgressCounter;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.UUID;

public final class RemoveCompsTask extends BackgroundTask
{
    private final LibmanModule context;
    private final Set<CompoundKey> comps;
    private final CompoundSet pack;
    /**
     * True when compounds leave the library; such a task is never inverted, as createInverse
     * asserts.
     */
    private final boolean fromLibrary;
    /**
     * Decides whether the whole set is removed, or re-added on undo; run may switch it on or off
     * after the library step.
     */
    private boolean undoable;
    /**
     * Whether run may ask to remove a set that has been left empty; inverse commands pass false.
     */
    private final boolean confirm;

    static RemoveCompsTask forComps(LibmanModule context,
        Set<CompoundKey> comps, CompoundSet pack, boolean fullRemoval
    )
    {
        return new RemoveCompsTask(context, comps, pack, fullRemoval, false, true, false);
    }

    /**
     * Compound keys are looked up only for full removal; without it comps stays null and only the
     * set itself is removed.
     */
    static RemoveCompsTask forPack(LibmanModule context, CompoundSet set, boolean fullRemoval)
    {
        Set<CompoundKey> comps = null;
        if (fullRemoval)
            comps = CompoundKey.keysOf(LibraryDatabase.getCompounds().findKeys(set, false));

        return new RemoveCompsTask(context, comps, set, fullRemoval, true, true, false);
    }

    private RemoveCompsTask(LibmanModule context, Set<CompoundKey> comps, CompoundSet pack,
        boolean fullRemoval, boolean undoable, boolean confirm, boolean interruptible
    )
    {
        // The second BackgroundTask flag is false whenever compounds leave the library.
        super(false, !fullRemoval, interruptible);

        Preconditions.checkNotNull(context);

        Preconditions.checkState(comps != null || pack != null);

        this.context = context;
        this.comps = comps;
        this.pack = pack;
        this.fromLibrary = fullRemoval;
        this.undoable = undoable;
        this.confirm = confirm;

        // True only when compounds are taken out of a list set while the set stays; it picks the
        // plural form of the undo and redo names.
        boolean undoableTransition = !fromLibrary && !undoable && (pack instanceof ListCompoundSet);

        setUndoName(LibManMessages.pluralize(LibManMessages.removeUndoMenuName$, undoableTransition));
        setRedoName(LibManMessages.pluralize(LibManMessages.removeRedoMenuName$, undoableTransition));
    }

    @Override
    public void run()
    {
        FxThread.assertThread(false);

        super.run();

        CompoundSelectionState state = context.getModel();
        LibManWindow window = context.getWindow();

        String summary = null;

        state.requestLock(getClass().getName());
        ProgressHandle progress = ProgressHandle.EMPTY;

        int remCount = 0;

        try
        {
            // A list set that is not removed as a whole is rebuilt without the removed compounds.
            boolean removeFromSet = !undoable && (pack instanceof ListCompoundSet);

            if (fromLibrary)
            {
                progress = ProgressHandle.create(LibManMessages.removeCompsDelayText$, window, ProgressHandle.CancelMode.CANCEL, true);

                remCount = removeCompsWithProgress(progress);

                progress.close();

                // -1 means the library task failed, so the task is cancelled and the database
                // reset; the later steps guarded by isCancelled then skip.
                if (remCount == -1)
                {
                    setCancelled(true);

                    context.runTask(new ResetDatabaseAction(context));
                }

                // After a library removal, the set is removed only if it still exists under its
                // UUID.
                if (!isCancelled() && undoable)
                {
                    undoable = (new FxSupplier<Boolean>()
                    {
                        @Override protected Boolean compute()
                        {
                            return LibraryDatabase.getCompoundSets().containsId(pack.getUuid());
                        }
                    }).evaluate();
                }
            }

            if (!isCancelled() && removeFromSet)
            {
                FxThread.runNowOrWait(() ->
                {
                    CompoundSet newSet;

                    if (!isUndo())
                    {
                        // remove the comps from a new compound set

                        Set<CompoundKey> compsToRemove = comps;

                        // The new set reuses the old set's UUID and name, so updateCompoundSet
                        // gets the same set identity. The undo path passes the original pack
                        // object back instead.
                        Set<Compound> compsToKeep = new ListCompoundSet.SortedKeySet(pack.getMembers());
                        for (CompoundKey comp : compsToRemove)
                        {
                            compsToKeep.remove(comp);
                        }

                        newSet = new ListCompoundSet(pack.getUuid(), pack.getName(), compsToKeep);
                    }
                    else
                    {
                        // add the comps back

                        newSet = pack;
                    }

                    LibraryDatabase.getCompoundSets().updateCompoundSet(newSet, "libman.undoable.change");
                });
            }

            // While the set is not yet marked for removal, confirmRemoveSet may offer to remove
            // it, which happens only if it now holds no compounds.
            if (confirm && !undoable)
            {
                undoable = confirmRemoveSet(pack.getUuid());
            }

            if (!isCancelled() && undoable)
            {
                FxThread.runNowOrWait(() ->
                {
                    SetLibrary library = LibraryDatabase.getCompoundSets();

                    // Removal looks the set up again by UUID, while undo re-adds the pack object
                    // held by this task.
                    if (!isUndo())
                    {
                        library.removeCompoundSet(LibraryDatabase.getCompoundSets().getSetById(pack.getUuid()), "libman.undoable.change");
                    }
                    else
                    {
                        library.addCompoundSet(pack, false, "libman.undoable.change");
                    }
                });
            }

            if (isCancelled())
            {
                summary = LibManMessages.removeCanceledStatusBarText$;
            }
            else
            {
                if (fromLibrary)
                {
                    // Only a count above 1 picks the plural text, so 0 removed compounds use the
                    // singular form.
                    String libLabel = LibManMessages.pluralize(LibManMessages.removeCompsFromLibraryStatusMsg$, (remCount > 1));

                    summary = LibManMessages.printf(libLabel, remCount);
                }

                // When the set is removed, its message is merged with the library count through
                // removeCombinedStatusMsg$; otherwise the member-removal message takes that place.
                if (undoable)
                {
                    String setLabel = LibManMessages.printf(
                        isUndo() ? LibManMessages.removeCompSetUndoStatusMsg$ : LibManMessages.removeCompSetStatusMsg$,
                        pack.getName());

                    if (fromLibrary)
                    {
                        summary = LibManMessages.printf(LibManMessages.removeCombinedStatusMsg$, setLabel, summary);
                    }
                    else
                    {
                        summary = setLabel;
                    }
                }
                else if (removeFromSet)
                {
                    int removedComps = comps.size();
                    String setLabel = LibManMessages.printf(LibManMessages.pluralize(
                        isUndo() ? LibManMessages.removeCompsFromSetUndoStatusMsg$ : LibManMessages.removeCompsFromSetStatusMsg$,
                        (removedComps > 1)), removedComps, pack.getName());

                    if (fromLibrary)
                    {
                        summary = LibManMessages.printf(LibManMessages.removeCombinedStatusMsg$, setLabel, summary);
                    }
                    else
                    {
                        summary = setLabel;
                    }
                }
            }
        }
        finally
        {
            state.releaseLock(getClass().getName());
            progress.close();

            // Manually declare the variable as final
            final String finalSummary = summary;

            // The status text is posted through FxThread.runLater from finally, so it is updated
            // on every exit from run.
            FxThread.runLater(new Runnable() {
                @Override
                public void run()
                {
                    context.getActions().setStatusText(finalSummary);
                }
            });
        }
    }

    @Override
    public Command createInverse()
    {
        assert !fromLibrary;

        // The inverse keeps comps, pack and the final undoable value and never asks for
        // confirmation. It is interruptible only when it is the undo of a forward run, and run
        // switches between removing and restoring through isUndo().
        return new RemoveCompsTask(context, comps, pack, false, undoable, false, !isUndo());
    }

    /**
     * Removes each key still in the library inside one LibraryDatabase task. It returns how many
     * keys were found there, or -1 when performTask reports failure. The loop stops before the
     * next key once a removal returns false or the user cancels, and remCount also counts a key
     * whose removal failed. For 3 keys with one already gone, the result is 2.
     */
    private int removeCompsWithProgress(ProgressHandle progHandle)
    {
        final LibraryDatabase library = LibraryDatabase.getInstance();
        final int[] remCount = new int[] { 0 };

        boolean success = library.performTask(new LibraryDatabase.Performable()
        {
            @Override
            public boolean perform()
            {
                boolean success = true;
                ProgressCounter progCounter = new ProgressCounter(progHandle.getProgressSource(), comps.size());

                for (CompoundKey comp : comps)
                {
                    if (!success || progHandle.getCancelHandler().isCancelled())
                    {
                        cancel();
                        break;
                    }

                    if (library.containsCompound(comp))
                    {
                        remCount[0] += 1;
                        success &= library.removeCompound(comp, null);
                    }

                    progCounter.increment();
                }

                if (progHandle.getCancelHandler().isCancelled())
                {
                    cancel();
                    setCancelled(true);
                }

                return success;
            }
        }, true);

        return success ? remCount[0] : -1;
    }

    /**
     * Returns true only when the set still exists, findKeys finds no compounds in it and the user
     * answers yes; otherwise the set is kept.
     */
    private boolean confirmRemoveSet(UUID uuid)
    {
        CompoundSet compSet = (new FxSupplier<CompoundSet>()
        {
            @Override protected CompoundSet compute()
            {
                SetLibrary setLib = LibraryDatabase.getCompoundSets();
                ItemLibrary itemLib = LibraryDatabase.getCompounds();
                CompoundSet removable = null;

                if (setLib.containsId(uuid))
                {
                    CompoundSet set = setLib.getSetById(uuid);

                    if (itemLib.findKeys(set, true).isEmpty())
                    {
                        removable = set;
                    }
                }

                return removable;
            }
        }).evaluate();

        boolean remove = false;

        if (compSet != null)
        {
            String message = LibManMessages.printf(LibManMessages.removeCompoundSetDialogText$, compSet.getName());
            String dlgChoice = MessageDialog.askQuestionWithIcon(context.getWindow(), message,
                LibManMessages.removeCompSetConfirmDialogTitle$, MessageDialog.infoIcon, true);
            remove = (dlgChoice == MessageDialog.yesButtonName);
        }

        return remove;
    }
}
