/*
 * Builds the controls for editing the multiplication factor (a slider, a numeric field and a fine
 * tune check box) and keeps them in two-way step with the modulet's Double model. Model-to-widget
 * updates go through changeHandler, which raises the updating flag so the listeners that write to
 * the model ignore its writes; user edits on the slider or field flow back through
 * setModelUndoable. updateState sets the status message and the OK button, and updateRange sets
 * the slider's bounds from the zoom width and the fine tune setting. Listeners are kept in fields
 * so releasePanel can detach them.
 */
package bratenia.ccma.f.f.multiplication;

import static bratenia.ccma.ui.input.UiScale.scale;
import bratenia.ccma.dualist.MessageLevel;

import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.KeyRemapper;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.utils.fxthread.Callback2;
import bratenia.utils.range.DoubleRange;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

final class MultiplicationPanel extends ModuletButtons<Double>
{
    private final NumberField input = new NumberField(NumberRange.ofDouble(0.0, 100.0, 3, 3));
    private final Slider slider = new Slider(-1.0, 0.0, 100.0);
    private final CheckBox fineTuneBox = new CheckBox("Fine tune");
    /**
     * Set true whenever the slider's valueChanging flag flips, at both the start and the end of a
     * drag; the next slider value change passes true to setModelUndoable and clears it, so later
     * changes of the same drag pass false.
     */
    private boolean pendingUpdate = true;
    /**
     * True only while changeHandler writes the model into the widgets, so the slider, text and
     * action listeners skip those echoes.
     */
    private boolean updating = false;

    private final Callback2 changeHandler = new Callback2()
    {
        @Override
        public void call()
        {
            updating = true;
            final Double current = getModulet().getCurrentModel();
            input.setValue(current);
            final boolean outOfRange =
                  current > slider.getMax()
               || current < slider.getMin();
            // The range is widened before setValue because a Slider clamps its value to its
            // bounds; with bounds 0 to 3 and a factor of 5, setting first would show 3.
            if (outOfRange &&  fineTuneBox.isSelected())
                updateRange();
            slider.setValue(current);
            updateState();
            updating = false;
        }
    };

    private ChangeListener<PhSample> modelListener;
    private ChangeListener<Number> sliderListener;
    private ChangeListener<Boolean> valueChangingListener;
    private ChangeListener<String> textListener;
    private ChangeListener<Boolean> focusListener;
    private ChangeListener<Boolean> fineTuneListener;

    public MultiplicationPanel(MultiplicationModel model)
    {
        super(model);
        // Content is built and filled from the model before any listener is attached, so the first
        // fill raises no model change.
        buildContent();
        updateFromModel();
        bindListeners();
    }

    @Override
    public void releasePanel()
    {
        unbindListeners();
        super.releasePanel();
    }

    private void buildContent()
    {
        final NumberFormatter formatter = new NumberFormatter();
        slider.setLabelFormatter(new StringConverter<Double>()
        {
            @Override
            public String toString(Double object)
            {
                return formatter.format(object);
            }

            @Override
            public Double fromString(String string)
            {
                return null;
            }
        });
        slider.setShowTickMarks(true);
        slider.setShowTickLabels(true);
        // applyRange sets the major unit to the whole range, so nine minor ticks split it into ten
        // steps, matching the block increment of a tenth; for 0 to 100 that is a tick every 10.
        slider.setMinorTickCount(9);
        slider.setId("multiplicationSlider");
        input.getHoverNodeIds().add(slider.getId());
        final HBox inputRow = new HBox(scale(0.5), input);
        inputRow.setAlignment(Pos.BASELINE_CENTER);
        VBox.setMargin(inputRow, new Insets(-scale(0.5), 0.0, 0.0, 0.0));

        fineTuneBox.setSelected(true);
        HBox fineTune = new HBox(scale(1.5), fineTuneBox);
        fineTune.setAlignment(Pos.BASELINE_LEFT);
        final VBox vbox = new VBox(scale(1.0), slider, inputRow, fineTune);
        
        final TitledBorderPane panePlus = new TitledBorderPane("Multiplication factor", vbox);
        panePlus.setGroupPadding(new Insets(scale(1.0), scale(1.75), scale(1.0), scale(1.75)));
        
        // Two growing spacers on the left and one on the right share the spare width, so the
        // titled pane sits right of center.
        final HBox outerPanel = new HBox(createSpacer(), createSpacer(), panePlus, createSpacer());

        // NEGATIVE_INFINITY is the JavaFX use-preferred-size value, capping the row at its
        // preferred height.
        outerPanel.setMaxHeight(Double.NEGATIVE_INFINITY);
        outerPanel.setPadding(new Insets(scale(0.75), 0.0, 0.0, 0.0));

        setContent(outerPanel);       
    }
    
    private Node createSpacer()
    {
        Pane pane = new Pane();
        pane.setMinWidth(scale(1.0));
        HBox.setHgrow(pane, Priority.ALWAYS);
        return pane;
    }

    void updateFromModel()
    {
        changeHandler.invoke();
    }

    private void bindListeners()
    {
        slider.addEventFilter(KeyEvent.KEY_PRESSED, KeyRemapper.create(slider, true, true));

        // Pressing or releasing Shift toggles the fine tune box, and its action recomputes the range.
        fineTuneListener = (obs, old, current) -> fineTuneBox.fire();
        getModulet().getApp().getModifierKeyState().heldProperty().addListener(fineTuneListener);

        modelListener = (obs, old, current) ->
        {
            // While the zoom model reports running, zoom changes leave the range alone.
            if (!getModulet().getApp().getProcessorView().getZoomModel().isRunning())
                updateRange();
        };
        getModulet().getApp().getProcessorView().getZoomModel().zoomProperty().addListener(modelListener);

        sliderListener = (obs, old, current) ->
        {
            if (!updating)
            {
                final Double value = slider.getValue();
                getModulet().setModelUndoable(value, pendingUpdate);
                pendingUpdate = false;
            }
        };
        slider.valueProperty().addListener(sliderListener);

        valueChangingListener = (obs, old, current) ->
        {
            pendingUpdate = true;
        };
        slider.valueChangingProperty().addListener(valueChangingListener);

        textListener = (obs, old, current) ->
        {
            if (!updating)
                updateState();
        };
        input.textProperty().addListener(textListener);

        final ActionHandler inputAction = (event) ->
        {
            // The source check limits this to the field itself; an entry equal to the current
            // factor makes no model call.
            if (!updating && event.getSource() == input)
            {
                final Double value = input.getValue().doubleValue();
                if (!value.equals(getModulet().getCurrentModel()))
                {
                    getModulet().setModelUndoable(value, true);
                }
            }
        };
        input.setOnAction(inputAction);

        focusListener = (obs, old, current) ->
        {
            // Focus gain shows the info message and focus loss clears it, unless the field holds
            // an error.
            updateState();
        };
        input.focusedProperty().addListener(focusListener);


        slider.setOnKeyPressed(event ->
        {
            if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP)
            {
                // Fine tune swaps in a step of 0.01 for this one press and restores the old
                // increment afterwards, so with the 0 to 100 range a press moves 0.01 instead of
                // 10.
                final double bi = slider.getBlockIncrement();
                if (fineTuneBox.isSelected())
                    slider.setBlockIncrement(0.01);
                if (event.getCode() == KeyCode.UP)
                {
                    slider.decrement();
                    event.consume();
                }
                else
                {
                    slider.increment();
                    event.consume();
                }
                slider.setBlockIncrement(bi);
            }
        });

        slider.setOnScroll(event ->
        {
            // Scrolling only steps a focused slider; a zero vertical delta moves nothing, and the
            // same 0.01 fine tune step applies as for the arrow keys.
            if (slider.isFocused())
            {
                final double bi = slider.getBlockIncrement();
                if (fineTuneBox.isSelected())
                    slider.setBlockIncrement(0.01);
                if (event.getDeltaY() > 0.0)
                {
                    slider.increment();
                    event.consume();
                }
                else if (event.getDeltaY() < 0.0)
                {
                    slider.decrement();
                    event.consume();
                }
                slider.setBlockIncrement(bi);
            }
        });

        fineTuneBox.setOnAction(event -> updateRange());
    }

    /**
     * Detaches what bindListeners attached to the app-wide modifier and zoom properties and to the
     * widgets, so a released panel stops reacting to them.
     */
    private void unbindListeners()
    {
        getModulet().getApp().getModifierKeyState().heldProperty().removeListener(fineTuneListener);
        getModulet().getApp().getProcessorView().getZoomModel().zoomProperty().removeListener(modelListener);
        slider.valueProperty().removeListener(sliderListener);
        slider.valueChangingProperty().removeListener(valueChangingListener);
        input.textProperty().removeListener(textListener);
        input.setOnAction(null);
        input.focusedProperty().removeListener(focusListener);
        slider.setOnKeyPressed(null);
        slider.setOnScroll(null);
        fineTuneBox.setOnAction(null);
    }

    private void updateState()
    {
        String message = null;
        MessageLevel level = null;

        // A field error takes precedence; the info text only shows for a valid, focused field, and
        // with neither the status bar is cleared.
        if (!input.isValid())
        {
            message = input.getErrorMessage(true);
            level = MessageLevel.ERR;
        }
        if ((message == null) && input.isFocused())
        {
            message = "multiplication factor constant";
            level = MessageLevel.INFO;
        }
        if (message != null)
            getStatusBar().setMessage(message, level);
        else
        {
            assert level == null;
            getStatusBar().clear();
        }

        final Double current = getModulet().getCurrentModel();
        // Dirty means the field holds a valid value other than the current factor.
        final boolean dirty = input.isValid() && !input.getValue().equals(current);
        final boolean valid = level != MessageLevel.ERR;

        final boolean close = isValidModel(getModulet().getCurrentModel());
        // OK is disabled on any field error, and otherwise only when the current model fails
        // isValidModel and the field isn't dirty.
        getOkButton().setDisable(!valid || (!close && !dirty));
    }

    private void updateRange()
    {
        final double zoomFraction =
              getModulet().getApp().getProcessorView().getZoomModel().getZoom().getWidth();
        final boolean nearFull = (zoomFraction > 0.8);
        // A zoom width above 0.8, or fine tune off, restores the full 0 to 100 range.
        if (nearFull || !fineTuneBox.isSelected())
            applyRange(new DoubleRange(0.0, 100.0));
        else
        {
            // narrow the slider around the current factor, in proportion to the zoom
            final double limit = Math.max(1.5, 100.0 * zoomFraction);
            final double currentFactor = getModulet().getCurrentModel();
            final double oldMax = slider.getMax();
            final double oldMin = slider.getMin();
            // The window is clipped to 0 to 100: zoom 0.05 and factor 1 give limit 5 and bounds 0
            // to 6, while zoom 0.01 falls back to the 1.5 floor and gives 0 to 2.5.
            final double newMin = Math.max(currentFactor - limit, 0.0);
            final double newMax = Math.min(currentFactor + limit, 100.0);
            // Bounds are reapplied only when they move, so zoom changes that leave them the same
            // don't reset the block increment.
            if ((oldMax != newMax || oldMin != newMin)
             || (currentFactor < oldMin || currentFactor > oldMax))
                applyRange(new DoubleRange(newMin, newMax));
        }
    }

    private void applyRange(DoubleRange range)
    {
        slider.setMin(range.lowerValue());
        slider.setMax(range.upperValue());
        slider.setMajorTickUnit(range.length());
        slider.setBlockIncrement(range.length() / 10);       
    }
}
