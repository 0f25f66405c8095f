package bratenia.ccma.overlay;

/**
 * Identifies one overlay of an {@link OverlayStore}. Ids are ordered by the order in which the
 * overlays were added.
 */
public final class FileLine implements Comparable<FileLine> {

    private final int id;

    public FileLine(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public int compareTo(FileLine other) {
        // Sorting by id gives the order in which overlays were added. compareTo agrees with
        // equals.
        return Integer.compare(id, other.id);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof FileLine) && ((FileLine) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return "overlay-" + id;
    }
}
