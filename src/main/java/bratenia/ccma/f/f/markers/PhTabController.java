/*
 * Builds and drives the pH tab's controls: a slider, a pH field with an uncertainty field, a
 * fine-tune checkbox, an Auto button and a colored list of indicator ranges. User input flows from
 * the listeners in bindListeners into setModelUndoable on the owning PhTab. Model changes flow
 * back through updateFromModel, which sets updatingFromModel so the control updates it makes are
 * not fed back as new edits. The constructor builds the content, syncs once and only then binds
 * listeners; dispose removes the stored listeners. updateStatus sets the status bar message and
 * the Ok button state after each sync, text edit or focus change.
 */
package bratenia.ccma.f.f.markers;

import bratenia.ccma.application.Formats;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.PhIndicator;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.PhFinder;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.KeyRemapper;
import bratenia.ccma.core.ui.helpers.Sizes;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.fxthread.BackgroundTask;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

final class PhTabController extends ModuletButtons<PhTab.PhModel> {

    /**
     * The fields' getValue and isValid feed updateStatus, the Ok button state and the Enter
     * handler.
     */
    private final NumberField phField = new NumberField(Formats.PH);
    private final NumberField uncertaintyField = new NumberField(Formats.PH_UNCERTAINTY);
    /**
     * The -1..0 bounds given here are replaced during the constructor's first sync: fine tune is
     * already on by then, so any pH outside them triggers updateSliderRange.
     */
    private final Slider phSlider = new Slider(-1.0,
            0.0,
            PhValue.DEFAULT.getValue());
    private final Button autoButton = new MnemonicButton(Messages.pHTabAutoButtonText$);
    private final CheckBox fineTuneBox = new CheckBox(Messages.pHTabFineTuneLabelText$);
    /**
     * When true, the next slider value change is passed to setModelUndoable with true; each such
     * change clears it, and every flip of the slider's valueChanging flag sets it again.
     */
    private boolean pendingUserEdit = true;
    /**
     * Set while modelSync writes to the controls, so the slider, text and Enter handlers ignore
     * changes that come from the model.
     */
    private boolean updatingFromModel = false;
    private final Callback2 modelSync = new Callback2() {

        @Override
        public void call() {
            updatingFromModel = true;
            PhTab.PhModel state = getModulet().getCurrentModel();
            PhValue ph = state.getPh();
            // The fields are filled before updateStatus runs at the end, so the status and Ok
            // button are computed from the model's values rather than from stale text.
            phField.setValue(Double.valueOf(ph.getValue()));
            uncertaintyField.setValue(Double.valueOf(state.getUncertainty()));
            // Widen the slider only when fine tune is on and the new pH falls outside the current
            // bounds; in full-range mode the bounds are already PhValue.RANGE.
            boolean phOutsideSlider = ph.getValue() > phSlider.getMax()
                    || ph.getValue() < phSlider.getMin();
            if (phOutsideSlider && fineTuneBox.isSelected()) {
                updateSliderRange();
            }
            double phValue = ph.getValue();
            // The value is set after any range change, since a JavaFX Slider clamps its value to
            // the bounds it has at that moment.
            phSlider.setValue(phValue);
            updateStatus();
            updatingFromModel = false;
        }
    };

    /**
     * Listeners are kept in fields so unbindListeners can remove the very same instances.
     */
    private ChangeListener<PhSample> sampleListener;
    private ChangeListener<Number> sliderValueListener;
    private ChangeListener<java.lang.Boolean> sliderChangingListener;
    private ChangeListener<java.lang.String> textListener;
    private ChangeListener<java.lang.Boolean> focusListener;
    private ChangeListener<Boolean> fineTuneListener;

    public PhTabController(final PhTab tab) {
        super(tab);

        // buildContent selects fine tune, which the first sync relies on; binding listeners last
        // means that sync reaches no listener.
        buildContent();

        updateFromModel();

        bindListeners();
    }

    @Override
    public void dispose() {
        // Listeners are removed before the parent's dispose, so the app's modifier-key and zoom
        // properties stop calling into this controller.
        unbindListeners();

        super.dispose();
    }

    private void buildContent() {
        // Build the slider
        final NumberFormatter formatter = new NumberFormatter();
        // The converter only turns tick values into label text; fromString returns null.
        phSlider.setLabelFormatter(new StringConverter<Double>() {

            @Override
            public String toString(Double value) {
                return formatter.format(value);
            }

            @Override
            public Double fromString(String string) {
                return null;
            }
        });
        phSlider.setShowTickMarks(true);
        phSlider.setShowTickLabels(true);
        // Nine minor ticks split each major interval into ten, matching the block increment of one
        // tenth of the range that applySliderRange sets.
        phSlider.setMinorTickCount(9);
        phSlider.setId("ph-slider");
        phField.getFieldStyleClass().add("ph-slider");

        // Build the field row
        HBox phRow = new HBox(Sizes.em(0.5), phField,
                new Label(Messages.phTabPhPlusMinusText$), uncertaintyField);
        phRow.setAlignment(Pos.BASELINE_CENTER);
        // A negative top margin pulls the field row half an em closer to the slider.
        VBox.setMargin(phRow,
                new Insets(
                        -Sizes.em(0.5),
                        0,
                        0,
                        0));

        // Build the control row
        fineTuneBox.setSelected(true);
        HBox tuneRow = new HBox(Sizes.em(1.5), fineTuneBox, autoButton);
        tuneRow.setAlignment(Pos.BASELINE_LEFT);

        // Build the content
        VBox phContent = new VBox(Sizes.em(1.0), phSlider, phRow, tuneRow);
        TitledBorderPane phPane = new TitledBorderPane(
                Messages.pHTabPHLabelText$,
                phContent);
        phPane.setGroupPadding(new Insets(Sizes.em(1.0),
                Sizes.em(1.75),
                Sizes.em(1.0),
                Sizes.em(1.75)));

        // Build the indicator list
        VBox indicatorList = new VBox(Sizes.em(1.0),
                createIndicatorLabel(PhIndicator.TRIS_INDICATOR),
                createIndicatorLabel(PhIndicator.HISTIDINE_INDICATOR),
                createIndicatorLabel(PhIndicator.BIS_INDICATOR),
                createIndicatorLabel(PhIndicator.PKA_INDICATOR));
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which caps the list at its preferred
        // height, while the pane around it may grow to MAX_VALUE.
        indicatorList.setMaxHeight(Double.NEGATIVE_INFINITY);
        indicatorList.setPadding(new Insets(0, 0, Sizes.em(0.5), 0));

        TitledBorderPane indicatorPane = new TitledBorderPane(
                Messages.pHTabPHIndicatorsText$,
                indicatorList);
        indicatorPane.setAlignment(Pos.CENTER);
        indicatorPane.setMaxHeight(Double.MAX_VALUE);

        HBox root = new HBox(
                createSpacer(),
                indicatorPane,
                createSpacer(),
                phPane,
                createSpacer());
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setPadding(new Insets(Sizes.em(0.75), 0, 0, 0));

        setContent(root);
    }

    /**
     * Spacers share extra width equally through hgrow ALWAYS and keep at least one em, giving even
     * gaps around the two panes.
     */
    private Node createSpacer() {
        Pane result = new Pane();
        result.setMinWidth(Sizes.em(1.0));
        HBox.setHgrow(result, Priority.ALWAYS);
        return result;
    }

    private Node createIndicatorLabel(PhIndicator indicator) {
        // The description is formatted twice: first with the indicator name and description texts,
        // then the result with the range's lower and upper bounds.
        String s = Messages.printf(Messages.pHTabPHIndicatorDesc$,
                indicator.getName(),
                Messages.pHTabPHDescription$,
                Messages.pHTabPHDescription$);
        DoubleRange range = indicator.getRange();
        Rectangle rectangle = new Rectangle(Sizes.em(1.0), Sizes.em(1.0));
        // Each of the four listed indicators maps to a color preference; any other indicator, or a
        // preference that yields null, ends in IllegalStateException.
        Color color = null;
        if (indicator == PhIndicator.TRIS_INDICATOR) {
            color = Prefs.getColor("processor.color.imidazole");
        } else if (indicator == PhIndicator.BIS_INDICATOR) {
            color = Prefs.getColor("processor.color.creatinine");
        } else if (indicator == PhIndicator.PKA_INDICATOR) {
            color = Prefs.getColor("processor.color.dftmp");
        } else if (indicator == PhIndicator.HISTIDINE_INDICATOR) {
            color = Prefs.getColor("processor.color.histidine");
        }
        if (color == null) {
            throw new IllegalStateException();
        }
        rectangle.setFill(color);
        Label label = new Label(Messages.printf(s, range.lowerValue(), range.upperValue()), rectangle);
        label.setGraphicTextGap(Sizes.em(0.75));
        return label;
    }

    /**
     * Re-syncs the controls from the model; it is called again on every model change.
     */
    void updateFromModel() {
        modelSync.invoke();
    }

    private void bindListeners() {
        // An event filter sees key presses before the slider's own key handler set further below.
        phSlider.addEventFilter(KeyEvent.KEY_PRESSED,
                KeyRemapper.create(phSlider, true, true));

        // Pressing or releasing Shift toggles fine tune through fire(), which also
        // runs the checkbox's action handler and so recomputes the slider range.
        fineTuneListener = (observable, oldValue, newValue) -> {
            fineTuneBox.fire();
        };
        // The values are ignored: every change of the held state, press or release, toggles the
        // checkbox once.
        getModulet().getApp().getModifierKeyState().heldProperty().addListener(fineTuneListener);

        sampleListener = (observable, oldValue, newValue) -> {
            // Skip the range update while the zoom is still animating, since its width is not
            // final yet.
            if (!getModulet().getApp().getProcessorView().getZoomModel().isRunning()) {
                updateSliderRange();
            }
        };
        getModulet().getApp().getProcessorView().getZoomModel().zoomProperty().addListener(sampleListener);

        // Slider moves become model edits; only the first change after valueChanging flips passes
        // true, so the later steps of a drag pass false.
        sliderValueListener = (observable, oldValue, newValue) -> {
            if (!updatingFromModel) {
                final PhValue ph = new PhValue(phSlider.getValue());
                getModulet().setModelUndoable(getModulet().getCurrentModel().withPh(ph), pendingUserEdit);
                pendingUserEdit = false;
            }
        };
        phSlider.valueProperty().addListener(sliderValueListener);

        sliderChangingListener = (observable, oldValue, newValue) -> {
            pendingUserEdit = true;
        };
        phSlider.valueChangingProperty().addListener(sliderChangingListener);

        // Immediately update the status message when text changes
        textListener = (observable, oldValue, newValue) -> {
            // Typing only refreshes the status and Ok button; the model changes when Enter fires
            // the action handler below.
            if (!updatingFromModel) {
                updateStatus();
            }
        };
        phField.textProperty().addListener(textListener);
        uncertaintyField.textProperty().addListener(textListener);

        // Handle the enter key
        final ActionHandler actionHandler = event -> {
            if (!updatingFromModel) {
                Object source = event.getSource();
                if (source == phField) {
                    PhValue ph = new PhValue(phField.getValue().doubleValue());
                    // Only a value that differs from the model creates an undoable change, so
                    // pressing Enter on an unchanged field adds nothing.
                    if (!ph.equals(getModulet().getCurrentModel().getPh())) {
                        getModulet().setModelUndoable(getModulet().getCurrentModel().withPh(ph), true);
                    }
                } else if (source == uncertaintyField) {
                    double u = uncertaintyField.getValue().doubleValue();
                    if (getModulet().getCurrentModel().getUncertainty() != u) {
                        getModulet().setModelUndoable(getModulet().getCurrentModel().withUncertainty(u), true);
                    }
                }
            }
        };
        phField.setOnAction(actionHandler);
        uncertaintyField.setOnAction(actionHandler);

        // Focus changes update the status
        focusListener = (observable, oldValue, newValue) -> {
            updateStatus();
        };
        phField.focusedProperty().addListener(focusListener);
        uncertaintyField.focusedProperty().addListener(focusListener);

        // Make the arrow keys increment/decrement the slider
        phSlider.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DOWN
                    || event.getCode() == KeyCode.UP) {
                // The block increment is saved and put back after the step, so the 0.01 fine-tune
                // step lasts for this key press only; Up lowers the value and Down raises it.
                double origInc = phSlider.getBlockIncrement();
                if (fineTuneBox.isSelected()) {
                    phSlider.setBlockIncrement(0.01);
                }
                if (event.getCode() == KeyCode.UP) {
                    phSlider.decrement();
                    event.consume();
                } else {
                    phSlider.increment();
                    event.consume();
                }
                phSlider.setBlockIncrement(origInc);
            }
        });

        // Make the scroll wheel increment/decrement the slider
        phSlider.setOnScroll(event -> {
            // Only a focused slider reacts: a positive deltaY raises the value, a negative one
            // lowers it, and a zero delta changes nothing but still restores the increment.
            if (phSlider.isFocused()) {
                double origInc = phSlider.getBlockIncrement();
                if (fineTuneBox.isSelected()) {
                    phSlider.setBlockIncrement(0.01);
                }
                if (event.getDeltaY() > 0) {
                    phSlider.increment();
                    event.consume();
                } else if (event.getDeltaY() < 0) {
                    phSlider.decrement();
                    event.consume();
                }
                phSlider.setBlockIncrement(origInc);
            }
        });

        // What happens when the Auto button is pressed?
        autoButton.setOnAction(event -> {
            final OverlayLinesTab sample = getModulet().getApp().getOverlayLinesTab();
            final Spectrum2 spectrum;
            // Under the live preview the spectrum already holds the model's pH, so base is the
            // value currently shown.
            final PhValue base = sample.getSpectrum().getPh();
            spectrum = sample.getSpectrum();
            assert spectrum != null;
            final PhValue ph = PhFinder.detectPh(spectrum);
            final ProcessorModule processor = getModulet().getApp();
            if (ph != null) {
                final String formattedPh =
                        Formats.PH.createFormat().format(ph.getValue());
                processor.getStatusPanel().showMessage(
                        Messages.printf(Messages.determinePHSuccessStatusText$,
                        formattedPh));
            } else {
                // On failure the error dialog is shown from a BackgroundTask run through the app,
                // after the task's own run().
                getModulet().getApp().execute(new BackgroundTask(false, false) {

                    @Override
                    public void run() {
                        super.run();
                        Dialogs.showErrorDialog(processor.getWindow(),
                                Messages.determinePHErrorDialogText$,
                                Messages.determinePHErrorDialogTitle$,
                                true);
                    }
                });
            }

            // Only update the model if both ph != null and ph != base
            if (ph != null && !ph.equals(base)) {
                // A detected pH replaces the model with a fixed uncertainty of 0.5, dropping the
                // uncertainty entered before.
                getModulet().setModelUndoable(new PhTab.PhModel(ph, 0.5), true);
            }
        });

        // What happens when the fine tune checkbox is toggled?
        fineTuneBox.setOnAction(event -> {
            // Fine tune toggled by a click, or by Shift through fire(), recomputes the slider
            // range.
            updateSliderRange();
        });
    }

    private void unbindListeners() {
        getModulet().getApp().getModifierKeyState().heldProperty().removeListener(fineTuneListener);
        getModulet().getApp().getProcessorView().getZoomModel().zoomProperty().removeListener(sampleListener);
        phSlider.valueProperty().removeListener(sliderValueListener);
        phSlider.valueChangingProperty().removeListener(sliderChangingListener);
        phField.textProperty().removeListener(textListener);
        uncertaintyField.textProperty().removeListener(textListener);
        phField.setOnAction(null);
        uncertaintyField.setOnAction(null);
        phField.focusedProperty().removeListener(focusListener);
        uncertaintyField.focusedProperty().removeListener(focusListener);
        phSlider.setOnKeyPressed(null);
        phSlider.setOnScroll(null);
        autoButton.setOnAction(null);
        fineTuneBox.setOnAction(null);
    }

    /**
     * Order of precedence: a pH field error, then an uncertainty field error, then a warning when
     * the pH lies in no indicator's range, then help text for the focused field; otherwise the bar
     * is cleared.
     */
    private void updateStatus() {
        // Update the status based on what's focused and whether there are
        // errors.
        String text = null;
        MessageLevel level = null;
        if (!phField.isValid()) {
            text = phField.getErrorText(true);
            level = MessageLevel.ERR;
        } else if (!uncertaintyField.isValid()) {
            text = uncertaintyField.getErrorText(true);
            level = MessageLevel.ERR;
        }
        if (text == null) {
            boolean inWarningRange = false;
            Number ph = phField.getValue();
            for (PhIndicator ind : PhIndicator.ALL) {
                if (ind.getRange().contains(ph.doubleValue())) {
                    inWarningRange = true;
                    break;
                }
            }
            if (!inWarningRange) {
                text = Messages.pHTabWarningText$;
                level = MessageLevel.WARN;
            }
        }
        if (text == null) {
            if (phField.isFocused()) {
                text = Messages.phTabPhInfoText$;
                level = MessageLevel.INFO;
            } else if (uncertaintyField.isFocused()) {
                text = Messages.phTabPhUncertaintryInfoText$;
                level = MessageLevel.INFO;
            }
        }
        if (text == null) {
            assert level == null;
            getStatusBar().clear();
        } else {
            getStatusBar().showMessage(text, level);
        }

        // Make sure the Ok button is enabled if it should be
        PhTab.PhModel state = getModulet().getCurrentModel();
        // A field counts as changed when it holds a valid value that differs from the model, as
        // when text was typed but Enter not yet pressed.
        boolean phChanged = phField.isValid()
                && !phField.getValue().equals(Double.valueOf(state.getPh().getValue()));
        boolean uncertaintyChanged = uncertaintyField.isValid()
                && !uncertaintyField.getValue().equals(Double.valueOf(state.getUncertainty()));
        boolean changed = phChanged || uncertaintyChanged;
        boolean error = level == MessageLevel.ERR;

        final boolean modelValid = isValidModel(getModulet().getCurrentModel());
        // Ok is disabled on any field error, and also when the current model fails isValidModel
        // while no field holds a pending change.
        getOkButton().setDisable(error || (!modelValid && !changed));
    }

    /**
     * A wide sample range, or fine tune switched off, uses the full pH scale. Otherwise the window
     * is center ± max(1.5, span × width), clipped to PhValue.MINIMUM..PhValue.MAXIMUM. For example, with a span of
     * 14 and width 0.05, 14 × 0.05 = 0.7 is below the floor, so pH 7 gives 5.5..8.5.
     */
    private void updateSliderRange() {
        double width = getModulet().getApp().getProcessorView().getZoomModel().getZoom().getWidth();
        // A zoom width above 0.8, or fine tune off, uses the whole PhValue.RANGE.
        if (width > 0.8 || !fineTuneBox.isSelected()) {
            applySliderRange(PhValue.RANGE);
        } else {
            double scaledRange = Math.max(1.5,
                    (PhValue.MAXIMUM.getValue() - PhValue.MINIMUM.getValue()) * width);
            // The window centers on the model's pH, not on the slider's current value.
            double center = getModulet().getCurrentModel().getPh().getValue();
            double currentMin = phSlider.getMin();
            double currentMax = phSlider.getMax();
            // Near an end the window is clipped rather than shifted: with the 1.5 floor and pH
            // 1.0, the lower bound is the larger of -0.5 and PhValue.MINIMUM.
            double min = Math.max(center - scaledRange,
                    PhValue.MINIMUM.getValue());
            double max = Math.min(center + scaledRange,
                    PhValue.MAXIMUM.getValue());
            // Bounds are reapplied only when they differ or the center lies outside them, so
            // repeated calls at the same zoom leave ticks and increment untouched.
            if (currentMax != max
                    || currentMin != min
                    || center < currentMin
                    || center > currentMax) {
                applySliderRange(new DoubleRange(min, max));
            }
        }
    }

    private void applySliderRange(final DoubleRange range) {
        phSlider.setMin(range.lowerValue());
        phSlider.setMax(range.upperValue());
        // The major tick unit is the full length, so major ticks sit only on the two ends; for
        // 5.5..8.5 the length is 3 and the block increment 0.3.
        phSlider.setMajorTickUnit(range.length());
        phSlider.setBlockIncrement(range.length() / 10.0);
    }
}
