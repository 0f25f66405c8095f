package bratenia.ccma.sidebar;

import bratenia.ccma.module.ModuleState;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

/**
 * Module state holding the visibility and the shown items of the sidebars.
 */
public abstract class SidebarState extends ModuleState
{
    /**
     * These values name which part of the state changed when listeners are notified.
     */
    public enum SidebarAction
    {
        /** The left sidebar visibility has changed. */
        SHOW_LEFT_SIDEBAR,

        /** The right sidebar visibility has changed. */
        SHOW_RIGHT_SIDEBAR,
        
        /** Either the left item or its properties have changed. */
        LEFT_SIDEBAR_ITEM,
        
        /** Either the right item or its properties have changed.*/
        RIGHT_SIDEBAR_ITEM,
    }

    /**
     * Set the visibility of the left sidebar (default: false).
     * 
     * @param visible boolean containing visibility for the left sidebar.
     */
    public void setLeftSidebarVisible(final boolean visible)
    {
        // The change runs on the FX thread, waiting if called from another thread, so listeners
        // always run there.
        FxThread.runNowOrWait(() -> {
            // Notifies only on a real change, so setting the same value again sends no event.
            if(visible != this.leftSidebarVisible)
            {
                this.leftSidebarVisible = visible;
                this.notifyStateChanged(SidebarAction.SHOW_LEFT_SIDEBAR);
            }
        });
    }

    /**
     * Get the visibility of the left sidebar.
     * 
     * @return boolean.
     */
    public boolean isLeftSidebarVisible()
    {
        return this.leftSidebarVisible;
    }

    /**
     * Set the visibility of the right sidebar (default: false).
     * 
     * @param visible boolean containing visibility for the right sidebar.
     */
    public void setRightSidebarVisible(final boolean visible)
    {
        // Runs on the FX thread like the left setter, and notifies only when the value changes.
        FxThread.runNowOrWait(() -> {
            if(visible != this.rightSidebarVisible)
            {
                this.rightSidebarVisible = visible;
                this.notifyStateChanged(SidebarAction.SHOW_RIGHT_SIDEBAR);
            }
        });
    }

    /**
     * Get the visibility of the right sidebar.
     * 
     * @return boolean.
     */
    public boolean isRightSidebarVisible()
    {
        return this.rightSidebarVisible;
    }
    
    /**
     * Set the item to be shown in the left sidebar. 
     * 
     * @param item <code>SideBarItem</code> containing the item to show.
     */
    void setLeftItem(SideBarItem item)
    {
        FxThread.runNowOrWait(() -> {
            // Compared by equality with null allowed, so clearing an item that is already null
            // sends no event.
            if(!ObjectUtils.equal(item, this.leftItem))
            {
                this.leftItem = item;
                this.notifyStateChanged(SidebarAction.LEFT_SIDEBAR_ITEM);
            }
        });
    }
    
    /**
     * Get the item to show in the left panel. 
     * 
     * @return <code>SideBarItem</code> currently designated to be shown in the left panel; may be null.
     */
    public SideBarItem getLeftItem()
    {
        return this.leftItem;
    }

    /**
     * Get the item to show in the right panel.
     * 
     * @return <code>SideBarItem</code> currently designated to be shown in the right panel; may be null.
     */
    public SideBarItem getRightItem()
    {
        return this.rightItem;
    }

    /**
     * Set the item to be shown in the right sidebar. 
     * 
     * @param item <code>SideBarItem</code> containing the item to show.
     */
    void setRightItem(SideBarItem item)
    {
        FxThread.runNowOrWait(() -> {
            // The same equality check as for the left item, so an equal item sends no event.
            if(!ObjectUtils.equal(item, this.rightItem))
            {
                this.rightItem = item;
                this.notifyStateChanged(SidebarAction.RIGHT_SIDEBAR_ITEM);
            }
        });
    }
    
    /** Visibility property for the left sidebar. */
    private boolean leftSidebarVisible = false;

    /** Visibility property for the right sidebar. */
    private boolean rightSidebarVisible = false;
    
    /** Item shown in the left sidebar; may be null. */
    private SideBarItem leftItem = null;
    
    /** Item shown in the right sidebar; may be null. */
    private SideBarItem rightItem = null;
}
