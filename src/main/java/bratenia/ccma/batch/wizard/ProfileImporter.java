/*
 * Imports a metaprofile from a CNX file into a new BatchSettings model whose operation is
 * IMPORT_PROFILE. With no file, the wizard first adds a step that lets the user pick one. With a
 * file, it queues a background task that runs ProfileLoader to fill the model with the profiles,
 * the chosen profile, its spectrum and its compounds, then shows an error and cancels the wizard
 * if no profile has any compounds. The CompoundsStep is added in either case. The steps are added
 * inside FxThread.runNowOrWait.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.CommandInvoker;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.annotation.MetaProfile;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.SortedSet;

/**
 * Wizard that imports a profile.
 * 
 */
public final class ProfileImporter extends Wizard<BatchSettings> {

    /**
     * A null index selects the first profile in the file.
     */
    public ProfileImporter(final ProfilerWindow profilerWindow, final Path file, final Integer index) {
        super(new BatchSettings(), "Import Profile", false, profilerWindow.getStage());

        getModel().setOperation(BatchSettings.Operation.IMPORT_PROFILE);
        final ProfileImporter importer = this;
        FxThread.runNowOrWait(() -> {

            if (file == null) {
                addStep(new ImportProfileStep(profilerWindow, importer));
            } else {
                // The load is queued through invokeLater, so CompoundsStep is added here before
                // the profile data is in the model.
                new CommandInvoker(this.getClass().getSimpleName(), null).invokeLater(
                new BackgroundTask(false, false) {

                    @Override
                    public void run() {
                        // Loads the profile at the index passed to the constructor (first
                        // profile when no index is given).
                        new ProfileLoader(file, index == null ? 0 : index).run();

                        // Becomes true once any profile has a non-empty compound set and then
                        // stays true; for example, compound counts of 0, 3 and 0 give true.
                        boolean hasProfile = false;
                        for (MetaProfile mp : getModel().getBatchProfiles()) {
                            hasProfile = hasProfile ? hasProfile : !mp.getConcs().isEmpty();
                        }

                        // Also covers a file with no profiles, since ProfileLoader then stores an
                        // empty list.
                        if (!hasProfile) {
                            MessageDialog.showError(importer.getStage(), "The file " + file.toFile().getName() + " has no profiled compounds", "No profiled compounds in file", true);
                            // The task body runs as a BackgroundTask, so the cancel is handed to
                            // FxThread.runNowOrWait.
                            FxThread.runNowOrWait(() -> importer.cancel());
                        }
                    }
                });
            }

            addStep(new CompoundsStep(importer));
        });
        getModel().setOperation(BatchSettings.Operation.IMPORT_PROFILE);
    }

    /**
     * A BackgroundTask whose run is called directly inside the import task, so it executes on that
     * task's thread.
     */
    private class ProfileLoader extends BackgroundTask {
        private final Path file;
        private final int index;
        private ArrayList<MetaProfile> profiles = new ArrayList<>();

        private ProfileLoader(Path file, int index) {
            super(false, false);
            // A null file fails here with a NullPointerException, before any model state is
            // changed.
            Preconditions.checkNotNull(file);
            this.file = file;
            this.index = index;
        }

        @Override
        public void run() {

            // setSourceFiles takes an array, so the single file is wrapped in a one-element array.
            Path[] paths = new Path[1];
            paths[0] = this.file;

            final BatchSettings batchSettings = getModel();

            // set source files

            batchSettings.setSourceFiles(paths);

            // read CNX file and get spectrum and profiles

            final CnxFile cnxFile = CnxFiles.readCnx(file);

            final Spectrum2 spectrum = new Spectrum2(cnxFile.getSpectrum());
            profiles = cnxFile.getMetaprofiles();
            // For an empty file only the empty list is stored, and the source profile, profile,
            // spectrum and compounds stay unset.
            if (profiles.isEmpty()) {
                batchSettings.setBatchProfiles(profiles);
                return;
            }
            // Throws if a non-empty file holds fewer than index + 1 profiles.
            final MetaProfile profile = profiles.get(index);
            // The compound set of the selected profile feeds both the quant compound set and the
            // stored compounds.
            final SortedSet<Compound> concs = profile.getConcs();

            // set all profiles in the batch settings

            batchSettings.setBatchProfiles(profiles);
            // Records which file the profiles came from.
            batchSettings.setSourceProfile(file);

            // set profile in the batch settings

            batchSettings.setProfile(profile);

            // set spectrum in the batch settings

            batchSettings.setSpectrum(spectrum);

            // set quant compounds in the batch settings

            batchSettings.setQuantCompounds(BatchSettings.createMpSet(concs));

            // store compounds in batch model
            batchSettings.setCompounds(profile.getConcs());

        }
    }
}
