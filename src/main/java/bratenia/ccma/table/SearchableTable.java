package bratenia.ccma.table;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.app.ui.table.compound.ResultItem;
import bratenia.ccma.app.ui.table.columns.ColumnSpec;

import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableSelectionModel;

/**
 * When using a table that is to be filtered by the user, make it one of these.
 *
 */
public abstract class SearchableTable extends AbstractTable {
    private static final ImmutableSortedSet<ResultItem> EMPTY_SET = ImmutableSortedSet.of();
    private final SimpleObjectProperty<ImmutableSortedSet<ResultItem>> sortedSelection
    = new SimpleObjectProperty<>(EMPTY_SET);
    private final SimpleObjectProperty<ResultItem> selectedCell = new SimpleObjectProperty<>(null);
    private ValidatedTextField<?> searchField = null;
    private ListChangeListener<BaseCompound> selectionListener;
    private ChangeListener<String> textListener;

    public SearchableTable(ModuleBase module, Set<? extends ColumnSpec> fullset, String tablePrefix) {
        super(module, fullset, tablePrefix);
        bindSelection();
    }

    @Override
    public void tearDown() {
        unbindSelection();
        super.tearDown();
    }

    // The selection listener is added directly here and removed when the table is disposed.
    // For a single selected row, sortedSelection is bound to that row's status column value; for any
    // other selection it holds only the search field's error, if there is one. A search field error
    // always takes precedence.
    private void bindSelection() {
        TableSelectionModel<BaseCompound> selectionModel = getSelectionModel();
        ObservableList<BaseCompound> selectedItems = selectionModel.getSelectedItems();
        selectionListener = change -> {
            // Unbound first because a bound property cannot be bound again without dropping the
            // earlier binding.
            sortedSelection.unbind();
            // Zero or several selected rows show only the search field's error, or the empty set.
            if (selectedItems.size() != 1) {
                sortedSelection.bind(Bindings.createObjectBinding(() ->
                selectedCell.get() == null ? EMPTY_SET : ImmutableSortedSet.of(selectedCell.get()), selectedCell));
            } else if (!selectedItems.isEmpty()) {
                BaseCompound selected = selectedItems.get(0);
                if (selected != null) {
                    // Bind to the status column's value for the selected row.
                    TableColumn<BaseCompound, ImmutableSortedSet<ResultItem>> column = (TableColumn<BaseCompound, ImmutableSortedSet<ResultItem>>) getColumn(ColumnId.STATUS);
                    // The status value is taken from the column's cell value factory, so the bar
                    // tracks the same observable the status cell shows.
                    ObservableValue<ImmutableSortedSet<ResultItem>> sortSet =
                            column.getCellValueFactory().call(new TableColumn.CellDataFeatures<>(this, column, selected));
                    // Depends on both the row's status and the search error, so either change
                    // updates the result; the error wins when present.
                    sortedSelection.bind(Bindings.createObjectBinding(() ->
                    selectedCell.get() == null ? sortSet.getValue() : ImmutableSortedSet.of(selectedCell.get()),
                            sortSet, selectedCell));
                }
            }
        };
        // The listener fires only on changes, so sortedSelection keeps its empty starting value
        // until the selection first changes.
        selectedItems.addListener(selectionListener);

        textListener = (value, oldText, newText) -> {
            // A search error becomes a single error result with rank 0 and no compound; valid text
            // clears it.
            if (searchField != null && !searchField.getStatus().isValid()) {
                String text = searchField.getErrorMessage(false);
                ResultItem filterItem = new ResultItem(new StatusMessage(
                        text, MessageLevel.ERR), 0, null);
                selectedCell.set(filterItem);
            } else {
                selectedCell.set(null);
            }
        };
    }

    private void unbindSelection() {
        ObservableList<BaseCompound> selectedItems = getSelectionModel().getSelectedItems();
        selectedItems.removeListener(selectionListener);
        sortedSelection.unbind();
        // Passing null detaches the text listener from the current field and clears any search
        // error.
        setSearchField(null);
    }

    /**
     * Returns the results for the current selection: the search field's error if it has one, otherwise
     * the status results of a single selected row, or an empty set.
     *
     * @return immutable sorted set of results
     */
    public ObjectProperty<ImmutableSortedSet<ResultItem>> sortedSelectionProperty() {
        return sortedSelection;
    }

    public void setSearchField(ValidatedTextField<?> searchField) {
        // Setting the same field again does nothing, so the listener is never added twice.
        if (searchField != this.searchField) {
            String oldSearch = "";
            if (this.searchField != null) {
                oldSearch = this.searchField.getText();
                this.searchField.textProperty().removeListener(textListener);
            }
            this.searchField = searchField;
            String newSearch = "";
            if (this.searchField != null) {
                this.searchField.textProperty().addListener(textListener);
                newSearch = this.searchField.getText();
            }
            if (textListener != null) {
                // Fired once by hand so the error state matches the new field's text at once,
                // without waiting for an edit.
                textListener.changed(null, oldSearch, newSearch);
            }
        }
    }

} // End class
