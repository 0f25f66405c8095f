/*
 * Dialog that asks for a filter either as a range or as a single value, and returns it as a
 * DoubleRange; a single value v becomes [v, v]. buildContent lays out the two radios and fields,
 * preloads them from quick-filter text that starts with "@", then wires the listeners. Each radio
 * click or text change reruns updateValidation. That method enables OK only for a non-null value
 * that differs from the initial one, and shows the active field's error in the button bar. Cancel
 * yields a null result, and cleanup removes the listeners.
 */
package bratenia.ccma.dialogs3;

import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.base.ui.controls.number.RangeFormat;
import bratenia.ccma.g.a.b.quickfilter.QuickFilterManager;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.application.Ranges;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public final class FilterCompoundsDialog extends ButtonDialog<DoubleRange>
{
    private final ProfilerWindow window;
    private RadioButton singleRadio, multiRadio;
    private NumberField singleValueField;
    private NumberRangeField rangeField;
    /**
     * Holds a Number, a DoubleRange or null, as returned by readInitialValue. updateValidation
     * compares against it, so OK stays disabled until the value actually changes.
     */
    private Object initialValue = null;
    /**
     * Held so the same listener instance can be removed from both text properties.
     */
    private ChangeListener<String> textListener;
    
    public FilterCompoundsDialog(ProfilerWindow window) 
    {
        super(window.getStage(), ProfilerMessages.filterCompoundsDialogTitle$, null, true, true);
        Preconditions.checkNotNull(window);
        this.window = window;
    }
    
    @Override
    protected void cleanup() 
    {
    	removeListeners();
        super.cleanup();
    }
    
    private void addListeners() 
    {
    	// Both radios share this handler. It revalidates against the newly active field and moves
    	// focus into it.
    	ActionHandler handler = e -> {
    		updateValidation();
    		if (multiRadio.isSelected()) {
    			rangeField.requestFocus();
    		} else {
    			singleValueField.requestFocus();
    		}
    	};
    	singleRadio.setOnAction(handler);
        multiRadio.setOnAction(handler);
        
        textListener = (o, ov, nv) -> updateValidation();
        singleValueField.textProperty().addListener(textListener);
        // One listener serves both fields, and every text change reruns updateValidation.
        rangeField.displayTextProperty().addListener(textListener);
    }
    
    private void removeListeners()
    {
    	singleRadio.setOnAction(null);
        multiRadio.setOnAction(null);
        singleValueField.textProperty().removeListener(textListener);
        rangeField.displayTextProperty().removeListener(textListener);
    }
    
    @Override
    protected Region buildContent() 
    {
        singleRadio = new RadioButton(ProfilerMessages.filterCompoundsDialogSingleLabel$);
        multiRadio  = new RadioButton(ProfilerMessages.filterCompoundsDialogMultiLabel$);
        singleValueField = new NumberField(Ranges.SIGNED_RANGE_1_5);
        rangeField = new NumberRangeField(Ranges.SIGNED_RANGE_1_5, 0.01);
        
        // Both radios share the one group created here, which makes them mutually exclusive.
        singleRadio.setToggleGroup(new ToggleGroup());
        multiRadio.setToggleGroup(singleRadio.getToggleGroup());
        
        // Each field is disabled while the other radio is selected, so only the active input can
        // be edited.
        rangeField.disableProperty().bind(singleRadio.selectedProperty());
        // Empty input is allowed and both fields start blank. The OK button's enabled state, not
        // field validity, is what requires a value.
        rangeField.emptyAllowedProperty().set(true);
        rangeField.setRange((DoubleRange) null);
        rangeField.setFormat(RangeFormat.RANGE_AND_CONNECTOR_TEXT);
        
        singleValueField.disableProperty().bind(multiRadio.selectedProperty());
        singleValueField.nullAllowedProperty().set(true);
        singleValueField.setNumber((Number) null);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the field does not grow past its preferred
        // width.
        singleValueField.setMaxWidth(Double.NEGATIVE_INFINITY);
        
        GridPane pane = new GridPane();
        pane.setHgap(UiScale.scale(0.5));
        pane.setVgap(UiScale.scale(1));
        pane.add(multiRadio, 0, 0);
        pane.add(rangeField, 1, 0);
        pane.add(new Label(ProfilerMessages.filterCompoundsDialogPpmLabel$), 2, 0);
        pane.add(singleRadio, 0, 1);
        HBox box = new HBox(pane.getHgap(), singleValueField, new Label(ProfilerMessages.filterCompoundsDialogPpmLabel$));
        box.setAlignment(Pos.BASELINE_LEFT);
        // The single field and its label span columns 1 and 2 of row 1, lining up with the range
        // field and its label in row 0.
        pane.add(box, 1, 1, 2, 1); 
        pane.setMaxWidth(Double.NEGATIVE_INFINITY);
        
        TextFlow flow = MarkupText.toTextFlow(ProfilerMessages.filterCompoundsDialogText1$);
        flow.setMaxWidth(UiScale.scale(33));
        
        Label rangeRules = new Label(ProfilerMessages.filterCompoundsDialogText2$);
        VBox.setMargin(rangeRules, new Insets(UiScale.scale(1), 0, UiScale.scale(0.5), UiScale.scale(1)));
        rangeRules.setMaxWidth(Double.MAX_VALUE);
        VBox.setMargin(pane, new Insets(0, 0, UiScale.scale(1), UiScale.scale(2)));
        VBox content = new VBox(UiScale.scale(1), rangeRules, pane, new TitledBorderPane(flow));
        content.setAlignment(Pos.CENTER);
        
        // The value is read only after the fields exist. A preloaded value that the field reports
        // as invalid is reset to empty, not shown as an error.
        initialValue = readInitialValue();
        
        if (initialValue instanceof Number)
        {
            singleRadio.setSelected(true);
            singleValueField.setNumber((Number) initialValue);
            
            if (!singleValueField.getValidationStatus().isValid()) {
                singleValueField.setNumber((Number) null);
            }
        }
        else if (initialValue instanceof DoubleRange)
        {
            multiRadio.setSelected(true);
            rangeField.setRange((DoubleRange) initialValue);
            
            if (!rangeField.getStatus().isValid()) {
                rangeField.setRange((DoubleRange) null);
            }
        }
        else {
            // With no usable initial text, range mode is the default.
            multiRadio.setSelected(true);
        }
        
        // Listeners attach after preloading, so setting the initial values does not fire them. The
        // explicit updateValidation call then sets the first OK and status state.
        addListeners();
        updateValidation();
        
        (singleRadio.isSelected() ? singleValueField : rangeField).requestFocus();
        return content;
    }
    
    /**
     * Reads the initial value from shell text that starts with "@".
     * 
     * @return a Number for a single value, a DoubleRange for a range, or null.
     */
    private Object readInitialValue()
    {
        Object result = null;
        // The selector is cast to QuickFilterManager, so it must be one. A null selector simply
        // yields null.
        QuickFilterManager source = (QuickFilterManager) window.getProfileChooser().getSelector();
        
        if (source != null)
        {
            String text = source.getText();
            
            if (text != null)
            {
                text = text.trim();
                
                if (text.startsWith("@"))
                {
                    // Every "@" is removed, not only the leading one, and whitespace runs collapse
                    // to single spaces. Example: "@ 1.5  - 3" becomes "1.5 - 3", with indexA 3 and
                    // indexB 5, so lowerText is "1.5" and upperText is "3".
                    text = text.replaceAll("@", "").trim().replaceAll("\\s+", " ");
                    int indexA = text.indexOf(' '), indexB = text.lastIndexOf(' ');
                    
                    // Any space means two bounds; only the text before the first space and after
                    // the last space is used. Text with no space is parsed as one number, e.g.
                    // "@2" gives 2.0.
                    if (indexA != -1 && indexB != -1)
                    {
                        try
                        {
                            String lowerText = text.substring(0, indexA);
                            String upperText = text.substring(indexB + 1);
                            // Any exception while parsing or building the range is swallowed,
                            // leaving result null.
                            DoubleRange range =  new DoubleRange(Double.valueOf(lowerText), Double.valueOf(upperText));
                            
                            // Equal bounds collapse to the lower value, e.g. "@2 to 2" returns
                            // 2.0, so the dialog opens in single-value mode.
                            if (range.length() == 0) {
                                result = range.lowerValue();
                            }
                            else {
                                result = range;
                            }
                        }
                        catch (Throwable t) {}
                    }
                    else
                    {
                        try {
                            result = Double.valueOf(text);
                        }
                        catch (Throwable t) {}    
                    }
                }
            }
        }
        
        return result;
    }
    
    @Override
    protected void onButtonPressed(ButtonBase clickedButton) 
    {
        // OK is only enabled when updateValidation found a non-null value, which is what the
        // assert below relies on.
        if (clickedButton == getOkButton()) 
        {
            DoubleRange result;
            
            if (multiRadio.isSelected()) 
            {
                result = (DoubleRange) rangeField.getRangeValue();
            } 
            else {
                // A single value v becomes the degenerate range [v, v], e.g. 2.5 gives [2.5, 2.5].
                double value = singleValueField.getNumber().doubleValue();
                result = new DoubleRange(value, value);
            }
            
            assert result != null;
            setResult(result);
            close(false);
        } 
        else {
            // Any other button cancels: the result is null and close(true) is used.
            setResult((DoubleRange) null);
            close(true);
        }
    }
    
    private void updateValidation() 
    {
        boolean useRange = multiRadio.isSelected();
        Object resultingRange = useRange ? rangeField.getRangeValue() : singleValueField.getNumber();
        // Example: a dialog opened from "@2" with the field still holding a number equal to 2.0
        // leaves OK disabled until the number changes. A range compared to a Number initial value
        // never counts as equal.
        boolean valuesChanged = resultingRange != null && !ObjectUtils.equal(initialValue, resultingRange);
        getOkButton().setDisable(!valuesChanged);
        StatusPanel statusBar = getButtonBar();
        
        if (useRange)
        {
            // Only the active field's validity decides the status message; the inactive field's
            // errors are never shown.
            if (rangeField.isInputValid()) {
                statusBar.clear();
            }
            else {
                statusBar.showMessage(rangeField.getStatusText(false), MessageLevel.ERR);
            }
        }
        else {
            if (singleValueField.isInputValid()) {
                statusBar.clear();
            }
            else {
                statusBar.showMessage(singleValueField.getErrorMessage(false), MessageLevel.ERR);
            }
        }
    }
}
