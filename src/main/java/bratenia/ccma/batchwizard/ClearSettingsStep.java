/*
 * Lets the user choose between clearing every effect or one effect type, and stores that choice in
 * the shared BatchSettings model as the clear effect, where null means clear all. The constructor
 * sets up the icon cells and the radio group, then lays out the controls, which loads the model
 * state through refresh, and only then wires listeners. Control actions write to the model through
 * one shared handler, and a model listener on CLEAR_EFFECT calls refresh to push the model back
 * into the radios, combo box and status line. onDispose detaches both directions.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorEffectType;
import bratenia.ccma.batchwizard.BatchSettings.Property;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 *  Step for specifying that certain settings should be cleared.
 */
final class ClearSettingsStep extends WizardStepBase {

    /**
     * These two radios are put into one toggle group in the constructor, so exactly one of them is
     * selected at a time.
     */
    private final RadioButton clearAllRadio = new RadioButton(Messages.batchProcessWizClearAllChoice$);
    private final RadioButton clearEffectRadio = new RadioButton(Messages.batchProcessWizClearEffectChoice$);
    /**
     * Offers every ProcessorEffectType value and is enabled only while clearEffectRadio is
     * selected.
     */
    private final ComboBox<ProcessorEffectType> effectChoice = new ComboBox<ProcessorEffectType>(
            FXCollections.observableArrayList(ProcessorEffectType.values()));

    /**
     * Kept so that unwireListeners can remove the same instance that wireListeners added.
     */
    private StateListener settingsListener;

    ClearSettingsStep(BatchWizard wizard) {
        super("clearSettingsStep", wizard, Messages.batchProcessWizClearSummary$);
        // Define cell factory to show icons
        effectChoice.setCellFactory(cell -> new NamedItemCell<ProcessorEffectType>() {
            // Each cell owns one ImageView that is reused across updates, scaled to a height of
            // ProcessingStepsStep.iconWidth with its aspect ratio kept.
            private final ImageView icon = new ImageView() {
                { setPreserveRatio(true); setFitHeight(ProcessingStepsStep.iconWidth); }
            };

            @Override
            protected void updateLabel(ProcessorEffectType effect, boolean empty) {
                super.updateLabel(effect, empty);
                // Null or empty cells drop the graphic, so a recycled cell does not keep showing
                // the icon of an earlier item.
                if ((effect != null) && !empty) {
                    icon.setImage(effect.getIcon());
                    setGraphic(icon);
                } else {
                    setGraphic(null);
                }
            }

            // Every item change is routed through updateLabel, so the text and the icon are always
            // set together.
            @Override
            protected void updateItem(ProcessorEffectType effect, boolean empty) {
                updateLabel(effect, empty);
            }
        });
        // Set the button cell to be the same as the pop-up cells
        effectChoice.setButtonCell(effectChoice.getCellFactory().call(null));
        // Default to first effect
        effectChoice.setValue(effectChoice.getItems().get(0));

        // Define mutually-exclusive choices to clear all or particular effects
        Toggle[] choices = { clearAllRadio, clearEffectRadio };
        // The group is not stored, because adding the toggles sets each radio's toggle group, and
        // the radios keep the group reachable.
        new ToggleGroup().getToggles().addAll(choices);
        // This is only the starting state; refresh in layoutControls then overrides it from the
        // model.
        clearAllRadio.setSelected(true); // default to clearing all effects

        // Layout comes before wiring, so the default combo value and the initial refresh do not
        // run the handler and overwrite the model.
        layoutControls();
        wireListeners();
    }


    @Override
    protected void onDispose() {
        unwireListeners();
    }


    private void layoutControls() {
        // Lay out the controls
        effectChoice.disableProperty().bind(Bindings.not(clearEffectRadio.selectedProperty()));

        HBox row0 = new HBox(UiScale.scale(1.0), clearEffectRadio, effectChoice);
        row0.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(effectChoice, new Insets(-UiScale.scale(1.0), 0.0, 0.0, UiScale.scale(1.8)));

        // Add everything to the step page
        VBox body = new VBox(UiScale.scale(2.0), clearAllRadio, row0);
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
        // Only CLEAR_EFFECT changes refresh this page.
        settings.addListener(settingsListener, Property.CLEAR_EFFECT);

        // Store the chosen effect in the model, or null when clearing all
        ActionHandler handler = (event) -> settings.setClearEffect(
                clearAllRadio.isSelected() ? null : effectChoice.getValue());
        // All three controls share one handler, so the model always gets the whole choice. For
        // example, choosing clearEffectRadio while the combo shows effect X stores X, and choosing
        // clearAllRadio stores null.
        clearAllRadio.setOnAction(handler);
        clearEffectRadio.setOnAction(handler);
        effectChoice.setOnAction(handler);
    }


    private void unwireListeners() {
        BatchSettings settings = getWizard().getModel();

        // Removes the same listener instance that was added in wireListeners.
        settings.removeListener(settingsListener);

        clearAllRadio.setOnAction(null);
        clearEffectRadio.setOnAction(null);
        effectChoice.setOnAction(null);
    }


    @Override
    protected void refresh() {
        super.refresh();
        // Set state based on mode
        BatchSettings settings = getWizard().getModel();
        // Set the radio that matches the model. The toggle group deselects the other one.
        clearAllRadio.setSelected(settings.getClearEffect() == null);
        clearEffectRadio.setSelected(settings.getClearEffect() != null);
        // The radios are set before the combo value, because setting a ComboBox value fires its
        // action. The handler then sees clearAllRadio deselected and writes back the same effect.
        if (settings.getClearEffect() != null) {
            effectChoice.setValue(settings.getClearEffect());
            // Shows the chosen effect's label as an info message, and clearing all shows no
            // message at all.
            setStatus(Messages.printf(Messages.batchProcessWizClearEffectMsg$,
                    settings.getClearEffect().getLabel()), MessageLevel.INFO);
        } else {
            setStatus((StatusMessage) null);
        }
        // Any choice is acceptable here, because a null effect is itself the valid "clear all"
        // choice.
        setValid(true);
    }
}
