/*
 * Builds the customizer toolbar's actions and keeps their enabled state in step with the
 * customizer's document store. Each action, when fired, hands a newly built task or command to the
 * controller. Whenever the module state changes, onStateChanged re-derives every enabled flag from
 * the store: whether it is enabled, the loaded compound, the selected lines and clusters, the
 * selection mode, the spectrum and the selected region. Two helpers compare the selected lines'
 * range expressions, either against infinite bounds or against the merged default transform window
 * around each line's center. The add-peak action is a nested ModuleAction that swaps its own label
 * and icon from the adding-mode setting, and it is the one action disposed here.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.core.view.module.ModuleAction;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;
import bratenia.ccma.undo.ComputeDetailsCommand;
import bratenia.ccma.customizer.task.command.ExitCustomizerCommand;
import bratenia.ccma.undo.GroupPeaksCommand;
import bratenia.ccma.undo.ManageClusterIdsCommand;
import bratenia.ccma.undo.RemovePeaksCommand;
import bratenia.ccma.adjust.AutoAdjustCommand;
import bratenia.ccma.adjust.TransformAction;
import bratenia.ccma.adjust.TransformEditTask;
import bratenia.ccma.customizer.task.command.debug.RandomCompoundCommand;
import bratenia.ccma.compound.file.CompoundTaskController;
import bratenia.ccma.compound.file.ImportCompoundFileTask;
import bratenia.ccma.compound.file.OpenCompoundFileTask;
import bratenia.ccma.compound.file.SaveCompoundFileTask;
import bratenia.ccma.b.b.a.action.ToggleAddPeakModeAction;
import bratenia.ccma.b.b.a.action.ToggleCompoundAction;
import bratenia.ccma.b.b.a.action.ToggleSelectionModeAction;
import bratenia.ccma.peakfit.GenerateClusterAction;
import bratenia.ccma.peakfit.OptimizePeaksAction;
import bratenia.ccma.peakfit.SensitivityUndoTask;
import bratenia.ccma.sensitivity.select.SelectAllTask;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;

public final class CustomizerToolbar extends OverlayToolbar {

    /**
     * Set once in the constructor. Every action handler and every update method reaches the
     * document store through this field, so it must be non-null before any action fires or any
     * state change arrives.
     */
    private CustomizerController controller = null;

    /**
     * Each handler reads this.controller when it fires, not when the action is built. That is why
     * these field initializers can run before the constructor body assigns the controller. This
     * action uses OpenCompoundFileTask.createDefault, while openFileAction builds the task with an
     * empty CompoundOptions.
     */
    public final Action newFileAction =
            ActionBuilder.builder().text(CustomizerMessages.openCompoundFileNewActionName$).graphicFromPath("/graphics/icons/common/24x24/new.png")
                    .acceleratorFromText(CustomizerMessages.openCompoundFileNewActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(OpenCompoundFileTask.createDefault(this.controller))).create();

    public final Action openFileAction =
            ActionBuilder.builder().text(CustomizerMessages.openCompoundFileOpenActionName$).graphicFromPath("/graphics/icons/common/24x24/open.png")
                    .acceleratorFromText(CustomizerMessages.openCompoundFileOpenActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new OpenCompoundFileTask(this.controller, new CompoundOptions()))).create();

    /**
     * Passes false to SaveCompoundFileTask. saveAsFileAction builds the same task with true, so
     * that flag is the only difference between the two handlers.
     */
    public final Action saveFileAction =
            ActionBuilder.builder().text(CustomizerMessages.saveCompoundFileSaveActionName$).graphicFromPath("/graphics/icons/common/24x24/save.png")
                    .acceleratorFromText(CustomizerMessages.saveCompoundFileSaveActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new SaveCompoundFileTask(this.controller, false))).create();

    public final Action saveAsFileAction =
            ActionBuilder.builder().text(CustomizerMessages.saveCompoundFileSaveAsActionName$).graphicFromPath("/graphics/icons/common/24x24/save.as.png")
                    .onAction((ActionEvent e) -> this.controller.execute(new SaveCompoundFileTask(this.controller, true))).create();

    public final Action importFileAction =
            ActionBuilder.builder().text(CustomizerMessages.importCompoundFileActionName$).graphicFromPath("/graphics/icons/common/24x24/import.png")
                    .onAction((ActionEvent e) -> this.controller.execute(new ImportCompoundFileTask(this.controller, new CompoundOptions()))).create();

    /**
     * Closing is done by a CompoundTaskController built with true, not by a separate close
     * command.
     */
    public final Action closeFileAction =
            ActionBuilder.builder().text(CustomizerMessages.closeCompoundFileActionName$).graphicFromPath("/graphics/icons/common/24x24/folder.closed.png")
                    .acceleratorFromText(CustomizerMessages.closeCompoundFileActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new CompoundTaskController(this.controller, true))).create();

    public final Action compDetailsAction =
            ActionBuilder.builder().text(CustomizerMessages.compDetailsActionName$).graphicFromPath("/graphics/icons/customizer/24x24/compound.details.png")
                    .onAction((ActionEvent e) -> this.controller.execute(new ComputeDetailsCommand(this.controller))).create();

    public final Action exitAction =
            ActionBuilder.builder().text(CustomizerMessages.exitCustomizerActionName$).graphicFromPath("/graphics/icons/common/24x24/exit.png")
                    .onAction((ActionEvent e) -> this.controller.execute(new ExitCustomizerCommand(this.controller))).create();

    public final Action selectAllAction =
            ActionBuilder.builder().text(CustomizerMessages.selectAllActionName$).graphicFromPath("/graphics/icons/common/24x24/select.all.png")
                    .acceleratorFromText(CustomizerMessages.selectAllActionHotKey$).onAction((ActionEvent e) -> this.controller.execute(new SelectAllTask(this.controller))).create();

    public final Action toggleSelectionModeAction =
            ActionBuilder.builder().text(CustomizerMessages.toggleSelectionModeActionName$)
                    .acceleratorFromText(CustomizerMessages.toggleSelectionModeActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new ToggleSelectionModeAction(this.controller)))
                    .create();

    /**
     * Unlike the other actions, this one passes the document store to its toggle rather than the
     * controller itself.
     */
    public final Action toggleClusterNavigatorAction =
            ActionBuilder.builder().text(CustomizerMessages.toggleClusterNavigatorActionName$)
                    .onAction((ActionEvent e) -> this.controller.execute(new ToggleCompoundAction(this.controller.getDocumentStore())))
                    .create();

    /**
     * Assigned in the constructor rather than inline because AddPeakModeAction needs the
     * controller at construction time. At field-initializer time controller is still null.
     */
    public final Action addPeakModeAction;

    public final Action editPeaksAction =
            ActionBuilder.builder().text(CustomizerMessages.editPeaksActionName$).graphicFromPath("/graphics/icons/customizer/24x24/edit.peaks.png")
                    .tooltipText(CustomizerMessages.editPeaksActionToolTip$)
                    .acceleratorFromText(CustomizerMessages.editPeaksActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new AutoAdjustCommand(this.controller)))
                    .create();

    /**
     * Executes RemovePeaksCommand.createAllPeaks. cleanPeaksAction uses createEmptyPeaks on the
     * same command class instead.
     */
    public final Action removePeaksAction =
            ActionBuilder.builder().text(CustomizerMessages.removePeaksActionName$).graphicFromPath("/graphics/icons/customizer/24x24/remove.peak.png")
                    .acceleratorFromText(CustomizerMessages.removePeaksActionHotKey$)
                    .onAction((ActionEvent e) -> CustomizerToolbar.this.controller.execute(RemovePeaksCommand.createAllPeaks(CustomizerToolbar.this.controller))).create();

    public final Action groupPeaksAction =
            ActionBuilder.builder().text(CustomizerMessages.groupPeaksActionName$).graphicFromPath("/graphics/icons/customizer/24x24/group.peaks.png")
                    .acceleratorFromText(CustomizerMessages.groupPeaksActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new GroupPeaksCommand(this.controller))).create();

    public final Action cleanPeaksAction =
            ActionBuilder.builder().text(CustomizerMessages.cleanPeaksActionName$).graphicFromPath("/graphics/icons/customizer/24x24/remove.peaks.png")
                    .onAction((ActionEvent e) -> {this.controller.execute(RemovePeaksCommand.createEmptyPeaks(this.controller));}).create();

    public final Action editTransformAction =
            ActionBuilder.builder().text(CustomizerMessages.editTransformWindowActionName$).graphicFromPath("/graphics/icons/customizer/24x24/edit.transform.png")
                    .acceleratorFromText(CustomizerMessages.editTransformWindowActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(TransformEditTask.create(this.controller)))
                    .create();

    /**
     * Executes TransformAction.ofDefault. clearTransformAction uses ofSelection. Their enabled
     * states come from hasMismatchedRanges and hasNonStandardRanges respectively.
     */
    public final Action defaultTransformAction =
            ActionBuilder.builder().text(CustomizerMessages.defaultTransformWindowsSelectedActionName$).graphicFromPath("/graphics/icons/customizer/24x24/create.transform.png")
                    .onAction((ActionEvent e) -> this.controller.execute(TransformAction.ofDefault(this.controller)))
                    .create();

    public final Action clearTransformAction =
            ActionBuilder.builder().text(CustomizerMessages.clearSelectedTransformWindowsActionName$).graphicFromPath("/graphics/icons/customizer/24x24/clear.transforms.png")
                    .onAction((ActionEvent e) -> this.controller.execute(TransformAction.ofSelection(this.controller)))
                    .create();

    public final Action generateClusterAction =
            ActionBuilder.builder().text(CustomizerMessages.generateClusterActionName$).graphicFromPath("/graphics/icons/customizer/24x24/generate.cluster.png")
                    .acceleratorFromText(CustomizerMessages.generateClusterActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new GenerateClusterAction(this.controller)))
                    .create();

    public final Action optimizePeaksAction =
            ActionBuilder.builder().text(CustomizerMessages.optimizePeaksActionName$).graphicFromPath("/graphics/icons/customizer/24x24/optimize.peaks.png")
                    .acceleratorFromText(CustomizerMessages.optimizePeaksActionHotKey$)
                    .onAction((ActionEvent e) -> this.controller.execute(new OptimizePeaksAction(this.controller)))
                    .create();

    public final Action phSensitivitiesAction =
            ActionBuilder.builder().text(CustomizerMessages.phSensitivitiesActionName$).graphicFromPath("/graphics/icons/customizer/24x24/ph.sensitivities.png")
                    .acceleratorFromText(CustomizerMessages.phSensitivitiesActionHotKey$)
                    .onAction((ActionEvent e) -> CustomizerToolbar.this.controller.execute(new SensitivityUndoTask(CustomizerToolbar.this.controller)))
                    .create();

    public final Action manageClusterIdsAction =
            ActionBuilder.builder().text(CustomizerMessages.manageClusterIDsActionName$).graphicFromPath("/graphics/icons/customizer/24x24/manage.clusterids.png")
                    .onAction((ActionEvent e) -> this.controller.execute(new ManageClusterIdsCommand(this.controller))).create();

    public final Action randomCompoundAction =
            ActionBuilder.builder().text("Random compound").graphicFromPath("/graphics/icons/common/24x24/debug.green.png")
                    .onAction((ActionEvent e) -> this.controller.execute(new RandomCompoundCommand(this.controller))).create();

    /**
     * Only the add-peak action is disposed explicitly, because it subscribes to the document store
     * through ModuleAction and bindSetting. The superclass is disposed after it.
     */
    @Override
    public void dispose() {
        this.addPeakModeAction.dispose();
        super.dispose();
    }

    public CustomizerToolbar(CustomizerController controller) {
        // The superclass receives the controller before this.controller is assigned. If
        // checkNotNull throws on a null controller, AddPeakModeAction is never built.
        super (controller);

        this.controller = controller;
        Preconditions.checkNotNull(this.controller);
        // AddPeakModeAction reads the controller's document store in its constructor, so it is
        // created only after the null check.
        this.addPeakModeAction = new AddPeakModeAction(this.controller);
    }

    @Override
    protected void onStateChanged() {
        // Asserts the JavaFX application thread, because the update methods below change the
        // enabled state of UI actions.
        FxThread.assertThread(true);
        super.onStateChanged();
        // Each update method fetches the store and compound on its own, so the groups do not
        // depend on the order they run in.
        updateFileActions();
        updateSelectionActions();
        updateNavigatorActions();
        updateEditActions();
        updateClusterActions();
        updateNothing();
    }

    /**
     * Example: with a compound loaded, nothing unsaved and saving not prohibited, Save is disabled
     * while Save As stays enabled. When saving is prohibited, both are disabled.
     */
    private void updateFileActions() {
        // Grab the customizer overlay
        final OverlayLinesCustomizer overlayLinesCustomizer = this.controller.getDocumentStore();

        final Compound compound = overlayLinesCustomizer.getDataset();
        final boolean isEnabled = overlayLinesCustomizer.isEnabled();
        final boolean compoundIsSet = (compound != null);
        final boolean saveProhibited = overlayLinesCustomizer.isSaveProhibited();
        newFileAction.setEnabled(isEnabled);
        openFileAction.setEnabled(isEnabled);
        // Save needs all four conditions: store enabled, compound present, isSaveNeeded true and
        // saving not prohibited. Save As skips the isSaveNeeded check.
        saveFileAction.setEnabled(isEnabled && compoundIsSet && overlayLinesCustomizer.isSaveNeeded() && !saveProhibited);
        saveAsFileAction.setEnabled(isEnabled && compoundIsSet && !saveProhibited);
        importFileAction.setEnabled(isEnabled);
        closeFileAction.setEnabled(isEnabled && compoundIsSet);
        compDetailsAction.setEnabled(isEnabled && compoundIsSet);
        exitAction.setEnabled(isEnabled);
    }

    private void updateSelectionActions() {
        // Grab the customizer overlay
        final OverlayLinesCustomizer overlayLinesCustomizer = this.controller.getDocumentStore();

        final Compound compound = overlayLinesCustomizer.getDataset();
        final boolean isEnabled = overlayLinesCustomizer.isEnabled();
        final boolean compoundIsSet = (compound != null);
        // The compoundIsSet test short-circuits before compound.getTotalClusters(), so a null
        // compound cannot be dereferenced. Example: with 5 total clusters and 5 selected,
        // allSelected is true and Select All is disabled.
        final boolean allSelected = (compoundIsSet && overlayLinesCustomizer.getSelectedClusters().size() == compound.getTotalClusters());
        selectAllAction.setEnabled(isEnabled && compoundIsSet && !allSelected);
        toggleSelectionModeAction.setEnabled(isEnabled && compoundIsSet);
    }

    private void updateNavigatorActions() {
        // Grab the customizer overlay
        final OverlayLinesCustomizer overlayLinesCustomizer = this.controller.getDocumentStore();

        final boolean isEnabled = overlayLinesCustomizer.isEnabled();
        final Compound compound = overlayLinesCustomizer.getDataset();
        final boolean compoundIsSet = (compound != null);
        // A missing compound counts as zero clusters. That keeps both zoom actions below disabled
        // without touching null.
        final int clusterCount = (compound == null ? 0 : compound.getClusterCount());
        final boolean showNavigator = overlayLinesCustomizer.isShowNavigator();
        toggleClusterNavigatorAction.setEnabled(isEnabled && compoundIsSet);
        // The zoom next and previous actions are inherited fields. Both need the navigator to be
        // shown and at least one cluster in the compound.
        zoomToClusterNextAction.setEnabled(isEnabled && compoundIsSet && clusterCount > 0 && showNavigator);
        this.zoomToClusterPrevAction.setEnabled(isEnabled && compoundIsSet && clusterCount > 0 && showNavigator);
    }

    private void updateEditActions() {
        // Grab the customizer overlay
        final OverlayLinesCustomizer overlayLinesCustomizer = this.controller.getDocumentStore();

        final Compound compound = overlayLinesCustomizer.getDataset();
        final boolean isEnabled = overlayLinesCustomizer.isEnabled();
        final boolean compoundIsSet = (compound != null);
        // Both counts come from the store's current selection. The edit, remove and group actions
        // need at least one selected cluster.
        final int lineCount = overlayLinesCustomizer.getSelectedLineIds().size();
        final int clusterCount = overlayLinesCustomizer.getSelectedClusters().size();
        final int singleClusterId = overlayLinesCustomizer.getSingleClusterIndex();

        addPeakModeAction.setEnabled(isEnabled && compoundIsSet);
        editPeaksAction.setEnabled(isEnabled && compoundIsSet && clusterCount > 0);
        removePeaksAction.setEnabled(isEnabled && compoundIsSet && clusterCount > 0);
        // Grouping is enabled only while getSingleClusterIndex returns -1.
        groupPeaksAction.setEnabled(isEnabled && compoundIsSet && clusterCount > 0 && singleClusterId == -1);
        // Editing a transform needs exactly one selected line. Example: with two lines selected,
        // lineCount is 2 and the action is disabled.
        editTransformAction.setEnabled(isEnabled && compoundIsSet && clusterCount > 0 && lineCount == 1);
        // No compoundIsSet test is needed here, because both helpers return false for a null
        // compound.
        defaultTransformAction.setEnabled(isEnabled && hasMismatchedRanges(overlayLinesCustomizer, compound));
        clearTransformAction.setEnabled(isEnabled && hasNonStandardRanges(overlayLinesCustomizer, compound));
    }

    private void updateClusterActions() {
        // Grab the customizer overlay
        final OverlayLinesCustomizer overlayLinesCustomizer = this.controller.getDocumentStore();

        // Only the cluster selection mode allows generating clusters and optimizing peaks.
        final boolean isClusterMode = overlayLinesCustomizer.getSelectionMode() == OverlayLinesCustomizer.SelectionMode2.CLUSTER;
        final int clusterCount = overlayLinesCustomizer.getSelectedClusters().size();
        final Compound compound = overlayLinesCustomizer.getDataset();
        final boolean isEnabled = overlayLinesCustomizer.isEnabled();
        // A null spectrum disables all four cluster actions below, whatever the compound and
        // selection hold.
        final boolean settingsIsSet = (overlayLinesCustomizer.getSpectrum()!=null);
        final boolean compoundIsSet = (compound != null);
        // Generating clusters also requires a selected region on the overlay.
        final boolean ptsTrackExists = (overlayLinesCustomizer.selectedRegionIn(Unit.PTS) != null);
        final int totalClusters = (compound == null ? 0 : compound.getClusterCount());
        // Example: a compound with 1 cluster enables pH sensitivities, but manage cluster IDs
        // stays disabled until there are at least 2.
        final boolean clustersExist = compoundIsSet && totalClusters > 0;

        // Generating needs a selected region in PTS units but no selected clusters. Optimizing
        // needs the reverse: at least one selected cluster and no region check. Both require
        // cluster selection mode.
        generateClusterAction.setEnabled(isEnabled && compoundIsSet && settingsIsSet && isClusterMode && ptsTrackExists);
        optimizePeaksAction.setEnabled(isEnabled && compoundIsSet && settingsIsSet && isClusterMode && clusterCount > 0);
        phSensitivitiesAction.setEnabled(isEnabled && compoundIsSet && settingsIsSet && clustersExist);
        manageClusterIdsAction.setEnabled(isEnabled && compoundIsSet && settingsIsSet && totalClusters > 1);
    }

    private void updateNothing() {
        // We do nothing
    }

    /**
     * Returns true when any selected line has a lower bound other than NEGATIVE_INFINITY or an
     * upper bound other than INFINITY. It returns false for a null compound or an empty selection.
     * Example: a line bounded from negative infinity to 10 counts as non-standard.
     */
    private static boolean hasNonStandardRanges(OverlayLinesCustomizer overlay, Compound compound) {
        boolean hasNonStandardRanges = false;

        if (compound != null) {
            Set<Integer> selectedLineIds = overlay.getSelectedLineIds();

            if (selectedLineIds.size() > 0) {
                // The loop condition also checks the flag, so iteration stops at the first line
                // found non-standard.
                for (Iterator<Integer> iterator = selectedLineIds.iterator(); iterator.hasNext()
                        && !hasNonStandardRanges;) {
                    final Integer selectedLineId = iterator.next();
                    final Expression lowerRangeExpression1 = compound.lowerExpression(selectedLineId);
                    final Expression upperRangeExpression1 = compound.upperExpression(selectedLineId);

                    if (!lowerRangeExpression1.equals(Expression.NEGATIVE_INFINITY)
                            || !upperRangeExpression1.equals(Expression.INFINITY)) {
                        hasNonStandardRanges = true;
                    }
                }
            }
        }

        return hasNonStandardRanges;
    }

    /**
     * Checks the ranges of the selected lines against their transform ranges.
     *
     * @param overlay The Customizer overlay document store.
     * @param compound The current compound, may be null.
     * @return Whether or not there are ranges not set to the same range as the calibration transform
     */
    private boolean hasMismatchedRanges(OverlayLinesCustomizer overlay, Compound compound) {
        boolean hasMismatchedRanges = false;

        if (compound != null) {
            Set<Integer> selectedLineIds = overlay.getSelectedLineIds();

            if (selectedLineIds.size() > 0) {
                // As in hasNonStandardRanges, the loop ends at the first mismatching line rather
                // than visiting the whole selection.
                for (Iterator<Integer> iterator = selectedLineIds.iterator(); iterator.hasNext()
                        && !hasMismatchedRanges;) {
                    final Integer selectedLineId = iterator.next();
                    final Expression lowerRangeExpression = compound.lowerExpression(selectedLineId);
                    final Expression upperRangeExpression = compound.upperExpression(selectedLineId);
                    // The merged default transform window (the cluster center plus or minus the
                    // tolerance) gives the expected bounds. Example: a merged range of 0.5 to 4.0
                    // means the line's expressions must equal fromNumber(0.5) and fromNumber(4.0).
                    final double center = compound.getCenter(selectedLineId);
                    // The window is built from this line's own center, so each selected line is
                    // compared against its own expected bounds.
                    final DoubleRange intxRange = TransformAction.merge(new DoubleRange(center - TransformAction.tolerance, center + TransformAction.tolerance));

                    final Expression lowerIntxRangeExpression = Expression.fromNumber(intxRange.lowerValue());
                    final Expression upperIntxRangeExpression = Expression.fromNumber(intxRange.upperValue());

                    // The comparison is on Expression equality. A single differing bound, lower or
                    // upper, marks the selection as mismatched.
                    if (!lowerRangeExpression.equals(lowerIntxRangeExpression) || !upperRangeExpression.equals(upperIntxRangeExpression)) {
                        hasMismatchedRanges = true;
                    }
                }
            }
        }

        return hasMismatchedRanges;
    }

    /**
     * A ModuleAction refreshed on adding-mode and compound changes. Its label and icon name the
     * action a click will take, not the mode currently in effect. The two icons are static, so
     * they are loaded once and shared by every instance.
     */
    public static class AddPeakModeAction extends ModuleAction {
        private final static Image addOnIcon = ImageUtils.loadImage("/graphics/icons/customizer/24x24/addpeak.on.png");
        private final static Image addOffIcon = ImageUtils.loadImage("/graphics/icons/customizer/24x24/addpeak.off.png");

        public AddPeakModeAction(CustomizerController controller) {
            // The change kinds passed here decide which store notifications trigger updateState.
            super(controller, Change.ADDING_MODE_CS, Change.COMPOUND);

            setAccelerator(KeyCombination.valueOf(CustomizerMessages.toggleAddModeActionHotKey$));
            bindSetting(controller.getDocumentStore(), Change.ADDING_MODE_CS);
            // A click always executes a ToggleAddPeakModeAction. The text and icon then follow
            // from the next updateState call, not from this handler.
            addActionHandler((EventHandler) e -> controller.execute(new ToggleAddPeakModeAction(controller)));
        }

        @Override
        protected void updateState(ModuleState state, Object cause) {
            // Assumes the state handed in is the OverlayLinesCustomizer store. While adding mode
            // is on, it shows the off name with the off icon, and the reverse while it is off.
            if (((OverlayLinesCustomizer)state).isAddingMode()) {
                setText(CustomizerMessages.toggleAddPeakModeOffActionName$);
                setGraphic(addOffIcon);
            } else {
                setText(CustomizerMessages.toggleAddPeakModeOnActionName$);
                setGraphic(addOnIcon);
            }
        }
    }
}
