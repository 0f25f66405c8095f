/*
 * Asks the user to confirm removing compounds or a whole compound set, then runs a RemoveCompsTask
 * to carry it out. The factories fix what is removed: a given set (comps null, pack set), the
 * current selection, or a given key set. run locks the selection state, picks the set path or the
 * compound path from those fields, and reports a cancel in the status bar. The confirm methods
 * decide whether compounds also leave the library before handing off.
 */
package bratenia.ccma.app.library.compound;

import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.ccma.dialogs2.RemovalDialog;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public final class RemoveCompsAction extends BackgroundTask
{
    private final LibmanModule context;
    /**
     * Keys to remove. Null selects set removal, and an empty set cancels the action.
     */
    private final Set<CompoundKey> comps;
    /**
     * The set named through forPack. Null makes confirmAndRemoveSet fall back to the current set
     * type.
     */
    private final CompoundSet pack;

    public static RemoveCompsAction forPack(LibmanModule context, CompoundSet pack)
    {
        return new RemoveCompsAction(context, null, pack);
    }

    /**
     * With nothing selected in a set other than ALL, both fields stay null and the current set
     * itself is offered for removal. In ALL, every compound key is taken instead; that set can be
     * empty, and then run cancels.
     */
    public static RemoveCompsAction forSelection(LibmanModule context)
    {
        Preconditions.checkNotNull(context);

        CompoundSelectionState state = context.getModel();
        CompoundSet pack = state.getCompoundSetType();
        Set<CompoundKey> comps = state.getSelectedKeys();

        if (comps.isEmpty())
        {
            if (pack != CompoundSet.ALL)
            {
                return new RemoveCompsAction(context, null, null);
            }
            else
            {
                comps = CompoundKey.keysOf(LibraryDatabase.getCompounds().findKeys(pack, false));
            }
        }

        return new RemoveCompsAction(context, comps, null);
    }

    public static RemoveCompsAction forComps(LibmanModule context, Set<CompoundKey> comps)
    {
        Preconditions.checkNotNull(comps);

        return new RemoveCompsAction(context, comps, null);
    }

    private RemoveCompsAction(LibmanModule context, Set<CompoundKey> comps, CompoundSet pack)
    {
        super(false, false);

        Preconditions.checkNotNull(context);

        this.context = context;
        this.comps = comps;
        this.pack = pack;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        CompoundSelectionState state = context.getModel();

        state.requestLock(getClass().getName());

        try
        {
            if (comps == null)
            {
                confirmAndRemoveSet();
            }
            else if (!comps.isEmpty())
            {
                confirmAndRemoveComps();
            }
            else
            {
                setCancelled(true);
            }

            if (isCancelled())
            {
                context.getActions().setStatusText(LibManMessages.removeCanceledStatusBarText$);
            }
        }
        finally
        {
            state.releaseLock(getClass().getName());
        }
    }

    private void confirmAndRemoveComps()
    {
        CompoundSelectionState state = context.getModel();
        LibManWindow window = context.getWindow();

        CompoundSet compSet = state.getCompoundSetType();
        // Makes the compounds to be removed the selection before the dialog asks about them.
        state.setSelectedCompounds(comps);

        boolean fullRemoval = false;
        RemovalDialog dlg;
        boolean plural = (comps.size() > 1);

        // For a list set, the dialog offers a checkbox to also remove the compounds from the
        // library. Its last two arguments sit where choiceEnabled and choiceChecked sit in
        // confirmAndRemoveSet, so here the box is disabled, and it is checked only when none of
        // the compounds are among the set's keys.
        if (compSet instanceof ListCompoundSet)
        {
            ItemLibrary lib = LibraryDatabase.getCompounds();
            final Set<CompoundKey> libKeys = (new FxSupplier<Set<CompoundKey>>()
            {
                @Override protected Set<CompoundKey> compute()
                {
                    return CompoundKey.keysOf(lib.findKeys(compSet, false));
                }
            }).evaluate();

            boolean noLibComps = Sets.intersection(comps, libKeys).isEmpty();

            String message = LibManMessages.printf(
                LibManMessages.pluralize(LibManMessages.removeCompsFromSetConfirmDialogText$,
                plural), compSet.getName());

            dlg = RemovalDialog.show(window, message,
                LibManMessages.pluralize(LibManMessages.removeCompsFromLibraryChoiceText$, plural),
                LibManMessages.removeCompsFromLibraryConfirmDialogTitle$,
                false, noLibComps);
            fullRemoval = dlg.isChecked();
        }
        else
        {
            // Any other set type can only drop compounds from the library, so a confirmed dialog
            // means full removal.
            String message = LibManMessages.printf(
                LibManMessages.pluralize(LibManMessages.removeCompsFromLibraryConfirmDialogText$, plural), comps.size());

            dlg = RemovalDialog.show(window, message, LibManMessages.removeCompsFromLibraryConfirmDialogTitle$);
            fullRemoval = !!dlg.isConfirmed();
        }

        setCancelled(!dlg.isConfirmed());

        if (!isCancelled())
        {
            // compSet is passed along so the task can also rebuild a list set without these
            // compounds.
            RemoveCompsTask rmComps = RemoveCompsTask.forComps(this.context, comps, compSet, fullRemoval);

            context.runTask(rmComps);
        }
    }

    private void confirmAndRemoveSet()
    {
        LibManWindow window = context.getWindow();
        CompoundSelectionState state = context.getModel();

        // A set passed through forPack is always removed together with its compounds. Otherwise
        // the current set is removed and the dialog decides whether its compounds go too.
        final boolean ctxSetSpecified = (pack != null);
        final CompoundSet compSet = (pack == null) ? state.getCompoundSetType() : pack;

        final Set<CompoundKey> compSetKeys = (new FxSupplier<Set<CompoundKey>>()
        {
            @Override protected Set<CompoundKey> compute()
            {
                return CompoundKey.keysOf(LibraryDatabase.getCompounds().findKeys(compSet, false));
            }
        }).evaluate();

        RemovalDialog dlg;
        boolean fullRemoval;

        if (ctxSetSpecified)    // a set was passed by context, will always be removed
        {
            dlg = RemovalDialog.show(window, LibManMessages.printf(LibManMessages.
                    pluralize(LibManMessages.removeCompsFromLibraryConfirmDialogText$,
                    compSetKeys.size() > 1), compSetKeys.size()),
                    LibManMessages.removeCompsFromLibraryConfirmDialogTitle$);

            fullRemoval = true;
            setCancelled(!dlg.isConfirmed());
        }
        else
        {
            // For a negated set the library checkbox is disabled and starts unchecked unless the
            // set has no compounds. plural is chosen for any count but one, so a set with 0
            // compounds gets the plural text.
            boolean choiceEnabled = !compSet.isNegated();
            boolean choiceChecked = !compSet.isNegated() || compSetKeys.isEmpty();
            String setName = compSet.getName();

            String message = LibManMessages.printf(LibManMessages.removeCompSetConfirmDialogText$, setName);
            boolean plural = compSetKeys.size() != 1;

            dlg = RemovalDialog.show(window, message,
                LibManMessages.pluralize(LibManMessages.removeSetCompsFromLibraryChoiceText$, plural),
                LibManMessages.removeCompSetConfirmDialogTitle$,
                choiceEnabled, choiceChecked);

            fullRemoval = !!dlg.isConfirmed() && dlg.isChecked();
            setCancelled(!dlg.isConfirmed());
        }

        if (!isCancelled())
        {
            FxThread.runNowOrWait(() ->
            {
                CompoundSetListView compSetView = context.getCompoundSetHandler();
                // The set's index is taken before the task runs. After scheduling, if it was the
                // last row the row before it is selected; otherwise, for any row past the first,
                // the following row is selected.
                int selectedIdx = compSetView.getItems().indexOf(compSet);
                RemoveCompsTask rmComps = RemoveCompsTask.forPack(this.context, compSet, fullRemoval);

                context.runTask(rmComps);

                if (selectedIdx == compSetView.getItems().size() - 1)
                {
                    compSetView.getSelectionModel().select(compSetView.getItems().size() - 2);
                }
                else if (selectedIdx > 0)
                {
                    compSetView.getSelectionModel().select(selectedIdx + 1);
                }
            });
        }
    }
}
