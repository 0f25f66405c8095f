/*
 * Multi-line text input that wraps lines, carries the shared text context menu, and fires an
 * ActionEvent when it loses focus with text that differs from its text at the previous focus
 * change. Handlers are attached through the onAction property, which registers each handler for
 * ActionEvent.ACTION on the area itself.
 */
package bratenia.ccma.rangefield;

import bratenia.utils.ObjectUtils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;

public class ActionTextArea extends TextArea
{
    public ActionTextArea()
    {
        super();
        initialize();
    }

    public ActionTextArea(String value)
    {
        super(value);
        initialize();
    }

    private final void initialize()
    {
        setWrapText(true);
        setContextMenu(new TextInputContextMenu(this));

        focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            // Starts as the text present when the listener is created, so leaving the area
            // unedited fires nothing.
            private String lastText = getText();

            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
            {
                if (!newValue && !ObjectUtils.areEqual(lastText, getText()))
                {
                    fireEvent(new ActionEvent(ActionTextArea.this, ActionTextArea.this));
                }

                // Updated on every focus change, whether focus is gained or lost, so a loss
                // compares against the text as it stood when focus arrived. For example, focus in
                // on "a", type "b", and focus out on "ab" fires once.
                lastText = getText();
            }
        });
    }

    /**
     * Handler of the {@link ActionEvent#ACTION} events this text area fires
     * when it loses the focus with a changed text.
     * @see #setOnAction(javafx.event.EventHandler)
     */
    private ObjectProperty<EventHandler<ActionEvent>> onAction;
    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty()
    {
        // The property is built only on first access.
        if (onAction == null)
        {
            onAction = new ObjectPropertyBase<EventHandler<ActionEvent>>()
            {
                @Override
                protected void invalidated()
                {
                    // A null handler removes the ACTION handler.
                    ActionTextArea.this.setEventHandler(ActionEvent.ACTION, get());
                }

                @Override
                public Object getBean()
                {
                    return ActionTextArea.this;
                }

                @Override
                public String getName()
                {
                    return "onAction";
                }

            };
        }
        return onAction;
    }
    final public void setOnAction(EventHandler<ActionEvent> value)
    {
        onActionProperty().set(value);
    }
}
