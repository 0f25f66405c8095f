package bratenia.ccma.annotation2;

import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.profiler.ProfilerMenuController;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.scene.layout.HBox;

/**
 * A small tool bar over the top right corner of the profile graph with the zoom actions of the
 * profiler, so the view can be reset without going to the main tool bar.
 */
final class ToolbarView extends RefreshingGraphNode {

    private static final double MARGIN = UiScale.scale(0.5);

    private final Action[] actions;

    private final HBox bar = new HBox();

    ToolbarView(final ProfilerWindow owner) {
        super(owner);
        Preconditions.checkNotNull(owner);
        final ProfilerMenuController controller = owner.getProfilerState();
        actions = new Action[] { controller.zoomOutFullyAction, controller.autoVerticalZoomAction,
                controller.undoZoomAction, controller.redoZoomAction };
        for (Action action : actions) {
            bar.getChildren().add(new ToolbarButton(action));
        }
        getChildren().add(bar);
        requestRefresh();
    }

    @Override
    public void dispose() {
        for (int i = 0; i < actions.length; i++) {
            actions[i].unbindTarget(bar.getChildren().get(i));
        }
        getChildren().clear();
        super.dispose();
    }

    /** Keeps the bar in the top right corner of the graph. */
    @Override
    protected void updateContent() {
        bar.autosize();
        bar.relocate(getView().getWidth() - bar.getWidth() - MARGIN, MARGIN);
    }
}
