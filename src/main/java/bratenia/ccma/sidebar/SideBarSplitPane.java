package bratenia.ccma.sidebar;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.RestoringSplitPane;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;

/**
 * SideBarSplitPane is an abstract subclass of {@link Region}. It provides
 * an extensible parent class for objects containing a split pane that houses
 * one or more side bars and per-application custom content.
 */
@SuppressWarnings("static-method")
public abstract class SideBarSplitPane extends Region {

    /**
     * Constructor 
     *  
     * @param context application context holding the side bar state
     * @param leftWidthPrefKey preference key of the left divider position
     * @param rightWidthPrefKey preference key of the right divider position
     * 
     * @throws  NullPointerException  if <code>context == null</code>
     */
    protected SideBarSplitPane (ApplicationContext context, String leftWidthPrefKey, String rightWidthPrefKey) {
        // The null check runs before any field is set, so a null context fails here rather than on
        // the first call to getSidebarState below.
        Preconditions.checkNotNull(context);
        this.context = context;
        this.leftWidthPrefKey = leftWidthPrefKey;
        this.rightWidthPrefKey = rightWidthPrefKey;
        
        this.splitPane.setOrientation(Orientation.HORIZONTAL);
        boolean leftSideBarVisable = context.getSidebarState().isLeftSidebarVisible();
        boolean rightSideBarVisable = context.getSidebarState().isRightSidebarVisible();
        
        double leftActualWidth = Prefs.getDouble(this.leftWidthPrefKey);
        double rightActualWidth = Prefs.getDouble(this.rightWidthPrefKey);
        // -1.0 means that no divider position has been saved
        if (leftSideBarVisable && rightSideBarVisable && leftActualWidth != -1.0 && rightActualWidth != -1.0) {
            // Saved positions are restored only when every visible side bar has a saved value;
            // otherwise the split pane keeps its defaults, and updateLayout later falls back to
            // the preferred widths.
            this.splitPane.setSavedDividerPositions(leftActualWidth, rightActualWidth);

        } else if (leftSideBarVisable && leftActualWidth != -1.0 && !rightSideBarVisable) {
            this.splitPane.setSavedDividerPositions(leftActualWidth);

        } else if (rightSideBarVisable && rightActualWidth != -1.0 && !leftSideBarVisable) {
            this.splitPane.setSavedDividerPositions(rightActualWidth);
        }
    }


	/**
     * Saves the divider positions, unregisters all listeners and refreshes
     * both side bars.
     * 
     */
    public void dispose () {
        saveDividerPositions();
        unregisterListeners();
        this.leftSideBar.refresh();
        this.rightSideBar.refresh();
    }

    /**
     * Sets the content view. If the view is already in the visible part of the side bar split
     * pane then it is replaced. Otherwise, it is added between the left side bar and the right
     * side bar.
     * 
     * @param content JavaFX Node to set as content when loading view into split pane.
     * 
     */
    public final void setContent (Node content) {
        // This looks up the previous content before the field is overwritten; -1 means no content
        // has been placed yet.
        int index = this.splitPane.getItems().indexOf(this.content);
        this.content = content;
        if (index >= 0) {
            this.splitPane.getItems().set(index, this.content);
            
        } else {
            // If the left side bar is not in the items, leftIndex is -1 and the content goes to
            // index 0. The left side bar is always inserted at index 0, so the content always
            // stays between the two bars.
            int leftIndex = this.splitPane.getItems().indexOf(this.leftSideBar);
            this.splitPane.getItems().add(leftIndex + 1, this.content);
            
        }
        // Calling this before initSideBars has run leaves the side bar fields null, and
        // updateLayout would then compare against null entries.
        updateLayout();
    }


    /**
     * Shows the appropriate side bar and selects the indicated item.
     */
    public final void selectItem (SideBarItem item) {
        Preconditions.checkNotNull(item);
        FxThread.assertThread(true);
        SidebarState sidebarState = this.context.getSidebarState();

        boolean showLeft = sidebarState.isLeftSidebarVisible();
        boolean showRight = sidebarState.isRightSidebarVisible();

        // If the item is already being displayed then there's nothing we need to do.
        if (showLeft && sidebarState.getLeftItem() == item || (showRight && sidebarState.getRightItem() == item)) {
            return;
        }

        // The item is already selected on one side, so just show that side bar
        if (sidebarState.getLeftItem() == item) {
            sidebarState.setLeftSidebarVisible(true);
        } else if (sidebarState.getRightItem() == item) {
            sidebarState.setRightSidebarVisible(true);
        } else {
            // Default to showing the left side bar.
            sidebarState.setLeftSidebarVisible(true);
            // The visibility is set before the item. Each setter may notify listeners, and the
            // SHOW handler lays out the bar before the item listener selects the panel.
            sidebarState.setLeftItem(item);
        }
    }

    /**
     * Initializes this instance's side bars with the given panels, selects the
     * initial panels and registers the listeners.
     */
    protected final void initSideBars(Map<SideBarItem, Node> modV, String leftSideBarId, SideBarItem leftItemDefault, String rightSideBarId, SideBarItem rightItemDefault) {
        this.leftSideBar = new PanelSelector();
        this.rightSideBar = new PanelSelector();

        // With this off, side bars keep their width when the window resizes, and only the content
        // area grows or shrinks.
        SplitPane.setResizableWithParent(this.leftSideBar, false);
        SplitPane.setResizableWithParent(this.rightSideBar, false);

        Preconditions.checkNotNull(modV);
        Preconditions.checkArgument(!modV.isEmpty());

        for (Map.Entry<SideBarItem, Node> entry : modV.entrySet()) {
            // The same Node is added to both selectors, and a JavaFX Node can have only one
            // parent. This is why the two bars must never show the same panel at once.
            this.leftSideBar.addPanel(entry.getKey(), entry.getValue());
            this.rightSideBar.addPanel(entry.getKey(), entry.getValue());
            SideBarItemToggle leftSideBarItemToggle = new SideBarItemToggle(this.context, entry.getKey(), true);
            this.context.getSidebarManager().updateLabels(leftSideBarItemToggle);
            SideBarItemToggle rightSideBarItemToggle = new SideBarItemToggle(this.context, entry.getKey(), false);
            this.context.getSidebarManager().updateLabels(rightSideBarItemToggle);
        }

        getChildren().add(this.splitPane);
        this.leftSideBar.selectPanelById(leftSideBarId, leftItemDefault);
        this.rightSideBar.selectPanelById(rightSideBarId, rightItemDefault);
        
        // Both side bars show the same panel: move the right one to another panel
        if (this.leftSideBar.selectedPanelProperty().get() == this.rightSideBar.selectedPanelProperty().get()) {
            SideBarItem selectedLeft = this.leftSideBar.selectedPanelProperty().get();
            SideBarItem newRightItem = null;
            boolean swapRight = false;
            for (SideBarItem item: this.rightSideBar.getPanels()) {
                if (swapRight) {
                    newRightItem = item;
                    break;
                }
                swapRight = (item == selectedLeft);
            }
            
            if (newRightItem == null) {
                // selected left panel is the last one: fall back to the first panel.
                newRightItem = this.rightSideBar.getPanels()[0];
            }
            this.rightSideBar.selectedPanelProperty().set(newRightItem);
            // Setting null first forces a real change event when selectedLeft is set again, so the
            // left panel's Node is reattached after the right bar took it.
            this.leftSideBar.selectedPanelProperty().set(null);
            this.leftSideBar.selectedPanelProperty().set(selectedLeft);
        }
        
        // This check fails if only one panel exists, because both bars must then show it.
        Preconditions.checkState(leftSideBar.selectedPanelProperty().get() != this.rightSideBar.selectedPanelProperty().get());
        
        // This must run last. Each SideBarItemListener applies the current selection in its
        // constructor, so the selectors have to be filled and selected first.
        registerListeners();
    }

    /**
     * Returns the left side bar.
     * 
     * @return left side bar
     * 
     * @throws NullPointerException - if the side bars haven't been initialized
     */
    protected final PanelSelector getLeftSideBar() {
        Preconditions.checkNotNull(leftSideBar, "initializeSideBars hasn't been called!");
        return this.leftSideBar;
    }
    
    /* (non-Javadoc)
     * @see javafx.scene.layout.Region#layoutChildren()
     */
    @Override
    protected void layoutChildren () {
        List<Node> managed = getManagedChildren();

        double width = getWidth();
        double height = getHeight();

        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        int count = managed.size();
        for (int kid = 0; kid < count; kid++) {
            // Every managed child gets the whole inner area, so the split pane fills this region.
            // Height / 2 is passed as the baseline offset.
            layoutInArea(managed.get(kid), left, top, width - left - right, height - top - bottom, height / 2, HPos.CENTER, VPos.CENTER);
        }
    }


    /**
     * Registers all listeners. When the visibility or the selected item of a
     * side bar changes in the model state, the layout and the selected panels
     * are updated.
     * 
     */
    private void registerListeners () {

        this.leftItemListener = new SideBarItemListener(true);
        this.rightItemListener = new SideBarItemListener(false);
        
        this.leftSideBar.selectedPanelProperty().addListener(this.leftItemListener);
        this.rightSideBar.selectedPanelProperty().addListener(this.rightItemListener);


        SidebarState sidebarState = this.context.getSidebarState();
        this.settingsListener = notification -> {
            // The divider positions are saved before the layout changes. Once a bar is added or
            // removed, the divider count and indices shift and the old positions could no longer
            // be read.
            if (SidebarAction.SHOW_LEFT_SIDEBAR.equals(notification) || (SidebarAction.SHOW_RIGHT_SIDEBAR.equals(notification))) {
                saveDividerPositions();
                updateLayout();

            } else if (SidebarAction.LEFT_SIDEBAR_ITEM.equals(notification)) {
                this.leftSideBar.selectedPanelProperty().set(sidebarState.getLeftItem());

            } else if (SidebarAction.RIGHT_SIDEBAR_ITEM.equals(notification)) {
                this.rightSideBar.selectedPanelProperty().set(sidebarState.getRightItem());
            }
        };

        // Passing Cause.USER_INPUT limits which notifications reach this listener. It is not
        // removed in unregisterListeners; that method removes only settingsListener and the two
        // item listeners.
        sidebarState.addListener(this.settingsListener, 
        		Cause.USER_INPUT
        		, SidebarAction.SHOW_LEFT_SIDEBAR
                , SidebarAction.SHOW_RIGHT_SIDEBAR
                , SidebarAction.LEFT_SIDEBAR_ITEM
                , SidebarAction.RIGHT_SIDEBAR_ITEM);
        
        // This listener removes itself once the scene has a window, so nothing here has to undo
        // it.
        this.sceneProperty().addListener(new SceneWindowListener(this));
    }


    /**
     * Unregisters all listeners attached by this class.
     */
    private void unregisterListeners () {
        this.leftSideBar.selectedPanelProperty().removeListener(this.leftItemListener);
        this.rightSideBar.selectedPanelProperty().removeListener(this.rightItemListener);
        this.context.getSidebarState().removeListener(this.settingsListener);
    }


    /**
     *  Alters visibility of sidebars
     */
    final void updateLayout () {
        SidebarState sidebarState = this.context.getSidebarState();

        boolean showLeft = sidebarState.isLeftSidebarVisible();
        boolean showRight = sidebarState.isRightSidebarVisible();
        
        ObservableList<Node> items = this.splitPane.getItems();
        
        if (showLeft && !items.contains(this.leftSideBar)) {
            // The left bar always goes first and the right bar always goes last, so divider 0
            // belongs to the left bar and the last divider to the right bar.
            items.add(0, this.leftSideBar);
            
        } else if (!showLeft && items.contains(this.leftSideBar)) {
            items.remove(this.leftSideBar);
            
        }

        if (showRight && !items.contains(this.rightSideBar)) {
            items.add(items.size(), this.rightSideBar);
            
        } else if (!showRight && items.contains(this.rightSideBar)) {
            items.remove(this.rightSideBar);
            
        }

        // .initialized is set to true once the window has been shown; divider
        // positions are only applied after that.
        if (!this.initialized) {
            // The width is 0 until the window is shown, so the fallback fractions below could not
            // be computed before then.
            return;
        }

        showLeft = sidebarState.isLeftSidebarVisible();
        double leftWidth = Prefs.getDouble(this.leftWidthPrefKey);

        // Without a saved position, fall back to the side bar's preferred width.
        if (showLeft && leftWidth == -1.0 && (getWidth() > 0.0 )) {
            // This converts a pixel width to a divider fraction. For example, a preferred width of
            // 200 in an 800-wide pane gives 0.25.
            leftWidth = leftSideBar.prefWidth(-1) / getWidth();
        }
        
        showRight = sidebarState.isRightSidebarVisible();
        double rightWidth = Prefs.getDouble(this.rightWidthPrefKey);
        if (showRight && rightWidth == -1.0 && (getWidth() > 0.0 )) {
            // The right divider is measured from the left edge. For example, a preferred width of
            // 200 in an 800 pane gives 1 - 0.25 = 0.75.
            rightWidth = 1 - rightSideBar.prefWidth(-1) / getWidth();
        }

        int lastIndex = this.splitPane.getDividers().size() - 1;

        if (showLeft) {
            this.splitPane.setDividerPosition(0, leftWidth);
        }

        if (showRight) {
            // With only the right bar shown there is a single divider, so lastIndex is 0.
            this.splitPane.setDividerPosition(lastIndex, rightWidth);
        }

        // When both are showing, both dividers are set again together.
        if (showLeft && showRight) {
            // Setting both again means neither setting is rejected for crossing the other
            // divider's old position.
            this.splitPane.setDividerPosition(0, leftWidth);
            this.splitPane.setDividerPosition(lastIndex, rightWidth);
        }
    }


    /**
     * Saves the divider positions of the visible side bars to the preferences.
     */
    private void saveDividerPositions () {
        // Before the window is shown the positions are not real layout values, and saving them
        // would overwrite the stored preferences.
        if (!this.initialized) {
            return;
        }

        if (this.splitPane.getItems().contains(this.leftSideBar)) {
            // Set the preference for the left side bar's divider position
            Prefs.setDouble(this.leftWidthPrefKey, this.splitPane.getDividerPositions()[0]);
        }

        if (this.splitPane.getItems().contains(this.rightSideBar)) {
            // Set the preference for the right side bar's divider position
            Prefs.setDouble(this.rightWidthPrefKey, this.splitPane.getDividerPositions()[this.splitPane.getDividers().size() - 1]);
        }
    }


    private class SideBarItemListener  implements ChangeListener<SideBarItem> {
        private final boolean left;
        final SideBarSplitPane owner = SideBarSplitPane.this;
        
        /**
         * Applies the currently selected panel once on creation.
         */
        private SideBarItemListener(boolean left) {
            this.left = left;
            if (left) {
                onSelectedItemChanged(SideBarSplitPane.this.leftSideBar.selectedPanelProperty(),null, 
                		SideBarSplitPane.this.leftSideBar.selectedPanelProperty().get());
            }
            else {
                onSelectedItemChanged(SideBarSplitPane.this.rightSideBar.selectedPanelProperty(),null, 
                		SideBarSplitPane.this.rightSideBar.selectedPanelProperty().get());
            }
        }


        /* (non-Javadoc)
         * @see javafx.beans.value.ChangeListener#changed(javafx.beans.value.ObservableValue, 
         * 																java.lang.Object, 
         * 																java.lang.Object)
         */
        @Override
        public void changed (ObservableValue<? extends SideBarItem> observable,
                    		 SideBarItem oldValue,
                             SideBarItem newValue) {
        	
        	onSelectedItemChanged(observable,  oldValue,  newValue);
        	
        }

            
        /**
         * Handle the change to one of the selected items on either of the views.
         */
        public void onSelectedItemChanged (
            ObservableValue<? extends SideBarItem> observable,
            SideBarItem oldValue,
            SideBarItem newValue) {
            
        	SidebarManager sidebarManager = owner.context.getSidebarManager();
        	SidebarState sidebarState = owner.context.getSidebarState();
            
            // The shared toggle is fired only when the model disagrees with the selector. This
            // keeps a change that came from the model from firing the toggle a second time.
            if ( (this.left && sidebarState.getLeftItem() != newValue) || (!this.left && sidebarState.getRightItem() != newValue) ) {
                for (SideBarItemToggle toggle : sidebarManager.getItems2(this.left)) {
                    if (toggle.getItem() == newValue) {
                        toggle.fire();
                    }
                }
            }
            
            // If the other bar already shows this panel, it takes over this bar's old panel, which
            // keeps the two bars from sharing one Node.
            if (this.left && owner.rightSideBar.selectedPanelProperty().get() == newValue) {
                owner.rightSideBar.selectedPanelProperty().set(oldValue);
                
            }            

            if (!this.left && owner.leftSideBar.selectedPanelProperty().get() == newValue) {
                owner.leftSideBar.selectedPanelProperty().set(oldValue);
            }
        }
    }


	private final String	leftWidthPrefKey;

	private final String	rightWidthPrefKey;

    private Node            content;
    private final RestoringSplitPane splitPane = new RestoringSplitPane();
    private PanelSelector   leftSideBar;
    private PanelSelector   rightSideBar;

    private final ApplicationContext context;

    boolean initialized = false;
    private StateListener settingsListener;
    private ChangeListener<SideBarItem>		leftItemListener;
    private ChangeListener<SideBarItem>		rightItemListener;
}
