/*
 * Builds one editable filter-rule row. Choosing a field rebuilds the operator list and selects
 * that field's default operator, and each operator change replaces the argument pane with a new
 * one from ArgPaneFactory. Field, operator and argument changes all reach the owner through the
 * onChange callback. getRule joins the three with SearchRules and gives null while the argument is
 * missing or rejected. clear detaches every handler, including the current argument pane's, and
 * releases the owner's callbacks.
 */
package bratenia.ccma.argpane;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterRule;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.search.rule.SearchField;
import bratenia.ccma.search.rule.SearchRules;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * One row of a smart compound set editor: the field, the operator and the argument of a
 * {@link FilterRule}, with a button that removes the row.
 */
public final class RulePane extends HBox
{
    private final SetLibrary repository;
    private final ComboBox<SearchField> fieldCombo = new ComboBox<>();
    private final ComboBox<FilterOperator> operatorCombo = new ComboBox<>();
    private final Button removeButton = new Button(LibManMessages.rulePaneRemoveButtonText$);
    /**
     * A single handler is shared by every argument pane the row creates, so edits in any of them
     * end in fireChanged.
     */
    private final EventHandler<ActionEvent> argHandler = event -> fireChanged();
    /**
     * This is never null after construction, because the constructor's call to updateOperators
     * builds the first pane; getRule, getErrorText and clear rely on that.
     */
    private ArgPane argPane;
    private Runnable onChange;
    private Runnable onRemove;

    /**
     * @param repository the library whose compound sets the "in compound set" rules offer
     * @param rule the rule to show, or null for a new rule on the first field
     */
    public RulePane(SetLibrary repository, FilterRule rule)
    {
        Preconditions.checkNotNull(repository);
        this.repository = repository;
        setAlignment(Pos.BASELINE_LEFT);
        setSpacing(UiScale.scale(0.5));

        fieldCombo.setItems(FXCollections.observableArrayList(SearchField.values()));
        fieldCombo.setCellFactory(view -> new NameCell<>());
        fieldCombo.setButtonCell(new NameCell<>());
        operatorCombo.setCellFactory(view -> new NameCell<>());
        operatorCombo.setButtonCell(new NameCell<>());
        HBox.setHgrow(removeButton, Priority.NEVER);

        // With a null rule, the row starts on the first declared SearchField with its default
        // operator and an empty argument.
        final SearchField field = rule == null ? SearchField.values()[0] : rule.getField();
        fieldCombo.setValue(field);
        // The combo handlers are installed only after this, and onChange is still null, so showing
        // the initial rule, including the argument event from setValue below, reaches no owner.
        updateOperators(field, rule == null ? null : rule.getOperator());
        if (rule != null)
        {
            argPane.setValue(rule.getValue().getValue());
        }

        fieldCombo.setOnAction(event -> {
            // Passing null selects the new field's default operator, and updateOperators builds a
            // fresh argument pane, so the previous argument is dropped.
            updateOperators(fieldCombo.getValue(), null);
            fireChanged();
        });
        operatorCombo.setOnAction(event -> {
            // The operator list is rebuilt when the field changes; that clears the value for a
            // moment, and then there is no pane to build.
            if (operatorCombo.getValue() != null)
            {
                updateArgPane();
                fireChanged();
            }
        });
        removeButton.setOnAction(event -> {
            if (onRemove != null)
            {
                onRemove.run();
            }
        });
    }

    /**
     * @param onChange called whenever the field, operator or argument changes
     */
    public void setOnChange(Runnable onChange)
    {
        this.onChange = onChange;
    }

    /**
     * @param onRemove called when the user presses the remove button
     */
    public void setOnRemove(Runnable onRemove)
    {
        this.onRemove = onRemove;
    }

    /**
     * @return the rule entered, or null while the argument is missing or wrong
     */
    public FilterRule getRule()
    {
        // The error check comes first, so a wrong argument gives null even if the pane could still
        // produce a value.
        if (argPane.getErrorText() != null)
        {
            return null;
        }
        final FilterValue value = argPane.getValue();
        if (value == null)
        {
            return null;
        }
        // A combination that SearchRules.newRule rejects with IllegalArgumentException is reported
        // as null, the same answer as for a missing argument.
        try
        {
            return SearchRules.newRule(fieldCombo.getValue(), operatorCombo.getValue(), value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * @return the message for a wrong argument, or null if the argument is acceptable or missing
     */
    public String getErrorText()
    {
        return argPane.getErrorText();
    }

    /**
     * Disconnects the row's listeners; the row is not used again afterwards.
     */
    public void clear()
    {
        fieldCombo.setOnAction(null);
        operatorCombo.setOnAction(null);
        removeButton.setOnAction(null);
        // The argument pane's handler is removed before the pane is cleared, as in updateArgPane,
        // so clearing it cannot reach fireChanged.
        argPane.setOnAction(null);
        argPane.clear();
        onChange = null;
        onRemove = null;
    }

    private void updateOperators(SearchField field, FilterOperator selected)
    {
        operatorCombo.getItems().setAll(SearchRules.allowedOperators(field));
        // A given operator is set without being checked against the allowed list; null falls back
        // to the field's default.
        operatorCombo.setValue(selected != null ? selected : SearchRules.defaultOperator(field));
        updateArgPane();
    }

    private void updateArgPane()
    {
        // On the first call, from the constructor, there is no old pane to detach.
        if (argPane != null)
        {
            argPane.setOnAction(null);
            argPane.clear();
        }
        // The pane type follows the current field and operator; the repository is passed along so
        // that a pane can list compound sets.
        argPane = ArgPaneFactory.create(fieldCombo.getValue(), operatorCombo.getValue(), repository);
        argPane.setOnAction(argHandler);
        HBox.setHgrow(argPane, Priority.ALWAYS);
        // setAll rebuilds the children in a fixed order, so the new argument pane takes the old
        // one's place between the operator combo and the remove button.
        getChildren().setAll(fieldCombo, operatorCombo, argPane, removeButton);
    }

    private void fireChanged()
    {
        if (onChange != null)
        {
            onChange.run();
        }
    }

    /**
     * @return the name the user sees for a field
     */
    static String displayName(SearchField field)
    {
        switch (field)
        {
            case NAME:
                return CommonMessages.cmpTableNameColumnHeaderText$;
            case AUTHOR:
                return CommonMessages.cmpTableAuthorHeaderText$;
            case COMMENT:
                return CommonMessages.cmpTableCommentHeaderText$;
            case PULSE_SEQ:
                return CommonMessages.cmpTablePulseSeqHeaderText$;
            case MOLECULAR_FORMULA:
                return CommonMessages.cmpTableMolFormulaHeaderText$;
            case MOLECULAR_WEIGHT:
                return CommonMessages.cmpTableMolWeightHeaderText$;
            case OPTIMAL_PH:
                return CommonMessages.cmpTableValidPHHeaderText$;
            case CCID:
                return CommonMessages.cmpTableCCIDHeaderText$;
            case CLUSTERS:
                return CommonMessages.cmpTableClustersHeaderText$;
            case MAGNET_FREQ:
                return CommonMessages.cmpTableMagnetFreqHeaderText$;
            case VERSION:
                return CommonMessages.cmpTableModifiedHeaderText$;
            case FIT_STYLE:
                return CommonMessages.cmpTableFitStyleHeaderText$;
            case COMPOUND:
                return CommonMessages.searchFieldCompound$;
            // Any field without a message here is shown by its raw key.
            default:
                return field.getKey();
        }
    }

    /**
     * @return the name the user sees for an operator
     */
    static String displayName(FilterOperator op)
    {
        switch (op)
        {
            case CONTAINS:
                return CommonMessages.searchOpContains$;
            case DOES_NOT_CONTAIN:
                return CommonMessages.searchOpDoesNotContain$;
            case IS:
                return CommonMessages.searchOpIs$;
            case IS_NOT:
                return CommonMessages.searchOpIsNot$;
            case STARTS_WITH:
                return CommonMessages.searchOpStartsWith$;
            case ENDS_WITH:
                return CommonMessages.searchOpEndsWith$;
            case IS_UNSPECIFIED:
                return CommonMessages.searchOpIsUnspecified$;
            case IS_KNOWN:
                return CommonMessages.searchOpIsKnown$;
            case IS_UNKNOWN:
                return CommonMessages.searchOpIsUnknown$;
            case IS_GREATER_THAN:
                return CommonMessages.searchOpIsGreaterThan$;
            case IS_LESS_THAN:
                return CommonMessages.searchOpIsLessThan$;
            case IN_RANGE:
                return CommonMessages.searchOpInRange$;
            case IS_AFTER:
                return CommonMessages.searchOpIsAfter$;
            case IS_BEFORE:
                return CommonMessages.searchOpIsBefore$;
            case CONTAINS_RANGE:
                return CommonMessages.searchOpContainsRange$;
            case DOES_NOT_CONTAIN_RANGE:
                return CommonMessages.searchOpDoesNotContainRange$;
            case IN_COMPOUND_SET:
                return CommonMessages.searchOpInCompoundSet$;
            case NOT_IN_COMPOUND_SET:
                return CommonMessages.searchOpNotInCompoundSet$;
            // Any operator without a message here is shown by its raw key.
            default:
                return op.getKey();
        }
    }

    /**
     * Shows a field or an operator by its display name.
     */
    private static final class NameCell<T> extends ListCell<T>
    {
        @Override
        protected void updateItem(T item, boolean empty)
        {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must clear its text or it would still show an
            // earlier item's name.
            if (empty || item == null)
            {
                setText(null);
            }
            else if (item instanceof SearchField)
            {
                setText(displayName((SearchField) item));
            }
            else
            {
                // Every item that is not a SearchField is cast to FilterOperator, so this cell
                // suits only the field and operator combos.
                setText(displayName((FilterOperator) item));
            }
        }
    }
}
