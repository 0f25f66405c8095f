/*
 * Sets an optional line width for the SC step, kept in the model as the auto shim correction: null
 * for no width, a Double for a width. The constructor selects the no-width radio, writes null to
 * the model, builds the layout and attaches listeners. Both radios and the width field's action
 * write to the model. An SC_LINEWIDTH change calls refresh to copy the model back into the
 * controls, and each text edit re-runs validate.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;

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
 * A step editor for the SC line width settings.
 */
final class ScSettingsStep extends WizardStepBase {

    private final RadioButton noWidthRadio = new RadioButton(Messages.batchProcessWizScNoLineWidthChoice$);
    private final RadioButton widthRadio = new RadioButton(Messages.batchProcessWizScLineWidthChoice$);
    /**
     * Width is limited to Ranges.RANGE_LINE_WIDTH and starts at 1.2, the value stored if the user
     * picks the width radio without editing.
     */
    private final NumberField widthField = new NumberField(Ranges.RANGE_LINE_WIDTH, 1.2);

    private StateListener widthListener;
    private ChangeListener<String> textListener;

    ScSettingsStep(BatchWizard wizard) {
        super("scSettingsStep", wizard, Messages.batchProcessWizScSummary$);
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(noWidthRadio, widthRadio);
        noWidthRadio.setSelected(true);
        // Null matches the preselected no-width radio and is written before the listeners exist.
        getWizard().getModel().setAutoShimCorrection(null);

        buildLayout();
        attachListeners();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        detachListeners();
    }

    private void buildLayout() {
        widthField.setPrefColumnCount(6);
        // The width field is editable only while the width radio is selected.
        widthField.disableProperty().bind(widthRadio.selectedProperty().not());
        final HBox box = new HBox(UiScale.scale(1), widthRadio, widthField, new Label(Messages.batchProcessWizScLineWidthUnit$));
        // Child 2 is the unit label after widthRadio and widthField, and the negative margin pulls
        // it half a scaled unit toward the field.
        HBox.setMargin(box.getChildren().get(2), new Insets(0, 0, 0, -UiScale.scale(0.5)));
        box.setAlignment(Pos.BASELINE_LEFT);

        final VBox vbox = new VBox(UiScale.scale(2.0), new Label(Messages.batchProcessWizScDescription$), noWidthRadio, box);
        vbox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(vbox);
        refresh();
    }

    private void attachListeners() {
        final BatchSettings settings = getWizard().getModel();
        widthListener = (prop) -> refresh();
        settings.addListener(widthListener, BatchSettings.Property.SC_LINEWIDTH);

        // Choosing the width radio stores the field's number, for example 1.2 if untouched;
        // choosing no width stores null.
        final ActionHandler handler = e -> settings
        .setAutoShimCorrection(widthRadio.isSelected() ? Double.valueOf(widthField.getValue().doubleValue()) : null);
        noWidthRadio.setOnAction(handler);
        widthRadio.setOnAction(handler);
        widthField.setOnAction(handler);
        textListener = (observable, oldValue, newValue) -> validate();
        widthField.textProperty().addListener(textListener);
    }

    private void detachListeners() {
        getWizard().getModel().removeListener(widthListener);
        noWidthRadio.setOnAction(null);
        widthRadio.setOnAction(null);
        widthField.setOnAction(null);
        widthField.textProperty().removeListener(textListener);
    }

    private void validate() {
        // The width field is checked whichever radio is selected, so an invalid entry marks the
        // page invalid either way.
        boolean valid = widthField.isValid();
        setStatus(valid ? null : new StatusMessage(widthField.getErrorMessage(false), MessageLevel.ERR));
        setValid(valid);
    }

    @Override
    protected void refresh() {
        super.refresh();
        final BatchSettings settings = getWizard().getModel();
        // Only noWidthRadio is set from the model; a stored width clears it and copies the number
        // into the field, and the width radio keeps its own state.
        noWidthRadio.setSelected(settings.getAutoShimCorrection() == null);
        if (settings.getAutoShimCorrection() != null) {
            widthField.setValue(settings.getAutoShimCorrection());
        }
        validate();
    }
}
