/*
 * Renders a compound's status as one image plus a tooltip. The cell's item is a sorted set of
 * result items: the image comes from the first item in sort order, while the tooltip lists the
 * message text of every item that has one. Every item update is routed through setImages, which
 * sets the image directly and passes the set to CompoundCell, where the text and tooltip refresh
 * is queued on the JavaFX thread and reads getTooltipText.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.app.ui.table.compound.ResultItem;

import com.google.common.collect.ImmutableSortedSet;

import java.util.SortedSet;

import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

class StatusCell extends CompoundCell {


    /*****************************************************************
     * Declarations
     *****************************************************************/
    private static final double maxImageHeight = UiScale.scale(1.16);
    /**
     * One image view per cell, set once as the graphic and reused for every item.
     */
    private ImageView imageView;


    /*****************************************************************
     * Lifecycle methods
     *****************************************************************/
    public StatusCell() {
    	imageView = new ImageView();
        // Keeping the ratio lets a fit height alone scale the width too.
        imageView.setPreserveRatio(true);
        setGraphic(imageView);
        setAlignment(Pos.CENTER);
    }


    /*****************************************************************
     * Public methods
     *****************************************************************/

    /**
     * Shows the image of the first result item.
     */
    public void setImages(ImmutableSortedSet<ResultItem> iResultItems, boolean iEmpty) {
        // Stores the item in the cell first, so the queued tooltip refresh reads this set.
        super.updateItem(iResultItems, iEmpty);

        // Remove existing graphic
        final Image image = (iEmpty || iResultItems == null || iResultItems.isEmpty()) ? null : iResultItems.first().getImage();

        imageView.setImage(image);
        if (image != null) {
            // Images no taller than the cap keep their own size; taller ones are shrunk to the cap
            // height, so an image twice the cap is shown at half its width and height.
            imageView.setFitHeight(image.getHeight() <= maxImageHeight ? Control.USE_COMPUTED_SIZE : maxImageHeight);
        }
    }

    @Override
    public String getTooltipText() {
        String tip = "";

        @SuppressWarnings("unchecked")
        SortedSet<ResultItem> items = (SortedSet<ResultItem>) getItem();

        // Empty or absent sets give an empty string, which CompoundCell treats as no tooltip.
        if (items != null && !items.isEmpty() && !isEmpty()) {
            for (ResultItem item : items) {
                StatusMessage statusMessage = item.getMessage();
                if (statusMessage != null)
                    tip += statusMessage.getText() + "\n";
            }
        }

        // Trimming drops the newline after the last message.
        return tip.trim();
    }


    /*****************************************************************
     * Private implementation
     *****************************************************************/

    @SuppressWarnings("unchecked")
	@Override
    public void updateItem(Object iResultItems, boolean iEmpty) {
        // The raw item is assumed to be an ImmutableSortedSet of result items.
        setImages((ImmutableSortedSet<ResultItem>) iResultItems, iEmpty);

    }

}
