package bratenia.ccma.d.compoundset;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.common.ui.compoundset.BaseCompoundSetCell;
import bratenia.ccma.common.ui.controls.handlers.DropHandler;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.actions.compounds.sets.AddCompoundsCommand;
import bratenia.ccma.libman.actions.compounds.sets.NewCompoundSetCommand;
import bratenia.ccma.libman.commands.library.compoundset.RenameCompoundSetCommand;
import bratenia.ccma.libman.ui.CompoundTableView;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * This class implements a cell in the CompoundSet panel. It supports renaming the set in the cell and dropping
 * compounds onto it.
 *
 */
final class CompoundSetListCell
    extends BaseCompoundSetCell {
    /**
     * The pseudo-class for cells that accept a drag and drop of compound lines.
     */
    private static final PseudoClass DRAG_OVER_PSEUDO_CLASS =
            PseudoClass.getPseudoClass("dragover");

    /**
     * The editor accepts a null first argument; its value is set from the item text when each edit
     * starts.
     */
    private final StringField nameEditor = new StringField(null, true); // The editor used during rename operations
    private final HBox editorBox = new HBox();
    private final LibmanModule compoundSetContext;
    /**
     * Zero while editing, so the next press is never treated as a quick second press.
     */
    private long lastClickTime = 0; // time of the last mouse press, 0 while editing
    private boolean startEditOnClick = false; // whether the last press may start an edit

    /**
     * Creates a new compound set list cell.
     *
     * @throws NullPointerException if compoundSetContext is null
     */
    public CompoundSetListCell (final LibmanModule compoundSetContext) {
        super();
        Preconditions.checkNotNull(compoundSetContext);
        this.compoundSetContext = compoundSetContext;

        HBox.setHgrow(nameEditor, Priority.SOMETIMES);
        editorBox.spacingProperty().bind(graphicTextGapProperty());
        // if it's possible, align
        // if not leave default...
        if ((UiScale.scale(1.0) % 2) != 0) {
            editorBox.setAlignment(Pos.CENTER_LEFT);
        }

        nameEditor.setMaxWidth(Double.MAX_VALUE);
        nameEditor.setOnAction(evt -> {
            CompoundSet item = getItem();
            CompoundSet newVal = null;
            String tempVal = nameEditor.getValue();

            if (item instanceof SmartCompoundSet) {
                newVal = new SmartCompoundSet((SmartCompoundSet) item,
                        nameEditor.getValue());
            }
            else if (item instanceof ListCompoundSet) {
                newVal = new ListCompoundSet((ListCompoundSet) item, tempVal);
            }
            else {
                // Only smart and list sets can be rebuilt with a new name; any other kind fails
                // here.
                throw new IllegalStateException("Tried to rename a set this model does not know how to construct.");
            }

            // rename
            if (!newVal.equals(item)) {
                RenameCompoundSetCommand command =
                        new RenameCompoundSetCommand(this.compoundSetContext, newVal);
                // The edit is committed in the cell before the command runs, so the new name shows
                // at once.
                commitEdit(newVal);
                compoundSetContext.runTask(command);
            }
        });

        // these listeners end the edit on focus loss and on a click in the editor box
        nameEditor.focusedProperty().addListener((InvalidationListener) evt -> {
            if (!nameEditor.isFocused()) {
                // run later on the FX thread
                FxThread.runLater(() -> {
                    attachListener();
                });
            }
        });

        editorBox.setOnMousePressed(event -> {
            attachListener();
        });

        // remember the last press so that a press on a selected cell can start an edit
        addEventFilter(MouseEvent.MOUSE_PRESSED, evt -> {
            long now = System.currentTimeMillis();
            // Example: a press 500 ms after the last one on a selected cell allows an edit; 700 ms
            // or more does not.
            startEditOnClick = !isEditing() && this.isSelected()
                    && (now - lastClickTime) < 700L;
            lastClickTime = isEditing() ? 0 : now;

            int editIndex = this.getListView().getEditingIndex();
            // While another row is being edited, the press is swallowed and focus goes back to the
            // list, which ends that edit.
            if ((editIndex >= 0) && (editIndex != this.getIndex())) {
                // Prevent clicking on another row while editing this one
                evt.consume();
                getListView().requestFocus();
            }
        });
        stopAnimation();
    }

    @Override
    protected void reset () {
        // clear out drag support
        setOnDragOver(null);
        setOnDragDropped(null);
        setOnDragEntered(null);
        setOnDragExited(null);

        super.reset();
    }

    @Override
    protected void updateCell (CompoundSet item, boolean empty) {
        // An unchanged item skips the update, so an edit in progress is not wiped by a refresh
        // with the same set.
        if (ObjectUtils.areEqual(item, getItem())) {
            return;
        }

        super.updateCell(item, empty);
        // Only negated sets are editable, which matches the rename item being offered only for
        // them.
        setEditable(item != null && item.isNegated());
    }

    @Override
    public void startEdit () {
        // An edit that follows a press within 350 ms is only allowed when that press was flagged
        // as a start-edit press; otherwise quick double clicks do not open the editor.
        boolean nameClicked = (System.currentTimeMillis() - lastClickTime)
                < 350.0;

        boolean canEdit = isEditable() && getListView().isEditable();
        if (canEdit && (!nameClicked || startEditOnClick)) {
            super.startEdit();

            nameEditor.setValue(itemText());
            setText(null);

            if (imageView != null) {
                editorBox.getChildren().setAll(imageView, nameEditor);
                setGraphic(editorBox);
            }
            else {
                setGraphic(nameEditor);
            }

            nameEditor.requestFocus();
            nameEditor.selectAll();
        }
        else {
            // A refused edit clears the list's editing index, so no row stays marked as editing.
            getListView().edit(-1);
        }
    }

    @Override
    public void cancelEdit () {
        super.cancelEdit();
        setText(itemText());
        // The image view goes back to being the lone graphic, so it must be taken out of the
        // editor box first.
        editorBox.getChildren().remove(imageView);
        setGraphic(imageView);
    }

    /**
     * Commits the value of the name editor while editing, and cancels the edit if the commit did not end it.
     */
    private void attachListener () {
        if (isEditing()) {
            nameEditor.commit();
            // A commit that the action handler ignored, because the name was unchanged, still
            // leaves the cell editing.
            if (isEditing()) {
                // the commit did not end the edit
                cancelEdit();
            }
        }
    }

    /**
     * Returns true if this cell should accept a drag of compound lines.
     *
     * @param drag the drag event being evaluated
     *
     * @throws NullPointerException if drag is null
     */
    @SuppressWarnings ("rawtypes")
    private boolean canAcceptDrag (final DragEvent drag) {
        boolean accept;
        // Only empty cells and list sets take drops; smart sets and ALL are rejected, as is the
        // selected cell.
        accept = (getItem() == null || isEmpty() || getItem() instanceof ListCompoundSet);
        accept = accept && !this.isSelected();

        Dragboard board = drag.getDragboard();
        accept = accept && board.hasContent(CompoundTableView.compoundDataFormat);
        return accept;
    }

    /**
     * Installs drag and drop of compounds onto this cell, unless the application is unlicensed.
     */

    private void stopAnimation () {

        if (Activation.getInstance().isUnlicensed()) {
            return;
        }

        setOnDragOver(drag -> {
            if (canAcceptDrag(drag)) {
                drag.acceptTransferModes(TransferMode.COPY);
                drag.consume();
            }
        });
        setOnDragDropped(new DropHandler() {
            @SuppressWarnings ("unchecked")
            @Override
            public void onDragDropped (final DragEvent drop) {
                Dragboard board = drop.getDragboard();
                if (board.hasContent(CompoundTableView.compoundDataFormat)) {
                    // this is a drag of compounds in the compound table
                    Set<Compound> compounds =
                            (Set<Compound>) board.getContent(CompoundTableView.compoundDataFormat);

                    BackgroundTask command = null;

                    // A drop on an empty cell makes a new set, and a drop on a list set adds to
                    // it; any other target starts nothing but still consumes the drop.
                    if ((getItem() == null) || isEmpty()) {
                        // the drop creates a new compound set
                        command = NewCompoundSetCommand.create(compoundSetContext, compounds);
                    }
                    else if (getItem() instanceof ListCompoundSet) {
                        // the drop is adding to existing compound set
                        ListCompoundSet list = (ListCompoundSet) getItem();
                        command = AddCompoundsCommand.create(compoundSetContext, list, compounds);
                    }

                    if (command != null) {
                        compoundSetContext.runTask(command);
                    }

                    CompoundSetListCell.this.pseudoClassStateChanged(DRAG_OVER_PSEUDO_CLASS, false);
                    drop.consume();
                }
            }
        });

        setOnDragEntered(drag -> {
            // The highlight is only shown for a real set, not for an empty row, even though an
            // empty row accepts the drop.
            pseudoClassStateChanged(DRAG_OVER_PSEUDO_CLASS, canAcceptDrag(drag) && getItem() != null);
        });
        setOnDragExited(drag -> {
            pseudoClassStateChanged(DRAG_OVER_PSEUDO_CLASS, false);
        });

    }

    @Override
    protected void updateItem (final CompoundSet item, final boolean empty) {
        updateCell(item, empty);
    }
}
