package bratenia.ccma.batchwizard;

import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.PointArrayField;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.baseline.menu.BaselineSettingsMenu;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.conversion.BaselinePrefs;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Displays the pane to choose baseline correction settings. User may choose to create a custom baseline from their
 * last baseline saved in preferences, adjust settings with the settings menu and/or load a baseline from file with
 * the import button. Provides the ability to choose between a single value for Whittaker or BXR lambda values, or to
 * set regional baseline lambda values.
 */
final class BcSettingsStep extends WizardStepBase {

    /**
     * The type of baseline correction that can be chosen.
     */
    private final ComboBox<ConversionSettings.BaselineType> splineCombo =
            new ComboBox<>(FXCollections.observableArrayList(EnumSet.complementOf(
                    EnumSet.of(BaselineType.NONE))));

    /**
     * If this is checked, chosen Whittaker or BXR baselines will be applied for all regional values instead of
     * a single lambda.
     */
    private final CheckBox regionalCheck = new CheckBox(Messages.baselineRegionalSettingLabel$);

    /**
     * Field for the regional lambda settings; enabled only while {@link #regionalCheck} is selected.
     */
    private final PointArrayField regionalPane =
            new PointArrayField(new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000.0,
                    BaselineCorrector.whittakerLambdaMax * 1000.0));

    /**
     * Opens the baseline settings menu.
     */
    private final Button settingsButton = new MnemonicButton("", ImageUtils.loadImageView(
            "/graphics/icons/processor/16x16/effect.settings.png"));

    /**
     * The settings menu for the baseline correction settings.
     */
    private final BaselineSettingsMenu settingsPopup = new BaselineSettingsMenu(splineCombo.valueProperty());

    /**
     * Import button for importing a custom baseline.
     */
    private final Button importButton = new MnemonicButton("", ImageUtils.loadImageView(
            "/graphics/icons/common/16x16/document.png"));

    /**
     * Listens to changes to the autoSpline property in the BatchSettings
     */
    private StateListener autoSplineListener;

    /**
     * Kept in fields so unbindEvents can remove the same instances it added.
     */
    private InvalidationListener baselineListener;
    private InvalidationListener refreshListener;
    private ChangeListener<String> textListener;

    /**
     * Module supplying the dialog directory and the parent window for dialogs.
     */
    private final ProcessorModule wizardContext;

    /**
     * Creates a new step for automatic baseline correction options
     * @param wizardContext the processor module that owns the wizard
     * @param wizard the container {@link BatchWizard}
     */
    BcSettingsStep(ProcessorModule wizardContext, BatchWizard wizard) {
        super("bcSettingsStep", wizard, Messages.batchProcessWizBcSummary$);
        this.wizardContext = wizardContext;
        splineCombo.setValue(BaselineType.WHITTAKER_SPLINE);
        // These defaults are put before createSettings so the initial config built from the popup
        // settings carries them.
        settingsPopup.getSettings().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp2);
        settingsPopup.getSettings().put("useCustomBPKey", false);
        settingsPopup.getSettings().put("breakPointsString", null);
        settingsPopup.getSettings().put("useRegionalBaseLine", false);
        settingsPopup.getSettings().put("regionalSettings", "");
        // The combo is already set to Whittaker here, so this builds a Whittaker config and never
        // submits the file import task.
        getWizard().getModel().setAutoBaseline(createSettings());
        layoutContent();

        bindEvents();

        refresh();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        unbindEvents();
    }

    /**
     * Populates the UI for the settings pane
     */
    private void layoutContent() {
        WrappingTooltip checkBoxTip = new WrappingTooltip(Messages.baselineRegionalToolTipLabel$);
        regionalCheck.setTooltip(checkBoxTip);

        splineCombo.setCellFactory(listView -> new NamedItemCell<>());
        splineCombo.setButtonCell(new NamedItemCell<>());

        // A custom binding recomputes whenever the popup opens or closes or the baseline type
        // changes.
        settingsButton.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                super.bind(settingsPopup.showingProperty(), splineCombo.valueProperty());
            }

            @Override
            protected Boolean computeValue() {
                return computeDisabled();
            }

            /**
             * Returns true if the baseline type is not CMX, Whittaker, or BXR or if the settings popup is open.
             * @return true if the button should be disabled
             */
            protected Boolean computeDisabled() {
                BaselineType type = splineCombo.getValue();
                boolean typeProhibits = !EnumSet.of(BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE,
                                BaselineType.BXR_SPLINE).contains(type);

                return (typeProhibits || settingsPopup.isShowing());
            }
        });
        // A negative minimum width is the JavaFX computed-size sentinel, so the button takes its
        // own content width.
        settingsButton.setMinWidth(-1);

        Label label = new Label(Messages.batchProcessWizBcDescription$);
        HBox spline = new HBox(UiScale.scale(0.25), splineCombo, settingsButton, importButton);
        spline.setMaxSize(Pane.USE_PREF_SIZE, Pane.USE_PREF_SIZE);
        VBox pane = new VBox(UiScale.scale(2), label, spline, regionalCheck, regionalPane);
        pane.setMaxSize(Pane.USE_PREF_SIZE, Pane.USE_PREF_SIZE);
        pane.setAlignment(Pos.TOP_LEFT);
        getChildren().add(pane);

        ObjectBinding<Boolean> checkBinding = new ObjectBinding<Boolean>() {
            {
                super.bind(splineCombo.valueProperty());
            }

            @Override
            protected Boolean computeValue() {
                return computeVisible();
            }

            /**
             * Returns true if the baseline type is Whittaker or BXR
             * @return true if the regional settings should be visible
             */
            protected Boolean computeVisible() {
                BaselineType type = splineCombo.getValue();
                return EnumSet.of(BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE).contains(type);
            }
        };

        // The regional field can be edited only while the regional check box is selected.
        regionalPane.disableProperty().bind(Bindings.not(regionalCheck.selectedProperty()));
        // Pane and check box show only for Whittaker or BXR; refresh validates the pane only while
        // it is visible.
        regionalPane.visibleProperty().bind(checkBinding);
        regionalCheck.visibleProperty().bind(checkBinding);
        // Refresh runs here before bindEvents attaches any listeners, and again from the
        // constructor.
        refresh();
    }

    /**
     * Creates the baseline correction settings from the choices made in the wizard.
     * @return the {@link BaselineConfig} that determines what type of BC takes place and the lambda value to use
     */
    private BaselineConfig createSettings() {
        BaselineConfig config;

        switch (splineCombo.getValue()) {
            case LINEAR:
                config = new BaselineConfig(splineCombo.getValue());
                break;
            case CMX_SPLINE:
                // The regional bounds span three orders of magnitude either side of the corrector
                // limits; for example a minimum of 1 and a maximum of 1000 give a range of 0.001
                // to 1000000.
                regionalPane.setBounds(new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000.0,
                        BaselineCorrector.whittakerLambdaMax * 1000.0));
                config = new BaselineConfig(splineCombo.getValue(), settingsPopup.getSettings());
                break;
            case WHITTAKER_SPLINE:
                regionalPane.setBounds(new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000.0,
                        BaselineCorrector.whittakerLambdaMax * 1000.0));
                config = new BaselineConfig(splineCombo.getValue(), settingsPopup.getSettings());
                break;
            case BXR_SPLINE:
                regionalPane.setBounds(new DoubleRange(BaselineCorrector.bxrLambdaMin / 1000.0,
                        BaselineCorrector.bxrLambdaMax * 1000.0));
                config = new BaselineConfig(splineCombo.getValue(), settingsPopup.getSettings());
                break;
            case LAST_BASELINE:
                // This also stores the loaded config in the model as a side effect.
                config = loadLastBaseline();
                break;
            case FROM_FILE:
                // The current popup settings act as a placeholder config; the import task keeps a
                // copy and restores it if the import fails or is cancelled.
                config = new BaselineConfig(splineCombo.getValue(), settingsPopup.getSettings());
                getWizard().getTaskRunner().invokeLater(new BaselineImportTask(null));
                break;

            default:
                // Reached only for a type not handled above; the combo leaves out NONE.
                throw new IllegalStateException();
        }

        return config;
    }

    /**
     * Handle user selection of baseline correction choices.
     */
    private void bindEvents() {
        BatchSettings settings = getWizard().getModel();
        importButton.setOnAction(event -> {
            getWizard().getTaskRunner().invokeLater(new BaselineImportTask(null));
        });

        //Set the tooltip for the import button
        String tipCss = "\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n";

        Tooltip importTip = new WrappingTooltip(Messages.baselineLoadingToolTip$);
        importTip.setShowDelay(Duration.seconds(2));
        importTip.setStyle(tipCss);
        importButton.setTooltip(importTip);

        // When the auto baseline in the model changes, the regional controls are reloaded from it.
        autoSplineListener = event->reloadRegionalSettings();
        settings.addListener(autoSplineListener, BatchSettings.Property.AUTO_SPLINE_BC);

        settingsButton.setOnAction(event -> {
            if (settingsPopup.isShowing()) {
                //Already up, so hide.
                settingsPopup.hide();
            } else {
                //Not showing, set and show.
                settingsPopup.show(settingsButton, Side.BOTTOM, 0, 0);
            }
        });

        splineCombo.setOnAction(event -> {
            settings.setAutoBaseline(createSettings());
        });

        regionalCheck.setOnAction(event -> {

            // The check box state and the current field text go into the popup settings together;
            // that map change then rebuilds the model config through baselineListener.
            settingsPopup.getSettings().put("useRegionalBaseLine", regionalCheck.isSelected());
            settingsPopup.getSettings().put("regionalSettings", regionalPane.getText());
        });

        // Any change to the popup settings map rebuilds the auto baseline config in the model.
        baselineListener = observable -> {
            settings.setAutoBaseline(createSettings());
        };
        settingsPopup.getSettings().addListener(baselineListener);

        // This listener is created but never registered, so unbindEvents does not remove it.
        refreshListener = observable -> {
            refresh();
        };


        textListener = (observable, oldText, newText) -> {
                // Only valid text is copied into the settings, but refresh runs on every keystroke
                // so the error status follows the text.
                if (regionalPane.isTextValid()) {
                    settingsPopup.getSettings().put("regionalSettings", newText);
                }
                refresh();
        };

        regionalPane.textProperty().addListener(textListener);
    }

    /**
     * Remove all the event handling bindings set up for this step.
     */
    private void unbindEvents() {
        BatchSettings settings = getWizard().getModel();
        settings.removeListener(autoSplineListener);
        settingsButton.setOnAction(null);
        splineCombo.setOnAction(null);
        importButton.setOnAction(null);
        settingsPopup.getSettings().removeListener(baselineListener);
        regionalPane.textProperty().removeListener(textListener);
    }

    /**
     * The automatic baseline settings have changed, so reload the regional settings shown in the pane.
     */
    void reloadRegionalSettings() {
        BatchSettings settings = getWizard().getModel();
        Map<String, Object> finalSettings = settings.getAutoBaseline().getSettings();

        // The key may be missing, for example in a linear config, so the check box keeps its state
        // in that case.
        if (finalSettings.get("useRegionalBaseLine") != null) {
            regionalCheck.setSelected((boolean) finalSettings.get("useRegionalBaseLine"));
        }
        // A missing regionalSettings value passes null to the field.
        regionalPane.setText((String) finalSettings.get("regionalSettings"));
        refresh();
    }

    /**
     * Check the input data for validity, update the UI, and determine whether the step is complete (ie if all the input
     * data is valid).
     */
    @Override
    protected void refresh() {
        super.refresh();
        BatchSettings settings = getWizard().getModel();

        boolean validInput = true;

        //Check contents of the pane if it is visible
        if (regionalPane.isVisible()) {
            // When the box is unchecked the regional text is ignored, so invalid text does not
            // block the step.
            validInput = regionalCheck.isSelected() ? regionalPane.isTextValid() : true;
        }

        // The combo and popup sync back from the model only when the input is valid and auto
        // baseline is an enabled step.
        if (validInput && settings.getProcessingSteps().contains(BatchSettings.Step.AUTO_BASELINE)) {

            BaselineConfig config = settings.getAutoBaseline();
            splineCombo.setValue(config.getType());
            // putAll fires baselineListener, which writes a rebuilt config back to the model.
            settingsPopup.getSettings().putAll(config.getSettings());

            if (regionalCheck.isVisible()) {
                //Put regional settings in the baseline settings
                config.getSettings().put("useRegionalBaseLine", regionalCheck.isSelected());
                config.getSettings().put("regionalSettings", regionalPane.getText());
            }
        }

        //Set status message
        StatusMessage errorMessage = null;
        if (!validInput) {
            errorMessage = new StatusMessage(regionalPane.getErrorMessage(false), MessageLevel.ERR);
        }
        setStatus(errorMessage);
        // The step is complete only when the regional input is valid or not in use.
        setComplete(validInput);
    }

    /**
     * Loads the custom baseline settings from preferences so that the user may
     * repeat baseline correction
     */
    private BaselineConfig loadLastBaseline() {
        BaselineConfig config = BaselinePrefs.getCustomBaselineSettings();
        getWizard().getModel().setAutoBaseline(config);
        return config;
    }

    /////////////////////////////////  CLASSES  ///////////////////////////////////////////////////

    /**
     * Imports a baseline from file, including any break point settings that were applied. This
     * will overwrite any regional settings that are in place.
     */
    private class BaselineImportTask extends WizardTask<BatchSettings> {
        private final Path importPath;
        private final BaselineConfig originalSettings;
        private BaselineConfig importedSettings;

        //import a custom baseline from file
        private BaselineImportTask(Path importPath) {
            // The task cannot be cancelled from the progress dialog.
            super(BcSettingsStep.this, ProgressHandle.CancelMode.NONE, false, false);

            this.importPath = importPath;


            // Captured at creation so every failure path can restore the config that was in effect
            // before the import.
            originalSettings = getWizard().getModel().getAutoBaseline();
            importedSettings = null;
        }

        @Override
        protected void doInBackground() {
            ProgressHandle progress = ProgressHandle.EMPTY;
            try {
                Path path = null;
                ManagedStage stage = getWizard().getStage();
                Path selectedPath = importPath;

                // A null path means the user picks a file in an open dialog.
                if (importPath == null) {
                    final FileDialog fileDialog = new FileDialog(wizardContext.getDefaultDirectory());
                    fileDialog.setTitle(Messages.baselineImportChooserTitle$);
                    fileDialog.getFilters().add(FileDialog.cnxFilter);
                    fileDialog.setSelectedFilter(FileDialog.cnxFilter);
                    path = fileDialog.chooseOpenFile(stage);
                }

                selectedPath = (importPath == null) ? path : importPath;

                if (selectedPath != null) {
                    OpenResult openResult = CnxFiles.checkStatus(selectedPath);

                    if (openResult == OpenResult.SUCCESS) {
                        progress = ProgressHandle.create(Messages.baselineLoadingDelayDialogTitle$, stage);

                        Spectrum2 testSpectrum = new Spectrum2(CnxFiles.readSpectrum(selectedPath));

                        // The pipeline is streamed twice: once to count baseline effects for the
                        // warning, once to take the first one.
                        int baselineCount = testSpectrum.getEffectHistory().stream().filter((filter) -> {
                            return filter instanceof BaselineCorrection;
                        }).toArray().length;
                        BaselineCorrection bCorr = (BaselineCorrection) testSpectrum.getEffectHistory().stream().filter((filter) -> {
                            return filter instanceof BaselineCorrection;
                        }).findFirst().orElse(null);
                        // Closed here so the progress dialog is gone before any message box; the
                        // finally block closes it again.
                        progress.close();

                        if (bCorr != null) {

                            BaselineType type = bCorr.getInterpolation().getType();
                            Map<String, Object> finalSettings = bCorr.getInterpolation().getSettings();
                            // The imported baseline is forced to custom break points, built from
                            // the file's correction and spectrum.
                            finalSettings.put("useCustomBPKey", true);
                            finalSettings.put("breakPointsString", BaselineCorrector.encodeBreakPoints(
                                    bCorr, testSpectrum));

                            importedSettings = new BaselineConfig(type, finalSettings);

                            // When several corrections are found, only the first is used and the
                            // user is warned.
                            if (baselineCount > 1) {
                                MessageDialog.showWarning(wizardContext.getWindow(), Messages.severalBaselinesFound$,
                                        Messages.severalBaselinesTitle$, true);

                            }
                        } else {
                            MessageDialog.showError(wizardContext.getWindow(), Messages.noBaselineFound$,
                                    Messages.noBaseLineTitle$, true);
                            getWizard().getModel().setAutoBaseline(originalSettings);
                        }
                    } else {
                        OpenResult.reportError(openResult, wizardContext.getWindow());
                        getWizard().getModel().setAutoBaseline(originalSettings);
                    }
                } else {
                    // A null path means the dialog was dismissed, so the import counts as
                    // cancelled and the prior config is restored.
                    setCancelled(true);
                    getWizard().getModel().setAutoBaseline(originalSettings);
                }
            } catch (Throwable throwable) {
                // Any failure is logged and the prior config is restored; importedSettings stays
                // null and onSuccess changes nothing.
                Log.printThrowable(throwable);
                getWizard().getModel().setAutoBaseline(originalSettings);
            } finally {
                progress.close();
            }
        }

        @Override
        protected void onComplete() {
            BatchSettings settings = getWizard().getModel();

            if (importedSettings != null) {
                settings.setAutoBaseline(importedSettings);
                settingsPopup.refreshItems();
                // The key may be missing from the imported settings, so the check box keeps its
                // state in that case.
                if (importedSettings.getSettings().get("useRegionalBaseLine") != null) {
                    regionalCheck.setSelected((boolean) importedSettings.getSettings().get("useRegionalBaseLine"));
                }
            }
        }

        @Override
        protected String getMessage() {
            return Messages.baselineLoadingDelayDialogTitle$;
        }
    }
}
