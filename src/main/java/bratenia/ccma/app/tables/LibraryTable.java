package bratenia.ccma.app.tables;

import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.controls.ShortcutTableView;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.scene.control.SelectionMode;

/**
 * Table of library compounds, filtered by a set of compound-set keys and optionally by a text
 * filter. The matched set holds every item the keys select; the table items are the subset that
 * also pass the text filter.
 */
public abstract class LibraryTable extends ShortcutTableView<BaseCompound>
{
    /**************************************************************
     * Declarations
     **************************************************************/
    private final ObservableSet<BaseCompound> matchedItems = FXCollections.observableSet();
    /**
     * Read-only view handed out by getMatchedItems, so callers can observe the matched set but not
     * change it.
     */
    private final ObservableSet<BaseCompound> matchedView = FXCollections.unmodifiableObservableSet(matchedItems);
    private TextFilter<BaseCompound> itemFilter = null;
    /**
     * Lazy key-to-row-index cache, cleared by the items listener on any change to the item list
     * and rebuilt on the next indexOf call.
     */
    private Map<Compound, Integer> indexByKey = null;
    private Set<CompoundSet> filterKeys = Sets.newHashSet();
    /** When not null, the compounds shown in place of those of the filter sets. */
    private Set<Compound> compoundKeys = null;

    // The set updating property
    private BooleanProperty updatingProperty = new SimpleBooleanProperty(false);

    // Event handling
    private ConnectionListener statusListener = null;
    private MetaCompoundListener sessionListener = null;
    private ListChangeListener<BaseCompound> itemsListener = null;

    /**************************************************************
     * Lifecycle methods
     **************************************************************/
    protected LibraryTable()
    {
        getStyleClass().add("library-table");
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Add event listeners
        addListeners();

        // Update the item list
        updateItems(true);
    }

    /**
     * Stops the table following library and session changes: clears the filter keys and detaches
     * the listeners, so later library events no longer refresh it.
     */
    public void tearDown()
    {
        // Set the filter key
        setFilterKey(null);

        // Remove the library and session listeners
        removeListeners();

        // Keep the index cache in step with the row list
        getItems().addListener(itemsListener);
    }

    private void addListeners()
    {
        // Add compound library listeners
        statusListener = new ConnectionListener() {
            // Changes flagged as old are ignored; only the remaining events trigger a full refresh
            // of the matched set.
            @Override public void itemAdded(BaseCompound iItem, String iKey, boolean iOld)
            {
                if (!iOld)
                    updateItems(true);
            }

            @Override public void itemRemoved(BaseCompound iItem, String iKey, boolean iOld)
            {
                if (!iOld)
                    updateItems(true);
            }

            @Override public void onReload(boolean iOld)
            {
                if (!iOld)
                    updateItems(true);
            }
        };
        LibraryDatabase.getCompounds().addListener(statusListener);

        // Add session listener
        sessionListener = (items, icc, cmc) -> updateItems(true);
        MetaCompoundManager.addListener(sessionListener);

        // Add items listener
        itemsListener = (iChange) -> {
            // Row indices shift on any insert, remove or sort, so the cache is dropped rather than
            // patched.
            indexByKey = null;
        };
        getItems().addListener(itemsListener);
    }

    private void removeListeners()
    {
        // Remove listeners
        LibraryDatabase.getCompounds().removeListener(statusListener);
        MetaCompoundManager.removeListener(sessionListener);
        getItems().removeListener(itemsListener);
    }

    /**************************************************************
     * Public methods
     **************************************************************/
    /**
     * Returns the index of the item with the matching key or -1 if not found.
     */
    public int indexOf(Compound iKey)
    {
        // A null key fails here with an IllegalArgumentException, so the null check further down
        // never returns -1.
        Preconditions.checkArgument(iKey != null);

        if (indexByKey == null)
        {
            // Create the map
            indexByKey = new HashMap<Compound, Integer>(getItems().size());

            // The map size before each put is the item's row position, so it gives 0, 1, 2 for the
            // first three rows. If two items share a base model, the later row replaces the
            // earlier index.
            for (BaseCompound item : getItems())
            {
                // Add the key and its index
                indexByKey.put(item.getBaseModel(), indexByKey.size());
            }
        }

        // Short-circuit the method
        if (iKey == null)
            return -1;

        Integer result = indexByKey.get(iKey);

        return (result == null) ? -1 : result.intValue();
    }

    /**
     * Returns an unmodifiable view of the items matching the current filter keys.
     *
     * @return the items matching the current filter keys.
     */
    public ObservableSet<BaseCompound> getMatchedItems()
    {
        return matchedView;
    }

    /**
     * Returns a copy of the keys for all items in the table.
     * <p>
     * This is a fairly expensive method and, therefore, should be called with care.
     *
     * @return a new set containing the keys for all items in the table.
     */
    public Set<Compound> getItemKeys()
    {
        // Collecting to an unordered set first means the linked set's order does not follow the
        // row order.
        return new LinkedHashSet<Compound>(getItems().stream().map(BaseCompound::getBaseModel).collect(Collectors.toSet()));
    }

    /**
     * Returns a copy of the keys for all matched items.
     * <p>
     * This is a fairly expensive method and, therefore, should be called with care.
     *
     * @return a new set containing the keys for all matched items.
     */
    public Set<Compound> getMatchedKeys()
    {
        return new HashSet<Compound>(getMatchedItems().stream().map(BaseCompound::getBaseModel).collect(Collectors.toSet()));
    }

    /**
     * Sets the filter by which to filter items in the table.
     * <p>
     * Note: the "quick-filtered" pseudo-class is set on the table while a filter is active.
     *
     * @param iItemFilter a filter that determined whether items are visible in the table.
     */
    public void setItemFilter(TextFilter<BaseCompound> iItemFilter)
    {
        // Nothing happens when the filter is equal to the current one, which skips a resync and a
        // pseudo-class update.
        if (!ObjectUtils.isEqual(iItemFilter, itemFilter))
        {
            itemFilter = iItemFilter;

            // Passing false reuses the current matched set and only re-applies the text filter,
            // without querying the library again.
            updateItems(false);

            pseudoClassStateChanged(PseudoClass.getPseudoClass("quick-filtered"), (itemFilter != null));
        }
    }

    /**************************************************************
     * Protected methods
     **************************************************************/
    protected void setFilterKeys(Set<CompoundSet> iKeys)
    {
        // Make a copy of the incoming set
        Set<CompoundSet> keys = Sets.newHashSet();
        // A null argument is treated as an empty key set.
        if (iKeys != null)
            keys.addAll(iKeys);

        // Update the items if the set changed
        if (!keys.equals(filterKeys))
        {
            filterKeys.clear();
            // The set is updated in place, so filterKeys always refers to the same object.
            filterKeys.addAll(keys);

            // The matched items are reloaded only when the key set actually differs from the
            // current one.
            updateItems(true);
        }
    }

    /**
     * Shows the given compounds in place of those of the filter sets; the items are reloaded
     * only when the compounds differ from the ones shown.
     */
    protected void setCompounds(Set<Compound> iKeys)
    {
        Set<Compound> keys = Sets.newHashSet();
        // A null argument is treated as an empty key set.
        if (iKeys != null)
            keys.addAll(iKeys);

        if (!keys.equals(compoundKeys))
        {
            compoundKeys = keys;
            updateItems(true);
        }
    }

    protected void setFilterKey(CompoundSet iKey)
    {
        // Set the new keys and update the items
        Set<CompoundSet> keys = Sets.newHashSet();
        if (iKey != null)
            keys.add(iKey);

        setFilterKeys(keys);
    }

    /**
     * Reloads the matched items from the library.
     */
    protected void reloadItems()
    {
        updateItems(true);
    }

    /**
     * Returns the set updating property. The property's value is <c>true</c> for update
     * operations.
     *
     * @return the set updating property.
     */
    protected final BooleanProperty updatingProperty()
    {
        return updatingProperty;
    }

    /**************************************************************
     * Private implementation
     **************************************************************/
    private void updateItems(boolean iRefresh)
    {
        // Set the updating property
        updatingProperty().set(true);

        // Record existing selections
        List<BaseCompound> selected = ImmutableList.copyOf(getSelectionModel().getSelectedItems());
        // The selection is cleared first so that removing rows in syncItems cannot leave stale
        // selected indices behind. It is restored afterwards by looking up each item's key.
        getSelectionModel().clearSelection();

        // Refresh the matched items
        if (iRefresh)
        {
            ItemLibrary compounds = LibraryDatabase.getCompounds();
            matchedItems.clear();
            // The matched set is cleared and rebuilt from the library lookup. Keys with no library
            // entry still produce a placeholder item through toItem.
            Set<Compound> keys = (compoundKeys != null) ? compoundKeys : compounds.findKeys(filterKeys, true);
            keys.stream().map(this::toItem).forEach(matchedItems::add);
        }

        // Build the working item set
        ObservableList<BaseCompound> items = getItems();
        if (itemFilter == null)
        {
            // Synchronize the entire item set
            syncItems(items, matchedItems);
        }
        else
        {
            // Build the filtered item set
            syncItems(items, Sets.filter(matchedItems, (i) -> itemFilter.matches(i)));
        }

        // Reselect the items
        if (!selected.isEmpty())
        {
            // Build the new selection array
            int[] all = new int[selected.size()];
            int index = 0;
            for (BaseCompound compound : selected)
            {
                // Find the index in the filtered list
                all[index++] = indexOf(compound.getBaseModel());
            }

            // Items that were filtered out get index -1 from indexOf; these are passed to
            // selectIndices together with the real indices.
            getSelectionModel().selectIndices(-1, all);
        }

        // Unset the updating property
        updatingProperty().set(false);
    }

    /**
     * Returns the library item for the key, or a new placeholder item when the library has no
     * entry for it. Each placeholder is a new object, so a second call for the same key gives a
     * different instance.
     */
    private BaseCompound toItem(Compound iKey)
    {
        ItemLibrary db = LibraryDatabase.getCompounds();
        if (db.containsKey(iKey))
            return db.getItem(iKey);

        // The item does not exist so create a foster child.
        return new BaseCompound(iKey.getName(), iKey.getKey(), FitStyle.PEAK_BASED, 999.0, "", PhValue.RANGE, "", -1L, "", 0);
    }

    /**
     * Brings the list into line with the set through an in-place retain and add, instead of
     * replacing every row. The list is re-sorted only when items were added.
     */
    private void syncItems(ObservableList<BaseCompound> iItems, Set<BaseCompound> iModel)
    {
        // Check whether the lists are identical
        boolean changed = !(iModel.size() == iItems.size() && iModel.containsAll(iItems));
        if (changed)
        {
            Set<BaseCompound> additions = Sets.newHashSet(iModel);

            // Update the working items to remove dead entries
            iItems.retainAll(iModel);

            // Add new entries to the working list
            additions.removeAll(iItems);
            if (!additions.isEmpty())
            {
                iItems.addAll(additions);
                sort();
            }
        }

        assert iItems.size() == iModel.size();
    }
}
