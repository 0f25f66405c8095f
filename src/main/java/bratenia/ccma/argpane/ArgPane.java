package bratenia.ccma.argpane;

import bratenia.ccma.search.rule.FilterValue;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * Base for widgets that allow entry of (at least) 1 argument for a Search Rule.
 *
 */
abstract class ArgPane extends HBox
{
    ArgPane()
    {
        setAlignment(Pos.BASELINE_LEFT);
    }

    /**
     * Null means the entered text is acceptable, or the pane has nothing to check.
     */
    abstract String getErrorText(); // null if correct

    /**
     * Null also covers an empty field, since the panes allow no value.
     */
    abstract FilterValue getValue(); // null if no value

    /** Sets the argument value; a resulting change fires an ActionEvent. */
    abstract void setValue(Object value);

    /** Cleanup code */
    void clear()
    {
    }

    void setOnAction(EventHandler<ActionEvent> value)
    {
        // Replaces any handler set earlier, so only one action handler is kept per pane.
        setEventHandler(ActionEvent.ACTION, value);
    }

    protected final void fireAction()
    {
        fireEvent(new ActionEvent());
    }
}
