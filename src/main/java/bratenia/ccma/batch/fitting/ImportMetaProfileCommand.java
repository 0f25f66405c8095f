package bratenia.ccma.batch.fitting;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PhChangeUtils;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerDocumentWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import java.nio.file.Path;

/**
 * Undoable command that replaces the model's metaprofile. If a profile is given, it swaps that
 * profile in directly. Otherwise it reads a CNX file chosen by path or by dialog, applying a pH
 * shift first.
 */
public final class ImportMetaProfileCommand extends BackgroundTask {

    // ===== INSTANCE PROPERTIES ===============================================
    private final ProfilerWindow app;
    private Path profilePath;
    /**
     * Gets a copy of the model's profile in applyProfile, so that the inverse command can put it
     * back.
     */
    private final MetaProfile previousProfile = new MetaProfile();
    private boolean hasInitialProfile = false;
    private final MetaProfile newProfile = new MetaProfile();

    // ===== CONSTRUCTORS ======================================================
    public ImportMetaProfileCommand(final ProfilerWindow app, final Path profilePath,
            final MetaProfile profile, final boolean undoable) {

        // Unlike the other tasks here, this one asks the base class for the lock, and the undoable
        // flag is passed through.
        super(false, true, undoable);

        if (app == null) {
            throw new IllegalArgumentException("received null parameter");
        }

        this.app = app;
        this.profilePath = profilePath;
        // The given profile is copied, so later changes the caller makes to it do not reach this
        // command.
        if (profile != null) {
            newProfile.copyFrom(profile);
            hasInitialProfile = true;
        }
    }

    // ===== IMPLEMTATION: Command =============================================
    @Override
    public void run() {

        super.run();
        FxThread.assertThread(false);

        // initialize shared resources used by all cases

        ProfilerDocumentWindow stage = app.getStage();
        FadingMessageBar statusBar = app.getStatusBar();

        // sanity check -- must have a spectrum loaded

        if (app.getModel().getSpectrum() == null) {
            // A spectrum must be loaded, because the pH shift and the model both depend on it.
            throw new IllegalStateException(
                    "Can't import an metaprofile with no spectrum loaded!");
        }

        // This is the direct swap path used by undo/redo and by ImportProfileTask. It has no
        // licence check and no file step.
        if (hasInitialProfile) {

            // track completion status
            boolean success = false;
            boolean accepted = false;

            try {
                // perform all operation to load a stored metaprofile

                Log.logObject("command is simpleSwap");
                Log.logObject("will be installing a new metaprofile with " + newProfile.concCount()
                        + " elements");
                // Here accepted is set to true even if the profile did not change, so the neutral
                // dialog can appear only on the file path.
                applyProfile();
                success = true;
                accepted = true;

            } catch (Exception e) {

                // report error as completion status: failure
                Log.logObjectWithThrowable("Unexpected exception: ", e);
                success = false;
            } finally {

                // only proceed if not previously cancelled
                if (!isCancelled()) {
                    if (success) {
                        if (accepted) {
                            MessageDialog.showInfo(stage, ProfilerMessages.importMetaProfileSuccessDialogText$,
                                    ProfilerMessages.importMetaProfileSuccessDialogTitle$, true);
                            statusBar.showMessage(ProfilerMessages.importMetaProfileSucceededStatusBarText$);
                        } else {
                            MessageDialog.showInfo(stage, ProfilerMessages.importMetaProfileNeutralDialogText$,
                                    ProfilerMessages.importMetaProfileNeutralDialogTitle$, true);
                        }
                    } else {
                        MessageDialog.showMessage(stage, ProfilerMessages.importMetaProfileErrorDialogText$,
                                ProfilerMessages.importMetaProfileErrorDialogTitle$,
                                MessageDialog.warningIcon, true);
                        statusBar.showMessage(ProfilerMessages.importMetaProfileFailedStatusBarText$);
                        // A failure marks the command cancelled, which is how the command reports
                        // that it did nothing.
                        setCancelled(true);
                    }
                }
            }
        } else {

            // track completion status
            boolean success = false;
            boolean accepted = false;
            ProgressHandle progress = ProgressHandle.EMPTY;

            try {
                // failsafe for unlicensed users

                if (Activation.getInstance().isProfilerRestrictedFitting()) {
                    UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(app.getStage());
                    setCancelled(true);
                }

                // if no file specified, display a file chooser

                Path f = null;
                if (!isCancelled()) {
                    f = profilePath;
                    if (f == null) {
                        f = chooseFile();
                    }
                }
                // A null file covers both a licence cancellation and a dismissed chooser; either
                // way the command is marked cancelled.
                if (f == null) {
                    setCancelled(true);
                } else {

                    if (!isCancelled()) {

                        // open a delay dialog so the user knows something is happening

                        progress = ProgressHandle.create(ProfilerMessages.importMetaProfileDelayDialogText$, stage);
                    }

                    // open file and load its MetaProfile

                    MetaProfile parsed = null;
                    MetaProfile shifted = null;
                    PhValue sampleph = null;
                    if (!isCancelled()) {
                        parsed = loadProfile(f);

                        // The pH of the source spectrum is read from the same CNX file as the
                        // profile.
                        sampleph = CnxFiles.readSpectrum(f).getPh();

                        // apply pH shift to metaprofile

                        Spectrum2 libspectrum = app.getModel().getSpectrum();
                        double phval = libspectrum.getPh().getValue();
                        // The library spectrum's pH is set to the sample's pH only for the shift
                        // calculation, then restored to its old value. If the shift throws, the
                        // restore at line 481 is skipped.
                        libspectrum.setPh(sampleph);
                        shifted = PhChangeUtils.applyPhChange(libspectrum, parsed, phval,
                                PhChangeUtils.deltaForPhShift(libspectrum, phval));
                        libspectrum.setPh(new PhValue(phval));

                    }

                    // apply metprofile to current spectrum

                    if (!isCancelled()) {
                        // If the file is not CNX, loadProfile returns null, and the run ends with
                        // neither success nor the error dialog.
                        if (parsed != null) {

                            // force delay dialog to close before making changes, so it doesn't end up stranded
                            progress.close();

                            // apply metaprofile to database copy and signal to update the UI
                            newProfile.copyFrom(shifted);
                            // accepted is false when the shifted profile equals the current one,
                            // and that case shows the neutral dialog instead of the success
                            // dialog.
                            accepted = applyProfile();

                            success = true;

                        } else {
                            Log.logObject("couldn't extract metaprofile");
                        }
                    }
                }
            } catch (Exception e) {

                // report error as completion status: failure
                Log.logObjectWithThrowable("Unexpected exception: ", e);
                success = false;

            } finally {

                // force delay dialog to close before opening any that follow, so it doesn't end up stranded
                progress.close();

                // only proceed if not previously cancelled
                if (!isCancelled()) {
                    if (success) {
                        if (accepted) {
                            MessageDialog.showInfo(stage, ProfilerMessages.importMetaProfileSuccessDialogText$,
                                    ProfilerMessages.importMetaProfileSuccessDialogTitle$, true);
                            statusBar.showMessage(ProfilerMessages.importMetaProfileSucceededStatusBarText$);
                        } else {
                            MessageDialog.showInfo(stage, ProfilerMessages.importMetaProfileNeutralDialogText$,
                                    ProfilerMessages.importMetaProfileNeutralDialogTitle$, true);
                        }
                    } else {
                        MessageDialog.showMessage(stage, ProfilerMessages.importMetaProfileErrorDialogText$,
                                ProfilerMessages.importMetaProfileErrorDialogTitle$,
                                MessageDialog.warningIcon, true);
                        statusBar.showMessage(ProfilerMessages.importMetaProfileFailedStatusBarText$);
                        setCancelled(true);
                    }
                }
            }
        }
    }

    // ===== INSTANCE METHODS ==================================================
    public static ImportMetaProfileCommand create(ProfilerWindow app, Path f) {
        // Builds the file-import version with no preset profile, which is not undoable.
        ImportMetaProfileCommand cmd = new ImportMetaProfileCommand(app, f, null, false);
        cmd.setUndoName("Undo Import Metraprofile");
        cmd.setRedoName("Redo Import Metraprofile");
        return cmd;
    }

    @Override
    public Command createInverse() {
        Log.logObject("getting inverse command with isUndoCommand= " + isUndo());
        // The inverse gets the saved previous profile, which makes it a direct swap, and its undo
        // flag is the reverse of this one's.
        ImportMetaProfileCommand rval = new ImportMetaProfileCommand(app, null, previousProfile, !isUndo());
        rval.setUndoName(getUndoName());
        rval.setRedoName(getRedoName());
        return rval;
    }

    private Path chooseFile() {

        CommandInvoker invoker = app.getCommandInvoker();
        FadingMessageBar statusBar = app.getStatusBar();

        // The chooser must be opened from the command thread and not from the FX thread.
        assert invoker.isOnCommandThread() : "run me with CommandInvoker!";
        FxThread.assertThread(false);

        // display file chooser to user

        FileDialog chooser = new FileDialog(app.getLocation());
        chooser.setTitle(ProfilerMessages.importMetaProfileFileChooserTitle$);
        chooser.getFilters().add(FileDialog.cnxFilter);
        Path chosenSpectrum = chooser.chooseOpenFile(app.getStage());

        // didn't choose file, report cancellation

        if (chosenSpectrum == null) { // user cancelled file chooser
            setCancelled(true);
            statusBar.showMessage(ProfilerMessages.importMetaProfileCancelledStatusBarText$);
        }
        return chosenSpectrum;
    }

    /*
     * Load metaprofile from given path. Returns null if the path is null or
     * does not point to a CNX file.
     */
    private final MetaProfile loadProfile(Path path) {
        MetaProfile profile = null;
        if (path != null && FileType.CNX.matchesFile(path)) { // quick and dirty check to see if we can parse it
            profile = CnxFiles.readFirstMetaprofile(path);
            // CnxFiles.readFirstMetaprofile is assumed not to return null here, because
            // normalize() is called on its result without a check.
            profile.updateAll(); // err on side of caution - normalize
        }
        return profile;
    }

    /**
     * Copies newProfile into the model's live metaprofile in place, after keeping the old contents
     * for undo. Returns whether the contents changed.
     */
    final private boolean applyProfile() {

        OverlaySettings overlay = app.getModel();

        // make changes to the model's working copy of the metaprofile

        MetaProfile current = overlay.getMetaProfile();
        if (current == null) {
            throw new IllegalStateException();
        }

        // maintain a copy to support undo

        previousProfile.copyFrom(current);
        boolean changed = !current.equals(newProfile);

        // copy the new profile into the working copy

        try {
            current.copyFrom(newProfile);
            setUndoName("Undo Import Profile");
            setRedoName("Redo Import Profile");
        } finally {
            // mark the model as needing a save
            overlay.setSaveNeeded(true);
        }
        return changed;
    }
}
