package bratenia.ccma.argpane;

import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;

import java.util.EnumSet;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane that contains a combo box of {@link FitStyle} values for Filter
 * Rule argument editing.
 *
 */
class FitStyleArgPane extends ArgPane
{
    private final ComboBox<FitStyle> combo = new ComboBox<>();

    FitStyleArgPane()
    {
        combo.setCellFactory(view -> new FitStyleCell());
        combo.setButtonCell(new FitStyleCell());

        combo.getItems().addAll(EnumSet.allOf(FitStyle.class));
        // Selects the first enum constant, so a new pane already holds a value and getValue is not
        // null.
        combo.setValue(combo.getItems().get(0));

        combo.setMaxWidth(Double.MAX_VALUE);

        HBox.setHgrow(combo, Priority.ALWAYS);
        getChildren().add(combo);
        
        combo.setOnAction((ActionEvent event) -> {
            // Consumed so the combo's own event does not reach parent panes; fireAction then sends
            // a fresh one from this pane.
            event.consume(); // don't propagate this to parent's parent Pane
            fireAction();
        });
    }
    
    @Override
    void clear()
    {
        combo.setOnAction(null);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        FitStyle value = combo.getValue();
        if (value != null)
        {
            return new FilterValue(value, FilterArgType.FITSTYLE);
        }
        else
        {
            return null;
        }
    }

    @Override
    String getErrorText()
    {
        // no checking required.
        return null;
    }

    @Override
    void setValue(Object value)
    {
        if (value instanceof FitStyle)
        {
            combo.setValue((FitStyle)value);
        }
        else
        {
            // Any value that is not a FitStyle clears the selection, and getValue then returns
            // null.
            combo.setValue(null);
        }
    }
    
    private static class FitStyleCell extends ListCell<FitStyle>
    {
        @Override
        protected void updateItem(FitStyle item, boolean empty)
        {
            super.updateItem(item, empty);
            // The text is reset when a cell becomes empty, so a reused cell does not keep its old
            // label.
            if (!empty && item != null)
            {
                setText(item.getDisplayName());
            }
            else
            {
                setText(null);
            }
        }
    }
}
