/*
 * Collects the keys of every compound concentration in the model's current metaprofile into a set
 * and passes them, with the suggested-pack name, to a CompoundExportTask that the window executes.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.startup.tasks.CompoundExportTask;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

public final class ExportSuggestedPackTask extends BackgroundTask {

    // ===== CONSTRUCTORS ======================================================
    public ExportSuggestedPackTask(final ProfilerWindow app) {

        // do not acquire lock or create undo
        super(false, false);

        Preconditions.checkNotNull(app);

        this.app = app;
    }

    // ===== IMPLEMENTATION: Command ===========================================
    @Override
    public void run() {

        super.run();

        MetaProfile profile = app.getModel().getMetaProfile();
        // This is only checked when assertions are enabled; otherwise a missing metaprofile fails
        // at the next line with a NullPointerException.
        assert profile != null;

        CompoundExportTask task = new CompoundExportTask(app,
                profile.getConcs().stream().map(Compound::getKey).collect(Collectors.toSet()), ProfilerMessages.exportProfiledPackSuggPackName$);

        // The export itself runs through app.execute, not inside this task.
        app.execute(task);
    }

    // ===== INSTANCE PROPERTIES ===============================================
    private final ProfilerWindow app;
}
