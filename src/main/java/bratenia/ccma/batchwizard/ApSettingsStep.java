package bratenia.ccma.batchwizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Presents the pane to help the user with the choice of phasing method:
 * zero order phasing only or first and zero order phasing.
 */
final class ApSettingsStep extends WizardStepBase {

    /**
     * The {@link RadioButton} for <i>First and Zero Order Phasing</i>.
     */
    private final RadioButton dualChoiceButton;

    /**
     * The {@link RadioButton} for <i>Zero Order Phasing</i>.
     */
    private final RadioButton zeroOnlyButton;

    /**
     * Listen to changes in the {@link BatchSettings#zeroPhaseOnly} property so the wizard can navigate appropriately.
     */
    private StateListener phaseListener;

    /**
     * Create a new step for choosing how spectra should be phased.
     * @param wizard the wizard for the batch processor
     */
    ApSettingsStep(BatchWizard wizard) {
        super("apSettingsStep", wizard, Messages.batchProcessWizApSummary$);
        dualChoiceButton = new RadioButton(Messages.batchProcessWizApDualChoice$);
        zeroOnlyButton = new RadioButton(Messages.batchProcessWizApZeroOnlyChoice$);
        // The group is not kept in a field; the buttons hold it, which is enough to make the two
        // choices mutually exclusive.
        new ToggleGroup().getToggles().addAll(dualChoiceButton, zeroOnlyButton);
        // Dual-order phasing is the starting state, matching the button selected in createContent.
        getWizard().getModel().setAutoPhasing(false);
        createContent();
        bindListeners();
    }

    @Override
    protected void onDispose() {
        // Base listeners are removed first, then this step's own listener and button handlers.
        super.onDispose();
        unbindListeners();
    }

    /**
     * Populate the UI content for the step.
     */
    private void createContent() {
        VBox pane = new VBox(UiScale.scale(2), new Label(Messages.batchProcessWizApDescription$), dualChoiceButton,
                zeroOnlyButton);
        pane.setMaxSize(Pane.USE_PREF_SIZE, Pane.USE_PREF_SIZE);
        getChildren().add(pane);
        // Set before refresh so the buttons start in a known state; refresh then overwrites both
        // from the model.
        dualChoiceButton.setSelected(true);
        // Refresh runs before bindListeners, so no handler or phase listener is attached yet.
        refresh();
    }

    /**
     * Handle user or programmatic selection of a phasing choice.
     */
    private void bindListeners() {
        BatchSettings settings = getWizard().getModel();
        phaseListener = state -> refresh();
        settings.addListener(phaseListener, BatchSettings.Property.ZERO_PHASE_ONLY_);
        // One handler serves both buttons: autoPhasing is true only when the zero-order-only
        // button is selected.
        ActionHandler handler = event -> settings.setAutoPhasing(zeroOnlyButton.isSelected());
        dualChoiceButton.setOnAction(handler);
        zeroOnlyButton.setOnAction(handler);
    }

    /**
     * Remove all the event handling bindings set up for this step.
     */
    private void unbindListeners() {
        BatchSettings settings = getWizard().getModel();
        settings.removeListener(phaseListener);
        dualChoiceButton.setOnAction(null);
        zeroOnlyButton.setOnAction(null);
    }

    /**
     * A selection has been made; indicate the step is complete and the wizard can advance to the next step.
     */
    private void completeStep() {
        setComplete(true);
    }

    @Override
    protected void refresh() {
        super.refresh();

        BatchSettings settings = getWizard().getModel();
        // Both buttons are set from the model so the UI always mirrors getAutoPhasing, whichever
        // way it changed.
        dualChoiceButton.setSelected(!settings.getAutoPhasing());
        zeroOnlyButton.setSelected(settings.getAutoPhasing());
        // Either choice is valid, so the step is always complete after a refresh.
        completeStep();
    }
}
