package bratenia.ccma.common.ui.compoundset;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.ui.compoundset.CompoundSetListCell;

/**
 * A compound set cell to extend: subclasses that change how the item is shown override
 * {@link #updateCell}, which shows the set's icon and name by default.
 */
public abstract class BaseCompoundSetCell extends CompoundSetListCell {

    /**
     * Shows the given set, or nothing when the cell is empty.
     *
     * @param item the set
     * @param empty whether the cell is empty
     */
    protected void updateCell(CompoundSet item, boolean empty) {
        // Calls the superclass updateItem directly. Calling this.updateItem here would recurse
        // through updateCell.
        super.updateItem(item, empty);
    }

    @Override
    protected void updateItem(CompoundSet item, boolean empty) {
        // All updates go through updateCell, so subclasses override that instead of updateItem.
        updateCell(item, empty);
    }
}
