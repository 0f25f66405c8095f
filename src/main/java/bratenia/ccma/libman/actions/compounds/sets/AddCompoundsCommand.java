/*
 * Command that adds compounds to a list compound set, built through create, which keeps only the
 * given compounds the set does not already match. ChangeCompoundSetCommand does the shared
 * membership work. This class supplies the menu names, the status message for compounds that are
 * already members and its own inverse.
 */
package bratenia.ccma.libman.actions.compounds.sets;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Adds the specified compounds to a compound set.
 */
public class AddCompoundsCommand extends ChangeCompoundSetCommand {

    public static AddCompoundsCommand create(LibmanModule profiler, ListCompoundSet compoundSet, Set<Compound> compounds) {
        // Null arguments or an empty input set throw; the filtered set may still end up empty,
        // which run handles.
        if (profiler == null || compoundSet == null || compounds == null || compounds.isEmpty()) {
            throw new IllegalArgumentException("received null/illegal params");
        }
        Set<Compound> newCompounds = Sets.newHashSet();
        for (Compound compound : compounds) {
            if (!compoundSet.matches(compound)) {
                newCompounds.add(compound);
            }
        }
        // Created non-undoable; createInverse builds the undoable counterpart with adding inverted.
        return new AddCompoundsCommand(profiler, compoundSet, newCompounds, true, true, false);
    }

    private AddCompoundsCommand(LibmanModule profiler,
            ListCompoundSet compoundSet,
            Set<Compound> compounds,
            boolean adding,
            boolean requireSet, boolean undoable) {
        super(profiler, compoundSet, compounds, adding, requireSet, undoable);
        setUndoName(LibManMessages.editCSAddToUndoMenuName$);
        setRedoName(LibManMessages.editCSAddToRedoMenuName$);
    }

    @Override
    public void run() {
        FxThread.assertThread(true);
        if (!isCancelled()) {
            // When every requested compound already matched the set, nothing changes: the command
            // is cancelled and a status message naming the set is shown.
            if (!compounds.isEmpty()) {
                super.run();
            } else {
                setCancelled(true);
                profiler.getActions().showMessage(LibManMessages.printf(LibManMessages.editCSAlreadyContainsStatusMsg$, compoundSet.getName()));
            }
        }
    }

    @Override
    public Command createInverse() {
        // The inverse keeps the same compounds and set, flips adding so it removes them, and
        // passes requireSet false, which makes the constructor reject a null set.
        return new AddCompoundsCommand(profiler, compoundSet, compounds, !adding, false, !isUndo());
    }
}
