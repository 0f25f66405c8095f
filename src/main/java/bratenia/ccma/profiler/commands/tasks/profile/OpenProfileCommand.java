/*
 * Opens a spectrum or CNX profile into the profiler window by filling in the hooks of
 * CnxFileLoader. Fields carry state between hooks: checkPath stores the current selection and
 * active compound set UUIDs, loadCnxFile counts updated metaprofile compound keys, and
 * checkOpenedPath uses what checkPath stored. loadCnxFile checks the spectrum's frequency, imports
 * reference compounds when needed, processes the spectrum and puts the details, spectrum and
 * metaprofiles into the model. checkOpenedPath then reloads or autoselects compound sets, restores
 * the selection and may offer the author column. run logs a nonzero key count and marks the model
 * as needing an update.
 */
package bratenia.ccma.profiler.commands.tasks.profile;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.application.options.OverlayOptions;
import bratenia.ccma.application.options.ZoomOptions;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.a.a.c.profile.CnxFileLoader;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.startup.tasks.ResetDatabaseAction;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.ConfirmColumnToggleTask;
import bratenia.ccma.gui.cset.CsetListView;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class OpenProfileCommand extends CnxFileLoader {

    /**
     * The sum of updateAll results over all metaprofiles, added to in loadCnxFile and read in run
     * after the open finishes.
     */
    private int updatedCompoundKeyCount = 0;

    /**
     * Stays null unless checkPath captured a selection, which it does only when
     * preserveSelectedCompounds is set.
     */
    private Set<Compound> selectedCompounds = null;
    /**
     * Filled by checkPath only when preserveActiveCsets is set; checkOpenedPath then reloads
     * exactly these sets.
     */
    private final Set<UUID> compoundUuids = Sets.newHashSet();

    public OpenProfileCommand(final ProfilerWindow context, final CompSelectionOptions details) {
        super(context, details);
    }

    @Override
    public void run() {
        super.run();

        if (this.updatedCompoundKeyCount > 0) {
            Log.logObject("-- Updated " + this.updatedCompoundKeyCount + " metaprofile compoundkeys while opening profile...");
            this.getApp().getModel().setNeedsUpdate(true);
        }
    }

    /**
     * Downcasts the options passed at construction; getDetails, getFileDocument, getEditor and
     * getFileSource all return this same object.
     */
    protected CompSelectionOptions getProfileState() {
        return (CompSelectionOptions)super.getDetails();
    }

    @Override
    protected Command createSaveCommand() {
        return new SaveProfileCommand(this.getApp(), false);
    }

    @Override
    protected FileDialog getSourceHandle() {
        // Offers every spectrum filter plus the CNX filter, with the first spectrum filter
        // preselected.
        final FileDialog chooser = new FileDialog(this.getApp().getDirectories());
        chooser.setTitle(ProfilerMessages.openSpectrumFileChooserTitle$);
        chooser.getFilters().addAll(FileDialog.spectrumFilters);
        chooser.getFilters().add(FileDialog.cnxFilter);
        chooser.setSelectedFilter(FileDialog.spectrumFilters[0]);

        return chooser;
    }

    @Override
    protected Command createCloseCommand() {
        return new ProfileResetCommand(this.getApp(), false);
    }

    @Override
    protected String getFileName() {
        // Returns progress text only when the profile state has no CNX model; otherwise it returns
        // null.
        return (this.getProfileState().hasNoCnxModel() ? ProfilerMessages.openSpectrumLoadingDelayDialogText$ : null);
    }

    /**
     * Runs before the new file replaces the model, so the previous selection and active set UUIDs
     * are captured here and restored in checkOpenedPath.
     */
    @Override
    protected void checkPath(final Path path) {
        super.checkPath(path);

        final OverlaySettings overlay = this.getApp().getModel();
        final CompSelectionOptions state = this.getProfileState();

        if (state.preserveSelectedCompounds()) {
            // Preserve selected compounds.
            this.selectedCompounds = overlay.getSelectedCompounds();
        }
        if (state.preserveActiveCsets()) {
            // Preserve existing active compound sets.
            this.compoundUuids.addAll(overlay.getActiveCsetUuids());
        }
    }

    @Override
    protected OpenResult loadCnxFile(final CnxFile model) {
        OpenResult error = OpenResult.SUCCESS;
        Preconditions.checkNotNull(model);

        final CnxDetails details = model.getDetails();
        if (model.getMetaprofiles() == null) {
            Log.logObject("Error in OpenProfileCommand OpenErrorCode with cnxModel = null");
        }
        final Spectrum2 spectrum = new Spectrum2(model.getSpectrum());

        // Reject spectra whose frequency isn't allowed.
        if ((spectrum != null) && !spectrum.isFrequencyAllowed()) {
            return OpenResult.MHZ_NOT_ALLOWED;
        }

        // The minimum half-window from preferences is set before the reference check and before
        // processing.
        final double halfWindow = Prefs.getDouble("platform.library.xform.halfwindow.min");
        spectrum.setMinHalfWindow(halfWindow);

        // Fix up metaprofile compoundkeys, if needed.
        model.getMetaprofiles().forEach(mp -> this.updatedCompoundKeyCount += mp.updateAll());

        // The reference check runs only for a spectral width of at most 25.0; a width of 20.0 is
        // checked and 30.0 is not.
        if (spectrum.getSpectralWidth() <= 25.0) {
            this.checkReferenceCompounds(spectrum);
        }
        spectrum.process(true, true);

        if (error == OpenResult.SUCCESS) {
            final OverlaySettings overlay = this.getApp().getModel();
            // Details and spectrum are set on the calling thread; selectedIndex and then the
            // metaprofiles are set on the FX thread.
            overlay.setCnxDetails(details);
            overlay.setSpectrum(spectrum);

            FxThread.runNowOrWait(() -> {
                overlay.selectedIndex.set(1);

                overlay.setMetaProfiles(model.getMetaprofiles());
            });
        }

        return error;
    }

    @Override
    protected void setupDocument(final Path path) {
        // After the base setup, a primary metaprofile with any unmatched compounds is flagged for
        // recalculation.
        super.setupDocument(path);

        final OverlaySettings overlay = this.getApp().getModel();
        final MetaProfile primary = overlay.getMetaProfile();

        // If we have a metaprofile with unmatched compounds, recalculate it.
        if ((primary != null) && (primary.getUnmatchedCount() > 0)) {
            overlay.setNeedsUpdate(true);
        }
    }

    @Override
    protected void checkOpenedPath(final Path path) {
        super.checkOpenedPath(path);

        final OverlaySettings overlay = this.getApp().getModel();

        // The whole compound set choice runs on the FX thread and ends by replacing the model's
        // active sets.
        FxThread.runNowOrWait(() -> {
            final SetLibrary sets = LibraryDatabase.getCompoundSets();

            final Set<UUID> uuids = Sets.newHashSet();

            // When preserving, only the UUIDs captured in checkPath are used, and no autoselection
            // happens.
            if (this.getProfileState().preserveActiveCsets()) {
                // Re-load only previously-selected CSets.
                uuids.addAll(this.compoundUuids);
            } else {
                // Autoselect certain Compound Sets.
                final Spectrum2 spectrum = overlay.getSpectrum();

                // If a reference library exists for the spectrum's nominal freq,
                // then add that reference library UUID to the list of active compsets.
                if ((spectrum != null) && Prefs.getBoolean("profiler.cspanel.autoselect.reference")) {
                    // The frequency is rounded to the nearest multiple of 10 to find the reference
                    // set. For example, 399.8 becomes round(39.98) * 10 = 400, and 601.3 becomes
                    // 600.
                    final double freq = Math.round(spectrum.getFrequency() / 10.0) * 10.0;
                    final CompoundSet cs = sets.getReferenceSet((int)freq);
                    if (cs != null) {
                        uuids.add(cs.getUuid());
                    }
                }

                // Add the result cset in if we found a metaprofile.
                if (overlay.getMetaProfile() != null) {
                    // The all-compounds set is added whenever the model has a metaprofile.
                    uuids.add(CsetListView.allSetUuid);
                }

                final CompoundSet roc = sets.getCustomSet();
                // The custom set is added only when there is a spectrum, the custom set exists and
                // its autoselect preference is on.
                if ((spectrum != null) && (roc != null) && Prefs.getBoolean("profiler.cspanel.autoselect.custom")) {
                    uuids.add(roc.getUuid());
                }
            }

            overlay.setActiveCsets(this.getApp().getCsetListView().loadCompoundSets(uuids));
        });

        // Restore the selected compounds list, if needed.
        if (this.getProfileState().preserveSelectedCompounds()) {
            // This depends on checkPath having captured a non-null selection; with
            // assertions off, a null selection throws at addAll.
            assert selectedCompounds != null;
            // The old selection is cut down to compounds present in the compound table after the
            // open. For example, {A, B} against a table holding B and C gives {B}.
            final Set<Compound> selection = new HashSet<>();
            selection.addAll(this.selectedCompounds);
            selection.retainAll(((AbstractTable)this.getApp().getCompoundTable()).getCompounds());

            overlay.setSelectedCompounds(selection);
        }

        if (!this.isCancelled()) {
            OpenProfileCommand.introduceAuthor(this.getApp());
        }
    }

    /**
     * Runs only when unlicensed or when the preference is still on. The one-element array carries
     * the FX-thread result out of the lambda. The result is true only when the custom set exists,
     * has compounds and is active; when there is no custom set the empty check short-circuits
     * before getUuid. A true result turns the preference off, so the author column prompt appears
     * at most once while it stays off.
     */
    public static void introduceAuthor(final ProfilerWindow window) {
        if (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("profiler.introduce.author")) {
            final boolean[] result = { false };

            FxThread.runNowOrWait(() -> {
                final SetLibrary sets = LibraryDatabase.getCompoundSets();
                Set<?> compounds;
                CompoundSet set = sets.getCustomSet();
                if (set == null) {
                    compounds = new HashSet<>();
                } else {
                    compounds = LibraryDatabase.getCompoundLibrary().getCompounds(set, false);
                }

                final OverlaySettings overlay = window.getModel();
                result[0] = !compounds.isEmpty() && overlay.getActiveCsetUuids().contains(set.getUuid());
            });

            if (result[0]) {
                Prefs.setBoolean("profiler.introduce.author", false);
                window.runTask(new ConfirmColumnToggleTask(window, ColumnId.AUTHOR));
            }
        }
    }

    @Override
    protected boolean isConvertible(final ConversionResult result) {
        // Next, test if the conversion was successful or had "minor" issues.
        final Set<ConversionError> errors = result.getErrors();
        if (errors.contains(ConversionError.AUTO_CSI_FAILED)) {
            if (errors.contains(ConversionError.AUTO_PH_FAILED)) {
                // Auto-CSI and pH failed, show a warning.
                MessageDialog.showMessage(this.getApp().getStage(),
                        ProfilerMessages.openSpectrumNoCsiOrPhDialogText$,
                        ProfilerMessages.pluralize(ProfilerMessages.openSpectrumWarningDialogTitle$, true),
                        MessageDialog.warningIcon, true);
            } else {
                // Auto-CSI failed, show warning.
                MessageDialog.showMessage(this.getApp().getStage(),
                        ProfilerMessages.openSpectrumNoCsiDialogText$,
                        ProfilerMessages.pluralize(ProfilerMessages.openSpectrumWarningDialogTitle$, false),
                        MessageDialog.warningIcon, true);
            }
        } else if (errors.contains(ConversionError.AUTO_PH_FAILED)) {
            // Auto-pH failed, show warning.
            MessageDialog.showMessage(this.getApp().getStage(),
                    ProfilerMessages.openSpectrumNoPhDialogText$,
                    ProfilerMessages.pluralize(ProfilerMessages.openSpectrumWarningDialogTitle$, false),
                    MessageDialog.warningIcon, true);
        }

        if (errors.contains(ConversionError.AUTO_SHIM_FAILED)) {
            // Auto-shim failed, show warning.
            MessageDialog.showMessage(this.getApp().getStage(),
                    ProfilerMessages.openSpectrumCantShimCorrectDialogText$,
                    ProfilerMessages.pluralize(ProfilerMessages.openSpectrumWarningDialogTitle$, false),
                    MessageDialog.warningIcon, true);
        }

        return super.isConvertible(result);
    }

    protected ProfilerWindow getApp() {
        return (ProfilerWindow)super.getContext();
    }

    /**
     * Does nothing for a known frequency. Otherwise it imports reference compounds with a progress
     * source from loadDocument, and if the import fails it runs a ResetDatabaseAction.
     */
    private void checkReferenceCompounds(final Spectrum2 spectrum) {
        final double freq = spectrum.getFrequency();
        if (ReferencePacks.isFrequencyKnown(freq)) {
            return;
        } else {
            final boolean success = ReferencePacks.importReferenceFor(freq, null,
                    this.loadDocument(ProfilerMessages.openSpectrumAddRefCompsDelayDialogText$).getProgressSource());
            if (!success) {
                this.getApp().runTask(new ResetDatabaseAction(this.getApp()));
            }
        }
    }

    /**
     * These overrides expose the same options object, or the window, under the types the base
     * class asks for.
     */
    @Override
    protected CompSelectionOptions getDetails() {
        return this.getProfileState();
    }

    @Override
    protected Component getContext() {
        return this.getApp();
    }

    @Override
    protected ZoomOptions getFileDocument() {
        return this.getProfileState();
    }

    @Override
    protected OverlayOptions getEditor() {
        return this.getProfileState();
    }

    @Override
    protected AutosaveModule getModule() {
        return this.getApp();
    }

    @Override
    protected BaseOptions getFileSource() {
        return this.getProfileState();
    }

}
