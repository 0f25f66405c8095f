/*
 * Labeled items supply the text shown for them, and NamedItemCell puts that text in a list cell,
 * showing an empty string for empty cells or null items; DualList builds its cells on it.
 */
package bratenia.ccma.dualist;

import javafx.scene.control.ListCell;

public interface Labeled
{
    public String getLabel();

    static class NamedItemCell<T extends Labeled> extends ListCell<T>
    {
        protected void updateLabel(T item, boolean empty)
        {
            super.updateItem(item, empty);

            if (item != null && ! empty) {
                setText(item.getLabel());
            } else {
                setText("");
            }
        }

        @Override
        protected void updateItem(T item, boolean empty)
        {
            updateLabel(item, empty);
        }
    }
}
