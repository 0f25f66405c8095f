/*
 * Flips the visibility of one side bar in the given sidebar state each time the task runs; the
 * constructor's flag picks the left (true) or right (false) side.
 */
package bratenia.ccma.sidebar;

import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * Toggles the visibility of a side bar; showLeftSidebar chooses whether the
 * left or the right side bar is toggled.
 */
public final class ToggleSideBarTask extends BackgroundTask {

    public ToggleSideBarTask (SidebarState sidebarState, boolean showLeftSidebar) {
       super(true, false);
       if (sidebarState == null)
            throw new IllegalArgumentException("received null parameter");

        this.state = sidebarState;
        this.left = showLeftSidebar;
    }
        

    @Override
    public void run () {
        super.run();

        // Visibility changes notify state listeners such as the split pane's, which edit JavaFX
        // nodes, so this must run on the FX thread.
        FxThread.assertThread(true);
        
        if (this.left) {
            boolean show = !this.state.isLeftSidebarVisible();
            this.state.setLeftSidebarVisible(show);

        } else {
            boolean show = !this.state.isRightSidebarVisible();
            this.state.setRightSidebarVisible(show);

        }
    }


    private final SidebarState state;
    private final boolean left;
}
