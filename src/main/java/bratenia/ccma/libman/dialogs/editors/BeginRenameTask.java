package bratenia.ccma.libman.dialogs.editors;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Starts the in-place editing of a compound set's name in the compound set list of the Library
 * Manager. Committing the edit runs a RenameCompoundSetCommand.
 */
public final class BeginRenameTask extends BackgroundTask {

    private final LibmanModule libMan;
    private final CompoundSet compoundSet;

    public BeginRenameTask(final LibmanModule libMan, final CompoundSet compoundSet) {
        super(true, false);
        Preconditions.checkNotNull(libMan);
        Preconditions.checkNotNull(compoundSet);
        this.libMan = libMan;
        this.compoundSet = compoundSet;
    }

    @Override
    public void run() {
        super.run();
        // The list is FX state, so this must run on the FX thread.
        FxThread.assertThread(true);

        final CompoundSetListView list = libMan.getCompoundSetHandler();
        // The list holds the stored version of the set, looked up by its id.
        final int index = list.getItems().indexOf(list.getSetById(compoundSet.getUuid()));
        // When the set is not in the list, nothing happens.
        if (index >= 0) {
            // The cell is selected, scrolled into view and focused before the edit starts on it.
            list.getSelectionModel().select(index);
            list.scrollTo(index);
            list.requestFocus();
            list.edit(index);
        }
    }
}
