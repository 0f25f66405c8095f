package bratenia.ccma.sidebar;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;

/**
 * A panel that can be shown in a sidebar: its title, a stable id (used to store the selection),
 * its icon and its place in the sidebars' lists, which sort by it.
 */
public final class SideBarItem implements Comparable<SideBarItem> {

    private final String title;

    private final String id;

    private final Image icon;

    private final int order;

    public SideBarItem(String title, String id, Image icon, int order) {
        // Only the id is required, because ordering, equality and hashing rest on it; title and
        // icon may be null.
        Preconditions.checkNotNull(id);
        this.title = title;
        this.id = id;
        this.icon = icon;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public Image getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Orders by the given order, then by id, so that two items only compare equal if they are
     * the same panel.
     */
    @Override
    public int compareTo(SideBarItem other) {
        int result = Integer.compare(order, other.order);
        // Items with the same order still sort in a fixed way, by id. The title plays no part, so
        // two items that share order and id are equal even if their titles differ.
        return result != 0 ? result : id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SideBarItem && compareTo((SideBarItem) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as compareTo, so items that compare equal also hash alike.
        return 31 * order + id.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
