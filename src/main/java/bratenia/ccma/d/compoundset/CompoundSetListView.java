/*
 * Shows the compound sets as a selectable list, with the ALL set always present, and keeps the
 * list selection in step with the module's CompoundSelectionState in both directions. Two
 * listeners form the sync: list selection changes are pushed into the model, and model
 * ACTIVE_COMPOUNDSET changes are pulled back into the list. An AtomicBoolean shared by the two
 * listeners stops each one from echoing the other. Every listener and handler installed by
 * registerListeners is kept in a field so that unregisterListeners, called from tearDown, can
 * remove those same instances. For licensed users, compounds dropped on the list area create a new
 * set and dropped CNX files are loaded.
 */
package bratenia.ccma.d.compoundset;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.compoundset.CompoundSetList;
import bratenia.ccma.common.ui.controls.handlers.DropHandler;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.libman.LibManMenu;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.actions.compounds.sets.LoadCompoundFilesCommand;
import bratenia.ccma.libman.actions.compounds.sets.NewCompoundSetCommand;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.libman2.CompoundSelectionState.Change;
import bratenia.ccma.libman.ui.CompoundTableView;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.InvalidationListener;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;

/**
 * CompoundSetListView defines the panel containing the list of selectable Compound Sets on the compound table.
 * 
 */
public final class CompoundSetListView
        extends CompoundSetList {
    private final LibmanModule module;

    /**
     * Set only for the duration of super.refreshItems so the selection listener skips the
     * selection churn that a refresh causes.
     */
    private boolean ignoreSelectionChange = false;
    /**
     * These four fields hold the exact instances that were registered, because removal needs the
     * same objects.
     */
    private InvalidationListener selectionListener;
    private StateListener activeSetListener;
    private KeyHandler keyHandler;
    private ConnectionListener compoundSetListener;

    /**
     * Creates a new list view owned by the given context.
     * 
     * @throws NullPointerException if context is null
     */
    public CompoundSetListView (final LibmanModule context) {
        super();
        Preconditions.checkNotNull(context);
        module = context;

        // The list must be editable for CompoundSetListCell to start a rename.
        this.setEditable(true);
        // add the ALL set to the view
        getExtraItems().add(CompoundSet.ALL);

        // One context menu instance is shared by every cell and by the wrapper's own right-click
        // handler.
        final CompoundSetContextMenu contextMenu = new CompoundSetContextMenu(module);
        this.setCellFactory(listView -> {
            CompoundSetListCell cell = new CompoundSetListCell(module);
            cell.setContextMenu(contextMenu);
            return cell;
        });
        this.getWrapper().setOnContextMenuRequested(evt -> {
            contextMenu.show(this, evt.getScreenX(), evt.getScreenY());
        });

        // The listeners must be registered before selecting ALL, so that this first selection also
        // runs the selection listener and sets the model's active set to ALL.
        registerListeners();

        this.getSelectionModel().select(CompoundSet.ALL);
        getStyleClass().add("libman-compoundset-list");
        setStyle("-fx-selection-bar-non-focused: -fx-accent;");
    }

    @Override
    public void tearDown () {
        // Drops every listener and the drag and context-menu handlers that this view installed.
        unregisterListeners();
        this.getWrapper().setOnContextMenuRequested(null);
        super.tearDown();
    }

    @Override
    protected void refreshItems () {
        // selection changes made while refreshing are not passed on
        CompoundSet selField = this.getSelectionModel().getSelectedItem();

        ignoreSelectionChange = true;
        super.refreshItems();
        ignoreSelectionChange = false;

        // The old selection is looked up again by UUID among the refreshed items, so the selection
        // refers to the instance now held by the list. If no set matches, the result is null.
        if (selField != null) {
            selField = getSetById(selField.getUuid());
        }

        // if no match, select the ALL set
        boolean scrollTo = selField == null;
        if (selField == null) {
            selField = CompoundSet.ALL;
        }

        // The flag is already cleared, so this select runs the selection listener normally and
        // updates the model.
        this.getSelectionModel().select(selField);
        // Scrolling happens only when the view falls back to ALL, because the previous set is
        // gone.
        if (scrollTo) {
            scrollTo(selField);
        }
    }

    private void registerListeners () {
        // set up the selection listener; the pending flag keeps it from reacting to its own change
        final CompoundSelectionState aSel = module.getModel();
        final AtomicBoolean pending = new AtomicBoolean(false);

        selectionListener = evt -> {
            if (!ignoreSelectionChange) {
                CompoundSet selField = this.getSelectionModel().getSelectedItem();
                boolean forcedSelection = false;
                // If the selection was cleared, ALL is sent to the model and then selected again,
                // so the list is never left with nothing selected.
                if (selField == null) {
                    forcedSelection = true;
                    selField = CompoundSet.ALL;
                }

                // While pending is true, activeSetListener ignores the ACTIVE_COMPOUNDSET event
                // that this model update may fire. Without it the list would reselect and scroll
                // in reaction to its own change.
                pending.set(true);
                aSel.setCompoundSetType(selField);    // This may fire an event somewhere else
                pending.set(false);
                if (forcedSelection) {
                    this.getSelectionModel().select(selField);
                }
            }
        };
        this.getSelectionModel().selectedItemProperty().addListener(selectionListener);
        activeSetListener = type -> {
            // This only reacts to active-set changes that come from elsewhere. The model's active
            // set is selected and scrolled into view.
            if (type.equals(Change.ACTIVE_COMPOUNDSET) && !pending.get()) {
                CompoundSet activeSet = aSel.getCompoundSetType();
                this.getSelectionModel().select(activeSet);
                scrollTo(activeSet);
            }
        };
        aSel.addListener(activeSetListener, Change.ACTIVE_COMPOUNDSET);

        // DELETE removes the selected set
        keyHandler = keyEvent -> {
            // The DELETE key fires the same delete action as the menu's remove item.
            if (keyEvent.getCode() == KeyCode.DELETE) {
                LibManMenu actions = module.getLibManMenu();
                actions.deleteCompoundSetAction.fire();
                keyEvent.consume();
            }
        };
        this.addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);

        // Make sure we're listening for changes to our set of compounds
        compoundSetListener = new ConnectionListener() {
            // This flag is separate from the outer AtomicBoolean. It records that a compound
            // changed during a batch.
            private boolean pending = false;

            @Override
            public void onCompoundAdded (BaseCompound compound, String petUuid, boolean inBatch) {
                // outside a batch the ALL set is updated at once, inside a batch when it ends
                if (!inBatch) {
                    // Outside a batch, each add or removal immediately puts the ALL set's UUID
                    // into getSelectedIds.
                    getSelectedIds().add(CompoundSet.ALL.getUuid());
                }
                else {
                    pending = true;
                }
            }

            @Override
            public void onCompoundRemoved (BaseCompound compound, String petUuid, boolean inBatch) {
                if (!inBatch) {
                    getSelectedIds().add(CompoundSet.ALL.getUuid());
                }
                else {
                    pending = true;
                }
            }

            @Override
            public void onBatchEnd (boolean inBatch) {
                // The update is flushed only when the callback reports inBatch as false and a
                // change is pending. For example, three adds inside a batch set pending once, and
                // the batch end then adds the ALL UUID a single time.
                if (!inBatch && pending) {
                    pending = false;
                    getSelectedIds().add(CompoundSet.ALL.getUuid());
                }
            }
        };
        // This is a listener on the shared compound collection, so unregisterListeners must remove
        // it or it stays attached after teardown.
        LibraryDatabase.getCompounds().addListener(compoundSetListener);

        // drag and drop is not available to unlicensed users
        if (!Activation.getInstance().isUnlicensed()) {
            DragDropHandler dragHandler = new DragDropHandler(false, FileType.CNX.getExtension()) {
                @Override
                protected void onFilesDropped (final List<Path> files) {
                    // Dropped files are handed to a background load command as an array.
                    module.runTask(new LoadCompoundFilesCommand(module, files.toArray(new Path[0])));
                }
            };
            // Compound drags from the compound table are accepted as a copy. Every other drag is
            // passed to dragHandler, which deals with CNX file drops.
            this.getWrapper().setOnDragOver(drag -> {
                Dragboard board = drag.getDragboard();
                if (board.hasContent(CompoundTableView.compoundDataFormat)) {
                    drag.acceptTransferModes(TransferMode.COPY);
                    drag.consume();
                }
                else {
                    dragHandler.handleDragEvent(drag);
                }
            });

            this.getWrapper().setOnDragDropped(new DropHandler() {
                @Override
                public void onDragDropped (final DragEvent drop) {
                    Dragboard board = drop.getDragboard();
                    if (board.hasContent(CompoundTableView.compoundDataFormat)) {
                        @SuppressWarnings ("unchecked")
                        Set<Compound> compounds = (Set<Compound>) board.getContent(
                                CompoundTableView.compoundDataFormat);
                        // A compound drop that reaches the wrapper creates a new set from the
                        // dropped compounds. Drops on a list cell that accepts them are consumed
                        // by that cell's own handler.
                        NewCompoundSetCommand command = NewCompoundSetCommand.create(module, compounds);
                        // compounds dropped on the list area outside a cell make a new Compound Set
                        module.runTask(command);
                        drop.consume();
                    }
                    else {
                        // otherwise the drop may carry files to import
                        dragHandler.handleDragEvent(drop);
                    }
                }
            });
        }
    }

    /**
     * This undoes registerListeners step by step using the stored instances. Clearing the
     * wrapper's drag handlers is harmless when none were installed for unlicensed users.
     */
    private void unregisterListeners () {
        // remove listeners
        this.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        module.getModel().removeListener(activeSetListener);
        this.removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
        LibraryDatabase.getCompounds().removeListener(compoundSetListener);
        this.getWrapper().setOnDragOver(null);
        this.getWrapper().setOnDragDropped(null);
    }
}
