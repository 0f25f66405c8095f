/*
 * Lets the user choose how pH is set for a batch: automatically, manually with an optional pH
 * value and optional uncertainty, or from a custom .xlsx file parsed into a map of measurements.
 * Each control's action rebuilds a whole PhSettings from the current control states and stores it
 * in the model. A PH_SETTINGS change then calls refresh, which copies the settings back into the
 * controls and re-validates. Choosing a file starts a PhFileLoadTask on the wizard's task runner;
 * when it finishes, the parsed map is stored in the model's current PhSettings and the page
 * refreshes.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.experiment.PhMeasurement;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.core.spreadsheet.DateParser;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle.CancelMode;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;

import java.nio.file.Path;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A step editor for pH settings.
 */
final class PhSettingsStep extends WizardStepBase {

    private final RadioButton autoRadio = new RadioButton(Messages.batchProcessWizPhAutoChoice$);
    private final RadioButton manualRadio = new RadioButton(Messages.batchProcessWizPhManChoice$);
    private final RadioButton customRadio = new RadioButton(Messages.batchProcessWizPhCustompHfile$);
    private final CheckBox phCheckBox = new CheckBox(Messages.batchProcessWizPhPhCheckbox$);
    /**
     * Starts at PhValue.DEFAULT, which stays in the field while the pH check box is unticked.
     */
    private final NumberField phField = new NumberField(Ranges.RANGE_PH_VALUE, PhValue.DEFAULT.getValue());
    private final CheckBox uncertaintyCheckBox = new CheckBox(Messages.batchProcessWizPhPhUncertaintyCheckbox$);
    /**
     * Uncertainty is limited to Ranges.RANGE_0_14 and starts at 0.5.
     */
    private final NumberField uncertaintyField = new NumberField(Ranges.RANGE_0_14, 0.5);
    private final FileField fileChooser;
    private boolean loading = false;

    private StateListener settingsListener;
    private ChangeListener<String> textListener;

    /**
     * Creates a step for specifying pH settings for a batch setup.
     *
     * @param module processor module
     * @param wizard batch wizard
     */
    PhSettingsStep(final ProcessorModule module, BatchWizard wizard) {
        super("pHSettingsStep", wizard, Messages.batchProcessWizPhSummary$);

        final FileDialog fileDialog = new FileDialog(module.getDefaultDirectory());
        fileDialog.setTitle(Messages.batchProcessWizPhCustompHfile$);
        fileDialog.getFilters().add(FileDialog.xlsxFilter);
        // The chooser opens a dialog that starts in the module's default directory and offers the
        // xlsx filter.
        fileChooser = new FileField(null, fileDialog, FileField.ChooserMode.FILE_OPEN);

        final ToggleGroup group = new ToggleGroup();
        // In one toggle group the three radios exclude each other, so exactly one mode is picked
        // by the user.
        group.getToggles().addAll(autoRadio, manualRadio, customRadio);
        autoRadio.setSelected(true);
        // Seeds the model in auto mode with no pH, tolerance, file or parameters, before any
        // listener is attached; the arguments follow the order used in buildSettings.
        getWizard().getModel().setPhSettings(new BatchSettings.PhSettings(true, null, null, false, null, null));

        buildLayout();
        attachListeners();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        detachListeners();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        final Path path = getWizard().getModel().getPhSettings().getFile();
        if (path != null && loading) {
            getWizard().getTaskRunner().invokeAndWait(new PhFileLoadTask(path));
        }
    }

    private void buildLayout() {
        final HBox phBox = new HBox(UiScale.scale(1), phCheckBox, phField);
        phBox.setAlignment(Pos.BASELINE_LEFT);

        final Label plusMinus = new Label(Messages.batchProcessWizPhPhPlusMinus$);
        final HBox uncertaintyBox = new HBox(UiScale.scale(1), uncertaintyCheckBox, plusMinus, uncertaintyField);
        uncertaintyBox.setAlignment(Pos.BASELINE_LEFT);
        HBox.setMargin(plusMinus, new Insets(0, -UiScale.scale(0.5), 0, 0));

        // These bindings do all enabling: check boxes need manual mode, and each number field also
        // needs its own check box ticked, so the handlers never touch the disabled state.
        phCheckBox.disableProperty().bind(manualRadio.selectedProperty().not());
        phField.disableProperty().bind(manualRadio.selectedProperty().not().or(phCheckBox.selectedProperty().not()));
        uncertaintyCheckBox.disableProperty().bind(manualRadio.selectedProperty().not());
        uncertaintyField.disableProperty().bind(
                manualRadio.selectedProperty().not()
                        .or(uncertaintyCheckBox.selectedProperty().not()));

        // The plus-minus sign greys out together with the uncertainty field.
        plusMinus.disableProperty().bind(uncertaintyField.disableProperty());

        // The file chooser is enabled only while the custom file radio is selected.
        fileChooser.disableProperty().bind(Bindings.not(customRadio.selectedProperty()));
        VBox.setMargin(fileChooser, new Insets(0, 0, 0, UiScale.scale(1.75)));
        fileChooser.setMinWidth(fileChooser.getMinWidth() - UiScale.scale(2.0));

        final VBox fileBox = new VBox(UiScale.scale(0.5), customRadio, fileChooser);
        fileBox.setMaxWidth(Region.USE_PREF_SIZE);

        VBox.setMargin(phBox, new Insets(-UiScale.scale(1), 0, 0, UiScale.scale(3)));
        VBox.setMargin(uncertaintyBox, new Insets(-UiScale.scale(1), 0, 0, UiScale.scale(3)));

        final VBox box = new VBox(UiScale.scale(2), autoRadio, manualRadio, phBox, uncertaintyBox, fileBox);
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(box);
        // Refresh runs before attachListeners so the controls show the seeded model and validate
        // sets the first status.
        refresh();
    }

    @SuppressWarnings("boxing")
    private void attachListeners() {
        final BatchSettings settings = getWizard().getModel();
        settingsListener = (prop) -> refresh();
        settings.addListener(settingsListener, BatchSettings.Property.PH_SETTINGS);

        // One handler serves every control: it rebuilds all fields from the controls at once, and
        // it carries the parameters over from the model, because the controls hold no parsed data.
        final ActionHandler handler = e -> {
            settings.setPhSettings(buildSettings());
        };
        autoRadio.setOnAction(handler);
        manualRadio.setOnAction(handler);
        phCheckBox.setOnAction(handler);
        phField.setOnAction(handler);
        uncertaintyCheckBox.setOnAction(handler);
        uncertaintyField.setOnAction(handler);

        // Typing in either number field only re-validates; the model changes on action events
        // alone.
        textListener = (observable, oldValue, newValue) -> validate();
        phField.textProperty().addListener(textListener);
        uncertaintyField.textProperty().addListener(textListener);

        customRadio.setOnAction(handler);
        // Choosing a file does not write the settings; it only queues a load, and the model's
        // parameters change when that task completes.
        fileChooser.setActionHandler(e -> {
            final Path path = fileChooser.getSelectedPath();
            getWizard().getTaskRunner().invokeLater(new PhFileLoadTask(path));
        });

        validate();
    }

    @SuppressWarnings("boxing")
    private void validate() {
        boolean valid = true;
        StatusMessage message = null;

        if (!customRadio.isSelected()) {
            // Outside custom mode both fields are checked in order, pH first, whatever their
            // enabled state; the first invalid one sets the error and stops the loop.
            for (final NumberField field : new NumberField[]{phField, uncertaintyField}) {
                if (!field.isValid()) {
                    valid = false;
                    message = new StatusMessage(field.getErrorMessage(false), MessageLevel.ERR);
                    break;
                }
            }
        } else {
            // In custom mode null parameters mean nothing has been loaded or the load was
            // cancelled, while an empty map means a file was read but gave no entries.
            final Map<String, PhMeasurement> parameters = getWizard().getModel().getPhSettings().getParameters();
            if (parameters == null) {
                valid = false;
                message = new StatusMessage("Select a file containing pH information", MessageLevel.ERR);
            } else if (parameters.isEmpty()) {
                valid = false;
                message = new StatusMessage("Invalid file", MessageLevel.ERR);
            }
        }
        setStatus(message);
        // With no error the page is still valid only if the settings built from the controls are
        // not default as judged by PhSettings.isDefault.
        setValid(valid && !buildSettings().isDefault());
    }

    private BatchSettings.PhSettings buildSettings() {
        // An unticked check box yields null for its value even when its field holds a valid
        // number; the file path comes from the chooser and the parameters from the model.
        return new BatchSettings.PhSettings(autoRadio.isSelected(),
                              phCheckBox.isSelected() ? Double.valueOf(phField.getValue().doubleValue()) : null,
                              uncertaintyCheckBox.isSelected() ? Double.valueOf(uncertaintyField.getValue().doubleValue()) : null,
                              customRadio.isSelected(),
                              fileChooser.getSelectedPath(),
                              getWizard().getModel().getPhSettings().getParameters());
    }

    private void detachListeners() {
        getWizard().getModel().removeListener(settingsListener);
        autoRadio.setOnAction(null);
        manualRadio.setOnAction(null);
        phCheckBox.setOnAction(null);
        phField.setOnAction(null);
        uncertaintyCheckBox.setOnAction(null);
        uncertaintyField.setOnAction(null);

        phField.textProperty().removeListener(textListener);
        uncertaintyField.textProperty().removeListener(textListener);

        customRadio.setOnAction(null);
        fileChooser.setActionHandler(null);
    }

    @Override
    protected void refresh() {
        super.refresh();
        final BatchSettings.PhSettings settings = getWizard().getModel().getPhSettings();
        // Only the auto and custom radios are set from the model; manualRadio is not set here, so
        // the manual choice rests on the user's own click.
        autoRadio.setSelected(settings.auto);
        customRadio.setSelected(settings.flag);

        // A null pH unticks the box but leaves the field's last text, so ticking it again shows
        // the previous number.
        phCheckBox.setSelected(settings.ph != null);
        if (settings.ph != null) {
            phField.setValue(settings.ph);
        }

        // Tolerance follows the same rule as pH: null unticks the box and keeps the old field
        // text.
        uncertaintyCheckBox.setSelected(settings.phTolerance != null);
        if (settings.phTolerance != null) {
            uncertaintyField.setValue(settings.phTolerance);
        }
        validate();
    }

    /**
     * Loads the custom pH file as a wizard task.
     */
    private class PhFileLoadTask extends WizardTask<BatchSettings> {

        private final Path file;
        /**
         * Filled only when the background parse returns and read afterwards in onComplete.
         */
        private Map<String, PhMeasurement> phData;

        public PhFileLoadTask(Path path) {
            super(PhSettingsStep.this, CancelMode.CANCEL, false, true);
            file = path;
        }

        @Override
        protected void doInBackground() {
            try {
                // The cancel handler and progress source from the wizard's progress dialog let the
                // parse show progress and be cancelled.
                phData = DateParser.parse(file, getProgress().getCancelHandler(), getProgress().getProgressSource());
            } catch (final OutOfMemoryError error) {
                if (phData != null) {
                    phData.clear();
                    phData = null;
                }
                setCancelled(true);
                getProgress().close();
                Dialogs.showErrorDialog(getWizard().getStage(), CommonMessages.outOfMemoryDialogText$, CommonMessages.outOfMemoryDialogTitleText$, true);
                getWizard().cancel();
            }
        }

        @Override
        protected void onComplete() {
            final BatchSettings settings = getPage().getWizard().getModel();
            // The map is stored first and then replaced by null when the task was cancelled, so
            // after a cancel validate reports that a file must be selected.
            settings.getPhSettings().setParameters(phData);
            if (isCancelled()) {
                settings.getPhSettings().setParameters(null);
            }
            loading = false;
            // Refresh re-runs validate so the page's status reflects the newly loaded parameters.
            refresh();
        }

        @Override
        protected String getMessage() {
            return "Loading custom pH information from file";
        }
    }
}
