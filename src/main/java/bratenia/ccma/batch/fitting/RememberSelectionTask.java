/*
 * Saves the compounds currently selected in the profiler to the selection file, then reloads
 * RestoreSelectionTask's in-memory cache from that file so both agree. Finally it reports the
 * count in the status bar on the JavaFX thread.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compounds.CompoundKeysSerializer;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.Set;

public final class RememberSelectionTask extends BackgroundTask {

    // ===== CONSTRUCTORS ======================================================
    public RememberSelectionTask(final ProfilerWindow app) {

        // do not acquire lock or create undo
        super(false, false);

        Preconditions.checkNotNull(app);

        this.app = app;
    }

    // ===== EXECUTABLE METHOD =================================================
    @Override
    public void run() {

        super.run();

        // An empty selection fails the check below with IllegalArgumentException, so the stored
        // file is never overwritten with nothing.
        Set<Compound> compounds = app.getModel().getSelectedCompounds();

        // requires a non-empty selection
        Preconditions.checkArgument(!compounds.isEmpty());

        // store selected compound IDs
        CompoundKeysSerializer ser = new CompoundKeysSerializer();
        // The reload that follows asserts it is off the JavaFX thread, so run must execute in the
        // background.
        ser.write(compounds, AppPaths.getProfilerSelectedFile());

        // reload selection into memory cache
        RestoreSelectionTask.loadSelection();

        // update user on ui thread
        FxThread.runLater(() -> {
            // The message is pluralized for any count other than one, so a single compound reads
            // in the singular.
            int count = compounds.size();
            app.getStatusBar().showMessage(ProfilerMessages.printf(ProfilerMessages.pluralize(
                    ProfilerMessages.rememberSelectionStatusText$, count != 1), count));
        });
    }

    // ===== INSTANCE PROPERTIES ===============================================
    private final ProfilerWindow app;
}
