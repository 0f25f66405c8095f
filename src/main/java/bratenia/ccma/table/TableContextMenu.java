/*
 * Builds a header menu that holds one item, which starts a column-change action on the given table
 * and its library.
 */
package bratenia.ccma.table;

import bratenia.ccma.common.ui.dialog.columns.ChangeColumnsAction;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;

import com.google.common.base.Preconditions;

/**
 * The context menu of a table's column headers: it lets the user choose the columns shown.
 */
public class TableContextMenu extends ContextMenuBase {

    public TableContextMenu(AbstractTable table) {
        // A null table fails here at construction rather than later, when the item's handler uses
        // it.
        Preconditions.checkNotNull(table);
        ActionMenuItem changeColumnsItem = new ActionMenuItem(CommonMessages.changeCompoundTableColumnsActionName$,
                ImageUtils.loadImageView("/graphics/icons/common/comptable/24x24/change.columns.png"));
        // A new action is made on each click, so it takes the table's library as it is at that
        // moment.
        changeColumnsItem.setOnAction(event -> new ChangeColumnsAction(table.getLibrary(), table).start());
        addItem(changeColumnsItem);
    }
}
