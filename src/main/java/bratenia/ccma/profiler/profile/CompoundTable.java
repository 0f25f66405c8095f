/*
 * Shows the compounds of the profiler's active compound set in a searchable table, and keeps the
 * table selection and the settings' selected compounds in step in both directions, with two flags
 * breaking the feedback loop. Rows start a drag that carries the selected compounds'
 * concentrations, transforms and modes as profile transfer data. The table accepts such data from
 * another table, or a single CNX file, and imports either with a task run on the context. Settings
 * listeners retitle the concentration columns when the unit changes and reload the rows when the
 * spectrum changes, while compound-cache events refresh or reload. Column set, cell factory,
 * sorter and context menu are each created lazily once, and dispose detaches listeners and rows
 * before the base class.
 */
package bratenia.ccma.profiler.profile;

import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.common.data.annotation.ProfileTransferData;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.csi.binding.ChemicalShiftIndicatorBinder;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.model.math.FidMerger;
import bratenia.ccma.common.ui.controls.handlers.DragDroppedHandler;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.table.SearchableTable;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.app.cells.CellFactories;
import bratenia.ccma.ui.table.compound.CompoundTableColumns;
import bratenia.ccma.ui.table.sort.TableColumnSorter;
import bratenia.ccma.ui.decorated.DecoratedTableRow;
import bratenia.ccma.profiler.CompoundsMenu;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.WaitForCacheTask;
import bratenia.ccma.batch.fitting.ImportMetaProfileCommand;
import bratenia.ccma.batch.fitting.ImportProfileTask;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.overlay.OverlaySettings.SettingKey;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.ccma.comptable.cell.CellFactory;
import bratenia.ccma.compoundtable.columns.CompoundTableBinder;
import bratenia.ccma.g.a.a.sort.ColumnSorterSetter;
import bratenia.ccma.g.ui.cell.CompoundCell;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Custom compound table with custom header.
 *
 */
public final class CompoundTable extends SearchableTable implements CompoundCacheListener {

    // Fields

    private CompoundsMenu contextMenu = null;

    /**
     * The column header data.
     */
    private CompoundTableColumns columns;

    /**
     * The drag drop handler.
     */
    private CellFactories dragDropHandler;

    /**
     * The column sorter.
     */
    private TableColumnSorter columnSorter;

    /**
     * The listener for the active compound set.
     */
    private StateListener activeSetListener;

    /**
     * The listener for changes to the selected compounds.
     */
    private StateListener selectionListener;

    /**
     * Listens for when the concentration unit changes.
     */
    private StateListener concUnitListener;

    /**
     * Listens for when the spectrum changes.
     */
    private StateListener spectrumListener;

    /**
     * Listens for when the selected indices change.
     */
    private ListChangeListener<Integer> selectedIndicesListener;

    /**
     * Listens for when the table stops updating.
     */
    private ChangeListener<Boolean> updatingListener;

    /**
     * The row instances.
     */
    private List<DecoratedTableRow> tableRows = new LinkedList<>();

    /**
     * The context.
     */
    private final ProfilerWindow profilerContext;

    /**
     * The data format for profile data
     */
    public static final DataFormat PROFILE_DATA_FORMAT = new DataFormat(
            new String[] { "application/x-java-transferableProfile" });

    // Constructor

    /**
     * Constructor. Instantiates a custom compound table and binds it to the
     * model.
     *
     * @param profilerWindow The context.
     */
    public CompoundTable(final ProfilerWindow profilerWindow) {
        // The union makes every ColumnId and every ComparisonColumn available as a column of this
        // table.
        super(profilerWindow, Sets.union(EnumSet.allOf(ColumnId.class),
                EnumSet.allOf(ComparisonColumn.class)),
                "profiler.compoundtable.columns");

        Preconditions.checkNotNull(profilerWindow);
        this.profilerContext = profilerWindow;

        // One handler is shared by all rows. A drag starts only when the settings hold at least
        // one selected compound, and it carries every selected compound, not just the row under
        // the mouse.
        MouseHandler dragDetectedHandler = event -> {
            Set<Compound> selectedCompounds = getContext().getModel()
                    .getSelectedCompounds();
            if (!selectedCompounds.isEmpty()) {
                Dragboard db = startDragAndDrop(TransferMode.COPY);
                db.setDragView(new Image(
                        "/graphics/icons/common/48x48/add.document.png"));
                ClipboardContent clipboardContent = new ClipboardContent();

                MetaProfile metaProfile = getContext().getModel()
                        .getMetaProfile();

                // The copy holds only the selected compounds, each with its concentration,
                // transforms and mode taken from the current meta-profile. The attribute is true
                // while the copy is filled and false afterward.
                MetaProfile transferedProfile = new MetaProfile();
                transferedProfile.setAttribute("transferedMetaPro", true);
                for (Compound compound : selectedCompounds) {
                    transferedProfile.setConcentration(compound,
                            metaProfile.getConcentration(compound));
                    transferedProfile
                            .putAllXforms(metaProfile.getTransforms(compound));
                    transferedProfile.setMode(compound,
                            metaProfile.getMode(compound));
                }
                transferedProfile.setAttribute("transferedMetaPro", false);

                // The transfer data pairs the marshalled profile with the spectrum's pH value and
                // the path of the open file; ProfileImportTask uses that pH when merging.
                ChemicalShiftIndicatorBinder profileBinder = new ChemicalShiftIndicatorBinder();
                ProfileTransferData data = new ProfileTransferData(
                        getContext().getModel().getSpectrum().getPh()
                                .getValue(),
                        profileBinder.marshal(transferedProfile),
                        getContext().getModel().getFile().getPath()
                                .toFile().toString());

                List<ProfileTransferData> exp = new ArrayList<>();
                exp.add(data);

                // The data goes under the custom format, which the drag-over and drop handlers
                // below test for.
                clipboardContent.put(PROFILE_DATA_FORMAT, data);
                db.setContent(clipboardContent);
                event.consume();

            }
        };

        // Rows are CompoundCell instances sharing the one drag handler and the one lazily created
        // context menu.
        setRowFactory(view -> {
            DecoratedTableRow row = new CompoundCell(getContext());
            row.setOnDragDetected(dragDetectedHandler);
            row.setContextMenu(getDefaultMenu());
            // Every row created is kept so that dispose can detach its handlers. A row the view
            // drops (refresh recreates them all) leaves the sheet, and is disposed and forgotten then.
            tableRows.add(row);
            row.parentProperty().addListener((observable, oldParent, newParent) -> {
                if (newParent == null) {
                    tableRows.remove(row);
                    row.dispose();
                }
            });
            return row;
        });
        this.setEditable(true);
        this.bindSelection();
        // bindSelection assigns these listener fields, so these calls must follow it. Called once
        // with a null source, they fill the rows from the active set and set the concentration
        // headers before any settings change.
        this.activeSetListener.stateChanged(null);
        this.concUnitListener.stateChanged(null);

    }

    // Methods

    /* (non-Javadoc)
     * @see bratenia.ccma.table.SearchableTable#dispose()
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void dispose() {
        // Listeners go first, so no settings or selection event reaches a table whose rows and
        // columns are being disposed.
        this.unbindListeners();
        if (contextMenu != null) {
            contextMenu.dispose();
        }
        // Each remembered row loses its menu and drag handler before it is disposed.
        for (DecoratedTableRow row : tableRows) {
            row.setContextMenu(null);
            row.setOnDragDetected(null);
            row.dispose();
        }
        // The null checks are needed because these members are created lazily and exist only if
        // the base table asked for them.
        if (this.columns != null) {
            this.columns.dispose();
        }
        if (this.dragDropHandler != null) {
            this.dragDropHandler.reset();
        }
        if (this.columnSorter != null) {
            this.columnSorter.clear();
        }

        super.dispose();
    }

    /**
     * Binds to the selection model and registers all essential listeners.
     */
    @SuppressWarnings("synthetic-access")
    private void bindSelection() {
        // Guard against feedback between table selection and model selection
        final AtomicBoolean updatingFromTable = new AtomicBoolean(false);
        final AtomicBoolean updatingFromModel = new AtomicBoolean(false);
        final OverlaySettings settings = this.getContext().getModel();

        this.activeSetListener = source -> this.setCompounds(settings.getActiveSetContents());
        settings.addListener(this.activeSetListener, SettingKey.ACTIVE_CSET_CONTENTS);

        // Model to table. updatingFromModel is raised so the index listener, fired by
        // clearSelection and selectIndices, does not write the selection back. Nothing is changed
        // when this notification echoes the table's own write.
        this.selectionListener = source -> {
            updatingFromModel.set(true);
            if (!updatingFromTable.get()) {
                Set<Compound> selected = settings.getSelectedCompounds();
                this.getSelectionModel().clearSelection();
                if (!selected.isEmpty()) {
                    // Example: selected compounds in rows 7, 2 and 5 give indices [7, 2, 5] and
                    // minIndex 2, so all three rows are selected and the view scrolls to row 2,
                    // the topmost.
                    int[] indices = new int[selected.size()];
                    int count = 0;
                    int minIndex = Integer.MAX_VALUE;
                    Iterator<Compound> iterator = selected.iterator();
                    while (iterator.hasNext()) {
                        indices[count] = this.indexOf(iterator.next());
                        minIndex = indices[count] < minIndex ? indices[count] : minIndex;
                        count++;
                    }
                    this.getSelectionModel().selectIndices(-1, indices);
                    this.scrollTo(minIndex);
                }
            }
            updatingFromModel.set(false);
        };
        settings.addListener(this.selectionListener, SettingKey.SELECTED_COMPOUNDS_PR);

        // Table to model. updatingFromTable is raised so the settings notification caused by the
        // write below does not re-select rows. While the table is updating, the method returns
        // with the flag still raised, so model-driven selections are ignored until updating ends.
        this.selectedIndicesListener = change -> {
            updatingFromTable.set(true);
            if (this.updatingProperty().get()) {
                return;
            }
            if (!updatingFromModel.get()) {
                // The compounds of all selected rows replace the settings' selection as a new hash
                // set.
                settings.setSelectedCompounds(Sets.newHashSet(Collections2.transform(
                        this.getSelectionModel().getSelectedItems(),
                        item -> item.getCompound())));
            }
            updatingFromTable.set(false);
        };
        this.getSelectionModel().getSelectedIndices().addListener(this.selectedIndicesListener);

        // When updating turns false, the index listener runs once with a null change. That pushes
        // the table's selection to the settings and lowers updatingFromTable again.
        this.updatingListener = (observable, oldValue, newValue) -> {
            if (!newValue) {
                this.selectedIndicesListener.onChanged(null);
            }
        };
        this.updatingProperty().addListener(this.updatingListener);

        // Both concentration headers get the symbol of the current unit. If either column is in
        // the sort order, the table is sorted again, queued on the FX thread so the sort runs
        // after this notification returns.
        this.concUnitListener = source -> {
            TableColumn column = this.getColumn(ComparisonColumn.CONCENTRATION);
            column.setText(ProfilerMessages.printf(ProfilerMessages.cmpTableConcColumnHeaderUnitText$,
                    settings.getConcUnit().getSymbol()));
            TableColumn maxColumn = this.getColumn(ComparisonColumn.MAXIMUM_CONC);
            maxColumn.setText(ProfilerMessages.printf(ProfilerMessages.cmpTableMaxConcHeaderUnitText$,
                    settings.getConcUnit().getSymbol()));
            FxThread.runLater(() -> {
                if (this.getSortOrder().contains(maxColumn) || this.getSortOrder().contains(column)) {
                    this.sort();
                }
            });
        };
        settings.addListener(this.concUnitListener, SettingKey.CONC_UNIT);

        // A new spectrum drops the maximum-concentration column from the sort order and reloads
        // the rows, which also recomputes the disabled state.
        this.spectrumListener = source -> {
            this.getSortOrder().remove(this.getColumn(ComparisonColumn.MAXIMUM_CONC));
            this.reloadItems();
        };
        settings.addListener(this.spectrumListener, ChangeKind.SPECTRUM);

        // Handles file drags with the CNX extensions. A drop imports only when exactly one CNX
        // file is among the dropped files. Example: one CNX and one text file imports the CNX,
        // while two CNX files show the info dialog instead.
        final DragDropHandler fileDropHandler = new DragDropHandler(false, FileType.CNX.getExtensions()) {
            @Override
            protected void onFilesDropped(List<Path> list) {
                if (list.stream().filter(FileType.CNX::matches).count() == 1L) {
                    list.stream().filter(FileType.CNX::matches).findFirst()
                            .ifPresent(CompoundTable.this::importPath);
                } else {
                    MessageDialog.showInfo(profilerContext.getStage(),
                            "You can only drag a single CNX file at the time to the compound table to import a profile",
                            "Profile import", true);
                }
            }
        };

        // Profile data is accepted as a copy only when the drag began outside this table, so a row
        // dragged from here cannot be dropped back onto it. Any other drag goes to the file
        // handler.
        this.setOnDragOver(event -> {
            if (event.getDragboard().hasContent(PROFILE_DATA_FORMAT)) {
                if (event.getGestureSource() != this) {
                    event.acceptTransferModes(TransferMode.COPY);
                    event.consume();
                }
            } else {
                fileDropHandler.handleDragEvent(event);
            }
        });

        // Dropped profile data is imported by a ProfileImportTask run on the context; any other
        // drop goes to the file handler.
        this.setOnDragDropped(new DragDroppedHandler() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                if (db.hasContent(PROFILE_DATA_FORMAT)) {
                    ProfileTransferData content = (ProfileTransferData) db.getContent(PROFILE_DATA_FORMAT);
                    ProfileImportTask task = new ProfileImportTask(content);
                    profilerContext.execute(task);
                    event.consume();
                } else {
                    fileDropHandler.handleDragEvent(event);
                }
            }
        });
    }

    /**
     * Unregisters all listeners.
     */
    @SuppressWarnings("synthetic-access")
    private void unbindListeners() {
        final OverlaySettings settings = this.getContext().getModel();

        // Each of the six listeners registered in bindSelection is removed; the drag handlers set
        // there stay in place.
        settings.removeListener(this.activeSetListener);
        settings.removeListener(this.selectionListener);
        this.getSelectionModel().getSelectedIndices().removeListener(this.selectedIndicesListener);
        this.updatingProperty().removeListener(this.updatingListener);
        settings.removeListener(this.concUnitListener);
        settings.removeListener(this.spectrumListener);
    }

    @Override
    protected void reloadItems() {
        super.reloadItems();

        // The disabled state of the library and database (see addListeners) is computed again,
        // and without a spectrum the table is also disabled.
        this.addListeners();
        // The table stays disabled if addListeners disabled it, and is also disabled whenever the
        // settings hold no spectrum.
        this.setDisable(this.isDisable() || this.getContext().getModel().getSpectrum() == null);
    }

    /**
     * Create and initialize the DND.
     * 
     * @return The TableRow drag-n-drop handler, newly instantiated.
     */
    @Override
    protected CellFactories getCellFactories() {
        // Created on the first call; every later call, and dispose, gets the same instance.
        if (this.dragDropHandler == null) {
            this.dragDropHandler = new CellFactory();
        }

        return this.dragDropHandler;
    }

    /**
     * Initializes all columns that are part of this table.
     * 
     * @return The columns that are part of the table.
     */
    @Override
    protected CompoundTableColumns getCompoundColumns() {
        if (this.columns == null) {
            this.columns = new CompoundTableBinder(this.getContext(), this);
        }

        return this.columns;
    }

    /**
     * Obtains the column sorter to use for the table.
     * 
     * @return The column sorter to use for the table.
     */
    @Override
    protected TableColumnSorter getColumnSorter() {
        if (this.columnSorter == null) {
            this.columnSorter = new ColumnSorterSetter();
        }

        return this.columnSorter;
    }

    /**
     * Gets the context menu of this table's rows and their cells.
     * 
     * @return The context menu of the rows and cells.
     */
    @Override
    public ContextMenu getDefaultMenu() {
        // Created once, so every row and cell shares this menu and dispose has a single menu to
        // dispose.
        if (this.contextMenu == null) {
            this.contextMenu = new CompoundsMenu(this.getContext());
        }

        return this.contextMenu;
    }

    // Accessibility methods

    /**
     * Gets the module context.
     * 
     * @return The module context.
     */
    public ProfilerWindow getContext() {
        // super.getModule is called directly because getModule is overridden below to return this
        // method's result; calling it here would recurse.
        return (ProfilerWindow) super.getModule();
    }

    // Helper methods

    private void importPath(Path path) {
        
        profilerContext.execute(new ImportProfileTask(profilerContext, path));
    }

    @Override
    public ModuleBase getModule() {
        return this.getContext();
    }

    /**
     * A compound was loaded into or dropped from the compound cache: its row shows other values
     * now.
     */
    @Override
    public void onCompoundChanged(final Compound key, final boolean loaded) {
        refresh();
    }

    /** The cache started loading compounds: rows show them as not loaded until they are. */
    @Override
    public void onLoadStarted() {
        refresh();
    }

    /** The cache finished loading: the listed compounds are taken again from the loaded ones. */
    @Override
    public void onLoadFinished() {
        // reloadItems, unlike refresh, also reruns the disabled-state update of the override
        // above.
        reloadItems();
    }

    /**
     * Imports dragged profile data off the FX thread and then hands the resulting command back to
     * the context.
     */
    private final class ProfileImportTask extends BackgroundTask {
        private ProfileTransferData profile;

        public ProfileImportTask(ProfileTransferData profile) {
            super(false, false);
            this.profile = profile;

        }

        /* (non-Javadoc)
         * @see bratenia.utils.fxthread.BackgroundTask#run()
         */
        @SuppressWarnings({ "synthetic-access", "unused" })
        @Override
        public void run() {
            super.run();

            ChemicalShiftIndicatorBinder binder = new ChemicalShiftIndicatorBinder();
            // The dragged profile is unmarshalled with the same binder type that marshalled it at
            // drag start. It is then merged into the current meta-profile with the current
            // spectrum, the dragged concentrations and the pH carried in the transfer data.
            MetaProfile transferedProfile = binder.unmarshal(this.profile.getProfileData());
            OverlaySettings settings = profilerContext.getModel();
            MetaProfile metaProfile = FidMerger.mergeFids(settings.getMetaProfile(),
                    false, false, false, false, false, settings.getSpectrum(),
                    transferedProfile, transferedProfile.getConcs(),
                    new PhValue(this.profile.getPh().doubleValue()));
            // The merged profile is applied by an ImportMetaProfileCommand, handed to the context
            // inside a WaitForCacheTask rather than run here.
            ImportMetaProfileCommand command = new ImportMetaProfileCommand(profilerContext, null, metaProfile, false);
            profilerContext
                    .execute(new WaitForCacheTask(profilerContext, command));
        }

    }
}
