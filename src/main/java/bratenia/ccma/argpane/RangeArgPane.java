/*
 * Edits a numeric range argument through a NumberRangeField whose two ends are joined by the given
 * connector text, optionally followed by a units label. The field always works with DoubleRange
 * values. rangeType decides whether a read returns that range as DOUBLE_RANGE or converts it for
 * LONG_RANGE. A write accepts any Range by converting it to a DoubleRange, and summary changes
 * fire an ActionEvent until clear removes the listener.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane that contains a single {@link NumberRangeField} for Filter Rule
 * argument editing.
 *
 */
class RangeArgPane extends ArgPane
{
    /**
     * Only DOUBLE_RANGE and LONG_RANGE give a value; once a range is entered, getValue throws
     * IllegalStateException for every other type.
     */
    private final FilterArgType rangeType;
    private final NumberRangeField rangeField;
    private Label label = new Label();
    private ChangeListener<String> changeListener;

    RangeArgPane(
            FilterArgType rangeType,
            String unitsLabel,
            NumberRange numericalLimits,
            double initialValue,
            String connectorText)
    {
        Preconditions.checkNotNull(rangeType);
        // A blank connector is rejected here; numericalLimits is not checked and goes straight to
        // NumberRangeField.
        Preconditions.checkArgument(!StringUtils2.isBlank(connectorText));
                
        // provide validation rules and set default value for this field
        
        this.rangeType = rangeType;
        rangeField = new NumberRangeField(numericalLimits, initialValue);
        rangeField.setConnectorText(connectorText);
        rangeField.nullAllowedProperty().set(true);
        // The value starts null, and no action fires because the listener is attached afterwards.
        rangeField.setValue((DoubleRange)null);
        
        HBox.setHgrow(rangeField, Priority.ALWAYS);

        getChildren().add(rangeField);
        if (unitsLabel != null)
        {
            label.setText(unitsLabel);
            label.setPadding(new Insets(0, UiScale.scale(0.25), 0, UiScale.scale(0.25)));
            getChildren().add(label);
        }
        changeListener = (ov, t, t1) -> fireAction();
        rangeField.summaryProperty().addListener(changeListener);
    }

    @Override
    void clear()
    {
        rangeField.summaryProperty().removeListener(changeListener);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        DoubleRange range = (DoubleRange) rangeField.getValue();
        Range value = null;
        FilterValue result = null;
        if (range != null)
        {
            switch (rangeType)
            {
                case DOUBLE_RANGE:
                    value = range;
                    break;
                case LONG_RANGE:
                    // LONG_RANGE panes still edit doubles, so the range is converted with
                    // toLongRange only when it is read.
                    value = range.toLongRange();
                    break;
                case COMPOUND:
                case COMPOUND_SET:
                case DATE:
                case DATE_RANGE:
                case DOUBLE:
                case EMPTY:
                case LONG:
                case STRING:
                case FITSTYLE:
                    throw new IllegalStateException();
            }
            result = new FilterValue(value, rangeType);
        }
        return result;
    }

    @Override
    String getErrorText()
    {
        String result = null;
        if (!rangeField.isValid())
        {
            // Only an invalid range yields text; null means the entry is acceptable.
            result = rangeField.getStatusText(false);
        }
        return result;
    }

    @Override
    void setValue(Object value)
    {
        if (value instanceof Range)
        {
            try
            {
                // Any Range, long or double, is converted to a DoubleRange. If the conversion or
                // setValue throws anything, the field is emptied instead of passing the error on.
                rangeField.setValue(((Range) value).toDoubleRange());
            }
            catch (Throwable t)
            {
                rangeField.setValue((DoubleRange)null);
            }
        }
        else
        {
            rangeField.setValue((DoubleRange)null);
        }
    }
}
