/*
 * Edits a date range argument through one DateRangeField whose ends are joined by the 'and'
 * connector text. The field's LongRange is wrapped as a DATE_RANGE FilterValue. Changes to the
 * field's summary fire an ActionEvent, and clear detaches that listener.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.rangefield.DateRangeField;
import bratenia.ccma.rangefield.RangeFieldBase;
import bratenia.utils.range.LongRange;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane that contains a single {@link DateRangeField} for Filter Rule
 * argument editing.
 *
 */
final class DateRangeArgPane extends ArgPane
{
    private final DateRangeField picker = new DateRangeField();
    private ChangeListener<String> changeListener;

    DateRangeArgPane()
    {
        picker.nullAllowedProperty().set(true);
        picker.setValue((LongRange) null);
        picker.setConnectorText(RangeFieldBase.rangeAndConnectorText);
        HBox.setHgrow(picker, Priority.ALWAYS);
        getChildren().add(picker);
        changeListener = (ov, t, t1) -> fireAction();
        // Attached after the initial null value, so construction fires nothing; every later change
        // to the summary fires an action.
        picker.summaryProperty().addListener(changeListener);
    }
    
    @Override
    void clear()
    {
        picker.summaryProperty().removeListener(changeListener);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        // The cast relies on the picker holding only LongRange values; this class's setValue
        // passes nothing but a LongRange or null.
        LongRange range = (LongRange) picker.getValue();
        FilterValue result = null;
        if (range != null)
        {
            result = new FilterValue(range, FilterArgType.DATE_RANGE);
        }
        return result;
   }

    @Override
    String getErrorText()
    {
        String result = null;
        // Reports the field's own status text only when it is invalid; null means valid.
        if (!picker.isValid())
        {
            result = picker.statusText(false);
        }
        return result;
    }

    @Override
    void setValue(Object value)
    {
        // Any other object, including null, clears the picker.
        if (value instanceof LongRange)
        {
            picker.setValue((LongRange)value);
        }
        else
        {
            picker.setValue((LongRange)null);
        }
    }
}
