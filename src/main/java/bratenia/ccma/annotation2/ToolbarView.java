package bratenia.ccma.annotation2;

import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

/**
 * The profile graph's layer at z order 92, beside the stack slider. It draws nothing: the zoom
 * actions are on the profiler's main tool bar and in the graph's menu, not over the graph.
 */
final class ToolbarView extends RefreshingGraphNode {

    ToolbarView(final ProfilerWindow owner) {
        super(owner);
        // The check follows the super call, which must come first and has already received the
        // owner.
        Preconditions.checkNotNull(owner);
    }
}
