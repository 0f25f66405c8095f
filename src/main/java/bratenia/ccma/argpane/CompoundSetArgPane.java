/*
 * Lists the library's compound sets in a combo box and turns the chosen set into a compound-set
 * filter value carrying its UUID. The list is filled once, at construction, and setValue finds a
 * set by matching its UUID against those items.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.search.rule.FilterOperator.FilterArgType;
import bratenia.ccma.search.rule.FilterValue;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * ArgPane with a combo box of the library's compound sets, for the "in compound set" rules.
 */
class CompoundSetArgPane extends ArgPane
{
    private final ComboBox<CompoundSet> combo = new ComboBox<>();

    CompoundSetArgPane(SetLibrary repository)
    {
        Preconditions.checkNotNull(repository);
        combo.setCellFactory(view -> new CompoundSetCell());
        combo.setButtonCell(new CompoundSetCell());
        // addAll copies the sets present now, so sets added to the library later are not offered
        // by this pane.
        combo.getItems().addAll(repository.getCompoundSets());
        combo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(combo, Priority.ALWAYS);
        getChildren().add(combo);

        combo.setOnAction((ActionEvent event) -> {
            // As in the other panes, the combo's own event stops here and the pane fires its own.
            event.consume();
            fireAction();
        });
    }

    @Override
    void clear()
    {
        // The combo's handler is removed before the pane is cleared, so later selection changes no
        // longer fire the pane's action.
        combo.setOnAction(null);
        super.clear();
    }

    @Override
    FilterValue getValue()
    {
        CompoundSet value = combo.getValue();
        // No selection gives null, which RulePane.getRule treats as a missing argument.
        return value == null ? null : new FilterValue(value.getUuid(), FilterArgType.COMPOUND_SET);
    }

    @Override
    String getErrorText()
    {
        // the choice is always one of the library's sets
        return null;
    }

    @Override
    void setValue(Object value)
    {
        // Resetting first means a UUID with no matching set, or a value that is not a UUID, leaves
        // the combo empty.
        combo.setValue(null);
        if (value instanceof UUID)
        {
            for (CompoundSet set : combo.getItems())
            {
                if (value.equals(set.getUuid()))
                {
                    combo.setValue(set);
                    break;
                }
            }
        }
    }

    private static class CompoundSetCell extends ListCell<CompoundSet>
    {
        @Override
        protected void updateItem(CompoundSet item, boolean empty)
        {
            super.updateItem(item, empty);
            setText(!empty && item != null ? item.getName() : null);
        }
    }
}
