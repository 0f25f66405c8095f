package bratenia.ccma.table;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.app.tables.CompoundTable;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.app.cells.CellFactories;
import bratenia.ccma.app.cells.CompoundCell;
import bratenia.ccma.ui.table.compound.CompoundTableColumns;
import bratenia.ccma.ui.table.sort.TableColumnSorter;
import bratenia.ccma.ui.decorated.DecoratedTableRow;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.event.Event;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

/**
 * An {@code AbstractTable} implements those things common to a table in the application: it sets
 * an empty placeholder region, installs a table context menu, sets the default sort columns and
 * sets a row factory that tracks the created rows for disposal.
 *
 */
public abstract class AbstractTable extends CompoundTable {
    private CompoundTableColumns filterMenuHelper;
    private CellFactories columnMenuHelper;
    private TableColumnSorter sortHelper;
    private ContextMenu defaultMenu = null;
    private ContextMenu contextMenu;
    private KeyHandler keyFilter = null;
    private StateListener userInputListener = null;
    private ConnectionListener connectionListener = null;
    private Set<DecoratedTableRow> rows = new LinkedHashSet<>();
    private Set<CompoundCell<?>> cells = new LinkedHashSet<>();

    /**
     * Creates a table populated with the items specified ready for use by the user.
     */
    public AbstractTable(ModuleBase module, Set<? extends ColumnSpec> fullset, String name) {
        // The placeholder is an empty region, so an empty table shows nothing rather than the
        // default "no content" text.
        super(module, fullset, name);
        setPlaceholder(new Region());
        // This runs before any field initializer of a subclass, but validateColumn may already
        // have created the menu during super(), so it is reused rather than replaced.
        if (contextMenu == null) {
            contextMenu = new TableContextMenu(this);
        }
        setContextMenu(contextMenu);
        // Only visible columns are kept, so with NAME hidden the sort order is just MAGNET_FREQ,
        // and with both hidden it is empty.
        getSortOrder().setAll(Collections2.filter(
                ImmutableList.of(getColumn(ColumnId.NAME), getColumn(ColumnId.MAGNET_FREQ)), column -> column.isVisible()));
        // Every row the skin creates is recorded so tearDown can dispose it; rows are
        // never removed from the set, so it grows with every row the view builds.
        setRowFactory(view -> {
            DecoratedTableRow row = new DecoratedTableRow();
            rows.add(row);
            return row;
        });
        installListeners();
    }

    @Override
    public void tearDown() {
        // Columns are cleared first, so the loop over getColumns() below then visits no columns.
        getColumns().clear();
        uninstallListeners();
        setContextMenu(null);
        for (TableColumn<BaseCompound, ?> column : getColumns()) {
            column.setContextMenu(null);
        }
        // Cells and rows come from the tracked sets, not the view, so cells and rows that left the
        // view still have their menus dropped.
        for (CompoundCell<?> cell : cells) { cell.dispose(); cell.setContextMenu(null); }
        for (DecoratedTableRow row : rows) { row.dispose(); row.setContextMenu(null); }
        // Each helper exists only if validateColumn or an accessor ran, so each is checked for
        // null.
        if (filterMenuHelper != null) {
            filterMenuHelper.dispose();
        }
        if (columnMenuHelper != null) {
            columnMenuHelper.reset();
        }
        if (sortHelper != null) { sortHelper.clear(); }
        super.tearDown();
    }

    private void installListeners() {
        // Re-fires shortcut+a on the scene when the table itself is the target.
        keyFilter = event -> {
            if (event.getTarget() == this) {
                if (KeyCombination.valueOf("shortcut+a").match(event)) {
                    event.consume();
                    KeyEvent copy = event.copyFor(this, getScene());
                    Event.fireEvent(getScene(), copy);
                }
            }
        };
        addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);

        userInputListener = state -> {
            if (Cause.USER_INPUT.equals(state)) {
                addListeners();
            }
        };
        // Deferred to the FX thread so the library state listener is added and the disabled state
        // first computed after construction finishes.
        FxThread.runLater(() -> {
            getLibrary().getState().addListener(userInputListener, Cause.USER_INPUT);
            addListeners();
        });

        // Any connection change recomputes the disabled state whatever the connected flag is.
        connectionListener = new ConnectionListener() {
            @Override
            public void onEnabledChanged(boolean connected) { addListeners(); }
        };

        LibraryDatabase.getInstance().addListener(connectionListener);
    }

    /**
     * These removals must match the additions in installListeners, or the table stays reachable
     * from the library state and the database singleton.
     */
    private void uninstallListeners() {
        removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        getLibrary().getState().removeListener(userInputListener);
        LibraryDatabase.getInstance().removeListener(connectionListener);
    }

    /**
     * Disables the table while the library state is not enabled or the database is busy.
     */
    protected void addListeners() {
        // Disabled if either condition holds: a disabled library state or a busy database.
        setDisable(!getLibrary().getState().isEnabled() || LibraryDatabase.getInstance().isBusy());
    }

    // Gives the cell the default context menu and keeps track of it for disposal.
    public void addCell(CompoundCell<?> cell) {
        Preconditions.checkNotNull(cell);
        ContextMenu menu = getDefaultMenu();
        // Only set when different, so repeated registration of the same cell does not reset its
        // menu.
        if (cell.getContextMenu() != menu) {
            cell.setContextMenu(menu);
        }
        // The set keeps each cell once, in insertion order, until disposal, or until the view drops
        // the cell's row (refresh recreates them all) and the cell goes with it. The view still
        // empties the dropped row's cells after that, so the cell is disposed afterwards.
        cells.add(cell);
        cell.getTableRow().parentProperty().addListener((observable, oldParent, newParent) -> {
            if (newParent == null) {
                cells.remove(cell);
                FxThread.runLater(cell::dispose);
            }
        });
    }

    @Override
    protected void validateColumn(TableColumn<BaseCompound, ?> column) {
        // Order matters: cell factories, then width binding, then the sort comparator, then the
        // shared context menu.
        getCellFactories().applyTo(column);

        getCompoundColumns().bindColumn(column);

        getColumnSorter().applySortComparator(column);

        // Can run from within the superclass constructor, before the constructor's own check, so
        // the menu is created lazily here too.
        if (contextMenu == null) {
            contextMenu = new TableContextMenu(this);
        }
        column.setContextMenu(contextMenu);
    }

    protected CellFactories getCellFactories() {
        if (columnMenuHelper == null) {
            columnMenuHelper = new CellFactories();
        }

        return columnMenuHelper;
    }

    protected CompoundTableColumns getCompoundColumns() {
        if (filterMenuHelper == null) {
            filterMenuHelper = new CompoundTableColumns(this);
        }

        return filterMenuHelper;
    }

    protected TableColumnSorter getColumnSorter() {
        if (sortHelper == null) {
            sortHelper = new TableColumnSorter();
        }

        return sortHelper;
    }

    /**
     * Returns the default context menu for cells, creating it on first use.
     *
     * @return the default context menu
     */
    public ContextMenu getDefaultMenu() {
        if (defaultMenu == null) {
            defaultMenu = new ContextMenuBase();
        }
        return defaultMenu;
    }

    /** @return the module that shows this table; the same as {@link #getLibrary()} */
    public ModuleBase getWindow() {
        return getLibrary();
    }

    /** @return the module that shows this table; the same as {@link #getLibrary()} */
    public ModuleBase getModule() {
        return getLibrary();
    }

    /**
     * Releases the listeners, menus, cells and rows of the table; the same as
     * {@link #tearDown()}.
     */
    public void dispose() {
        tearDown();
    }

    /** @return the keys of all the compounds in the table; see {@link #getItemKeys()} */
    public Set<Compound> getCompounds() {
        return getItemKeys();
    }

    /** @return the keys of the compounds listed, those that the filter matches */
    public Set<Compound> getListedCompounds() {
        return getMatchedKeys();
    }

    /** @return the keys of the compounds shown, those that the filter matches */
    public Set<Compound> getVisibleKeys() {
        return getMatchedKeys();
    }

    /** @return the keys of the compounds in the table that the filter hides, in table order */
    public Set<Compound> getRemainingKeys() {
        final Set<Compound> remaining = new LinkedHashSet<>(getItemKeys());
        remaining.removeAll(getMatchedKeys());
        return remaining;
    }

} // End class
