/*
 * Runs a linear concentration fit of profiled compounds against the profiler's spectrum as a
 * background, undoable command. When the command is first run it gathers inclusion regions. If no
 * options were supplied, it lets the user edit them and choose which compounds to fit in a dialog.
 * It then calls ProfileFitter and either reports a solver error or builds a successor command that
 * holds the fitted concentrations. A successor command carries only a concentration map and, when
 * run, takes the refit path, which snapshots that map into yet another successor. The dialog is an
 * inner class that writes straight into the outer command's compounds and fitOptions, so the fit
 * uses whatever the user chose there. All overlay state is reached through the ProfilerWindow's
 * model.
 */
package bratenia.ccma.fit.ops;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.RegionsField;
import bratenia.ccma.rangefield.WeightArrayField;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.input.KeyComboSuppressor;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The command works in one of two modes, chosen by which constructor argument is non-null: fit
 * mode uses compounds, and replay mode uses compoundResults. getNextCommand hands the follow-up
 * command back to the command framework.
 */
public final class LinearFitCommand extends BackgroundTask {

    /**
     * Source of everything the fit reads: the OverlaySettings model (spectrum, meta profile,
     * selections), the compound table, the repository's overlap tracker and the stage that owns
     * the dialogs.
     */
    private final ProfilerWindow document;
    /**
     * Meta profile handed to ProfileFitter.snapshotValues on the refit path.
     */
    private final MetaProfile model;

    /**
     * Not final, because the dialog's radio-button handler replaces it through setCompounds before
     * the fit starts. It is null in replay mode.
     */
    private Set<Compound> compounds;
    /**
     * Non-null only for successor commands. The constructor requires it to be non-empty when
     * given, and it must not be given together with compounds.
     */
    private final Map<Compound, Concentration> compoundResults;

    /**
     * Inclusion regions passed to fitOptions. Holds either the single profiler inclusion region or
     * one range per selected cluster key.
     */
    private DoubleRange[] ranges ;
    /**
     * When null, fitCompounds builds defaults from the spectrum config and shows the options
     * dialog. When supplied, as by createWithOptions, the dialog is skipped.
     */
    private ConcLinearFitSettings fitOptions = null;
    /**
     * Set to true by the factories when more than one compound was picked; successor commands
     * always pass false.
     */
    private final boolean multipleCompounds;

    /**
     * Follow-up command, built on the FX thread only after a successful fit or a non-empty refit.
     * It stays null after cancellation, empty results or a reported solver error.
     */
    private Command result = null;

    /**
     * Fits the selected compounds, or all profiled compounds when nothing is selected. For
     * example, 0 selected and 5 profiled gives 5 compounds and multipleCompounds true. Options are
     * left null, so running the command opens the options dialog.
     */
    public final static Command create(ProfilerWindow document) {
        OverlaySettings overlaySettings = document.getModel();
        MetaProfile model = overlaySettings.getMetaProfile();
        Set<Compound> compounds = overlaySettings.getSelectedCompounds().isEmpty() ?
                overlaySettings.getMetaProfile().getConcs() : overlaySettings.getSelectedCompounds();

        return new LinearFitCommand(document, model, compounds, null, null, compounds.size() > 1, false);
    }

    /**
     * Chooses compounds the same way as create but reads fit options from the spectrum config up
     * front, so fitCompounds never sets updateOptionsDialog and shows no dialog.
     */
    public final static Command createWithOptions(ProfilerWindow document) {
        OverlaySettings overlaySettings = document.getModel();
        MetaProfile model = overlaySettings.getMetaProfile();
        Set<Compound> compounds = overlaySettings.getSelectedCompounds().isEmpty() ?
                overlaySettings.getMetaProfile().getConcs() : overlaySettings.getSelectedCompounds();
        ConcLinearFitSettings fitOptions = ConcLinearFitSettings.fromProfilerConfig(overlaySettings.getSpectrum());

        return new LinearFitCommand(document, model, compounds, null, fitOptions, compounds.size() > 1, false);
    }

    /**
     * Called by the dialog's compound-selection handler so that the fit later iterates the set
     * matching the chosen radio button.
     */
    private final void setCompounds(Set<Compound> compounds) {
        this.compounds = compounds;
    }

    /**
     * Two valid shapes: compounds with a null map (fit mode), or a non-empty map with null
     * compounds (replay mode). Passing both, or an empty map, fails the preconditions with
     * IllegalArgumentException.
     */
    private LinearFitCommand(ProfilerWindow document,
                             MetaProfile model,
                             Set<Compound> compounds,
                             Map<Compound, Concentration> compoundResults,
                             ConcLinearFitSettings fitOptions,
                             boolean multipleCompounds,
                             boolean interruptible)
    {
        // The interruptible flag is forwarded as given; successor commands pass the negation of
        // isUndo() from the command that built them.
        super(false, true, interruptible);

        Preconditions.checkNotNull(document);
        Preconditions.checkArgument(compounds == null || compoundResults == null);
        Preconditions.checkArgument(compoundResults == null || compoundResults.size() > 0);

        this.document = document;
        this.model = model;
        this.compounds = compounds;
        this.compoundResults = compoundResults;
        this.multipleCompounds = multipleCompounds;
        this.fitOptions = fitOptions;

        // Undo and redo labels shared by the fitting command and every successor it produces.
        setUndoName(ProfilerMessages.undoLinearFitCommandName$);
        setRedoName(ProfilerMessages.redoLinearFitCommandName$);
    }

    @Override
    public void run() {

        // The base class's run is invoked before any dispatch, so its work precedes key
        // suppression and fitting.
        super.run();

        // The try/finally makes sure key combos are unsuppressed again even when fitting or the
        // dialog throws.
        try {
            // Don't allow keystrokes during this fit.
            //
            KeyComboSuppressor.suppress(document.getProfilerState().keyTarget.get());

            if (compoundResults == null) {
                // Residual computation looks compounds up in the compound cache, so the cache must
                // have finished loading before a fit begins.
                assert ! document.getModel().getCompoundModel().isLoading();

                // If any chosen compound needs a profiler restriction, the command is only marked
                // cancelled. No dialog, fit or successor follows.
                if (new FxSupplier<Boolean>() {
                    @Override protected Boolean compute()     {
                        return ConcentrationCommand.needsProfilerRestriction(document, compounds);
                    }
                }.evaluate()) {

                    // There is a compound that needs to be restricted. Give up.
                    //
                    setCancelled(true);
                } else {
                    // Fit those compounds.
                    //
                    fitCompounds();
                }

            } else {
                // In this case, compounds are not given, only Map<Compound, Concentration>
                refit();
            }
        } finally {
            // All done processing, allow suppressed key events again.
            //
            KeyComboSuppressor.unsuppress(document.getProfilerState().keyTarget.get());
        }
    }

    /**
     * Replay path. It runs entirely through FxThread.runNowOrWait, so result and the overlay's
     * modified flag are set together. An empty map cancels the command and leaves no successor.
     */
    private void refit() {
        assert compoundResults != null;

        OverlaySettings overlay = document.getModel();
        Preconditions.checkNotNull(overlay.getSpectrum());


        FxThread.runNowOrWait( () -> {
            if (compoundResults.isEmpty()) {
                // Nothing to apply; quit early at next iteration.
                //
                setCancelled(true);
                result = null;
            } else {
                // The snapshot is taken against this command's stored meta profile, not the
                // overlay's current one.
                Map<Compound, Concentration> results =
                        ProfileFitter.snapshotValues(compoundResults, model);

                // The successor again has null compounds and a non-null map, so running it also
                // takes this refit path.
                result = new LinearFitCommand(document, model, null, results, null, false, ! isUndo());

                overlay.setModified(true);
            }
        });
    }

    /**
     * Order of steps: settle options and inclusion regions, optionally show the dialog, run the
     * fit, then either warn about a solver error or build the successor on the FX thread. Every
     * step after the dialog is skipped once the command is cancelled.
     */
    private void fitCompounds() {

        assert compoundResults == null;

        OverlaySettings overlay = document.getModel();
        Spectrum2 spectrum = overlay.getSpectrum();

        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(compounds);

        // Mark the overlay as busy with this command until the fit is done; cleared in the `finally`.
        //
        overlay.startOperation(getClass().getName());

        try {
            if (! isCancelled()) {

                boolean updateOptionsDialog = false;

                // No options given: start from the spectrum config's settings and remember to let
                // the user review them in the dialog.
                if (fitOptions == null) {
                    // create a new DoubleRange to receive a new copy of the inclusion regions
                    //
                    ranges = new DoubleRange[1];

                    fitOptions = ConcLinearFitSettings.fromProfilerConfig(spectrum);
                    updateOptionsDialog = true;
                } else if (ranges == null) {
                    // Options were given; just make room for the inclusion region.
                    //
                    ranges = new DoubleRange[1];
                }

                // Copy the inclusion region back from the profiler config.
                //
                DoubleRange curInclusionRegion = overlay.selectedRegionIn(Unit.PPM);
                // When no region is selected in the profiler, fitOptions keeps whatever inclusion
                // regions it already had.
                if (curInclusionRegion != null) {
                    ranges[0] = overlay.selectedRegionIn(Unit.PPM);
                    fitOptions.setInclusionRegions(ranges);
                }

                // Copy the bounds range array back from the profiler config.
                //
                int rangeCount = overlay.getSelectedClusters().size();

                // Selected cluster keys take priority. When any exist, their peak ranges replace
                // the profiler inclusion region set just above.
                if (rangeCount > 0) {
                    // The array is reallocated to the cluster count; for example, 3 selected
                    // clusters give 3 ranges and the single profiler region is discarded.
                    ranges = new DoubleRange[rangeCount];

                    int ix = 0;
                    // The descriptor is looked up with default AutofitTask options. When found,
                    // the spectrum and meta profile setters are then called on a new Compound
                    // built from it, rather than on the looked-up instance itself.
                    Compound bounded = ProfileFitter.lookupDescriptor(
                        overlay.getSelectedCompound(), new AutofitTask.Options());

                    if (bounded != null) {
                        bounded = new Compound(bounded);
                    }
                    
                    bounded.setSpectrum(spectrum);
                    bounded.setMetaProfile(overlay.getMetaProfile());

                    for (ClusterKey ck: overlay.getSelectedClusters()) {

                        int peakInex =  ck.getIndex();
                        // One range per selected cluster, taken from that cluster's peak index. ranges ends
                        // up the same length as getSelectedClusters().
                        DoubleRange range = ((PageModel) bounded).getRange(peakInex, true);
                        ranges[ix++] = range;
                    }

                    // Replaces any inclusion regions set earlier, including the profiler's
                    // selected region.
                    fitOptions.setInclusionRegions(ranges);
                }

                // No options were given, so let the user review them first.
                if (updateOptionsDialog) {
                    // The dialog edits the same fitOptions instance and may also replace compounds
                    // through its radio handler. When it is cancelled, its result is null, so
                    // fitOptions becomes null here and only the cancelled flag protects the later
                    // code.
                    ButtonDialog<ConcLinearFitSettings> dialog = new ConcentrationFitDialog(fitOptions).show();
                    fitOptions = dialog.getResult();

                    if (dialog.isCancelled()) {
                        setCancelled(true);
                    }

                }
            }

            // The user could have canceled the dialog, prompting the command to be
            // canceled. If that happens, nothing more is done.
            //

            // Linear Fit starts here, if not yet cancelled.
            //
            if (!isCancelled()) {

                // A single compound gets no progress dialog, so ProgressHandle.EMPTY supplies the
                // progress source and cancel handler instead.
                boolean single = compounds.size() == 1;

                // Show a cancellable progress dialog, unless the fitting runs on a single compound.
                //
                ProgressHandle progress = !single ?
                    ProgressHandle.create(
                            ProfilerMessages.autofitDelayDialogText$, document.getStage(), ProgressHandle.CancelMode.CANCEL, false)
                    : ProgressHandle.EMPTY;

                MetaProfile runModel = new MetaProfile(overlay.getMetaProfile());

                for (Compound compound : compounds) {
                    runModel.setConc(compound, overlay.getMetaProfile().getConcentration(compound));
                }

                // New MetaProfile and Spectrum2 instances built from the overlay's objects go into
                // the fitter options. The overlay's own spectrum and meta profile are passed
                // directly to fitModelsCached.
                MetaProfile fitModel = new MetaProfile(overlay.getMetaProfile());
                Spectrum2 fitSpectrum = new Spectrum2(overlay.getSpectrum());

                // The progress source and cancel handler let the fitter report progress and
                // observe cancellation. The residual array comes from computeResiduals over the
                // compounds being fitted.
                AutofitTask.Options fitterOptions = new AutofitTask.Options(
                    progress.getProgressSource(),
                    progress.getCancelHandler(),
                    null,
                    overlay.getCompoundModel(),
                    computeResiduals(compounds),
                    null,
                    fitModel,
                    fitSpectrum
                );

                // error and errorCode stay at their defaults unless the result map contains an
                // error marker entry.
                Map<Compound, Concentration> results = null;
                Boolean error = false;
                SolverResult.ErrorCode errorCode = SolverResult.ErrorCode.NO_ERROR;

                try {
                    results = ProfileFitter.fitModelsCached(
                            compounds, spectrum, overlay.getMetaProfile(), fitterOptions, fitOptions);

                    // The result map signals a solver failure with an entry whose compound name is
                    // "ERROR". That entry's concentration value, truncated to int by the cast, is
                    // the code passed to SolverResult.fromCode.
                    for (Compound c: results.keySet()) {
                        if (c.getName() == "ERROR") {
                            error = true;
                            errorCode = SolverResult.fromCode((int) results.get(c).getValue());
                        }
                    }

                    if (error) {
                        String errorMessage = "";

                        // Maps the solver code to a warning text. Codes not listed here fall to
                        // the generic unsolvable message.
                        switch (errorCode) {
                            case INFEASIBILE_PROBLEM:
                                errorMessage = "Infeasible problem";
                                break;

                            case NOT_POSITIVE_SEMI_DEFINITE:
                                errorMessage = ProfilerMessages.linearFitNotSemiDefinite$;
                                break;


                            case NO_COMPOUND_IN_SPECIFIED_REGION:

                                // The message is built from two parts, each in singular or plural
                                // form. For example, 3 inclusion regions and 1 compound give the
                                // plural first part and the singular second part.
                                boolean plurRegions = fitOptions.getInclusionRegions().length > 1;
                                boolean plurProfiles = compounds.size() > 1;

                                String  plurLabel1 = plurRegions ?
                                    CommonMessages.plural(ProfilerMessages.linearFitNoCmpInRegion1$) :  CommonMessages.singular(ProfilerMessages.linearFitNoCmpInRegion1$);

                                String  plurLabel2 = plurProfiles ?
                                        CommonMessages.plural(ProfilerMessages.linearFitNoCmpInRegion2$) :  CommonMessages.singular(ProfilerMessages.linearFitNoCmpInRegion2$);

                                errorMessage = plurLabel1 + " " + plurLabel2;

                                break;

                            case ERROR:
                                errorMessage = "error";
                                break;

                            default:
                                errorMessage = ProfilerMessages.linearFitUnsolvable$;
                                break;
                        }

                        // On a solver error the user sees a warning. result stays null and the
                        // command is not marked cancelled.
                        MessageDialog.showMessage(document.getStage(), errorMessage, ProfilerMessages.linearFitError$, MessageDialog.warningIcon, true);


                    } else {

                        Map<Compound, Concentration> finalResults = results; // effectively final copy for the lambda

                        // The outcome is decided on the FX thread: a cancelled progress dialog
                        // cancels the command, a null or empty map cancels it with no successor,
                        // and anything else builds the successor and marks the overlay modified.
                        FxThread.runNowOrWait(() -> {

                            // A cancel in the progress dialog takes priority over any results the
                            // fitter still returned.
                            if (progress.getCancelHandler().isCancelled()) {
                                setCancelled(true);

                            } else if (finalResults == null || finalResults.isEmpty()) {

                                // Fit failed; quit early at next iteration.
                                //
                                result = null;
                                setCancelled(true);

                            } else {

                                MetaProfile mp = overlay.getMetaProfile();
                                // Unlike refit, the snapshot here uses the overlay's current meta
                                // profile, and the successor stores that same profile.
                                Map<Compound, Concentration> finalResults2 = ProfileFitter.snapshotValues(finalResults, mp);

                                result = new LinearFitCommand(
                                        document, mp, null, finalResults2, null, false, !isUndo());

                                overlay.setModified(true);
                            }
                        });
                    }
                } finally {
                    // Closing in finally dismisses the progress dialog even when fitModelsCached
                    // throws.
                    progress.close();
                }
            }
        } finally {
            overlay.endOperation(getClass().getName());
       }
    }

    /**
     * Returns, for each spectrum point, the repository tracker's value minus the value of a fresh
     * tracker fed only the fitted compounds that are profiled and found in the library. For
     * example, original [5, 3] and fresh [2, 1] give [3, 2]. The original array is cloned first,
     * so the repository tracker's own values are not overwritten.
     */
    private double[] computeResiduals(Set<Compound> fitCompounds) {
        CompoundCache compoundCache = document.getModel().getCompoundModel();
        MetaProfile model = document.getModel().getMetaProfile();
        Spectrum2 spectrum = document.getModel().getSpectrum();
        assert !compoundCache.isLoading();

        Set<Compound> filtered = new HashSet<>();

        // Keep only the profiled compounds that are found in the library.
        //
        for (Compound compound : fitCompounds) {
            // Compounds that are not profiled are skipped silently. Profiled compounds missing
            // from the library are logged and skipped.
            if (model.containsConc(compound)) {

                Compound libraryCompound = compoundCache.lookup(compound);

                if (libraryCompound == null) {
                    Log.logObject( "skipping " + compound.getName() + " with UUID " + compound.getUuid() + " because not in library");
                } else {
                    // The library instance returned by the cache is collected, not the profile's
                    // own compound object.
                    filtered.add(libraryCompound);
                 }

            }
        }

        PeakOverlapTracker overlapTracker = document.getRepository().getOverlapTracker();
        PeakOverlapTracker clonedTracker = new PeakOverlapTracker(spectrum, true);
        // The return value is ignored; the call is made for its effect on the fresh tracker, whose
        // values are read next.
        clonedTracker.getChangedProfiles(filtered);
        double[] originalValues = overlapTracker.getValues().clone();
        double[] clonedValues = clonedTracker.getValues();


        // Both arrays must match the spectrum's data length, because the loop below subtracts them
        // index by index.
        assert originalValues.length == spectrum.getData().length && clonedValues.length == originalValues.length;

        for (int i = 0; i < originalValues.length; i++) {
            originalValues[i] -= clonedValues[i];
        }

        return originalValues;
    }

    /**
     * Returns the successor built by the last fit or refit, or null when there is none.
     */
    @Override
    public Command getNextCommand() {
        return result;
    }

    /**
     * Fits outside any command, with no undo, no dialog and no residuals, and writes the
     * concentrations straight into the given model. It must be called off the FX thread, and null
     * options become default AutofitTask options.
     */
    public static void applyFit(
        Set<Compound> compounds,
        Spectrum2 spectrum,
        AutofitTask.Options options,
        MetaProfile model,
        ConcLinearFitSettings fitOptions)
    {
        FxThread.assertThread(false);

        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(compounds);
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(fitOptions);

        Map<Compound, Concentration> concentrations =
            ProfileFitter.fitModelsCached(compounds, spectrum, model, options != null ? options : new AutofitTask.Options(), fitOptions);

        model.setConcentrations(concentrations);
    }

    /**
     * Non-static, so it reads and writes the outer command's document, fitOptions and compounds.
     * The constructor captures the initial values, buildContent creates and seeds the controls,
     * and the OK button turns the fields into a new ConcLinearFitSettings.
     */
    private class ConcentrationFitDialog extends ButtonDialog<ConcLinearFitSettings> {

        private NumberField binSizeField;
        private NumberField penaltyField;
        private RegionsField excludedRegionsField;
        private RegionsField includedRegionsField;
        private WeightArrayField weightRegionsField;
        /**
         * Despite their names, these hold the resolution (bin size) and penalty factor copied from
         * fitOptions in the constructor.
         */
        private Number minValue;
        private Number maxValue;
        /**
         * Initial region arrays used only to seed the region fields in buildContent.
         */
        private DoubleRange[] includedRegions;
        private DoubleRange[] excludedRegions;
        private WeightedRegion[] regionWeights;

        private NumberField multiplierField;
        private final RadioButton allProfiledButton = new RadioButton(ProfilerMessages.linearFitAllProfiled$);
        private final RadioButton allSelectedButton = new RadioButton(ProfilerMessages.linearFitAllSelected$);
        private final RadioButton allListedButton = new RadioButton(ProfilerMessages.linearFitAllListed$);
        private final RadioButton unconstrainedButton = new RadioButton(CommonMessages.unconstrainedLabel$);
        private final RadioButton constrainedButton = new RadioButton(CommonMessages.useLabel$);


        /**
         * Kept in a field so removeListeners can detach the very same listener instance that
         * addListeners attached.
         */
        private ChangeListener<String> inputListener;

        @Override
        protected Region buildContent() {
            // Bin size is limited to integers 1 to 64, the penalty to 1.0 to 64.0 and the
            // multiplier to 1.0 to 20.0; the fields validate their text against these ranges.
            NumberRange binSizeRange = NumberRange.ofInt(1, 64);
            binSizeField = new NumberField(binSizeRange);
            NumberRange penaltyRange = NumberRange.ofDouble(1.0, 64.0, 1,1);
            penaltyField = new NumberField(penaltyRange);

            NumberRange multiplierRange = NumberRange.ofDouble(1.0, 20.0, 1, 1);
            multiplierField = new NumberField(multiplierRange);
            multiplierField.setAlignment(Pos.CENTER);

            Spectrum2 spectrum2 = document.getModel().getSpectrum();
            // The limits run from one index past the end of the data to one index before the
            // start, converted to ppm. For example, 1024 points give ppm values for indices 1025
            // and -1.
            DoubleRange spectrumLimits = new DoubleRange(spectrum2.toPpm(spectrum2.getData().length + 1), spectrum2.toPpm(-1.0));
            Tooltip excludeTooltip = new WrappingTooltip();


            excludeTooltip.setStyle("\n" +
                    "    -fx-border-width: 5px;\n" +
                    "    -fx-font-size: 14px ;\n" +
                    "    -fx-background-radius: 4;\n" +
                    "    -fx-border-radius: 4;\n" +
                    "");


            excludeTooltip.setText( CommonMessages.inclusionRegionToolTipLabel$);
            Tooltip includeTooltip = new WrappingTooltip();
            includeTooltip.setText( CommonMessages.exclusionRegionToolTipLabel$);
            includeTooltip.setStyle("\n" +
                    "    -fx-border-width: 5px;\n" +
                    "    -fx-font-size: 14px ;\n" +
                    "    -fx-background-radius: 4;\n" +
                    "    -fx-border-radius: 4;\n" +
                    "");

            Tooltip weightTooltip = new WrappingTooltip();
            weightTooltip.setText( CommonMessages.weightRegionToolTipLabel$);
            weightTooltip.setStyle("\n" +
                    "    -fx-border-width: 5px;\n" +
                    "    -fx-font-size: 14px ;\n" +
                    "    -fx-background-radius: 4;\n" +
                    "    -fx-border-radius: 4;\n" +
                    "");


            Image help_icon = ImageUtils.loadImage("/graphics/icons/common/24x24/help.png");

            // Each region field starts from the array captured from fitOptions and is checked
            // against the spectrum limits.
            includedRegionsField = new RegionsField(includedRegions, spectrumLimits);
            includedRegionsField.setLeftIcon(help_icon, excludeTooltip);
            includedRegionsField.setMinWidth(600);

            excludedRegionsField = new RegionsField(excludedRegions, spectrumLimits);
            excludedRegionsField.setLeftIcon(help_icon, includeTooltip);
            excludedRegionsField.setMinWidth(600);

            // Weights may be any value from 0 up to positive infinity.
            weightRegionsField = new WeightArrayField(regionWeights, new DoubleRange(0, Double.POSITIVE_INFINITY));
            weightRegionsField.setLeftIcon(help_icon, weightTooltip);
            weightRegionsField.setMinWidth(600);

            // The bin size field shows the resolution, and the penalty field below shows the
            // penalty factor.
            binSizeField.setValue(minValue);
            binSizeField.setPrefColumnCount(3);
            binSizeField.setMaxWidth(80);

            penaltyField.setValue(maxValue);
            penaltyField.setPrefColumnCount(3);
            penaltyField.setMaxWidth(80);


            VBox includeContainer = new VBox(UiScale.scale(0.5),
                    new Label(CommonMessages.includedRegionsLabel$),
                    includedRegionsField
                );

            VBox excludeContainer = new VBox(UiScale.scale(0.5),
                new Label(CommonMessages.excludedRegionsLabel$),
                excludedRegionsField
            );

            VBox weightContainer = new VBox(UiScale.scale(0.5),
                    new Label(CommonMessages.weightRegionsLabel$),
                    weightRegionsField
            );

            VBox whatConcentrations = new VBox(UiScale.scale(1.00), allProfiledButton, allSelectedButton, allListedButton);

            HBox unboundedConcentrations = new HBox(UiScale.scale(0.1), constrainedButton, multiplierField,
                new Label( ProfilerMessages.linearFitMaxPotConcMultiplier$)

            );

            unboundedConcentrations.setAlignment(Pos.BASELINE_LEFT);

            Label binSize = new Label( CommonMessages.binSizeLabel$);
            binSize.setGraphic(new ImageView(help_icon));
            Tooltip binSizeTooltip = new WrappingTooltip(CommonMessages.resolutionToolTip$);
            binSizeTooltip.setStyle("\n" +
                    "    -fx-border-width: 5px;\n" +
                    "    -fx-font-size: 14px ;\n" +
                    "    -fx-background-radius: 4;\n" +
                    "    -fx-border-radius: 4;\n" +
                    "");
            binSize.setTooltip(binSizeTooltip);
            HBox binBox = new HBox(UiScale.scale(0.5), binSize, binSizeField);
            binBox.setAlignment(Pos.CENTER_LEFT);

            Label overfitPenalty = new Label( CommonMessages.overfittingPenaltyLabel$);
            overfitPenalty.setGraphic(new ImageView(help_icon));
            Tooltip penaltyTooltip = new WrappingTooltip(CommonMessages.penaltyTooltipLabel$);
            penaltyTooltip.setStyle("\n" +
                    "    -fx-border-width: 5px;\n" +
                    "    -fx-font-size: 14px ;\n" +
                    "    -fx-background-radius: 4;\n" +
                    "    -fx-border-radius: 4;\n" +
                    "");
            overfitPenalty.setTooltip(penaltyTooltip);
            HBox penaltyBox = new HBox(UiScale.scale(0.5), overfitPenalty, penaltyField);
            penaltyBox.setAlignment(Pos.CENTER_LEFT);

            Label otherOptions = new Label( CommonMessages.concOptionsLabel$);

            VBox otherOptionsBox = new VBox(UiScale.scale(1.00), binBox,penaltyBox, otherOptions,
                unconstrainedButton,
                unboundedConcentrations
            );

            VBox.setMargin(otherOptions, new Insets(UiScale.scale(2.00), 0,0,0));
            VBox.setMargin(unconstrainedButton, new Insets(0, 0, 0, UiScale.scale(2.00)));
            VBox.setMargin(unboundedConcentrations, new Insets(0, 0, 0, UiScale.scale(2.00)));

            TitledBorderPane compoundSelectionPane = new TitledBorderPane(
                CommonMessages.compoundSelectionLabel$, whatConcentrations);

            compoundSelectionPane.setMinWidth(640);

            TitledBorderPane fittingOptionsPane = new TitledBorderPane(
                CommonMessages.concFittingOptionsLabel$, otherOptionsBox);

            fittingOptionsPane.setMinWidth(640);

            VBox content =  new VBox(UiScale.scale(2.50), new TitledBorderPane(CommonMessages.regionSelectionLabel$,
                    new VBox(UiScale.scale(1.00), includeContainer, excludeContainer, weightContainer)) ,

                compoundSelectionPane,
                fittingOptionsPane
            );

            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE sentinel, so the content's
            // maximum width is its preferred width.
            content.setMaxWidth(java.lang.Double.NEGATIVE_INFINITY);
            content.setAlignment(Pos.CENTER_LEFT);

            // ...calculate counts:

            int profiledCount = document.getModel().getMetaProfile().concCount();

            // ...prepare `Select all profiled compounds`:
            //
            String linearFitAllProfiledText = CommonMessages.printf( ProfilerMessages.linearFitAllProfiled$, profiledCount);
            // Each label includes its count, and a button is disabled when its count is 0.
            allProfiledButton.setText(linearFitAllProfiledText);
            allProfiledButton.setDisable(profiledCount == 0);
            // All profiled compounds is the first default whenever any compound is profiled.
            allProfiledButton.setSelected(profiledCount != 0);

            // ...prepare `Select all selected profiled compounds`:
            //
            int selectedCount = document.getModel().getSelectedCompounds().size();
            String linearFitAllSelectedProfiledText = CommonMessages.printf(ProfilerMessages.linearFitAllSelected$, selectedCount);
            allSelectedButton.setText(linearFitAllSelectedProfiledText);

            // Because the three buttons share a toggle group, selecting this one clears the
            // profiled choice. For example, 4 profiled and 2 selected leaves the selected button
            // chosen, matching create's preference for the selection.
            if (selectedCount == 0) {
                allSelectedButton.setDisable(true);
            } else {
                // ...and pick it as default choice

                allSelectedButton.setSelected(true);
            }

            // ...prepare `Select all listed (any) compounds`:
            int listedCount = document.getCompoundTable().getListedCompounds().size();
            String linearFitAllListedText = CommonMessages.printf(ProfilerMessages.linearFitAllListed$, listedCount);

            allListedButton.setText(linearFitAllListedText);
            allListedButton.setDisable(listedCount == 0 );
            // The listed choice becomes the default only when neither other button was selected,
            // that is, when nothing is profiled or selected.
            if (!allProfiledButton.isSelected() && !allSelectedButton.isSelected()) {
                 allListedButton.setSelected(true);
             }

            // fire selects the radio button that matches the upper-bound flag of the outer
            // fitOptions.
            if (fitOptions.isUpperBounded()) {
                constrainedButton.fire();
            } else {
                unconstrainedButton.fire();
            }

            multiplierField.setValue(fitOptions.getPotConcMultiplier());

            // Listeners are added only after the initial values are set, so setup does not trigger
            // updateStatus repeatedly. The handler sets the compounds of the radio button chosen.
            addListeners();

            // Sets the OK button's enabled state from the initial field values.
            updateStatus();

            return content;
        }

        @Override
        protected void cleanup() {
            // Listeners are detached before the base cleanup runs.
            removeListeners();
            super.cleanup();
        }

        @Override
        protected void onButtonPressed(ButtonBase button) {

            // OK is enabled only after updateStatus found every field valid, so the values read
            // here have passed the fields' range checks. The upper-bound flag is taken from the
            // constrained radio button.
            if (button == getOkButton()) {
                ConcLinearFitSettings result = new ConcLinearFitSettings(includedRegionsField.getValue(),
                        excludedRegionsField.getValue(),
                        weightRegionsField.getValue(),
                        binSizeField.getValue().intValue(),
                        penaltyField.getValue().doubleValue(),
                        constrainedButton.isSelected(),
                        multiplierField.getValue().doubleValue()
                );
                setResult(result);
                close(false);
            } else {
                // Any other button leaves a null result, which fitCompounds copies into
                // fitOptions, and closes with true.
                setResult(null);
                close(true);
            }
        }

        private void addListeners() {
            // Every text change in any field revalidates the whole dialog.
            inputListener = (observable, oldValue, newValue) -> { updateStatus(); };
            binSizeField.textProperty().addListener(inputListener);
            includedRegionsField.textProperty().addListener(inputListener);
            excludedRegionsField.textProperty().addListener(inputListener);
            weightRegionsField.textProperty().addListener(inputListener);
            penaltyField.textProperty().addListener(inputListener);

            multiplierField.textProperty().addListener(inputListener);



            // Maps the chosen radio button to a compound set and stores it in the outer command:
            // profiled, selected, or compounds listed in the compound table.
            ActionHandler handler = event -> {

                // Choose which compounds this command fits.
                //

                OverlaySettings overlaySettings = document.getModel();

                if (allProfiledButton.isSelected()) {
                    setCompounds(overlaySettings.getMetaProfile().getConcs());
                } else if (allSelectedButton.isSelected()) {
                    setCompounds(overlaySettings.getSelectedCompounds());
                } else {
                    setCompounds(document.getCompoundTable().getListedCompounds());
                }
            };
            allProfiledButton.setOnAction(handler);
            allSelectedButton.setOnAction(handler);
            allListedButton.setOnAction(handler);
            // the choice shown at first (a selected radio button gives no action when clicked)
            handler.handle(null);


            // Writes the choice straight into the outer fitOptions and enables the multiplier
            // field only when upper bounds are used.
            ActionHandler unboundHandler = event -> {
                fitOptions.setUpperBounded(constrainedButton.isSelected());
                if (constrainedButton.isSelected()) {
                    multiplierField.setDisable(false);
                } else {
                    multiplierField.setDisable(true);
                }
            };

            unconstrainedButton.setOnAction(unboundHandler);
            constrainedButton.setOnAction(unboundHandler);
        }

        /**
         * Clears the text listeners and the action handlers of the fields and of the
         * compound-selection buttons.
         */
        private void removeListeners() {
            binSizeField.textProperty().removeListener(inputListener);
            includedRegionsField.textProperty().removeListener(inputListener);
            excludedRegionsField.textProperty().removeListener(inputListener);
            weightRegionsField.textProperty().removeListener(inputListener);
            penaltyField.textProperty().removeListener(inputListener);

            multiplierField.textProperty().removeListener(inputListener);

            binSizeField.setOnAction(null);
            includedRegionsField.setOnAction(null);
            excludedRegionsField.setOnAction(null);
            weightRegionsField.setOnAction(null);
            penaltyField.setOnAction(null);

            allProfiledButton.setOnAction(null);
            allSelectedButton.setOnAction(null);
            allListedButton.setOnAction(null);
        }

        /**
         * Fields are checked in a fixed order and only the first invalid one is reported. When all
         * are valid, it also checks that the inclusion regions minus the exclusion regions leave
         * at least one interval.
         */
        private void updateStatus() {
            boolean valid = true;

            getButtonBar().clear();
            StatusPanel status = getButtonBar();
            if (! binSizeField.isTextValid()) {
                valid = false;
                status.addMessage(new StatusMessage(binSizeField.getErrorMessage(false),
                    MessageLevel.ERR));
            } else if (! penaltyField.isTextValid()) {
                valid = false;
                status.addMessage(new StatusMessage(penaltyField.getErrorMessage(false),
                    MessageLevel.ERR));
            } else if (! includedRegionsField.isTextValid()) {
                valid = false;
                status.addMessage(new StatusMessage(includedRegionsField.getErrorMessage(false),
                MessageLevel.ERR));
            } else if (! excludedRegionsField.isTextValid()) {
                valid = false;
                status.addMessage(new StatusMessage(excludedRegionsField.getErrorMessage(false),
                        MessageLevel.ERR));
            } else if (! weightRegionsField.isTextValid()) {
                valid = false;
                status.addMessage(new StatusMessage(weightRegionsField.getErrorMessage(false),
                        MessageLevel.ERR));
            } else if (! multiplierField.isTextValid()) {
                valid = false;
                status.addMessage(new StatusMessage(multiplierField.getErrorMessage(false),
                        MessageLevel.ERR));
            } else {
                // Report an error if no net regions remain to fit.
                //

                Spectrum2 spec = document.getModel().getSpectrum();
                // Region values are converted to index intervals on the current spectrum before
                // subtracting.
                List<IntegerRange> inclusionRegions =
                    PeakMath.getRangeIntervalsVarargs(spec, includedRegionsField.getValue());

                List<IntegerRange> exclusionRegions =
                    PeakMath.getRangeIntervalsVarargs(spec, excludedRegionsField.getValue());

                // For example, inclusion indices [100, 200] with exclusion [100, 200] leave no
                // interval, so size is 0 and OK is disabled.
                int size = IntegerRange.subtractAll(inclusionRegions, exclusionRegions).size();

                if (size == 0) {
                    getButtonBar().addText(CommonMessages.noResultingNetRegionsErr$, MessageLevel.ERR);
                    valid = false;
                }
            }

            getOkButton().setDisable( ! valid);
        }

        /**
         * The parameter shadows the outer fitOptions field. Its values are copied into fields
         * here, before buildContent reads them, while buildContent and the handlers use the outer
         * field, which fitCompounds passes in as this argument.
         */
        public ConcentrationFitDialog(ConcLinearFitSettings fitOptions) {
            super(document.getStage(), CommonMessages.concentrationFittingTitle$,
                new Image("/graphics/icons/profiler/24x24/document_gear.png"), true, true);

            minValue = fitOptions.getResolution();
            maxValue = fitOptions.getPenaltyFactor();
            includedRegions = fitOptions.getInclusionRegions();
            excludedRegions = fitOptions.getExclusionRegions();
            regionWeights = fitOptions.getRegionWeights();

            // The toggle groups make each set of radio buttons mutually exclusive. They are
            // created here, before buildContent sets the default selections.
            final ToggleGroup compoundSelectionGroup = new ToggleGroup();

            compoundSelectionGroup.getToggles().addAll(allProfiledButton, allSelectedButton, allListedButton);

            final ToggleGroup concentrationGroup = new ToggleGroup();
            concentrationGroup.getToggles().addAll(unconstrainedButton, constrainedButton);
        };
    }
}
