/*
 * Defines the profiler's actions as public final fields built with ActionBuilder in declaration
 * order. Each handler either builds a fresh task or command and passes it to window.execute, or
 * changes the window's model directly. The handlers and the batch wizard factories read the window
 * field only when they fire, because field initializers and the superclass constructor run before
 * the constructor assigns it. onStateChanged derives three nested conditions from the model (a
 * spectrum, a meta-profile, a non-empty compound selection) and enables or disables the actions
 * that depend on them. A LauncherService listener reruns it whenever the Processor module starts
 * or stops, and dispose removes that listener.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.adjust.command.AdjustTransformsCommand;
import bratenia.ccma.adjust.command.AdjustTransformsCommand.TransformMode;
import bratenia.ccma.adjust.command.AnnotationAction;
import bratenia.ccma.adjust.command.ClearConcentrationCommand;
import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.ccma.adjust.command.ChooseColorTask;
import bratenia.ccma.adjust.command.ConcScaleCommand;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.LockCommand;
import bratenia.ccma.adjust.command.PhOptimizeTask;
import bratenia.ccma.adjust.command.PinAction;
import bratenia.ccma.adjust.command.ResetCompoundCommand;
import bratenia.ccma.adjust.command.StarAction;
import bratenia.ccma.adjust.command.StatisticsReportCommand;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.batch.BatchEditTask;
import bratenia.ccma.batch.fitting.ExportCompoundTableTask;
import bratenia.ccma.batch.fitting.ExportPackSuggestionsTask;
import bratenia.ccma.batch.fitting.ExportProfileDataTask;
import bratenia.ccma.batch.fitting.ExportSuggestedPackTask;
import bratenia.ccma.batch.fitting.ImportMetaProfileCommand;
import bratenia.ccma.batch.fitting.ImportProfileTask;
import bratenia.ccma.batch.fitting.RememberSelectionTask;
import bratenia.ccma.batch.fitting.RestoreSelectionTask;
import bratenia.ccma.batch.fitting.SpectralBinningTask;
import bratenia.ccma.batch.wizard.AutoPhWizard;
import bratenia.ccma.batch.wizard.BatchAlignWizard;
import bratenia.ccma.batch.wizard.BatchAutoFitWizard;
import bratenia.ccma.batch.wizard.BatchLegacyAutoFitWizard;
import bratenia.ccma.batch.wizard.BatchEditWizard;
import bratenia.ccma.batch.wizard.BatchLinearFitWizard;
import bratenia.ccma.batch.wizard.BatchProfileImportWizard;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.ccma.batch.wizard.CnxProfilesUpdateTask;
import bratenia.ccma.batch.wizard.CsiWizard;
import bratenia.ccma.batch.wizard.EreticCorrectionWizard;
import bratenia.ccma.batch.wizard.LockUnlockTask;
import bratenia.ccma.batch.wizard.SnapWizard;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.fit.ops.AutofitTask;
import bratenia.ccma.fit.ops.FitStateAction;
import bratenia.ccma.fit.ops.LinearFitCommand;
import bratenia.ccma.fit.ops.SnapTask;
import bratenia.ccma.g.legend.RefreshLegendTask;
import bratenia.ccma.help.SampleFileTask;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.profiler.autofit.limits.ExportAutofitTask;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.profiler.commands.tasks.profile.ProfileResetCommand;
import bratenia.ccma.profiler.commands.tasks.profile.SaveProfileCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.tasks.ConcentrationUnitsTask;
import bratenia.ccma.profiler.tasks.ToggleFlagTask;
import bratenia.ccma.profiler.tasks.ToggleSecondaryFlagTask;
import bratenia.ccma.tasks.OpenProcessorTask;
import bratenia.ccma.tasks.ProcessorTaskFactory;
import bratenia.ccma.document.command.ExitModuleCommand;
import bratenia.ccma.tasks.RangeUpdateTask;
import bratenia.ccma.tasks.SelectAllItemsTask;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.ui.action.tasks.ConfidenceIntervalTask;
import bratenia.ccma.ui.action.tasks.LogCompoundList;
import bratenia.ccma.ui.action.tasks.LogCsiInfo;
import bratenia.ccma.ui.action.tasks.RefreshCompoundValues;
import bratenia.ccma.ui.action.tasks.RegenerateSumline;
import bratenia.ccma.ui.action.tasks.SaveTransformFile;
import bratenia.ccma.application.launcher.ModuleListener;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.scene.input.KeyCombination;

/**
 * Actions of the Profiler module, as seen in its menu bar, tool bar and compound menus. Each action
 * runs one of the module's tasks or commands on the profiler window.
 */
public final class ProfilerMenuController extends OverlayToolbar {

    /**
     * Assigned in the constructor after the actions are built; the action handlers read it only
     * when they fire.
     */
    private ProfilerWindow window = null;

    // --- File ------------------------------------------------------------------------------------

    public final Action openSpectrumAction = ActionBuilder.builder()
            .text(ProfilerMessages.openSpectrumOpenActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/open.png")
            .acceleratorFromText(ProfilerMessages.openSpectrumOpenActionHotKey$)
            .onAction((ActionEvent e) -> window.execute(new OpenProfileCommand(window, new CompSelectionOptions())))
            .create();

    /**
     * Shares its text with importMetaProfileLegacyAction but runs ImportProfileTask instead.
     * onStateChanged leaves this one alone, while the legacy one needs a spectrum.
     */
    public final Action importAction = ActionBuilder.builder()
            .text(ProfilerMessages.importMetaProfileActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/import.png")
            .onAction((ActionEvent e) -> window.execute(new ImportProfileTask(window)))
            .create();

    public final Action importSamplesAction = ActionBuilder.builder()
            .text(CommonMessages.openSampleFileActionName$)
            .onAction((ActionEvent e) -> window.execute(new SampleFileTask(window)))
            .create();

    /**
     * Enabled only while the model holds a spectrum; the same rule covers both save actions below.
     */
    public final Action closeSpectrumAction = ActionBuilder.builder()
            .text(ProfilerMessages.closeSpectrumActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/folder.closed.png")
            .acceleratorFromText(ProfilerMessages.closeSpectrumActionHotKey$)
            .onAction((ActionEvent e) -> window.execute(new ProfileResetCommand(window, true)))
            .create();

    /**
     * Save and Save As differ only in the flag given to SaveProfileCommand, false here and true
     * there. Only Save has an accelerator.
     */
    public final Action saveFileAction = ActionBuilder.builder()
            .text(ProfilerMessages.saveCNXFileSaveActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/save.png")
            .acceleratorFromText(ProfilerMessages.saveCNXFileSaveActionHotKey$)
            .onAction((ActionEvent e) -> window.execute(new SaveProfileCommand(window, false)))
            .create();

    public final Action saveFileAsAction = ActionBuilder.builder()
            .text(ProfilerMessages.saveCNXFileSaveAsActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/save.as.png")
            .onAction((ActionEvent e) -> window.execute(new SaveProfileCommand(window, true)))
            .create();

    /**
     * Needs a spectrum and a Processor that the launcher reports as launchable. Because that
     * second part changes outside this module, processorListener reruns onStateChanged when the
     * Processor starts or stops.
     */
    public final Action sendToProcessorAction = ActionBuilder.builder()
            .text(ProfilerMessages.sendToProcessorActionName$)
            .graphicFromPath("/graphics/icons/profiler/24x24/send.to.processor.png")
            .acceleratorFromText(ProfilerMessages.sendToProcessorActionHotKey$)
            .onAction((ActionEvent e) -> window.execute(new OpenProcessorTask(window)))
            .create();

    /**
     * Passes null as the second argument of ImportMetaProfileCommand.create. It is enabled with a
     * spectrum and needs no meta-profile.
     */
    public final Action importMetaProfileLegacyAction = ActionBuilder.builder()
            .text(ProfilerMessages.importMetaProfileActionName$)
            .onAction((ActionEvent e) -> window.execute(ImportMetaProfileCommand.create(window, null)))
            .create();

    /**
     * This export and the next two need a meta-profile as well as a spectrum, so they stay
     * disabled after a bare spectrum is opened.
     */
    public final Action exportCompoundTableAction = ActionBuilder.builder()
            .text(ProfilerMessages.exportCompoundTableActionName$)
            .onAction((ActionEvent e) -> window.execute(new ExportCompoundTableTask(window)))
            .create();

    public final Action exportProfiledPackAction = ActionBuilder.builder()
            .text(ProfilerMessages.exportProfiledPackActionName$)
            .onAction((ActionEvent e) -> window.execute(new ExportSuggestedPackTask(window)))
            .create();

    public final Action exportSummaryAction = ActionBuilder.builder()
            .text(ProfilerMessages.exportProfiledPackSuggPackName$)
            .onAction((ActionEvent e) -> window.execute(new ExportPackSuggestionsTask(window)))
            .create();

    /**
     * Runs SaveTransformFile with true; generateOverwriteTransformAction runs the same task with
     * false. Both need a meta-profile.
     */
    public final Action exportDebugAction = ActionBuilder.builder()
            .text("Export Half-Window Transforms")
            .graphicFromPath("/graphics/icons/common/24x24/debug.yellow.png")
            .onAction((ActionEvent e) -> window.execute(new SaveTransformFile(window, true)))
            .create();

    /**
     * ProcessorTaskFactory is built only if and when the supplier is called, not when the exit
     * command is created.
     */
    public final Action exitProfilerAction = ActionBuilder.builder()
            .text(ProfilerMessages.exitProfilerActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/exit.png")
            .onAction((ActionEvent e) -> window.execute(ExitModuleCommand.closing(window, () -> new ProcessorTaskFactory(window))))
            .create();

    // --- Edit ------------------------------------------------------------------------------------

    public final Action invertSelectionAction = ActionBuilder.builder()
            .text("Invert Selection")
            .onAction((ActionEvent e) -> invertSelection())
            .create();

    /**
     * Needs a meta-profile but no selection. invertSelectionAction, by contrast, is enabled by
     * onStateChanged only when some compound is already selected.
     */
    public final Action selectAllAction = ActionBuilder.builder()
            .text(ProfilerMessages.selectAllActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/select.all.png")
            .acceleratorFromText(ProfilerMessages.selectAllActionHotKey$)
            .onAction((ActionEvent e) -> window.execute(new SelectAllItemsTask(window)))
            .create();

    public final Action rememberSelectionAction = ActionBuilder.builder()
            .text(ProfilerMessages.rememberSelectionActionName$)
            .onAction((ActionEvent e) -> window.execute(new RememberSelectionTask(window)))
            .create();

    /**
     * This action and rememberSelectionAction both need a meta-profile; only this one has an
     * accelerator.
     */
    public final Action restoreSelectionAction = ActionBuilder.builder()
            .text(ProfilerMessages.restoreSelectionActionName$)
            .acceleratorFromText(ProfilerMessages.restoreSelectionActionHotkey$)
            .onAction((ActionEvent e) -> window.execute(new RestoreSelectionTask(window)))
            .create();

    /**
     * Runs the same ToggleSecondaryFlagTask as enforceXformsAction below; this one carries the
     * accelerator and that one the icon. The model is looked up from window each time the action
     * fires.
     */
    public final Action toggleEnforceXformWindowsAction = ActionBuilder.builder()
            .text(ProfilerMessages.toggleEnforceXformWindowsActionName$)
            .acceleratorFromText(ProfilerMessages.toggleEnforceXformWindowsActionHotKey$)
            .onAction((ActionEvent e) -> window.execute(new ToggleSecondaryFlagTask(window.getModel())))
            .create();

    // --- View ------------------------------------------------------------------------------------

    public final Action enforceXformsAction = ActionBuilder.builder()
            .text(ProfilerMessages.toggleEnforceXformWindowsActionName$)
            .graphicFromPath("/graphics/icons/profiler/24x24/enforce.transforms.png")
            .onAction((ActionEvent e) -> window.execute(new ToggleSecondaryFlagTask(window.getModel())))
            .create();

    /**
     * A new ToggleFlagTask is built on the model each time. The onStateChanged here leaves this
     * action and the other View actions untouched.
     */
    public final Action showNavigatorAction = ActionBuilder.builder()
            .text(ProfilerMessages.toggleClusterNavigatorActionName$)
            .onAction((ActionEvent e) -> window.execute(new ToggleFlagTask(window.getModel())))
            .create();

    /**
     * Acts on the model directly instead of going through window.execute.
     */
    public final Action resetLayoutAction = ActionBuilder.builder()
            .text("Reset Layout")
            .onAction((ActionEvent e) -> resetLayout())
            .create();

    /**
     * The three unit actions are built by unitAction. That is an instance method, but it can run
     * from a field initializer because window is read only inside the handler.
     */
    public final Action mmolPerLitreAction = unitAction(ConcentrationUnit.MMOL_PER_LITRE);
    public final Action micromolPerLitreAction = unitAction(ConcentrationUnit.MICROMOL_PER_LITRE);
    public final Action mgPerDlAction = unitAction(ConcentrationUnit.MG_PER_DLITRE);

    // --- Compounds -------------------------------------------------------------------------------

    public final Action snapFirstAction = ActionBuilder.builder()
            .text(ProfilerMessages.snapOnSumLine$)
            .onAction((ActionEvent e) -> window.execute(SnapTask.createFromSelection(window, false)))
            .create();

    /**
     * snapFirstAction and snapSelectedAction both run SnapTask.createFromSelection with false, and
     * this action and snapAllAction both run it with true. Only the menu texts differ, and all
     * four need a selection.
     */
    public final Action snapSecondAction = ActionBuilder.builder()
            .text(ProfilerMessages.snapOnSubtractionLine$)
            .onAction((ActionEvent e) -> window.execute(SnapTask.createFromSelection(window, true)))
            .create();

    public final Action snapSelectedAction = ActionBuilder.builder()
            .text(ProfilerMessages.snapSelectedClustersOnSumLine$)
            .onAction((ActionEvent e) -> window.execute(SnapTask.createFromSelection(window, false)))
            .create();

    public final Action snapAllAction = ActionBuilder.builder()
            .text(ProfilerMessages.snapSelectedClustersOnSubLine$)
            .onAction((ActionEvent e) -> window.execute(SnapTask.createFromSelection(window, true)))
            .create();

    /**
     * The two fit actions differ only in the LinearFitCommand factory used (create here,
     * createWithOptions below) and in their accelerators. keyTarget reads this action's
     * accelerator.
     */
    public final Action fitConcentrationsAction = ActionBuilder.builder()
            .text(ProfilerMessages.fitConcentrationsMenuName$)
            .acceleratorFromText(ProfilerMessages.autofitSelectedHotKey$)
            .onAction((ActionEvent e) -> window.execute(LinearFitCommand.create(window)))
            .create();

    public final Action fitConcentrationsQuickAction = ActionBuilder.builder()
            .text(ProfilerMessages.fitConcentrationsNoGUIMenuName$)
            .acceleratorFromText(ProfilerMessages.autofitQuickSelectedHotKey$)
            .onAction((ActionEvent e) -> window.execute(LinearFitCommand.createWithOptions(window)))
            .create();

    /**
     * The key combination of the concentration fit, which a running linear fit suppresses so that
     * it is not started again while it runs.
     */
    public final Supplier<KeyCombination> keyTarget = fitConcentrationsAction::getAccelerator;

    /** Gives the key combination of an action, for suppressing it while its task runs. */
    public static final class KeyHandler {
        /**
         * The accelerator is asked for on every getKeyCombination call rather than stored here.
         */
        private final Action action;

        /**
         * Package-private, so instances come from this package, such as the keyHandler field built
         * from snapFirstAction.
         */
        KeyHandler(final Action action) {
            this.action = action;
        }

        /** @return the key combination of the action, or null if it has none */
        public KeyCombination getKeyCombination() {
            return action.getAccelerator();
        }
    }

    /** The key combination that a running snap suppresses: the one of the snap action. */
    public final KeyHandler keyHandler = new KeyHandler(snapFirstAction);

    /**
     * Runs AutofitTask; it needs a meta-profile but not a selection.
     */
    public final Action autofitCompoundsAction = ActionBuilder.builder()
            .text(ProfilerMessages.autofitMenuName$)
            .acceleratorFromText(ProfilerMessages.autofitLegacyHotKey$)
            .onAction((ActionEvent e) -> window.execute(AutofitTask.create(window)))
            .create();

    /**
     * The star, pin, transform-lock, concentration-lock and annotation pairs below, plus
     * chooseColorAction and clearColorsAction, are all in the list that onStateChanged enables
     * only when a compound is selected.
     */
    public final Action addStarAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustStarsAddStarActionName$)
            .onAction((ActionEvent e) -> window.execute(StarAction.starSelected(window)))
            .create();

    public final Action unstarAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustStarsUnstarActionName$)
            .onAction((ActionEvent e) -> window.execute(StarAction.unstarSelected(window)))
            .create();

    public final Action addPinAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustPinsAddPinActionName$)
            .onAction((ActionEvent e) -> window.execute(PinAction.pinSelected(window)))
            .create();

    public final Action unpinAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustPinsUnpinActionName$)
            .onAction((ActionEvent e) -> window.execute(PinAction.unpinSelected(window)))
            .create();

    /**
     * The three transform actions share AdjustTransformsCommand. This one passes
     * CHANGE_LOCK_STATUS with true, clearTransfLocksAction passes the same mode with false, and
     * clearTransformsAction passes CLEAR_ALL_TRANSFORMS with false.
     */
    public final Action addTransfLockAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustTransfLocksAddLockActionName$)
            .acceleratorFromText(ProfilerMessages.lockTransformHotKey$)
            .onAction((ActionEvent e) -> window.execute(
                    new AdjustTransformsCommand(window, TransformMode.CHANGE_LOCK_STATUS, true)))
            .create();

    public final Action clearTransfLocksAction = ActionBuilder.builder()
            .text(ProfilerMessages.clearTransfLocks$)
            .acceleratorFromText(ProfilerMessages.clearLockTransformHotKey$)
            .onAction((ActionEvent e) -> window.execute(
                    new AdjustTransformsCommand(window, TransformMode.CHANGE_LOCK_STATUS, false)))
            .create();

    public final Action clearTransformsAction = ActionBuilder.builder()
            .text(ProfilerMessages.clearTransforms$)
            .onAction((ActionEvent e) -> window.execute(
                    new AdjustTransformsCommand(window, TransformMode.CLEAR_ALL_TRANSFORMS, false)))
            .create();

    /**
     * Concentration locks use LockCommand factories rather than AdjustTransformsCommand. Both the
     * add and the clear variant carry accelerators.
     */
    public final Action addConcLockAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustConcLocksAddLockActionName$)
            .acceleratorFromText(ProfilerMessages.lockConcentrationHotKey$)
            .onAction((ActionEvent e) -> window.execute(LockCommand.createAddLocks(window)))
            .create();

    public final Action clearConcLocksAction = ActionBuilder.builder()
            .text(ProfilerMessages.clearConcLocks$)
            .acceleratorFromText(ProfilerMessages.clearLockConcentrationHotKey$)
            .onAction((ActionEvent e) -> window.execute(LockCommand.createUnlocks(window)))
            .create();

    public final Action addPeakAnnotationAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustPeakAnnotationsAddAnnotationActionName$)
            .onAction((ActionEvent e) -> window.execute(AnnotationAction.annotateSelected(window)))
            .create();

    public final Action clearPeakAnnotationsAction = ActionBuilder.builder()
            .text(ProfilerMessages.clearPeakAnnotations$)
            .onAction((ActionEvent e) -> window.execute(AnnotationAction.deannotateSelected(window)))
            .create();

    public final Action chooseColorAction = ActionBuilder.builder()
            .text(ProfilerMessages.chooseColorActionName$)
            .onAction((ActionEvent e) -> window.execute(new ChooseColorTask(window)))
            .create();

    /**
     * Unlike the other colour actions, this one needs only a meta-profile, not a selection. It
     * runs RefreshLegendTask with false.
     */
    public final Action assignColorsAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustColorsAssignActionName$)
            .onAction((ActionEvent e) -> window.execute(new RefreshLegendTask(window, false)))
            .create();

    public final Action clearColorsAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustColorsClearActionName$)
            .onAction((ActionEvent e) -> window.execute(ColorAdjustCommand.createClear(window)))
            .create();

    /**
     * Needs a meta-profile but no selection.
     */
    public final Action scaleConcentrationAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustConcScaleActionName$)
            .onAction((ActionEvent e) -> window.execute(new ConcScaleCommand(window)))
            .create();

    /**
     * Built by ResetCompoundCommand.createForSelection. Like clearFitAction and
     * clearConcentrationsAction below, it needs at least one selected compound.
     */
    public final Action resetCompoundAction = ActionBuilder.builder()
            .text(ProfilerMessages.resetCompoundActionName$)
            .acceleratorFromText(ProfilerMessages.resetCompoundActionHotkey$)
            .onAction((ActionEvent e) -> window.execute(ResetCompoundCommand.createForSelection(window)))
            .create();

    public final Action clearFitAction = ActionBuilder.builder()
            .text(ProfilerMessages.clearFitClearSelectedActionName$)
            .onAction((ActionEvent e) -> window.execute(FitStateAction.create(window)))
            .create();

    public final Action clearConcentrationsAction = ActionBuilder.builder()
            .text(ProfilerMessages.clearConcentrations$)
            .onAction((ActionEvent e) -> window.execute(new ClearConcentrationCommand(window)))
            .create();

    /**
     * Runs ExportAutofitTask and is enabled only with a meta-profile.
     */
    public final Action configureClusterLimitsAction = ActionBuilder.builder()
            .text("Export Cluster Center Limits...")
            .onAction((ActionEvent e) -> window.execute(new ExportAutofitTask(window)))
            .create();

    // --- Tools -----------------------------------------------------------------------------------

    public final Action filterCompoundsAction = ActionBuilder.builder()
            .text(ProfilerMessages.filterCompoundActionName$)
            .onAction((ActionEvent e) -> window.execute(new RangeUpdateTask(window)))
            .create();

    /**
     * Needs only a spectrum, like the file actions, and no meta-profile.
     */
    public final Action regionStatisticsAction = ActionBuilder.builder()
            .text("Statistics of Selected Region...")
            .onAction((ActionEvent e) -> window.execute(new StatisticsReportCommand(window)))
            .create();

    /**
     * Runs the same task as calculateMatchFactorsAction, and the next action runs the same as
     * calculateConcConfIntervalAction. onStateChanged enables each pair together.
     */
    public final Action matchFactorsAction = ActionBuilder.builder()
            .text(ProfilerMessages.calculateMatchFactors$)
            .onAction((ActionEvent e) -> window.execute(new RefreshCompoundValues(window)))
            .create();

    public final Action confidenceIntervalAction = ActionBuilder.builder()
            .text(ProfilerMessages.calculateConcConfInterval$)
            .onAction((ActionEvent e) -> window.execute(new ConfidenceIntervalTask(window)))
            .create();

    /**
     * Runs PhOptimizeTask and needs a meta-profile. It is not a batch action, so onStateChanged
     * controls it.
     */
    public final Action calibratePhAction = ActionBuilder.builder()
            .text("Calibrate pH...")
            .onAction((ActionEvent e) -> window.execute(new PhOptimizeTask(window)))
            .create();

    /**
     * Every batch action is built by batchAction, so it runs a BatchEditTask with the given wizard
     * factory. The factory lambda reads window and calls referenceFrequencies only when invoked.
     * onStateChanged here leaves the enabled state of all batch actions alone.
     */
    public final Action batchSnapSelectedClustersAction = batchAction(
            ProfilerMessages.batchSnapSelectedClustersActionName$,
            () -> new SnapWizard(window, Operation.SNAP_SELECTED_CLUSTERS, referenceFrequencies()));

    public final Action batchSnapSelectedCompoundsAction = batchAction(
            ProfilerMessages.batchSnapSelectedCompoundsActionName$,
            () -> new SnapWizard(window, Operation.SNAP_SELECTED_COMPOUNDS, referenceFrequencies()));

    /**
     * Shares its text with batchLinearFitAction; this one passes true to BatchLinearFitWizard and
     * that one false.
     */
    public final Action concentrationFitterAction = batchAction(
            ProfilerMessages.batchLinearFitActionName$,
            () -> new BatchLinearFitWizard(window, true, referenceFrequencies()));

    public final Action batchUnlockSelectedClustersAction = batchAction(
            ProfilerMessages.batchUnlockSelectedClustersActionName$,
            () -> new LockUnlockTask(window, Operation.UNLOCK_SELECTED_CLUSTERS));

    public final Action batchLockSelectedClustersAction = batchAction(
            ProfilerMessages.batchLockSelectedClustersActionName$,
            () -> new LockUnlockTask(window, Operation.LOCK_SELECTED_CLUSTERS));

    public final Action batchUnlockSelectedCompoundsAction = batchAction(
            ProfilerMessages.batchUnLockSelectedCompoundsActionName$,
            () -> new LockUnlockTask(window, Operation.UNLOCK_SELECTED_COMPOUNDS));

    public final Action batchLockSelectedCompoundsAction = batchAction(
            ProfilerMessages.batchLockSelectedCompoundsActionName$,
            () -> new LockUnlockTask(window, Operation.LOCK_SELECTED_COMPOUNDS));

    public final Action batchAutoPhSelectedClustersAction = batchAction(
            ProfilerMessages.batchAutoPhSelectedClustersActionName$,
            () -> new AutoPhWizard(window, Operation.AUTOMATIC_PH_SELECTED_CLUSTERS, referenceFrequencies()));

    public final Action batchAutoPhSelectedCompoundsAction = batchAction(
            ProfilerMessages.batchAutoPhSelectedCompoundsActionName$,
            () -> new AutoPhWizard(window, Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS, referenceFrequencies()));

    public final Action batchEditAction = batchAction(
            ProfilerMessages.batchEditActionName$,
            () -> new BatchEditWizard(window, referenceFrequencies()));

    public final Action batchImportProfileAction = batchAction(
            ProfilerMessages.batchImportProfileActionName$,
            () -> new BatchProfileImportWizard(window));

    /**
     * Unlike the surrounding batch actions, spectral binning goes straight to window.execute
     * without a BatchEditTask.
     */
    public final Action spectralBinningAction = ActionBuilder.builder()
            .text(ProfilerMessages.spectralBinningActionName$)
            .onAction((ActionEvent e) -> window.execute(new SpectralBinningTask(window)))
            .create();

    /**
     * exportDataAction and exportDiscoverMAction both run ExportProfileDataTask, with false and
     * true respectively. onStateChanged neither enables nor disables either.
     */
    public final Action exportDataAction = ActionBuilder.builder()
            .text(ProfilerMessages.exportDataActionName$)
            .onAction((ActionEvent e) -> window.execute(new ExportProfileDataTask(window, false)))
            .create();

    public final Action batchAutofitAction = batchAction(
            ProfilerMessages.batchAutoFitActionName$,
            () -> new BatchAutoFitWizard(window, referenceFrequencies()));

    public final Action batchSnapCompoundAction = batchAction(
            ProfilerMessages.batchSnapCompoundActionName$,
            () -> new SnapWizard(window, Operation.SNAP_COMPOUNDS, referenceFrequencies()));

    public final Action batchLinearFitAction = batchAction(
            ProfilerMessages.batchLinearFitActionName$,
            () -> new BatchLinearFitWizard(window, false, referenceFrequencies()));

    public final Action batchAlignAction = batchAction(
            ProfilerMessages.batchAlignActionName$,
            () -> new BatchAlignWizard(window));

    public final Action batchLegacyAutofitAction = batchAction(
            ProfilerMessages.batchLegacyAutoFitActionName$,
            () -> new BatchLegacyAutoFitWizard(window, referenceFrequencies()));

    /**
     * AutoPhWizard serves three actions that differ only in the Operation passed: AUTOMATIC_PH
     * here, and the SELECTED_CLUSTERS and SELECTED_COMPOUNDS variants above.
     */
    public final Action batchAutoPhAction = batchAction(
            ProfilerMessages.batchAutoPhdActionName$,
            () -> new AutoPhWizard(window, Operation.AUTOMATIC_PH, referenceFrequencies()));

    public final Action exportDiscoverMAction = ActionBuilder.builder()
            .text(ProfilerMessages.exportDMActionName$)
            .onAction((ActionEvent e) -> window.execute(new ExportProfileDataTask(window, true)))
            .create();

    // --- Special ---------------------------------------------------------------------------------

    public final Action batchCsiLineWidthAction = batchAction(
            ProfilerMessages.batchCSIActionName$,
            () -> new CsiWizard(window));

    /**
     * The three Special actions also come from batchAction, so they follow the same
     * deferred-factory path and are not gated by onStateChanged.
     */
    public final Action batchEreticQuantificationAction = batchAction(
            ProfilerMessages.batchEreticConcCorrectionActionName$,
            () -> new EreticCorrectionWizard(window));

    public final Action batchProfileUpdateAction = batchAction(
            "Batch CNX Profiles Update...",
            () -> new CnxProfilesUpdateTask(window));

    // --- Debug -----------------------------------------------------------------------------------

    public final Action generateOverwriteTransformAction = ActionBuilder.builder()
            .text("Export Transforms")
            .onAction((ActionEvent e) -> window.execute(new SaveTransformFile(window, false)))
            .create();

    /**
     * This and the following debug actions need a meta-profile. The exceptions are
     * adjustConcMaximumAction, which needs a selection, and the two logging actions, which
     * onStateChanged does not touch.
     */
    public final Action regenerateSumLineAction = ActionBuilder.builder()
            .text(ProfilerMessages.regenerateSumLineActionName$)
            .onAction((ActionEvent e) -> window.execute(new RegenerateSumline(window)))
            .create();

    public final Action adjustConcMaximumAction = ActionBuilder.builder()
            .text(ProfilerMessages.adjustConcMaximumActionName$)
            .onAction((ActionEvent e) -> window.execute(ConcentrationCommand.createForSelection(window)))
            .create();

    public final Action calculateMatchFactorsAction = ActionBuilder.builder()
            .text(ProfilerMessages.calculateMatchFactors$)
            .onAction((ActionEvent e) -> window.execute(new RefreshCompoundValues(window)))
            .create();

    public final Action calculateConcConfIntervalAction = ActionBuilder.builder()
            .text(ProfilerMessages.calculateConcConfInterval$)
            .onAction((ActionEvent e) -> window.execute(new ConfidenceIntervalTask(window)))
            .create();

    /**
     * The two logging actions run LogCompoundList and LogCsiInfo and appear in neither list in
     * onStateChanged.
     */
    public final Action doThingAction = ActionBuilder.builder()
            .text("Log Selected Compounds")
            .onAction((ActionEvent e) -> window.execute(new LogCompoundList(window)))
            .create();

    public final Action getInfoAction = ActionBuilder.builder()
            .text("Log CSI Info")
            .onAction((ActionEvent e) -> window.execute(new LogCsiInfo(window)))
            .create();

    /** Follows the processor starting and stopping, which decides whether sending is possible. */
    private ModuleListener processorListener = null;

    /**
     * @param window the profiler whose actions these are
     */
    public ProfilerMenuController(final ProfilerWindow window) {
        // The superclass receives the window before this.window is assigned, so the handlers
        // defer every use of the field until they fire.
        super(window);
        this.window = window;
        Preconditions.checkNotNull(this.window);
        // Registered after window is set, so a Processor start or stop reported at once still
        // finds window and every action field assigned.
        registerListeners();
        // Restore Selection needs the remembered selection loaded from the profile once.
        RestoreSelectionTask.initialize();
    }

    @Override
    public void dispose() {
        // Removes the listener added in registerListeners before the superclass disposes.
        // Otherwise the launcher would keep a reference and could still call onStateChanged on
        // this controller.
        LauncherService.getInstance().removeListener(processorListener);
        super.dispose();
    }

    /**
     * Called once, from the constructor. A second call would register a second listener and
     * overwrite the reference to the first, which dispose could then not remove.
     */
    private void registerListeners() {
        // Both callbacks filter to the Processor because the only launcher state that
        // onStateChanged reads is canLaunch(PROCESSOR); events for other modules are ignored.
        processorListener = new ModuleListener() {
            @Override
            public void onModuleStopped(ModuleId moduleId) {
                if (moduleId == ModuleId.PROCESSOR) {
                    onStateChanged();
                }
            }

            @Override
            public void onModuleStarted(ModuleId moduleId) {
                if (moduleId == ModuleId.PROCESSOR) {
                    onStateChanged();
                }
            }
        };
        LauncherService.getInstance().addListener(processorListener);
    }

    /**
     * Spectrum actions need a spectrum, compound actions a selection and profile actions a
     * meta-profile; the batch operations work on files and need none of them.
     */
    @Override
    protected void onStateChanged() {
        // The superclass updates run first, so for any action both of them touch, the value set
        // below is the one left in place.
        super.onStateChanged();
        // This guard also covers the action fields. When this runs during the superclass
        // constructor, the field initializers have not run yet, so every action is still null.
        if (window == null) {
            // Called from the superclass constructor, before this class is set up.
            return;
        }
        // The model is read afresh on every call, so the flags reflect the state at the moment of
        // the update.
        final OverlaySettings model = window.getModel();
        final Spectrum2 spectrum = model.getSpectrum();
        final MetaProfile metaProfile = model.getMetaProfile();
        // The flags nest: hasSelection implies hasProfile, which implies hasSpectrum. With a
        // spectrum and a meta-profile but no selected compound, the file and profile actions are
        // on and the selection actions are off. With no spectrum, all three flags are false
        // whatever meta-profile the model holds.
        final boolean hasSpectrum = spectrum != null;
        final boolean hasProfile = hasSpectrum && metaProfile != null;
        final boolean hasSelection = hasProfile && !model.getSelectedCompounds().isEmpty();

        // Each file action below depends on the spectrum; closing, saving and the legacy import
        // need nothing else.
        closeSpectrumAction.setEnabled(hasSpectrum);
        saveFileAction.setEnabled(hasSpectrum);
        saveFileAsAction.setEnabled(hasSpectrum);
        sendToProcessorAction.setEnabled(hasSpectrum && LauncherService.getInstance().canLaunch(ModuleId.PROCESSOR));
        importMetaProfileLegacyAction.setEnabled(hasSpectrum);
        exportCompoundTableAction.setEnabled(hasProfile);
        exportProfiledPackAction.setEnabled(hasProfile);
        exportSummaryAction.setEnabled(hasProfile);

        // Actions that act on the chosen compounds; an empty selection disables them all,
        // including invertSelectionAction.
        for (Action action : new Action[] { addStarAction, unstarAction, addPinAction, unpinAction,
                addTransfLockAction, clearTransfLocksAction, clearTransformsAction, addConcLockAction,
                clearConcLocksAction, addPeakAnnotationAction, clearPeakAnnotationsAction,
                chooseColorAction, clearColorsAction, resetCompoundAction, clearFitAction,
                clearConcentrationsAction, snapFirstAction, snapSecondAction, snapSelectedAction,
                snapAllAction, adjustConcMaximumAction, invertSelectionAction }) {
            action.setEnabled(hasSelection);
        }
        // Actions that need a meta-profile but no selection.
        for (Action action : new Action[] { fitConcentrationsAction, fitConcentrationsQuickAction,
                autofitCompoundsAction, scaleConcentrationAction, assignColorsAction, selectAllAction,
                rememberSelectionAction, restoreSelectionAction, calibratePhAction,
                regenerateSumLineAction, calculateMatchFactorsAction, calculateConcConfIntervalAction,
                matchFactorsAction, confidenceIntervalAction, generateOverwriteTransformAction, exportDebugAction,
                configureClusterLimitsAction }) {
            action.setEnabled(hasProfile);
        }
        regionStatisticsAction.setEnabled(hasSpectrum);
    }

    /** Selects the compounds of the compound table that are not selected, and deselects the rest. */
    private void invertSelection() {
        // Only compounds listed in the compound table are considered. With rows A, B and C and the
        // selection {A, D}, the new selection is {B, C}: D has no row, so it is dropped rather
        // than kept.
        final OverlaySettings model = window.getModel();
        final Set<Compound> selected = model.getSelectedCompounds();
        // A set, so two rows with the same base compound add it only once.
        final Set<Compound> inverted = new HashSet<>();
        for (BaseCompound item : window.getCompoundTable().getItems()) {
            final Compound compound = item.getBaseModel();
            if (!selected.contains(compound)) {
                inverted.add(compound);
            }
        }
        // The whole selection is replaced in one call rather than toggled compound by compound.
        model.setSelectedCompounds(inverted);
    }

    /** Shows both side bars, the overview and the cluster navigator again. */
    private void resetLayout() {
        // Sets all four layout flags to true regardless of their current values.
        final OverlaySettings model = window.getModel();
        model.setLeftSidebarVisible(true);
        model.setRightSidebarVisible(true);
        model.setShowOverview(true);
        model.setShowNavigator(true);
    }

    /**
     * Each call creates a separate action whose text is the unit's key and whose handler captures
     * that unit.
     */
    private Action unitAction(final ConcentrationUnit unit) {
        return ActionBuilder.builder()
                .text(unit.getKey())
                .onAction((ActionEvent e) -> window.execute(new ConcentrationUnitsTask(window, unit)))
                .create();
    }

    /**
     * The factory is kept by the handler and handed to a new BatchEditTask each time the action
     * fires, so each run gets its own task.
     */
    private Action batchAction(final String text, final BatchEditTask.WizardFactory wizard) {
        return ActionBuilder.builder()
                .text(text)
                .onAction((ActionEvent e) -> window.execute(new BatchEditTask(window, wizard)))
                .create();
    }

    /** The reference frequencies offered by the compound source pages of the batch wizards. */
    private static SortedSet<Integer> referenceFrequencies() {
        // Builds a new sorted set on every call, in ascending order, so duplicates collapse and
        // each wizard gets its own set. A null element would make TreeSet throw
        // NullPointerException.
        return new TreeSet<>(ReferencePacks.availableFrequencies(true));
    }
}
