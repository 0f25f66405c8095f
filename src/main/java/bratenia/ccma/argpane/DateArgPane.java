/*
 * Edits a single date argument through one DateField. The field's Long value is wrapped as a DATE
 * FilterValue, and any text edit fires an ActionEvent to the owner. clear must be called to detach
 * that listener once the pane is discarded.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.rangefield.DateField;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane that contains a single {@link DateField} for Filter Rule
 * argument editing.
 *
 */
class DateArgPane extends ArgPane
{
    private final DateField picker = new DateField();
    private ChangeListener<String> changeListener;

    DateArgPane()
    {
        picker.nullAllowedProperty().set(true);
        picker.setValue((Long) null);
        HBox.setHgrow(picker, Priority.ALWAYS);
        getChildren().add(picker);
        // Attached after the initial null value is set, so building the pane fires no action.
        changeListener = (ov, t, t1) -> fireAction();
        picker.textProperty().addListener(changeListener);
    }

    @Override
    void clear()
    {
        picker.textProperty().removeListener(changeListener);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        FilterValue result = null;
        Long date = picker.getValue();
        if (date != null)
        {
            result = new FilterValue(date, FilterArgType.DATE);
        }
        return result;
    }

    @Override
    String getErrorText()
    {
        String result = null;
        // Returns the picker's own message only when its status is invalid; null means the entry
        // is acceptable.
        if (!picker.getStatus().isValid())
        {
            result = picker.getErrorMessage(false);
        }
        return result;
    }

    @Override
    void setValue(Object value)
    {
        // Anything that is not a Long, including null, empties the picker instead of failing.
        if (value instanceof Long)
        {
            picker.setValue((Long)value);
        }
        else
        {
            picker.setValue((Long)null);
        }
    }
}
