/*
 * Edits one numeric argument through a NumberField bounded by the given NumberRange, optionally
 * followed by a unit label. The range's element type decides whether a read yields a DOUBLE or a
 * LONG FilterValue. A write is accepted only when the value's class fits that type and its text
 * passes the field's validation. Text edits fire an ActionEvent until clear removes the listener.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane that contains a single {@link NumberField} for Filter
 * Rule argument editing.
 *
 */
class NumberArgPane extends ArgPane
{
    private final NumberField rangeField;
    private Label label = new Label();
    private ChangeListener<String> changeListener;

    NumberArgPane(NumberRange numericalLimits, String labelText)
    {
        Preconditions.checkNotNull(numericalLimits);
        rangeField = new NumberField(numericalLimits);
        rangeField.nullAllowedProperty().set(true);
        rangeField.setValue((Number) null);
        HBox.setHgrow(rangeField, Priority.ALWAYS);

        getChildren().add(rangeField);
        if (labelText != null)
        {
            // A quarter of a scaled unit on each side separates the label from the field.
            label.setPadding(new Insets(0, UiScale.scale(0.25), 0, UiScale.scale(0.25)));
            label.setText(labelText);
            getChildren().add(label);
        }
        // Attached after the initial null value, so construction fires no action.
        changeListener = (ov, t, t1) -> fireAction();
        rangeField.textProperty().addListener(changeListener);
    }

    @Override
    void clear()
    {
        rangeField.textProperty().removeListener(changeListener);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        FilterValue result = null;
        Object value = rangeField.getValue();
        NumberRange range = rangeField.modelProperty().get();
        if (value != null)
        {
            FilterArgType type = null;
            // The limits, not the value, fix the argument type: a Double-typed range gives DOUBLE
            // and a Long-typed range gives LONG. Any other type throws IllegalStateException.
            Class<?> rangeType = range.getType();

            if (rangeType == Double.class)
            {
                type = FilterArgType.DOUBLE;
            }
            else if (rangeType == Long.class)
            {
                type = FilterArgType.LONG;
            }
            else
            {
                throw new IllegalStateException(
                        "Must add new Type here for numericallimits value class: " + rangeType);
            }
            result = new FilterValue(value, type);
        }
        return result;
    }

    @Override
    String getErrorText()
    {
        boolean ok = rangeField.getStatus().isValid();
        return ok ? null : rangeField.getErrorMessage(false);
    }

    @Override
    void setValue(Object value)
    {
        // isAssignableFrom needs the value's class to be the range's type or a supertype of it.
        // For example, a Long 5 against a Long range is accepted, but an Integer 5 is not and
        // clears the field.
        if (value != null && value.getClass().isAssignableFrom(rangeField.modelProperty().get().getType()))
        {
            boolean valid = false;
            // The text is set first so that isTextValid can check it; if it fails, the value is
            // set to null instead. Setting the text also triggers the change listener whenever the
            // text actually changes.
            rangeField.setText(value.toString());
            valid = rangeField.isTextValid();
            if (valid)
            {
                rangeField.setValue((Number)value);
            }
            else
            {
                rangeField.setValue((Number) null);
            }
        }
        else
        {
            rangeField.setValue((Number) null);
        }
    }
}
