/*
 * Lists a compound's cluster indices so the user can reorder them by drag and drop or through
 * moveItem. Each item is an original cluster index. Each cell shows the item's current position,
 * its cluster center in ppm and its peak count. When the item has moved, the cell also names its
 * original index. The constructor adds one item per cluster and measures each cell's text with a
 * throwaway cell. It uses the result to choose one shared left padding that roughly centers the
 * labels. Drags carry the item under a data format made for this list instance.
 */
package bratenia.ccma.dialogs.clusterids;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.dualist.DragDropCellHandler;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;

/**
 * Cluster ID list view.
 */
final class ClusterIdListView extends ShortcutListView<Integer>
    {
    /**
     *  Constructs an instance of this class.
     *
     * @param  environment Spectral Environment.
     */
    public ClusterIdListView(final Compound environment)
        {
        // A null environment is rejected before any item or cell is built.
        Preconditions.checkNotNull(environment);

        this.environment = environment;

        // Single selection matters because a drag always moves the selected item.
        this.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

// The preferred size is set first because the padding below is computed from the preferred width.
this.setPrefSize(UiScale.scale(35.0D), UiScale.scale(15.0D));
        // The padding starts capped at a quarter of the preferred width.
        double          maxWidth = this.getPrefWidth() / 4.0D;
        // This cell is never shown; it only produces each item's label text for measuring.
        ClusterIdListCell tempCell = new ClusterIdListCell(0.0D);
        // Text is measured in the default font scaled by the UI scale, to match what the cells
        // show.
        Font              font     = Font.font(Font.getDefault().getSize() * UiScale.SCALE);

        for (int n = 0; n < environment.getClusterCount(); ++ n)
            {
            this.getItems().add(n);

            // The index must be set before the content, because the label text uses the cell's
            // index.
            tempCell.updateIndex(n);
            tempCell.updateCellContent(n, false);

            double width = StringUtils2.measureWidth(tempCell.label.getText(), font);
            // Gives the padding that centers this text in the preferred width less 20. A width of
            // 400 and text 120 wide give (400 − 20 − 120) / 2 = 130.
            double left  = (this.getPrefWidth() - 20.0D - width) / 2.0D;

            // Taking the minimum over all items gives a padding that leaves room for the widest
            // label.
            maxWidth = Math.min(maxWidth, left);
            }

        // One drop handler is shared by every cell the factory creates.
        ClusterIdDropHandler dropHandler = new ClusterIdDropHandler();

        // The padding is copied to a final local so the cell factory lambda can capture it.
        final double finalMaxWidth = maxWidth;

        this.setCellFactory(view ->
            {
            ClusterIdListCell cell = new ClusterIdListCell(finalMaxWidth);

            dropHandler.installHandlers(cell);

            return cell;
            });
        }

    /**
     *  Moves an item in the list to a new index.
     *
     * @param item  the item to be moved.
     * @param index new index to move to.
     */
    void moveItem(final Integer item, final int index)
        {
        // The item value itself must be a valid position, which holds because items are 0 to n −
        // 1.
        Preconditions.checkElementIndex(item, this.getItems().size());
        // The target may equal the size, meaning insert after the last item.
        Preconditions.checkElementIndex(index, this.getItems().size() + 1);                           // throw IndexOutOfBoundsException.

        int oldIndex = this.getItems().indexOf(item);

        // The item is inserted first and its old copy removed afterwards. Items [0,1,2,3] with
        // item 1 moved to 0 give [1,0,1,2,3], then [1,0,2,3]. When the target is just past the old
        // position, the insert shifts one further so the item moves down. Item 1 moved to 2 gives
        // [0,1,2,1,3], then [0,2,1,3].
        this.getItems().add((index - 1 == oldIndex) ? index + 1 : index, item);

        // Inserting before the old position shifts the old copy one place right, which is why it
        // then sits at oldIndex + 1.
        this.getItems().remove(index < oldIndex ? oldIndex + 1 : oldIndex);

        // Keeps the moved item selected at its new position, so the move buttons keep acting on
        // it.
        this.getSelectionModel().clearAndSelect(this.getItems().indexOf(item));
        }

    /**
     *  Handles drop event.
     */
    private class ClusterIdDropHandler extends DragDropCellHandler<Integer>
        {
        /**
         *  Constructs an instance of this class.
         */
        protected ClusterIdDropHandler()
            {
            // Uses the list's own data format, so only content put under that format is read on
            // drop.
            super(ClusterIdListView.this.dragFormat);
            }

        @Override
        protected boolean isDropEnabled(final ListCell<Integer> cell)
            {
            // Every cell accepts drops.
            return true;
            }

        /**
         *  Handles drop event.
         *
         * @param  cell drop target cell.
         * @param  e    drop event.
         */
        @Override
        protected void handleDrop(final ListCell<Integer> cell, final DragEvent e)
            {
            // The dragged item is read back from the dragboard under the list's format.
            Integer item   = (Integer)e.getDragboard().getContent(ClusterIdListView.this.dragFormat);
            // A drop on the upper half of a cell inserts before it; a drop on the lower half
            // inserts after it.
            boolean  upper = isInUpperHalf(cell, e);
            int      index = upper ? cell.getIndex() : cell.getIndex() + 1;

            // The insertion index is clamped to the range 0 to the size of the list.
            if (index < 0)
                {
                index = 0;
                }

            if (index > ClusterIdListView.this.getItems().size())
                {
                index = ClusterIdListView.this.getItems().size();
                }

            int oldIndex = ClusterIdListView.this.getItems().indexOf(item);
            // These drops would leave the item where it is. For an item at position 2, dropping on
            // the upper half of cell 3 gives index 3. Dropping on the lower half of cell 1 gives
            // index 2. Neither causes a move.
            boolean noSwap = (index > oldIndex    && index - oldIndex == 1 && upper)
                          || (oldIndex == index   && !upper);

            // Dropping an item onto its own cell is also ignored.
            if (!item.equals(cell.getItem()) && !noSwap)
                {
                ClusterIdListView.this.moveItem(item, index);
                }
            }
        }

    /**
     *  Override list cell to draw string.
     */
    private class ClusterIdListCell extends ListCell<Integer>
        {
        /**
         *  Constructs and instance of this class.
         *
         * @param width max label width.
         */
        private ClusterIdListCell(final double width)
            {
            super();

            // Every cell gets the same left padding, computed in the constructor.
            this.label.setPadding(new Insets(0.0D, 0.0D, 0.0D, width));

            // A drag carries the list's selected item, not necessarily this cell's item, and is a
            // move.
            this.setOnDragDetected((MouseHandler) e ->
                {
                Integer item = this.getListView().getSelectionModel().getSelectedItem();

                if (item != null)
                    {
                    Dragboard db = this.getListView().startDragAndDrop(TransferMode.MOVE);

                    ClipboardContent content = new ClipboardContent();

                    content.put(ClusterIdListView.this.dragFormat, item);

                    db.setContent(content);

                    // The event is consumed only when a drag actually started.
                    e.consume();
                    }
                });
            }

        protected void updateCellContent(final Integer item,
                                         final boolean empty)
            {
            // Calls the ListCell update so the cell's item and empty state stay current.
            super.updateItem(item, empty);

            if (item != null && !this.isEmpty())
                {
                // The item is the original cluster index; the cell's index is its current
                // position.
                int intItem   = item;
                int intIndex  = this.getIndex();
                // The "was" text appears only for moved items. Item 3 shown at position 1 gets a
                // "was 3" style note; an item at its own position gets none.
                String wasStr = intItem == intIndex ? ""
                                       : CustomizerMessages.printf(CustomizerMessages.manageClusterIDsListCellWasText$, intItem);
                // The center and peak count are looked up by the original index, and the
                // environment is cast to PeakClusterSet for the count.
                String peakStr = CustomizerMessages.printf(CustomizerMessages.manageClusterIDsListCellPeakText$,
                    ClusterIdListView.this.numberFormat.format(ClusterIdListView.this.environment.getClusterCenter(intItem)),
                    ((PeakClusterSet)ClusterIdListView.this.environment).getPeakCount(intItem));

                // The label, not the cell's own text, shows the content, so the padding applies.
                this.setGraphic(label);

                this.label.setText(CustomizerMessages.printf(CustomizerMessages.manageClusterIDsListCellText$, intIndex, peakStr, wasStr));
                }
            else
                {
                // Cells are reused, so empty cells must clear text left over from an earlier item.
                this.setText("");
                this.label.setText("");
                }
            }

        @Override
        protected void updateItem(final Integer item,
                                 final boolean empty)
            {
            // Routes through updateCellContent so the constructor's measuring cell takes the same
            // path.
            this.updateCellContent(item, empty);
            }

        private Label label = new Label();
        }

    /**
     *  Formats peak centers.
     */
    private NumberFormat numberFormat = new PrecisionFormat(Unit.PPM);

    /**
     *  Spectral Environment.
     */
    private final Compound environment;

    /**
     * Drag and drop data format.
     */
    private DataFormat dragFormat = new DataFormat("application/x-java-cluster-id-" + this.hashCode());
    }
