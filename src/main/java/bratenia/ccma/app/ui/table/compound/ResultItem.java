package bratenia.ccma.app.ui.table.compound;

import bratenia.ccma.dualist.StatusMessage;

import java.util.Comparator;

import javafx.scene.image.Image;

/**
 * One status result of a table row: an optional message, its rank and an optional icon. Sorted
 * sets of results put the highest rank first, so the first one is the one a row shows.
 */
public class ResultItem implements Comparable<ResultItem> {

    /**
     * Rank descending, then message text, then message level. A missing message sorts with empty
     * text, and a null text or level sorts first.
     */
    private static final Comparator<ResultItem> ORDER = Comparator
            .comparingInt(ResultItem::getRank).reversed()
            .thenComparing(item -> item.message == null ? "" : item.message.getText(),
                    Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(item -> item.message == null ? null : item.message.getLevel(),
                    Comparator.nullsFirst(Comparator.naturalOrder()));

    private final StatusMessage message;

    private final int rank;

    private final Image image;

    /**
     * @param message the message of the result, may be null
     * @param rank its rank; higher ranks come first
     * @param image the icon that shows the result, may be null
     */
    public ResultItem(StatusMessage message, int rank, Image image) {
        this.message = message;
        this.rank = rank;
        this.image = image;
    }

    public StatusMessage getMessage() {
        return message;
    }

    public int getRank() {
        return rank;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public int compareTo(ResultItem other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo so that sorted sets and equals agree. The image takes no part
        // in either.
        return obj instanceof ResultItem && compareTo((ResultItem) obj) == 0;
    }

    @Override
    public int hashCode() {
        // The image is left out of the hash, as it is left out of equality.
        return 31 * rank + (message == null ? 0 : message.hashCode());
    }
}
