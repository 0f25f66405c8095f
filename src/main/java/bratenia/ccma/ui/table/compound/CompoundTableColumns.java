/*
 * Supplies cell values for compound table columns, picking the value by the ColumnId stored as
 * each column's user data. Most columns wrap a plain getter of the row's BaseCompound. The status,
 * weight and formula columns instead read one lazily created CompoundEntry per base Compound; its
 * properties are filled when the entry is created and are later updated by three listeners that
 * the constructor registers. Removing table items drops entries, invalid library notifications
 * recompute statuses, and meta compound changes recompute weight and formula. dispose unregisters
 * the listeners and drops all entries.
 */
package bratenia.ccma.ui.table.compound;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.app.ui.table.compound.ResultItem;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;

public class CompoundTableColumns
{
    /**
     * Status set with one ResultItem that carries no message; updateStatuses assigns it while the
     * library still holds the compound.
     */
    private static final ImmutableSortedSet<ResultItem> okStatuses =
            ImmutableSortedSet.of(new ResultItem(null, 10, null));

    /**
     * Status set with one error-level missing-compound message; updateStatuses assigns it once the
     * library no longer holds the compound.
     */
    private static final ImmutableSortedSet<ResultItem> errorStatuses =
            ImmutableSortedSet.of(
                    new ResultItem(new StatusMessage(CommonMessages.cmpTableCompoundMissingText$, MessageLevel.ERR),
                            100, null));

    /**
     * Keyed by the row's base model, so rows that share a base model also share one entry and its
     * properties.
     */
    private final Map<Compound, CompoundEntry> entries = new HashMap<>();
    /**
     * Live read-only view of the keys that trackedKeys returns; it reflects later puts and removes
     * on the map.
     */
    private final Set<Compound> entryKeys = Collections.unmodifiableSet(entries.keySet());
    private final AbstractTable table;
    /**
     * Listener fields are kept so that uninstall can remove the exact instances that install
     * added.
     */
    private ListChangeListener<BaseCompound> tableListener;
    private ConnectionListener modelListener;
    private MetaCompoundListener metaListener;

    public CompoundTableColumns(AbstractTable table)
    {
        // Checked before install, so a null table never gets listeners attached to the library or
        // the meta compound manager.
        Preconditions.checkNotNull(table);
        this.table = table;
        install();
    }

    public void dispose()
    {
        // Listeners are removed before the map is cleared, so no callback can run against the
        // emptied map during disposal.
        uninstall();
        entries.clear();
    }

    private void install()
    {
        // Remove entries of rows that are deleted from the table
        tableListener = new ListChangeListener<BaseCompound>()
        {
            @Override
            public void onChanged(ListChangeListener.Change<? extends BaseCompound> change)
            {
                // Only removals matter here; added items are ignored, because entries are created
                // on demand when a cell asks for a value.
                while(change.next()) {
                    // Permutations and in-place updates keep the same items, so they must not drop
                    // any entry.
                    if(change.wasPermutated() || change.wasUpdated()) {
                        continue;
                    }
                    // A replacement also reports removed items, so a replaced row loses its entry,
                    // and a new one is built when a cell next requests it.
                    for(BaseCompound removed : change.getRemoved()) {
                        entries.remove(removed.getBaseModel());
                    }
                }
            }
        };
        table.getItems().addListener(tableListener);
        // Update statuses when the compound library changes
        modelListener = new ConnectionListener()
        {
            @Override
            public void onReload(boolean valid)
            {
                // Only invalid reloads trigger a status pass over every tracked compound; valid
                // ones change nothing here. updateStatuses finds existing keys, so the map is not
                // modified during this loop.
                if(!valid) {
                    for(Compound key : entries.keySet()) {
                        updateStatuses(key);
                    }
                }
            }

            @Override
            public void onCompoundAdded(BaseCompound item, String source, boolean valid)
            {
                // updateStatuses ignores compounds that have no entry, so this only affects
                // compounds whose cells have already been rendered.
                if(!valid) {
                    updateStatuses(item.getBaseModel());
                }
            }

            @Override
            public void onCompoundRemoved(BaseCompound item, String source, boolean valid)
            {
                if(!valid) {
                    updateStatuses(item.getBaseModel());
                }
            }
        };
        LibraryDatabase.getCompounds().addListener(modelListener);
        // Update weight and formula when associated meta compounds change
        metaListener = new MetaCompoundListener()
        {
            @Override
            public void metaCompoundsChanged(Set<MetaCompound> added, Set<MetaCompound> changed, Set<MetaCompound> removed)
            {
                // Added, changed and removed meta compounds are handled alike: any compound whose
                // compound number matches one of their ids gets its weight and formula refreshed.
                Set<MetaCompound> allChanged = Sets.union(Sets.union(added, changed), removed);
                Function<MetaCompound, Long> idMapper = (compound) -> { return compound.getId(); };
                final Collection<Long> metaIds = Collections2.transform(allChanged, idMapper);
                final ItemLibrary compounds = LibraryDatabase.getCompounds();
                // A tracked compound matches when its library item exists and that item's compound
                // number is among the meta ids. For example, a changed meta compound with id 42
                // refreshes every tracked compound whose item has compound number 42.
                Set<Compound> affected = Sets.filter(trackedKeys(), new Predicate<Compound>()
                {
                    @Override
                    public boolean apply(Compound compound)
                    {
                        BaseCompound item = compounds.getItem(compound);
                        return (item != null) && metaIds.contains(item.getCompoundNumber());
                    }
                });
                // Only weight and formula are refreshed here; statuses depend on library
                // membership, not on meta compounds.
                for(Compound entryKey : affected) {
                    updateWeight(entryKey);
                    updateFormula(entryKey);
                }
            }
        };
        MetaCompoundManager.addListener(metaListener);
    }

    private void uninstall()
    {
        // Each listener is removed from the same source it was added to in install.
        table.getItems().removeListener(tableListener);
        LibraryDatabase.getCompounds().removeListener(modelListener);
        MetaCompoundManager.removeListener(metaListener);
    }

    /**
     * Binds the given column to generate values for the given type.
     *
     * @param column The column.
     * @return Whether the column carries a column id.
     */
    @SuppressWarnings("rawtypes")
    public boolean bindColumn(TableColumn<BaseCompound, ?> column)
    {
        boolean didBind = false;
        // A column without a ColumnId in its user data is left untouched, and the method returns
        // false for it.
        ColumnId columnId = (column.getUserData() instanceof ColumnId) ? (ColumnId)column.getUserData() : null;
        if(columnId != null) {
            switch(columnId) {
                case AUTHOR:
                    didBind = true;
                    // AUTHOR shows the compound's description.
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getDescription());
                    });
                    break;
                case CCID:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getCompoundNumber()).getReadOnlyProperty();
                    });
                    break;
                case CLUSTERS:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getClusterCount()).getReadOnlyProperty();
                    });
                    break;
                case COMMENT:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getNotes());
                    });
                    break;
                // MAGNET_FREQ shows the compound's score.
                case MAGNET_FREQ:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getScore());
                    });
                    break;
                case MODIFIED:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        BaseCompound entry = param.getValue();
                        // Built-in compounds, those with a CCID, show no modification time.
                        Long timestamp = (entry.getCompoundNumber() != -1) ? null : entry.getCreationTime();
                        return new ReadOnlyObjectWrapper(timestamp);
                    });
                    break;
                case MOL_FORUMLA:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        Compound compound = param.getValue().getBaseModel();
                        // Calling entryFor here creates and fills the entry on first display, so
                        // later library and meta events only reach compounds whose cells have been
                        // rendered.
                        return (ObservableValue)entryFor(compound).getFormula();
                    });
                    break;
                case MOL_WEIGHT:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        Compound compound = param.getValue().getBaseModel();
                        // The entry's weight property is filled by updateWeight from the meta
                        // compound's getFormula value.
                        return (ObservableValue)entryFor(compound).getWeight();
                    });
                    break;
                case NAME:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getName());
                    });
                    break;
                case PULSE_SEQ:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getPulseSequence());
                    });
                    break;
                case STATUS:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        Compound compound = param.getValue().getBaseModel();
                        // The column binds the wrapper's read-only view, while this class keeps
                        // the writable side for updateStatuses.
                        return (ObservableValue)entryFor(compound).getStatuses().getReadOnlyProperty();
                    });
                    break;
                // FIT_STYLE shows the compound's method.
                case FIT_STYLE:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getMethod());
                    });
                    break;
                case UUID:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getUuid());
                    });
                    break;
                // VALID_PH shows the compound's range, which RangeTableCell can render.
                case VALID_PH:
                    didBind = true;
                    column.setCellValueFactory((param) ->
                    {
                        return new ReadOnlyObjectWrapper(param.getValue().getRange());
                    });
                    break;
                default:
                    // Any other ColumnId still returns true but leaves the column's existing cell
                    // value factory in place.
                    didBind = true;
                    break;
            }
        }
        return didBind;
    }

    /**
     * Lazily retrieves the entry for the given compound.
     *
     * @param compound The compound.
     * @return The entry.
     */
    protected CompoundEntry entryFor(Compound compound)
    {
        // Returns the existing entry when present, so repeated cell requests for one compound
        // reuse the same properties.
        CompoundEntry entry = entries.get(compound);
        if(entry == null) {
            entry = createEntry(compound);
            assert entry != null;
            // The put must come before refresh, because every update method checks trackedKeys and
            // would skip a compound not yet in the map, leaving its properties null.
            entries.put(compound, entry);
            refresh(compound);
        }
        return entry;
    }

    /**
     * Creates the entry for the given compound.
     *
     * @param compound The compound.
     * @return The entry.
     */
    protected CompoundEntry createEntry(Compound compound)
    {
        // Overridable factory hook; entryFor asserts that the result is not null and stores it as
        // is.
        return new CompoundEntry(compound);
    }

    /**
     * Retrieves the tracked compound keys.
     *
     * @return The keys.
     */
    protected Set<Compound> trackedKeys()
    {
        return entryKeys;
    }

    /**
     * Updates the status for the given compound.
     *
     * @param compound The compound.
     */
    protected void updateStatuses(Compound compound)
    {
        // Untracked compounds are ignored, so library events never create entries for compounds
        // whose cells were not rendered.
        if(trackedKeys().contains(compound)) {
            CompoundEntry entry = entryFor(compound);
            // Status reflects only whether the library currently contains the compound.
            if(LibraryDatabase.getCompounds().containsKey(compound)) {
                entry.getStatuses().set(okStatuses);
            } else {
                entry.getStatuses().set(errorStatuses);
            }
        }
    }

    /**
     * Updates the weight for the given compound.
     *
     * @param compound The compound.
     */
    protected void updateWeight(Compound compound)
    {
        if(trackedKeys().contains(compound)) {
            CompoundEntry entry = entryFor(compound);
            // A compound missing from the library falls back to MetaCompound.UNKNOWN; otherwise
            // the meta compound is looked up by the item's compound number.
            BaseCompound compoundModel = LibraryDatabase.getCompounds().containsKey(compound) ? LibraryDatabase.getCompounds().getItem(compound) : null;
            MetaCompound meta = (compoundModel != null) ? MetaCompoundManager.getById(compoundModel.getCompoundNumber()) : MetaCompound.UNKNOWN;
            entry.getWeight().set(meta.getFormula());
        }
    }

    /**
     * Updates the formula for the given compound.
     *
     * @param compound The compound.
     */
    protected void updateFormula(Compound compound)
    {
        if(trackedKeys().contains(compound)) {
            CompoundEntry entry = entryFor(compound);
            BaseCompound compoundModel = LibraryDatabase.getCompounds().containsKey(compound) ? LibraryDatabase.getCompounds().getItem(compound) : null;
            MetaCompound meta = (compoundModel != null) ? MetaCompoundManager.getById(compoundModel.getCompoundNumber()) : MetaCompound.UNKNOWN;
            // Same lookup as updateWeight, but this stores the meta compound's formula name rather
            // than its formula.
            entry.getFormula().set(meta.getFormulaName());
        }
    }

    /**
     * Re-fetch all calculated entries for the given compound.
     *
     * @param compound The compound.
     */
    protected void refresh(Compound compound)
    {
        // Each update re-checks tracking and library membership on its own, so the order of these
        // three calls does not affect the result.
        updateStatuses(compound);
        updateWeight(compound);
        updateFormula(compound);
    }

    /**
     * Re-fetch all calculated entries for all rows.
     */
    protected final void refreshAll()
    {
        // Iterates the live key view; refresh adds and removes no keys, because every tracked key
        // already has an entry.
        for(Compound compound : trackedKeys()) {
            refresh(compound);
        }
    }

    /**
     * Holds the calculated values shown for one compound: its status set, weight and formula name.
     */
    public static class CompoundEntry
    {
        /**
         * Exposed as a wrapper so the STATUS column can bind the read-only view while
         * updateStatuses sets the value.
         */
        private final ReadOnlyObjectWrapper<ImmutableSortedSet<ResultItem>> statuses;
        private final ObjectProperty<Formula> weight;
        private final ObjectProperty<String> formula;

        public CompoundEntry(Compound compound)
        {
            // The compound is only null-checked and never stored; all three properties start null
            // until the first refresh fills them.
            Preconditions.checkNotNull(compound);
            this.statuses = new ReadOnlyObjectWrapper<>(null, "statuses");
            this.weight = new SimpleObjectProperty<>(null, "weight");
            this.formula = new SimpleObjectProperty<>(null, "formula");
        }

        public ReadOnlyObjectWrapper<ImmutableSortedSet<ResultItem>> getStatuses()
        {
            return statuses;
        }

        public ObjectProperty<Formula> getWeight()
        {
            return weight;
        }

        public ObjectProperty<String> getFormula()
        {
            return formula;
        }
    }
}
