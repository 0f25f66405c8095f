package bratenia.ccma.libman.ui.task.compound;

import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.startup.tasks.UpdateRefCompsTask;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Imports the current reference packs into the library at the user's request, asking first, as
 * the startup check does.
 */
public final class UpdateReferenceCompoundsTask extends BackgroundTask {

    private final LibmanModule libMan;

    /**
     * The module's window is read only when run() executes, so the question is owned by whatever
     * window the module has then.
     */
    public UpdateReferenceCompoundsTask(final LibmanModule libMan) {
        super(false, false);
        // A null module fails here, at construction, rather than when the task runs.
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;
    }

    @Override
    public void run() {
        super.run();
        // interactive: the user asked for it, so the question is asked even if checked before
        new UpdateRefCompsTask(libMan.getWindow(), true).run();
    }
}
