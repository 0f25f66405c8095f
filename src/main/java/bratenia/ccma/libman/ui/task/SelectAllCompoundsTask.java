package bratenia.ccma.libman.ui.task;

import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Selects every compound shown in the compound table of the Library Manager; the table passes
 * the selection on to the selection state.
 */
public final class SelectAllCompoundsTask extends BackgroundTask {

    private final LibmanModule libMan;

    public SelectAllCompoundsTask(final LibmanModule libMan) {
        super(true, false);
        // A null module fails here, at construction, rather than when the task runs.
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        // Selection goes through the table's selection model, and the table passes it on to the
        // selection state.
        libMan.getCompoundTableView().getSelectionModel().selectAll();
    }
}
