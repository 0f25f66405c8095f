/*
 * Base command that rewrites a list compound set's membership. run builds a member set from the
 * current set, adds or removes the command's compounds depending on adding, and stores a new
 * ListCompoundSet with the same uuid and name through the library. It then shows a singular or
 * plural status message. Subclasses supply the compounds and the direction.
 */
package bratenia.ccma.libman.actions.compounds.sets;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import java.util.Set;

/**
 * Adds the specified compounds to, or removes them from, a compound set.
 */
public abstract class ChangeCompoundSetCommand extends BackgroundTask {

    protected final LibmanModule profiler;
    protected ListCompoundSet compoundSet;
    protected final Set<Compound> compounds;
    protected final boolean adding;
    protected final boolean requireSet;

    protected ChangeCompoundSetCommand(LibmanModule profiler, ListCompoundSet compoundSet,
            Set<Compound> compounds,
            boolean adding,
            boolean requireSet,
            boolean undoable) {
        // The first flag is true to match the assertThread(true) in run.
        super(true, true, undoable);
        if (profiler == null || compounds == null) {
            throw new IllegalArgumentException("received null/illegal params");
        }
        // A null set passes only when requireSet is true; run still asserts the set is non-null
        // before using it.
        if (!requireSet && compoundSet == null) {
            throw new IllegalArgumentException();
        }
        this.profiler = profiler;
        this.compoundSet = compoundSet;
        this.compounds = compounds;
        this.adding = adding;
        this.requireSet = requireSet;
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(true);
        assert compoundSet != null;

        final FadingMessageBar statusBar = profiler.getActions();
        ListCompoundSet updatedCompoundSet = null;
        final Set<Compound> membership = new ListCompoundSet.SortedKeySet(compoundSet.getMembers());
        final Set<Compound> toModify = compounds;
        final String message;
        if (adding) {
            // Set semantics make adding an existing member, or removing a non-member, have no
            // effect.
            membership.addAll(toModify);
            // The count is the number of requested compounds, not the number actually changed:
            // three compounds give the plural text with 3 and the set name, one gives the singular
            // text with the name only.
            if (toModify.size() == 1) {
                message = LibManMessages.printf(LibManMessages.singular(LibManMessages.editCSAddedStatusMsg$), compoundSet.getName());
            } else {
                message = LibManMessages.printf(LibManMessages.plural(LibManMessages.editCSAddedStatusMsg$), toModify.size(), compoundSet.getName());
            }
        } else {
            membership.removeAll(toModify);
            if (toModify.size() == 1) {
                message = LibManMessages.printf(LibManMessages.singular(LibManMessages.editCSRemovedStatusMsg$), compoundSet.getName());
            } else {
                message = LibManMessages.printf(LibManMessages.plural(LibManMessages.editCSRemovedStatusMsg$), toModify.size(), compoundSet.getName());
            }
        }

        // Only the members differ from the current set; the uuid and name are carried over.
        updatedCompoundSet = new ListCompoundSet(compoundSet.getUuid(), compoundSet.getName(), membership);
        LibraryDatabase.getCompoundSets().updateCompoundSet(updatedCompoundSet, "libman.undoable.change");

        statusBar.showMessage(message);
    }
}
