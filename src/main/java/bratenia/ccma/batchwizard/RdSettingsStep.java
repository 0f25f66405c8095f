/*
 * Chooses how regions are deleted in a batch run: water deletion, stored in the model as null, or
 * deletion of a numeric range, stored as a DoubleRange. The constructor selects water deletion,
 * presets the field with Ranges.RANGE_PH, writes null to the model, builds the layout and attaches
 * listeners. Both radios and the range field's action write to the model. An RD_RANGE change in
 * the model calls refresh, and each change of the field's summary re-runs validate.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.utils.range.DoubleRange;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A step editor for region deletion settings.
 */
final class RdSettingsStep extends WizardStepBase {

    private final RadioButton waterDelRadio = new RadioButton(Messages.batchProcessWizRdWaterDelChoice$);
    private final RadioButton rangeRadio = new RadioButton(Messages.batchProcessWizRdRangeChoice$);
    /**
     * The constructor replaces this starting value with Ranges.RANGE_PH before the page is shown.
     */
    private final NumberRangeField rangeField = new NumberRangeField(ProcessorDefaults.DEFAULT_RANGE, 1.0e-4);

    private StateListener rangeListener;
    private ChangeListener<String> textListener;

    RdSettingsStep(BatchWizard wizard) {
        super("rdSettingsStep", wizard, Messages.batchProcessWizRdSummary$);
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(waterDelRadio, rangeRadio);
        waterDelRadio.setSelected(true);
        rangeField.setValue(Ranges.RANGE_PH);
        // Null matches the preselected water deletion radio and is written before the listeners
        // exist.
        getWizard().getModel().setRegionDeletion(null);

        buildLayout();
        attachListeners();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        detachListeners();
    }

    private void buildLayout() {
        // The range field is editable only while the range radio is selected.
        rangeField.disableProperty().bind(rangeRadio.selectedProperty().not());
        rangeField.setColumnCount(7);
        final HBox box = new HBox(UiScale.scale(0.5), rangeField, new Label(Messages.batchProcessWizRdFieldUnit$));
        box.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(box, new Insets(-UiScale.scale(1), 0, 0, UiScale.scale(1.8)));

        final VBox vbox = new VBox(UiScale.scale(2.0), waterDelRadio, rangeRadio, box);
        vbox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(vbox);
        // Refresh runs before attachListeners so the radios match the null model and validate sets
        // the first status.
        refresh();
    }

    private void attachListeners() {
        final BatchSettings settings = getWizard().getModel();
        rangeListener = (prop) -> refresh();
        settings.addListener(rangeListener, BatchSettings.Property.RD_RANGE);

        // Water deletion stores null; otherwise the field's current value is cast to DoubleRange
        // and stored.
        final ActionHandler handler = e -> settings.setRegionDeletion(waterDelRadio.isSelected() ? null : (DoubleRange) rangeField.getValue());
        waterDelRadio.setOnAction(handler);
        rangeRadio.setOnAction(handler);
        rangeField.setActionHandler(handler);

        textListener = (observable, oldValue, newValue) -> validate();
        // Validation follows the field's summary property rather than raw text, so any change it
        // reports updates the status.
        rangeField.summaryProperty().addListener(textListener);
    }

    private void detachListeners() {
        getWizard().getModel().removeListener(rangeListener);
        waterDelRadio.setOnAction(null);
        rangeRadio.setOnAction(null);
        rangeField.setActionHandler(null);

        rangeField.summaryProperty().removeListener(textListener);
    }

    private void validate() {
        // The range field is checked even while water deletion is selected, so an invalid range
        // still marks the page invalid.
        boolean valid = rangeField.isValid();
        setStatus(valid ? null : new StatusMessage(rangeField.getStatusText(false), MessageLevel.ERR));
        setValid(valid);
    }

    @Override
    protected void refresh() {
        super.refresh();
        final BatchSettings settings = getWizard().getModel();
        // Null selects water deletion and leaves the field's last range in place, so switching
        // back to the range radio shows the previous values.
        if (settings.getRegionDeletion() == null) {
            waterDelRadio.setSelected(true);
        } else {
            rangeRadio.setSelected(true);
            rangeField.setValue(settings.getRegionDeletion());
        }
        validate();
    }
}
