package bratenia.ccma.dualist;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.css.PseudoClass;
import javafx.geometry.Point2D;
import javafx.scene.control.ListCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * Does drag/drop for an individual cell.
 *
 * @param <T> cell type for this drag domain
 */
public abstract class DragDropCellHandler<T> {

    /**
     * Only one of these classes should be on a cell at a time; each update removes all three
     * before adding one.
     */
    private static final Set<String> dropStyleClasses = Sets.newHashSet("drop-before-first",
            "drop-before", "drop-after");
    /**
     * The cell showing the last list item; when the pointer is over an empty cell below the list,
     * the after-drop marker is shown on it.
     */
    private ListCell<T> dropTargetCell = null;
    protected final DataFormat dataFormat;

    /**
     * @param dataFormat dataformat that will be transferred
     * @throws NullPointerException if any param is null
     */
    protected DragDropCellHandler(DataFormat dataFormat) {
        Preconditions.checkNotNull(dataFormat);
        this.dataFormat = dataFormat;
    }

    /**
     * Installs handlers on the cell.
     * <p/>
     * Does only very simple drag/drop cell highlights
     * <p/>
     * Does not actually change any list data
     *
     * @param cell cell to install the handlers on
     */
    public void installHandlers(final ListCell<T> cell) {
        Preconditions.checkNotNull(cell);
// Set class to show position of potential drop
        cell.addEventHandler(DragEvent.DRAG_OVER, e -> {
            if (canAcceptDrop(cell, e)) {
                // Only MOVE transfers are offered, and the event is consumed so parent nodes do
                // not treat it again.
                e.acceptTransferModes(TransferMode.MOVE);
                e.consume();
                if (isDropEnabled(cell)) {
                    // The upper half marks before the item and the lower half after it; index 0
                    // gets its own class so the first row can be styled apart.
                    if (!cell.isEmpty() && isInUpperHalf(cell, e)) {
                        cell.getStyleClass().removeAll(dropStyleClasses);
                        cell.getStyleClass().add(cell.getIndex() == 0 ? "drop-before-first" : "drop-before");
                    } else if (!cell.isEmpty()) {
                        cell.getStyleClass().removeAll(dropStyleClasses);
                        cell.getStyleClass().add("drop-after");
                    } else if (dropTargetCell != null) {
                        // Cells are reused, so the remembered last cell may now be empty and must
                        // be released.
                        if (dropTargetCell.getItem() == null) {
                            // The last cell no longer holds an item, so stop using it as drop target
                            dropTargetCell.getStyleClass().removeAll(dropStyleClasses);
                            dropTargetCell = null;
                        } else {
                            dropTargetCell.getStyleClass().removeAll(dropStyleClasses);
                            dropTargetCell.getStyleClass().add("drop-after");
                        }
                    }
                }
                // Makes the list look focused while something is dragged over it; DRAG_EXITED
                // undoes this unless the list really has focus.
                cell.getListView().pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), true);
            }
        });

// When dropping onto a cell, delegate to handler
        cell.addEventHandler(DragEvent.DRAG_DROPPED, e -> {
            // Checks the format directly rather than calling canAcceptDrop, so subclass
            // restrictions on acceptance do not apply to drops.
            if (e.getDragboard().hasContent(dataFormat)) {
                handleDrop(cell, e);
            }
        });

// Reset cell style
        cell.addEventHandler(DragEvent.DRAG_EXITED, e -> {
            if (isDropEnabled(cell)) {
                cell.getStyleClass().removeAll(dropStyleClasses);
                if (cell.isEmpty() && dropTargetCell != null) {
                    dropTargetCell.getStyleClass().removeAll(dropStyleClasses);
                }
            }
            if (!cell.getListView().isFocused()) {
                // Remove the focus highlight from the list view when it isn't focused
                cell.getListView().pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), false);
            }
        });
// Remember the cell of the last list item as target for drops below the items
        cell.itemProperty().addListener((observable, oldValue, newValue) -> {
            if (cell.getListView() != null && isDropEnabled(cell)) {
                // Cells are reused as they scroll, so the last-item cell is updated whenever a
                // cell takes the final index.
                if (cell.getIndex() == cell.getListView().getItems().size() - 1 && dropTargetCell != cell) {
                    if (dropTargetCell != null)
                        dropTargetCell.getStyleClass().removeAll(dropStyleClasses);
                    dropTargetCell = cell;
                }
            }
        });
    }

    protected final boolean isInUpperHalf(ListCell<T> cell, DragEvent e) {
        // Converts scene coordinates into the cell's own space before comparing against half the
        // cell height.
        Point2D p = cell.sceneToLocal(e.getSceneX(), e.getSceneY());
        return p.getY() < cell.getHeight() / 2;
    }

    /**
     * Whether drop event is valid for this cell
     *
     * @param cell
     * @return If they can accept a drop transfer.
     */
    protected abstract boolean isDropEnabled(ListCell<T> cell);

    /**
     * Update this drop transfer domain model data to reflect the result of a drop.
     * <p/>
     * Should only be called by default implementation of handling of DRAG_DROPPED
     *
     * @param cell listcell that accepted the drop
     * @param e    drop event
     */
    protected abstract void handleDrop(ListCell<T> cell, DragEvent e);

    /**
     * Tells whether this is a drag/drop operation that involved this cell.
     * <p/>
     * Default implementation checks data format. Override to restrict further.
     *
     * @return If the cell can accept a drop data.
     */
    protected boolean canAcceptDrop(ListCell<T> cell, DragEvent e) {
        assert cell != null;
        return e.getDragboard().hasContent(dataFormat);
    }

}
