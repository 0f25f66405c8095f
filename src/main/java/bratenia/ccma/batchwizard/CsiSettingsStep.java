/*
 * Collects CSI calibration settings: a reference compound, its concentration, and whether peak
 * limits are adjusted automatically or through manual location, height and width limits. Each
 * setting is switched on by its own checkbox. The constructor resets the model's CSI settings to
 * all-null, then lays out the controls with bindings that enable each field from its checkbox and
 * the adjust mode, loads them through refresh, and wires the listeners. Any control action
 * rebuilds a whole CsiSettings through collectSettings and stores it; the model listener on
 * CSI_SETTINGS then calls refresh, which copies the model back into the controls and runs
 * validate. Typing in a number field only runs validate, so a typed value reaches the model only
 * when that field fires its action.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.batchwizard.BatchSettings.CsiSettings;
import bratenia.ccma.batchwizard.BatchSettings.Property;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 *  Step for specifying CSI calibration ref compounds and peak limits.
 */
final class CsiSettingsStep extends WizardStepBase {
    /**
     * These two strings are the only items in adjustChoice. collectSettings compares them by
     * reference, which matches as long as the combo holds these same instances.
     */
    private final static String autoAdjustChoice = Messages.batchProcessWizCSIAutoAdjustChoice$;
    private final static String manualAdjustChoice = Messages.batchProcessWizCSIManAdjustChoice$;

    private final CheckBox typeCheckbox = new CheckBox(Messages.batchProcessWizCSITypeCheckbox$);
    private final ComboBox<RefCsi> typeChoice = new ComboBox<RefCsi>(
            FXCollections.observableArrayList(RefCsiFactory.all()));
    private final CheckBox concCheckbox = new CheckBox(Messages.batchProcessWizCSIConcCheckbox$);
    private final NumberField concField = new NumberField(Ranges.RANGE_UP_TO_X_G, Double.valueOf(0.5));
    private final CheckBox adjustCheckbox = new CheckBox(Messages.batchProcessWizCSIAdjustCheckbox$);
    private final ComboBox<String> adjustChoice = new ComboBox<String>(
            FXCollections.observableArrayList(autoAdjustChoice, manualAdjustChoice));
    private final CheckBox locationCheckbox = new CheckBox(Messages.batchProcessWizCSILocationCheckbox$);
    /**
     * Built from SIGNED_RANGE_1_5 with its minimum replaced by the negated maximum, so the
     * accepted location range is symmetric about zero, and its fraction digits are kept.
     */
    private final NumberField locationField = new NumberField(
            NumberRange.ofDouble(-Ranges.SIGNED_RANGE_1_5.getMax().doubleValue(),
                    Ranges.SIGNED_RANGE_1_5.getMax().doubleValue(),
                    Ranges.SIGNED_RANGE_1_5.getMinFractionDigits(),
                    Ranges.SIGNED_RANGE_1_5.getMaxFractionDigits()),
                    Double.valueOf(0.1));
    private final CheckBox heightCheckbox = new CheckBox(Messages.batchProcessWizCSIHeightCheckbox$);
    private final NumberField heightField = new NumberField(Ranges.RANGE_0_999999, Double.valueOf(1.1));
    private final CheckBox widthCheckbox = new CheckBox(Messages.batchProcessWizCSIWidthCheckbox$);
    private final NumberField widthField = new NumberField(Ranges.RANGE_FROM_T, Integer.valueOf(1));
    private final CheckBox areaCheckbox = new CheckBox(Messages.batchProcessWizCSIAreaCheckbox$);

    /**
     * This works as an exclusive-or of height and width. Height alone or width alone gives true,
     * while both or neither gives false.
     */
    private final ObservableBooleanValue areaAllowed = Bindings.and(  // only allow if exactly one of height & width selected
            Bindings.not(Bindings.and(heightCheckbox.selectedProperty(), widthCheckbox.selectedProperty())),
            Bindings.or(heightCheckbox.selectedProperty(), widthCheckbox.selectedProperty()));

    /**
     * Both listeners are stored so that unwireListeners removes the same instances.
     */
    private StateListener settingsListener;
    private ChangeListener<String> textListener;


    CsiSettingsStep(BatchWizard wizard) {
        super("csiSettingsStep", wizard, Messages.batchProcessWizCSISummary$);

        // Initialize the batch settings
        BatchSettings settings = getWizard().getModel();
        // Starts with every setting null and phaseFlag false, whatever was in the model before.
        // layoutControls then reads this state through refresh, so the page opens with every
        // checkbox cleared.
        settings.setCsiSettings(new BatchSettings.CsiSettings(null, null, null, null, null, null, false));

        layoutControls();
        wireListeners();
    }


    @Override
    protected void onDispose() {
        // Detaching here stops the model and the controls from updating this page after the wizard
        // is torn down.
        unwireListeners();
    }


    private void layoutControls() {
        // Lay out the controls
        typeChoice.setCellFactory(cell -> new NamedItemCell<RefCsi>());
        typeChoice.setButtonCell(new NamedItemCell<RefCsi>());
        typeChoice.disableProperty().bind(Bindings.not(typeCheckbox.selectedProperty()));

        // True only while the adjust combo shows manualAdjustChoice, compared with equals.
        BooleanBinding manualAdjust = Bindings.equal(manualAdjustChoice, adjustChoice.valueProperty());
        Node[] adjustControls = {locationCheckbox, heightCheckbox, widthCheckbox};
        for (Node control : adjustControls) {
            // The location, height and width checkboxes are enabled only when adjusting is checked
            // and the mode is manual. In auto mode they stay selected but greyed out, and
            // collectSettings ignores them.
            control.disableProperty().bind(Bindings.not(Bindings.and(manualAdjust, adjustCheckbox.selectedProperty())));
        }
        // Area also needs areaAllowed. For example, with manual mode, adjust checked, height
        // checked and width unchecked, it is enabled. Checking width as well disables it again.
        areaCheckbox.disableProperty()
            .bind(Bindings.not(Bindings.and(Bindings.and(manualAdjust, adjustCheckbox.selectedProperty()), areaAllowed)));

        // Each limit field needs all three conditions: manual mode, its own checkbox, and the
        // adjust checkbox.
        locationField.disableProperty().bind(
                Bindings.not(Bindings.and(
                        Bindings.and(manualAdjust, locationCheckbox.selectedProperty()),
                        adjustCheckbox.selectedProperty())));
        heightField.disableProperty().bind(
                Bindings.not(Bindings.and(
                        Bindings.and(manualAdjust, heightCheckbox.selectedProperty()),
                        adjustCheckbox.selectedProperty())));
        widthField.disableProperty().bind(
                Bindings.not(Bindings.and(
                        Bindings.and(manualAdjust, widthCheckbox.selectedProperty()),
                        adjustCheckbox.selectedProperty())));

        // The negative left margin pulls each unit label closer to its field.
        Insets endMargin = new Insets(0.0, 0.0, 0.0, -UiScale.scale(0.5));     // less gap between field and unit
        HBox row0 = new HBox(UiScale.scale(1.0), typeCheckbox, typeChoice);
        row0.setAlignment(Pos.BASELINE_LEFT);

        concField.setPrefColumnCount(6);
        concField.disableProperty().bind(Bindings.not(concCheckbox.selectedProperty()));
        HBox row1 = new HBox(UiScale.scale(1.0), concCheckbox, concField,
                new Label(Messages.batchProcessWizCSIConcUnit$));
        // Child index 2 is the unit label added just above, and the same holds for row2a and
        // row2c.
        HBox.setMargin(row1.getChildren().get(2), endMargin);
        row1.setAlignment(Pos.BASELINE_LEFT);

        HBox row2a = new HBox(UiScale.scale(1.0), locationCheckbox, locationField,
                new Label(Messages.batchProcessWizCSILocationUnit$));
        HBox.setMargin(row2a.getChildren().get(2), endMargin);
        row2a.setAlignment(Pos.BASELINE_LEFT);
        HBox row2b = new HBox(UiScale.scale(1.0), heightCheckbox, heightField);
        row2b.setAlignment(Pos.BASELINE_LEFT);
        HBox row2c = new HBox(UiScale.scale(1.0), widthCheckbox, widthField,
                new Label(Messages.batchProcessWizCSIWidthUnit$));
        HBox.setMargin(row2c.getChildren().get(2), endMargin);
        row2c.setAlignment(Pos.BASELINE_LEFT);

        // The limit rows and the area checkbox are indented by twice this step under the adjust
        // row, to show they depend on it.
        double adjustStep = UiScale.scale(3.0);
        // Defaults the mode to automatic, the first item.
        adjustChoice.setValue(adjustChoice.getItems().get(0));
        adjustChoice.disableProperty().bind(Bindings.not(adjustCheckbox.selectedProperty()));
        HBox row2 = new HBox(UiScale.scale(1.0), adjustCheckbox, adjustChoice);
        row2.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(row2a, new Insets(0, 0, 0, adjustStep * 2));
        VBox.setMargin(row2b, new Insets(0, 0, 0, adjustStep * 2));
        VBox.setMargin(row2c, new Insets(0, 0, 0, adjustStep * 2));
        VBox.setMargin(areaCheckbox, new Insets(UiScale.scale(0.4), 0, 0, adjustStep * 2));

        // Add everything to the step page
        VBox body = new VBox(UiScale.scale(1.0), row0, row1, row2, row2a, row2b, row2c, areaCheckbox);
        // Holds the body at its preferred size, so it does not stretch to fill the page.
        body.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(body);

        // Initialize controls from the settings
        refresh();
    }

    private void wireListeners() {
        // Refresh the controls when the model changes
        BatchSettings settings = getWizard().getModel();
        settingsListener = (state) -> refresh();
        // Only CSI_SETTINGS changes refresh this page.
        settings.addListener(settingsListener, Property.CSI_SETTINGS);

        // Store the settings in the model when the user acts on a control
        ActionHandler handler = (event) -> settings.setCsiSettings(collectSettings());
        // One handler serves every control, so any action replaces the whole CsiSettings with a
        // fresh snapshot of all the controls, not just one field.
        typeCheckbox.setOnAction(handler);
        typeChoice.setOnAction(handler);
        concCheckbox.setOnAction(handler);
        concField.setOnAction(handler);
        adjustCheckbox.setOnAction(handler);
        adjustChoice.setOnAction(handler);
        locationCheckbox.setOnAction(handler);
        locationField.setOnAction(handler);
        heightCheckbox.setOnAction(handler);
        heightField.setOnAction(handler);
        widthCheckbox.setOnAction(handler);
        widthField.setOnAction(handler);
        areaCheckbox.setOnAction(handler);

        // Revalidate whenever the text of a number field changes
        textListener = (observable, oldText, newText) -> validate();
        // A text edit only revalidates, and it does not write to the model.
        concField.textProperty().addListener(textListener);
        locationField.textProperty().addListener(textListener);
        heightField.textProperty().addListener(textListener);
        widthField.textProperty().addListener(textListener);
    }


    private void unwireListeners() {
        BatchSettings settings = getWizard().getModel();

        // Remove exactly what wireListeners added. If any hookup were missed here, it would keep
        // writing to the model after the wizard is torn down.
        settings.removeListener(settingsListener);

        typeCheckbox.setOnAction(null);
        typeChoice.setOnAction(null);
        concCheckbox.setOnAction(null);
        concField.setOnAction(null);
        adjustCheckbox.setOnAction(null);
        adjustChoice.setOnAction(null);
        locationCheckbox.setOnAction(null);
        locationField.setOnAction(null);
        heightCheckbox.setOnAction(null);
        heightField.setOnAction(null);
        widthCheckbox.setOnAction(null);
        widthField.setOnAction(null);
        areaCheckbox.setOnAction(null);

        // Removes the same listener instance from each field that was added in wireListeners.
        concField.textProperty().removeListener(textListener);
        locationField.textProperty().removeListener(textListener);
        heightField.textProperty().removeListener(textListener);
        widthField.textProperty().removeListener(textListener);
    }


    @Override
    protected void refresh() {
        super.refresh();
        // Get the latest state from the model
        BatchSettings settings = getWizard().getModel();
        CsiSettings csiSettings = settings.getCsiSettings();
        // Initialize the controls from the settings
        typeCheckbox.setSelected(csiSettings.calibration != null);
        // With no calibration set, the combo still shows RefCsiFactory.DEFAULT, so checking the
        // box offers a value at once.
        typeChoice.setValue((csiSettings.calibration == null) ? RefCsiFactory.DEFAULT : csiSettings.calibration);
        concCheckbox.setSelected(csiSettings.concentration != null);
        // When a value is null, the field keeps whatever it showed before, and only its checkbox
        // is cleared. The same holds for the other number fields below.
        if (csiSettings.concentration != null) {
            concField.setValue(csiSettings.concentration);
        }
        adjustCheckbox.setSelected(csiSettings.autoCalibrate != null);
        if (csiSettings.autoCalibrate != null) {
            // TRUE maps to the auto choice and FALSE to the manual choice, while null leaves the
            // combo unchanged.
            adjustChoice.setValue(csiSettings.autoCalibrate.booleanValue() ? autoAdjustChoice : manualAdjustChoice);
        }
        locationCheckbox.setSelected(csiSettings.lowLimit != null);
        if (csiSettings.lowLimit != null) {
            locationField.setValue(csiSettings.lowLimit);
        }
        heightCheckbox.setSelected(csiSettings.highLimit != null);
        if (csiSettings.highLimit != null) {
            heightField.setValue(csiSettings.highLimit);
        }
        widthCheckbox.setSelected(csiSettings.width != null);
        if (csiSettings.width != null) {
            widthField.setValue(csiSettings.width);
        }
        // Height and width are set just above, so areaAllowed already reflects the model here.
        // phaseFlag is shown only when exactly one of the two is checked.
        areaCheckbox.setSelected(areaAllowed.get() && csiSettings.phaseFlag);
        // Runs after every control is updated, so the status reflects the refreshed values.
        validate();
    }

    /**
     *  Collects the settings from the controls.
     *  Returns the collected settings.
     */
    private CsiSettings collectSettings() {
        // If a setting's checkbox is not selected, that setting is null
        RefCsi newType = typeCheckbox.isSelected() ? typeChoice.getValue() : null;
        Double newConc = concCheckbox.isSelected() ? concField.getValue().doubleValue() : null;
        // Null when adjusting is off; otherwise true for auto mode and false for manual mode.
        Boolean newAutoCal = adjustCheckbox.isSelected() ? (adjustChoice.getValue() == autoAdjustChoice) : null;
        // Limits are kept only in manual mode. For example, with adjust checked, auto mode and
        // location checked, newAutoCal is TRUE, so newLow is null.
        Double newLow = (locationCheckbox.isSelected() && (newAutoCal != null) && !newAutoCal.booleanValue())
                ? locationField.getValue().doubleValue() : null;
        Double newHigh = (heightCheckbox.isSelected() && (newAutoCal != null) && !newAutoCal.booleanValue())
                ? heightField.getValue().doubleValue() : null;
        Double newWidth = (widthCheckbox.isSelected() && (newAutoCal != null) && !newAutoCal.booleanValue())
                ? widthField.getValue().doubleValue() : null;
        // Set only when area is checked and height and width are not both checked. Both checked
        // gives false.
        boolean newPhaseFlag = areaCheckbox.isSelected() ? (!widthCheckbox.isSelected() || !heightCheckbox.isSelected())
                : false;

        return new CsiSettings(newType, newConc, newAutoCal, newLow, newHigh, newWidth, newPhaseFlag);
    }
    /**
     *  Validates the number fields and updates the status and validity of the step.
     */
    private void validate() {
        // A null message means setStatus clears the status line.
        boolean isValid = true;
        StatusMessage msg = null;
        // Check the number fields
        for (NumberField field : new NumberField[] { concField, locationField, heightField, widthField }) {
            // The first invalid field wins, checked in the order concentration, location, height,
            // width, and its message is the one shown.
            if (!field.isTextValid()) {
                isValid = false;
                msg = new StatusMessage(field.getErrorMessage(false), MessageLevel.ERR);
                break;
            }
        }
        BatchSettings settings = getWizard().getModel();
        // The neutral-scale check reads highLimit from the model, but it reads the scale value
        // from heightField.
        CsiSettings newSettings = settings.getCsiSettings();
        // Make sure the scale is not neutral
        if (isValid && (newSettings.highLimit != null) && (heightField.getValue().doubleValue() == 1.0)) {
            // A height scale of exactly 1.0 is rejected. For example, with a height limit stored
            // and the field at 1.0, the step becomes invalid and shows an error.
            isValid = false;
            msg = new StatusMessage(Messages.batchProcessWizCSINeutralScaleMsg$, MessageLevel.ERR);
        }
        setStatus(msg);
        // The step is valid only when every field parses, the scale is not neutral, and the
        // settings gathered from the controls do not report isDefault().
        setValid(isValid && !collectSettings().isDefault());
    }
}
