/*
 * Takes a typed text for a string-comparison rule and passes it on as a trimmed STRING filter
 * value. Every text change fires the pane's action through one stored listener, which clear
 * removes.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.utils.StringUtils2;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane with a text field, for rules that compare with a text.
 */
class StringArgPane extends ArgPane
{
    private final TextField textField = new TextField();
    private final ChangeListener<String> changeListener = (ov, t, t1) -> fireAction();

    StringArgPane()
    {
        textField.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(textField, Priority.ALWAYS);
        getChildren().add(textField);
        textField.textProperty().addListener(changeListener);
    }

    @Override
    void clear()
    {
        // The listener is kept in a field because removeListener needs the same instance that was
        // added.
        textField.textProperty().removeListener(changeListener);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        String text = textField.getText();
        // "  abc " is stored as "abc"; a text that StringUtils2.isBlank accepts gives null, which
        // RulePane.getRule treats as a missing argument.
        return StringUtils2.isBlank(text) ? null : new FilterValue(text.trim(), FilterArgType.STRING);
    }

    @Override
    String getErrorText()
    {
        // any text is accepted; a blank one gives no value
        return null;
    }

    @Override
    void setValue(Object value)
    {
        textField.setText(value instanceof String ? (String) value : null);
    }
}
