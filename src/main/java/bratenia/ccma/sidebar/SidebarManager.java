package bratenia.ccma.sidebar;

import static bratenia.ccma.core.CommonMessages.plural;
import static bratenia.ccma.core.CommonMessages.printf;
import static bratenia.ccma.core.CommonMessages.singular;
import static bratenia.ccma.core.CommonMessages.toggleSideBarActionName$;
import static bratenia.ccma.core.CommonMessages.toggleSideBarActionToolTipText$;
import static bratenia.ccma.core.CommonMessages.toggleSideBarLeftText$;
import static bratenia.ccma.core.CommonMessages.toggleSideBarRightText$;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.module.ModuleState;
import bratenia.ccma.core.controller.module.ModuleToggleAction;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.ui.action.Action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;

/**
 * Manages sidebar items.
 */
public class SidebarManager extends PreferencesButton
{
    public SidebarManager(ApplicationContext controller)
    {
        super(controller);
        sidebar = controller;
        // The toggles are made after super, so the controller has already been handled by the base
        // class.
        leftToggle = new ShowLeftSidebarToggle(controller);
        rightToggle = new ShowRightSidebarToggle(controller);
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        leftToggle.dispose();
        rightToggle.dispose();

        // Item toggles are disposed before the base class disposes itself.
        for(final SideBarItemToggle item: this.sidebarItems)
        {
            item.dispose();
        }
        super.dispose();
    }

    /**
     * Update the list of sidebar items.
     * 
     * @param item <code>SideBarItemToggle</code> item.
     */
    void updateLabels(final SideBarItemToggle item)
    {
        checkNotNull(item);
        // Items are kept in a sorted set, so one that compares equal to an existing item is not
        // added again.
        this.sidebarItems.add(item);
    }

    /**
     * Get list of items matching given filter.
     * 
     * @param leftFilter <code>Boolean</code>, where true filters for left-sidebar items only, false filters for
     *            right-sidebar items only and null performs no filtering.
     * @return <code>Set&lt;SideBarItemToggle&gt;</code> containing selected items.
     */
    Set<SideBarItemToggle> getItems2(Boolean leftFilter)
    {
        // Returns a new set in the same order as sidebarItems, so callers may change it freely.
        Set<SideBarItemToggle> result = Sets.newTreeSet(new SidebarItemComparator());
        Iterables.addAll(result,
                Iterables.filter(this.sidebarItems,
                        toggle -> leftFilter == null ? true
                                : leftFilter.booleanValue() ? toggle.isLeft() : !toggle.isLeft()));
        return result;
    }

    /**
     * Update visibility of `sidebarItems` when the state of the sidenav changed.
     */
    @Override
    protected void onStateChanged()
    {
        super.onStateChanged();

        // Both toggles and all item visibility depend on whether the sidebar module is enabled.
        boolean enabled = this.sidebar.getSidebarState().isEnabled();

        this.leftToggle.setEnabled(enabled);
        this.rightToggle.setEnabled(enabled);

        // An item is visible only when the module is enabled and its own side is visible.
        boolean leftEnabled = enabled && this.sidebar.getSidebarState().isLeftSidebarVisible();
        boolean rightEnabled = enabled && this.sidebar.getSidebarState().isRightSidebarVisible();
        for(final SideBarItemToggle toggle: this.sidebarItems)
        {
            if(toggle.isLeft())
            {
                toggle.setVisible(leftEnabled);
            }
            else
            {
                toggle.setVisible(rightEnabled);
            }
        }
    }

    /**
     * Sorts toggles on sortKey first, then right sidebar items before left sidebar items.
     */
    private static class SidebarItemComparator implements Comparator<SideBarItemToggle>
    {
        /** {@inheritDoc} */
        @Override
        public final int compare(final SideBarItemToggle toggle1, final SideBarItemToggle toggle2)
        {
            int compVal = toggle1.getSortKey().compareTo(toggle2.getSortKey());
            // Equal sort keys with sides that differ put right items first; equal keys on the same
            // side compare equal, so the sorted set keeps only one of them.
            if(compVal == 0)
            {
                if(toggle1.isLeft() && !toggle2.isLeft())
                {
                    compVal = 1;
                }
                else if(!toggle1.isLeft() && toggle2.isLeft())
                {
                    compVal = -1;
                }
            }
            return compVal;
        }
    }

    /**
     * Action handler for the left sidebar.
     */
    private static class ShowLeftSidebarToggle extends ModuleToggleAction
    {
        /** Toggle graphic when the sidebar is shown. */
        private static final Image hideIcon = ImageUtils.loadImage("/graphics/icons/common/24x24/hide.left.sidebar.png");

        /** Toggle graphic when the sidebar is hidden. */
        private static final Image showIcon = ImageUtils.loadImage("/graphics/icons/common/24x24/show.left.sidebar.png");

        /** Toggle tooltip when the sidebar is shown. */
        private static final Tooltip hideTooltip = new WrappingTooltip(printf(plural(toggleSideBarActionToolTipText$),
                toggleSideBarLeftText$));

        /** Toggle tooltip when the sidebar is hidden. */
        private static final Tooltip showTooltip = new WrappingTooltip(printf(singular(toggleSideBarActionToolTipText$),
                toggleSideBarLeftText$));

        /**
         * Create <code>ShowLeftSidebarToggle</code>.
         * 
         * @param sidebar <code>ApplicationContext</code>.
         */
        public ShowLeftSidebarToggle(ApplicationContext sidebar)
        {
            super(sidebar, SidebarAction.SHOW_LEFT_SIDEBAR);

            this.setText(printf(toggleSideBarActionName$, toggleSideBarLeftText$));
            // Each click builds a task from the sidebar state current at that moment; true selects
            // the left side.
            this.addActionHandler(event -> sidebar.runTask(new ToggleSideBarTask(sidebar.getSidebarState(), true)));

            // Called once here so the icon and tooltip match the starting state before any change
            // arrives.
            this.updateButton(sidebar.getSidebarState(), null);
        }

        @Override
        protected void updateButton(ModuleState moduleState, Object object)
        {
            // Assumes the module state is a SidebarState; any other state throws
            // ClassCastException.
            if(((SidebarState)moduleState).isLeftSidebarVisible())
            {
                this.setGraphic(hideIcon);
                this.setTooltip(hideTooltip);
            }
            else
            {
                this.setGraphic(showIcon);
                this.setTooltip(showTooltip);
            }

        }
    }

    /**
     * Action handler for the right sidebar.
     */
    private static class ShowRightSidebarToggle extends ModuleToggleAction
    {
        /** Toggle graphic when the sidebar is shown. */
        private static final Image hideIcon = ImageUtils.loadImage("/graphics/icons/common/24x24/hide.right.sidebar.png");

        /** Toggle graphic when the sidebar is hidden. */
        private static final Image showIcon = ImageUtils.loadImage("/graphics/icons/common/24x24/show.right.sidebar.png");

        /** Toggle tooltip when the sidebar is shown. */
        private static final Tooltip hideTooltip = new WrappingTooltip(printf(plural(toggleSideBarActionToolTipText$),
                toggleSideBarRightText$));

        /** Toggle tooltip when the sidebar is hidden. */
        private static final Tooltip showTooltip = new WrappingTooltip(printf(singular(toggleSideBarActionToolTipText$),
                toggleSideBarRightText$));

        /**
         * Create <code>ShowRightSidebarToggle</code>.
         * 
         * @param sidebar <code>ApplicationContext</code>.
         */
        public ShowRightSidebarToggle(ApplicationContext sidebar)
        {
            super(sidebar, SidebarAction.SHOW_RIGHT_SIDEBAR);

            this.setText(printf(toggleSideBarActionName$, toggleSideBarRightText$));
            // false selects the right side for the toggle task.
            this.addActionHandler(event -> sidebar.runTask(new ToggleSideBarTask(sidebar.getSidebarState(), false)));

            // Sets the starting icon and tooltip from the current state.
            this.updateButton(sidebar.getSidebarState(), null);
        }

        @Override
        protected void updateButton(ModuleState moduleState, Object object)
        {
            // Assumes the module state is a SidebarState, as for the left toggle.
            if(((SidebarState)moduleState).isRightSidebarVisible())
            {
                this.setGraphic(hideIcon);
                this.setTooltip(hideTooltip);
            }
            else
            {
                this.setGraphic(showIcon);
                this.setTooltip(showTooltip);
            }
        }
    }

    /** Action that toggles/hides left sidebar. */
    public final Action leftToggle;

    /** Action that toggles/hides right sidebar. */
    public final Action rightToggle;
    
    /** Set of sidebar items in sorted order. */
    private final SortedSet<SideBarItemToggle> sidebarItems = Sets.newTreeSet(new SidebarItemComparator());

    /** The sidebar this manager is associated with. */
    private final ApplicationContext sidebar;
}
