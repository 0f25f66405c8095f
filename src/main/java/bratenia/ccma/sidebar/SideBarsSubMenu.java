/*
 * Builds a menu with a left and a right sub-menu, each holding one radio item per side bar toggle
 * from the sidebar manager, with the toggle's side bar item kept as the radio item's user data. A
 * listener on the sidebar state's left and right item actions calls updateSelection, which marks
 * the radio item whose user data matches the current item. dispose removes that listener and drops
 * both sub-menus.
 */
package bratenia.ccma.sidebar;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.RadioItem;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;

import com.google.common.base.Preconditions;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

/**
 * Sub-menu for choosing the item shown in the left and the right side bar.
 */
public final class SideBarsSubMenu extends DisableableMenu {

    public SideBarsSubMenu (ApplicationContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;

        // The menus must exist before updateSelection walks their items, and the first call syncs
        // the radio marks with the current state before any notification arrives.
        buildMenus();
        addListener();
        updateSelection();
    }


    /**
     * Unregisters the listener and drops the sub-menus.
     */
    public void dispose() {
        // Removing the listener first stops later notifications from reaching updateSelection,
        // which reads the sub-menus that are nulled next.
        removeListener();
        this.leftMenu = null;
        this.rightMenu = null;
    }


    private void addListener () {
        // The notification is ignored, so a change on either side resyncs both sub-menus.
        this.listener = n -> updateSelection();
        SidebarState sidebarState = this.context.getSidebarState();
        sidebarState.addListener(this.listener,SidebarAction.LEFT_SIDEBAR_ITEM, SidebarAction.RIGHT_SIDEBAR_ITEM);
    }


    private void removeListener () {
        SidebarState sidebarState = this.context.getSidebarState();
        sidebarState.removeListener(this.listener);
    }


    private void buildMenus () {
        
    	// Left
        this.setText(CommonMessages.sideBarsSubMenuName$);
        this.setGraphic(null);
        this.leftMenu = new DisableableMenu(CommonMessages.sideBarsSubMenuLeftLabelName$, new ImageView(ImageUtils.loadImage("/graphics/icons/common/24x24/show.left.sidebar.png")));
        this.getItems().add(this.leftMenu);
        addRadioItems(this.leftMenu, true);

        // Right
        this.rightMenu = new DisableableMenu(CommonMessages.sideBarsSubMenuRightLabelName$, new ImageView(ImageUtils.loadImage("/graphics/icons/common/24x24/show.right.sidebar.png")));
        this.getItems().add(this.rightMenu);
        addRadioItems(this.rightMenu, false);
    }


    private void addRadioItems (Menu menu, boolean left) {
    	
        ToggleGroup group = new ToggleGroup();
        // Each sub-menu gets its own toggle group, so selecting an item on one side never clears
        // the other side's mark.
        for (SideBarItemToggle item : this.context.getSidebarManager().getItems2(left)) {
            RadioMenuItem radioMenuItem = new RadioItem(item);
            radioMenuItem.setToggleGroup(group);
            radioMenuItem.setUserData(item.getItem());
            menu.getItems().add(radioMenuItem);
        }
    }


    private void updateSelection () {
        SidebarState sidebarState = this.context.getSidebarState();

        SideBarItem leftItem = sidebarState.getLeftItem();
        for (MenuItem mi : this.leftMenu.getItems()) {
            // The cast holds because addRadioItems puts only RadioItem entries into these
            // sub-menus.
            RadioItem radioItem = (RadioItem) mi;
            // Matching is by identity; if no item matches, for example when the state item is
            // null, the previous mark stays.
            if (leftItem == radioItem.getUserData()) {
                radioItem.setSelected(true);
                break;
            }
        }

        SideBarItem rightItem = sidebarState.getRightItem();
        for (MenuItem mi : this.rightMenu.getItems()) {
            RadioItem radioItem = (RadioItem) mi;
            if (rightItem == radioItem.getUserData()) {
                radioItem.setSelected(true);
                break;
            }
        }
    }

    private final ApplicationContext context;
    private DisableableMenu leftMenu;
    private DisableableMenu rightMenu;
    private StateListener listener;
}
