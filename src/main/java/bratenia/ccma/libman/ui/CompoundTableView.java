package bratenia.ccma.libman.ui;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.table.SearchableTable;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.ui.decorated.DecoratedTableRow;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.app.library.compound.AddCompoundsTask;
import bratenia.ccma.libman2.CompoundSelectionState;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * <code>CompoundTableView</code> is the table view for the active compound set. The table data are linked to a specific
 * compound set, and should always reflect the contents of that compound set.
 */
public final class CompoundTableView extends SearchableTable {

    /**
     * Drag data is stored under this format; drop targets must read the same format to get the
     * compound keys.
     */
    public static final DataFormat compoundDataFormat = new DataFormat("application/x-java-compoundkey-set");

    private CompoundContextMenu compoundContextMenu = null;
    private StateListener activeListener, selectionListener;
    private ListChangeListener<Integer> selectionChangeListener;
    private MouseHandler clickHandler;
    private ChangeListener<Boolean> activationListener;
    private Set<DecoratedTableRow> rows = new LinkedHashSet<>();

    /**
     * Constructs a new CompoundTableView for the given module.
     * 
     * @param model the module to which this component is associated.
     */
    public CompoundTableView(LibmanModule model) {
        super(model, EnumSet.allOf(ColumnId.class), "libman.compoundtable.columns");

        bindListeners();

        // Drag support for the selected compounds
        MouseHandler onDragDetected = (MouseEvent event) -> {
            Set<Compound> keys = model.getModel().getSelectedCompounds();
            if (!keys.isEmpty()) {
                // Drags only offer COPY; the source selection is never moved.
                Dragboard db = startDragAndDrop(TransferMode.COPY);
                db.setDragView(new Image("/graphics/icons/common/48x48/add.document.png"));

                // Store the selected compound keys to the clipboard
                ClipboardContent content = new ClipboardContent();
                // The clipboard holds the selected keys, not table rows.
                content.put(compoundDataFormat, keys);
                db.setContent(content);
                event.consume();
            }
        };
        setRowFactory((TableView<BaseCompound> tableView) -> {
            DecoratedTableRow row = new DecoratedTableRow();
            // Unlicensed installs get no drag support on rows.
            if (!Activation.getInstance().isUnlicensed()) {
                row.setOnDragDetected(onDragDetected);
            }
            row.setContextMenu(getDefaultMenu());
            // Every created row is kept so dispose() can strip its handlers; the set grows with
            // each row the factory makes.
            rows.add(row);
            return row;
        });

        setFilterKey(model.getModel().getCompoundSetType());

    }

    @Override
    public void tearDown() {
        unbindListeners();
        if (compoundContextMenu != null) {
            compoundContextMenu.dispose();
        }
        for (DecoratedTableRow row : rows) {
            row.setOnDragDetected(null);
            row.setContextMenu(null);
            row.dispose();
        }

        super.tearDown();
    }

    private void bindListeners() {
        // flag used to control updates of state information
        AtomicBoolean isUpdatingSelection = new AtomicBoolean(false);

        // listen on global compound selection and update UI state
        final CompoundSelectionState selectionModel = getModel().getModel();
        activeListener = (observable) -> setFilterKey(selectionModel.getCompoundSetType());
        selectionModel.addListener(activeListener, CompoundSelectionState.Change.ACTIVE_COMPOUNDSET);

        // listen on model state and update UI state
        selectionListener = (observable) -> {
            // don't propagate updates when currently setting state
            if (!isUpdatingSelection.get()) {
                // retrieve current set of selected items and update UI
                Set<Compound> selected = selectionModel.getSelectedCompounds();
                this.getSelectionModel().clearSelection();
                if (!selected.isEmpty()) {
                    int[] selects = new int[selected.size()];
                    int index = 0;
                    // The view scrolls to the smallest selected index; for example, selected rows
                    // 7, 2 and 5 scroll to row 2.
                    int scrollTo = Integer.MAX_VALUE;
                    for (Compound key : selected) {
                        selects[index] = indexOf(key);
                        scrollTo = selects[index] < scrollTo ? selects[index] : scrollTo;
                        index++;
                    }
                    getSelectionModel().selectIndices(-1, selects);
                    this.scrollTo(scrollTo);
                }
            }
        };
        selectionModel.addListener(selectionListener, CompoundSelectionState.Change.SELECTED_COMPOUNDS_LM);

        // listen to changes in the current UI state and propagate that to the model
        selectionChangeListener = (change) -> {
            // ignore changes while the table is updating
            if (updatingProperty().get()) {
                return;
            }

            // update state
            isUpdatingSelection.set(true);
            // The flag is set and cleared around the model update, so selectionListener does not
            // reapply the same selection.
            selectionModel
                    .setSelectedCompounds(Sets.newHashSet(Collections2.transform(getSelectionModel().getSelectedItems(),
                            BaseCompound::getBaseModel)));
            isUpdatingSelection.set(false);
        };
        getSelectionModel().getSelectedIndices().addListener(selectionChangeListener);

        // listen to the updating state of the component
        activationListener = (observable, oldValue, newValue) -> {
            if (!newValue) {
                // When updating finishes, the selection is pushed to the model once; the listener
                // ignores its change argument, so null is passed.
                selectionChangeListener.onChanged(null);
            }
        };
        updatingProperty().addListener(activationListener);

        // drag 'n drop support on PACK or XCPD files
        DragDropHandler handler = new DragDropHandler(true, FileType.XCPD.getExtension(), FileType.PACK.getExtension()) {

            @Override
            protected void onFilesDropped(List<Path> paths) {
                AddCompoundsTask addCompoundsTask = new AddCompoundsTask(getModel(), paths.toArray(new Path[] {}));
                getModel().runTask(addCompoundsTask);
            }
        };

        if (!Activation.getInstance().isUnlicensed()) {
            setOnDragOver(handler);
            setOnDragDropped(handler);
        }

        // handle single item inspection
        clickHandler = (MouseEvent event) -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                Action action = getModel().getLibManMenu().sendToCompoundBuilderAction;
                // A double-click does nothing while the inspect action is disabled.
                if (!action.isDisabled() && event.getClickCount() == 2) {
                    // Verify that the click was on a row (not the title or empty space)
                    Node node = (Node) event.getTarget();
                    // Walk up from the click target, so double-clicks on headers or empty space
                    // never fire inspection.
                    while (node != null) {
                        if (node instanceof DecoratedTableRow) {
                            action.fire();
                            event.consume();
                            break;
                        }
                        node = node.getParent();
                    }
                }
            }
        };
        addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    private void unbindListeners() {
        // unbind UI listeners
        LibmanModule model = getModel();
        model.getModel().removeListener(activeListener);
        model.getModel().removeListener(selectionListener);
        getSelectionModel().getSelectedIndices().removeListener(selectionChangeListener);
        updatingProperty().removeListener(activationListener);

        // remove event handlers
        setOnDragOver(null);
        setOnDragDone(null);

        removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    @Override
    public ContextMenu getDefaultMenu() {
        // A single context menu is created lazily and shared by every row.
        if (compoundContextMenu == null) {
            compoundContextMenu = new CompoundContextMenu(getModel());
        }
        return compoundContextMenu;
    }

    /**
     * Returns the libman module of this table.
     * 
     * @return The LibmanModule for this table
     */
    public LibmanModule getModel() {
        return (LibmanModule) super.getLibrary();
    }

    @Override
    public ModuleBase getLibrary() {
        return getModel();
    }

}
