/*
 * Exports pack suggestions for the current metaprofile: it collects the keys of the metaprofile's
 * concentration compounds into a set and runs a CompoundExportTask for them as a separate
 * background task.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.startup.tasks.CompoundExportTask;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

public final class ExportPackSuggestionsTask extends BackgroundTask {

    private final ProfilerWindow app;

    public ExportPackSuggestionsTask(final ProfilerWindow context) {
        super(false, false);
        Preconditions.checkNotNull(context);

        this.app = context;
    }

    @Override
    public void run() {
        super.run();

        final MetaProfile metaprofile = this.app.getModel().getMetaProfile();
        // With assertions off, a missing metaprofile throws a NullPointerException at getConcs
        // below.
        assert metaprofile != null;

        // Collecting into a set means each compound key is passed once, even when several
        // concentrations share a key.
        final CompoundExportTask exportTask = new CompoundExportTask(
                this.app,
                metaprofile.getConcs().stream().map(Compound::getKey).collect(Collectors.toSet()),
                ProfilerMessages.exportProfiledPackSuggPackName$,
                true, 1.0e-3);

        // This task ends as soon as the export task has been handed to the window; the export
        // itself runs as its own background task.
        this.app.runBackgroundTask(exportTask);
    }
}
