package bratenia.ccma.sidebar;

import bratenia.ccma.ui.action.Action;

import com.google.common.base.Preconditions;

/**
 * The action that shows one {@link SideBarItem} in the left or the right sidebar.
 */
public final class SideBarItemToggle extends Action {

    private final SidebarState state;

    private final SideBarItem item;

    private final boolean left;

    public SideBarItemToggle(ApplicationContext context, SideBarItem item, boolean left) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(item);
        // The state is fetched once, when the toggle is built, and every action sends its item
        // there.
        this.state = context.getSidebarState();
        this.item = item;
        this.left = left;
        setText(item.getTitle());
        setGraphic(item.getIcon());
        addActionHandler(event -> {
            if (this.left) {
                state.setLeftItem(this.item);
            } else {
                state.setRightItem(this.item);
            }
        });
    }

    public SideBarItem getItem() {
        return item;
    }

    /**
     * Whether this toggle shows its item in the left sidebar, rather than the right one.
     */
    public boolean isLeft() {
        return left;
    }

    /**
     * The key the sidebar menus sort the toggles by: the item's order.
     */
    public Integer getSortKey() {
        return item.getOrder();
    }

    /**
     * The toggle is usable only while its sidebar is visible.
     */
    public void setVisible(boolean visible) {
        // A hidden sidebar does not remove its toggles. They stay in the menus but are disabled.
        setEnabled(visible);
    }
}
