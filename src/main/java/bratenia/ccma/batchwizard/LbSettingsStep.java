/*
 * Edits the single line broadening constant for a batch run and keeps it in step with the shared
 * BatchSettings model. The constructor writes the field's starting value into the model, builds
 * the layout, then attaches listeners. The field's action event writes its value to the model, and
 * an LB_CONSTANT change in the model calls refresh to copy the value back. Every text edit runs
 * validate, which sets the status line and the page's valid flag, and onDispose detaches the
 * listeners.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * A step editor for line broadening settings.
 */
final class LbSettingsStep extends WizardStepBase {

    private final NumberField constantField = new NumberField(Ranges.RANGE_1E6, 0.5);

    private StateListener settingsListener;
    private ChangeListener<String> textListener;

    LbSettingsStep(Wizard<BatchSettings> wizard) {
        super("lbSettingsStep", wizard, Messages.batchProcessWizLbSummary$);
        // The model is seeded before attachListeners runs, so this write does not reach this
        // page's own listener.
        getWizard().getModel().setLineBroadening(constantField.getValue().doubleValue());
        buildLayout();
        attachListeners();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        detachListeners();
    }

    private void buildLayout() {
        constantField.setPrefColumnCount(7);
        HBox box = new HBox(UiScale.scale(1), new Label(Messages.batchProcessWizLbConstantLabel$), constantField, new Label(Messages.batchProcessWizLbConstantUnit$));
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        box.setAlignment(Pos.BASELINE_LEFT);
        // Child 2 is the unit label, and the negative left margin pulls it half a scaled unit
        // toward the field.
        HBox.setMargin(box.getChildren().get(2), new Insets(0, 0, 0, -UiScale.scale(0.5)));
        getChildren().add(box);
        // Running refresh before attachListeners makes the field show the model value and sets the
        // first status.
        refresh();
    }

    private void attachListeners() {
        final BatchSettings settings = getWizard().getModel();
        settingsListener = (prop) -> refresh();
        settings.addListener(settingsListener, BatchSettings.Property.LB_CONSTANT);

        // Only the field's action event commits a value, so typing alone changes the status but
        // not the model.
        constantField.setOnAction(e -> settings.setLineBroadening(constantField.getValue().doubleValue()));
        textListener = (observable, oldValue, newValue) -> validate();
        constantField.textProperty().addListener(textListener);
    }

    private void detachListeners() {
        getWizard().getModel().removeListener(settingsListener);
        constantField.setOnAction(null);
        constantField.textProperty().removeListener(textListener);
    }

    private void validate() {
        boolean valid = constantField.isValid();
        if (valid) {
            setStatus((StatusMessage) null);
        } else {
            setStatus(constantField.getErrorMessage(false), MessageLevel.ERR);
        }
        setValid(valid);
    }

    @Override
    protected void refresh() {
        super.refresh();
        final BatchSettings settings = getWizard().getModel();
        // The field is overwritten only while LINE_BROADENING is a chosen processing step;
        // otherwise it keeps its text, but validate still runs.
        if (settings.getProcessingSteps().contains(BatchSettings.Step.LINE_BROADENING)) {
            constantField.setValue(settings.getLineBroadening());
        }
        validate();
    }
}
