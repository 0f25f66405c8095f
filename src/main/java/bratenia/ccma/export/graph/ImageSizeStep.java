/*
 * Lets the user export at the on-screen graph size or at a custom width and height limited to 1 to
 * 5000 pixels. An edit in either field goes through syncDimensions and validate. While the
 * aspect-ratio box is ticked, syncDimensions recomputes the other field from the on-screen ratio
 * taken from AbstractSizeStep. validate sets the page's status and validity. When the wizard moves
 * on, onNext calls applyChosenSize to write the size into ExportParams, and a model listener
 * allows size entry only for formats whose size can be adjusted.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.graph.canvas.ChartContext;

import bratenia.utils.fxthread.FxThread;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Wizard step where the user picks the output size, either the on-screen
 * graph size or a custom size in pixels.
 */
final class ImageSizeStep extends AbstractSizeStep {

    /**
     * Uses the same 1 to 5000 limits as valueRange in AbstractSizeStep, so field values fall where
     * the range checks in scaleByFactor and shrinkByFactor expect them.
     */
    private static final NumberRange sizeRange = NumberRange.ofDouble(1, 5000, 0, 0);

    private final RadioButton defaultSizeRadio = new RadioButton(CommonMessages.exportGraphWiz2DefaultSizeRadioText$);
    private final RadioButton customSizeRadio = new RadioButton(CommonMessages.exportGraphWiz2CustomSizeRadioText$);
    private final NumberField widthField = new NumberField(sizeRange);
    private final NumberField heightField = new NumberField(sizeRange);
    private final CheckBox aspectRatioCheck = new CheckBox(CommonMessages.exportGraphWiz2AspectRatioText$);

    /**
     * Holds the field the user last confirmed with an action event, starting as width; text edits
     * do not change it. Switching to custom size resyncs from this field.
     */
    private Object lastSource = widthField;
    /**
     * Stays true while a deferred sync writes the other field, so the text listener fired by that
     * write does not schedule a sync back the other way.
     */
    private boolean updating = false;
    private ChangeListener<String> textListener;
    private StateListener scaleListener;
    
    public ImageSizeStep(final ChartContext context, final ExportGraphWizard wizard) {
        super(context, wizard, "chooseImageSizeStep", CommonMessages.exportGraphWiz2Summary$);
        // Listeners are attached before buildUi fills the fields, so if setting the values changes
        // the fields' text, the starting values already pass through the text listener, its sync
        // and validate.
        addListeners();
        
        // Defaults
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(defaultSizeRadio, customSizeRadio);
        defaultSizeRadio.setSelected(true);
        aspectRatioCheck.setSelected(true);

        buildUi();
        validate();
    }
    
    @Override
    protected void onDispose() {
        removeListeners();
    }

    private void addListeners() {
        final ExportParams params = getWizard().getModel();

        // Sets up ability to change one number and have the other change
        textListener = (o, from, to) -> {
            // Both fields share this listener, and comparing the observable with the width field's
            // text property tells which one changed.
            syncDimensions(o == widthField.textProperty());
            validate();
        };
        widthField.textProperty().addListener(textListener);
        heightField.textProperty().addListener(textListener);
        final ActionHandler actionHandler = e -> {
            final Object source = e.getSource();
            syncDimensions(source == widthField);
            lastSource = source;
        };
        widthField.setOnAction(actionHandler);
        heightField.setOnAction(actionHandler);
        
        // Change settings in response to radios
        final ActionHandler radioHandler = e -> {
            if (customSizeRadio.isSelected()) {
                // Ticking the aspect ratio box or switching to custom size reapplies the ratio,
                // starting from the last confirmed field.
                syncDimensions(lastSource == widthField);
            }
            validate();
        };
        defaultSizeRadio.setOnAction(radioHandler);
        customSizeRadio.setOnAction(radioHandler);
        aspectRatioCheck.setOnAction(radioHandler);

        // Enable size entry only for formats whose size is adjustable
        scaleListener = observable -> setSizeEnabled(params.getFormat().isSizeAdjustable());
        params.addListener(scaleListener, ExportParams.Key.GRAPHIC_FORMAT);
        // Applied once right away so the page matches the format that is already in the model.
        setSizeEnabled(params.getFormat().isSizeAdjustable());
    }

    /**
     * Enables or disables size entry. A format whose size cannot be adjusted is exported at the
     * default size, so disabling also selects the default size option, which locks the fields.
     */
    private void setSizeEnabled(final boolean enabled) {
        if (!enabled) {
            defaultSizeRadio.setSelected(true);
        }
        defaultSizeRadio.setDisable(!enabled);
        customSizeRadio.setDisable(!enabled);
        aspectRatioCheck.setDisable(!enabled);
    }

    private void removeListeners() {
        widthField.textProperty().removeListener(textListener);
        heightField.textProperty().removeListener(textListener);
        defaultSizeRadio.setOnAction(null);
        customSizeRadio.setOnAction(null);
        aspectRatioCheck.setOnAction(null);
        getWizard().getModel().removeListener(scaleListener);
    }
    
    private void buildUi() {
        widthField.setValue(getSize().getWidth());
        heightField.setValue(getSize().getHeight());
        final Insets boxMargins = new Insets(0, 0, 0, UiScale.scale(0.5));
        
        final GridPane fields = new GridPane();
        fields.setHgap(UiScale.scale(0.5));
        fields.setVgap(UiScale.scale(1));

        fields.add(new Label(CommonMessages.exportGraphWiz2WidthText$), 0, 0);
        GridPane.setMargin(widthField, boxMargins);
        fields.add(widthField, 1, 0);
        fields.add(new Label(CommonMessages.exportGraphWiz2PixelsText$), 2, 0);

        fields.add(new Label(CommonMessages.exportGraphWiz2HeightText$), 0, 1);
        GridPane.setMargin(heightField, boxMargins);
        fields.add(heightField, 1, 1);
        fields.add(new Label(CommonMessages.exportGraphWiz2PixelsText$), 2, 1);

        // Aspect ratio
        fields.add(aspectRatioCheck, 0, 2, 3, 1);
        // While default size is selected, the whole grid, including the fields and the aspect box,
        // is disabled.
        fields.disableProperty().bind(Bindings.not(customSizeRadio.selectedProperty()));
        VBox.setMargin(fields, new Insets(UiScale.scale(-0.5), 0.0, 0.0, UiScale.scale(8.0)));
        
        // Group the radios and the input area in a vbox
        final VBox vGroup = new VBox(UiScale.scale(2), defaultSizeRadio, customSizeRadio, fields);
        vGroup.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().add(vGroup);
    }

    private void validate() {
        boolean isValid = true;
        if (!widthField.isTextValid()) {
            isValid = false;
            // A width error is reported first; a height error shows only once the width text is
            // valid.
            setStatus(widthField.getErrorMessage(false), MessageLevel.ERR);
        } else if (!heightField.isTextValid()) {
            isValid = false;
            setStatus(heightField.getErrorMessage(false), MessageLevel.ERR);
        } else {
            boolean warn = false;
            // A mismatch with the locked ratio only warns and leaves the page valid. For example,
            // with an 800 by 400 graph (ratio 2), 1000 by 499 gives 2.004 and warns, while 1000 by
            // 500 does not.
            if (aspectRatioCheck.isSelected()) {
                final double widthValue = widthField.getValue().doubleValue();
                final double heightValue = heightField.getValue().doubleValue();
                warn = Math.abs(widthValue / heightValue - getAspectRatio()) > 1.0e-4;
            }
            if (warn) {
                setStatus(CommonMessages.exportGraphWiz2BadAspectRatioText$, MessageLevel.WARN);
            } else {
                setStatus((StatusMessage)null);
            }
        }
        setValid(isValid);
    }

    /**
     * A delta changed to one of the fields.  If the aspect ratio is locked, we update the remaining field.
     *
     * @param fromWidth true if the width value changed
     */
    private void syncDimensions(final boolean fromWidth) {
        if (aspectRatioCheck.isSelected() && !updating) {
            final double aspectRatio = getAspectRatio();
            // Deferred through FxThread.runLater, so the other field is written after the current
            // change has been handled.
            FxThread.runLater(() -> {
                updating = true;

                if (fromWidth) {
                    if (widthField.isTextValid()) {
                        final double width = widthField.getValue().doubleValue();
                        // Height is width divided by the on-screen ratio, clamped to 1 to 5000.
                        // With an 800 by 400 graph (ratio 2), width 1000 gives height 500.
                        final double newHeight = shrinkByFactor(width, aspectRatio);
                        // Writing only when the value differs avoids a needless text change and
                        // reselection.
                        if (heightField.getValue().doubleValue() != newHeight) {
                            heightField.setValue(newHeight);
                            heightField.selectAll();
                        }
                    }
                } else {
                    if (heightField.isTextValid()) {
                        final double height = heightField.getValue().doubleValue();
                        // Width is height times the ratio, also clamped. With ratio 2, height 300
                        // gives width 600, while height 3000 would give 6000 and is clamped to
                        // 5000.
                        final double newWidth = scaleByFactor(height, aspectRatio);
                        if (widthField.getValue().doubleValue() != newWidth) {
                            widthField.setValue(newWidth);
                            widthField.selectAll();
                        }
                    }
                }
                updating = false;
            });
        }
    }
    
    
    @Override
    protected void applyChosenSize() {
        // Reached from onNext; if either field's text is invalid, it throws IllegalStateException
        // instead of storing a size.
        if (widthField.isTextValid() && heightField.isTextValid()) {
            final ExportParams params = getWizard().getModel();
            if (defaultSizeRadio.isSelected()) {
                // Default size exports the canvas size captured when the page was built, not the
                // values in the fields.
                params.setSize(getSize());
            } else {
                final double newWidth = widthField.getValue().doubleValue();
                final double newHeight = heightField.getValue().doubleValue();
                params.setSize(new Dimension2D(newWidth, newHeight));
            }
        } else {
            throw new IllegalStateException();
        }
    }
}
