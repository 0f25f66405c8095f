/*
 * Imports a profile through the ProfileImporter wizard. After a license check, the wizard collects
 * batch settings, and FidMerger builds a metaprofile from them together with the model's current
 * metaprofile and spectrum. The result is handed to ImportMetaProfileCommand to be installed in
 * the model. A progress dialog stays open while the merge runs and is closed in the finally block
 * on every path.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.batch.wizard.BatchSettings;
import bratenia.ccma.batch.wizard.ProfileImporter;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.model.math.FidMerger;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public class ImportProfileTask extends BackgroundTask {

    // ===== CONSTRUCTORS ======================================================
    public ImportProfileTask(final ProfilerWindow app) {

        // do not create undo or acquire lock
        super(false, false);

        Preconditions.checkNotNull(app);

        this.app = app;
        // This constructor passes a null path on to the wizard.
        path = null;
    }

    public ImportProfileTask(final ProfilerWindow app, final Path path) {

        // do not create undo or acquire lock
        super(false, false);

        Preconditions.checkNotNull(app);

        this.app = app;
        this.path = path;
    }

    // ===== RUN METHOD ========================================================
    @Override
    public void run() {

        super.run();

        BatchSettings settings = null;
        ProgressHandle progress = ProgressHandle.EMPTY;
        try {

            // failsafe for unlicensed users

            if (Activation.getInstance().isProfilerRestrictedFitting()) {
                // A restricted-fitting license gets the unlicensed dialog, and the wizard is never
                // opened.
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(app.getStage());
                setCancelled(true);
            }

            if (!isCancelled()) {
                ProfileImporter wizard = new ProfileImporter(app, path, 0);
                // A null result means the wizard was dismissed, so no progress dialog is created
                // and nothing is imported.
                settings = wizard.show();

                if (settings != null) {
                    progress = ProgressHandle.create(
                            "Import Profile", app.getStage(),
                            ProgressHandle.CancelMode.STOP,
                            true);
                    importProfile(settings);
                }
            }
        } finally {
            progress.close();
        }
    }

    // ===== PRIVATE METHODS ===================================================
    private void importProfile(final BatchSettings settings) {

        Preconditions.checkNotNull(settings);

        MetaProfile importedProfile = FidMerger.mergeFidsFromConfig(settings,
                app.getModel().getMetaProfile(), app.getModel().getSpectrum());

        // The merged profile becomes the command's initial profile, so the command skips its file
        // chooser, and the command is built as not undoable.
        ImportMetaProfileCommand command = new ImportMetaProfileCommand(app, null, importedProfile, false);
        app.execute(command);
    }

    // ===== INSTANCE PROPERTIES ===============================================
    private final ProfilerWindow app;
    private final Path path;
}
