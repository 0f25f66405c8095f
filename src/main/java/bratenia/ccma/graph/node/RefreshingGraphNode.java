package bratenia.ccma.graph.node;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.legend2.LegendSelectionBinding;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.widget.WidgetPane;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>
 * A graph node that refreshes its content on request. A refresh request only marks the node dirty;
 * the content is refreshed during the next layout pass, so several requests lead to one refresh.
 * <p>
 * A refresh is requested by:<ul>
 * <li>The triggers set with setRefreshTriggers: spectrum change, zoom, screen space
 * <li>Becoming visible, or getting a new pane
 * <li>A refresh of a node that this node was added to as a dependent
 * </ul><p>
 * A descendant overrides updateContent to refresh its content, and may override registerListeners.
 */
public class RefreshingGraphNode extends LegendSelectionBinding {
    public enum RefreshTrigger { SPECTRUM, SCREEN_SPACE, ZOOM }

    // Data
    private boolean dirty = true;
    private final ChartContext context;

    // Listeners
    private StateListener spectrumListener = null;
    private InvalidationListener spectrumInvalidation = null;
    private InvalidationListener screenSpaceInvalidation = null;
    private InvalidationListener zoomInvalidation = null, zoomLevelInvalidation = null;
    private WeakHashMap<RefreshingGraphNode, Object> dependents = null;
    private ChangeListener<Boolean> visibilityListener;
    private ChangeListener<WidgetPane> paneListener;

    public RefreshingGraphNode(ChartContext context) {this(context, false);}

    public RefreshingGraphNode(ChartContext context, boolean useSelectionSpace) {
        super(context, useSelectionSpace);
        checkArgument(context != null);
        checkArgument(context.getSettings() != null);
        checkArgument(context.getCanvas() != null);

        // Init
        this.context = context;
        // Registers the visibility and pane listeners; dispose removes them.
        addVisibilityListeners();
    }

    @Override public void dispose() {
        // Called with no triggers, which removes every trigger listener before the node is
        // disposed.
        setRefreshTriggers(); // removes all triggers
        assert spectrumListener == null &&  zoomInvalidation == null;
        assert spectrumInvalidation == null;
        assert zoomLevelInvalidation == null;
        assert screenSpaceInvalidation == null;

        // Removes the visibility and pane listeners added in the constructor.
        removeVisibilityListeners();
        visibilityListener = null;
        super.dispose();
    }

    /***********************************************
     * Visibility Detection
     **********************************************/
    private void addVisibilityListeners() {
        // Refreshes whenever shown, or whenever a pane is set
        visibilityListener = (value, oldValue, newValue) -> { if (newValue) requestRefresh(); };
        // Only a change to visible requests a refresh; becoming hidden leaves the dirty flag as it
        // is.
        visibleProperty().addListener(visibilityListener);
        paneListener = (value, oldValue, newValue) -> { if (newValue != null) requestRefresh(); };
        // Setting the pane to null does not request a refresh.
        paneProperty().addListener(paneListener);
    }
    private void removeVisibilityListeners() {
        visibleProperty().removeListener(visibilityListener);
        paneProperty().removeListener(paneListener);
    }

    /***********************************************
     * Refresh Code
     **********************************************/
    /** Sets the triggers that request a refresh; triggers not given are removed */
    protected final void setRefreshTriggers(RefreshTrigger...triggers) {
        // A null varargs array counts as no triggers, so every trigger listener is removed.
        Set<RefreshTrigger> reg = ImmutableSet.copyOf((triggers == null) ? new RefreshTrigger[0] : triggers);
        GraphCanvas canvas = getView();
        // One shared listener instance is stored in every invalidation field set in this call, so
        // each field removes exactly the instance it added.
        InvalidationListener refresher = v -> requestRefresh();

        if (reg.contains(RefreshTrigger.SPECTRUM)) {
            // The null checks make repeated calls idempotent: a trigger already set is not
            // registered twice.
            if (spectrumListener == null) {
                spectrumListener = p -> requestRefresh();
                getEventBus().addStateListener(spectrumListener, GraphSettings.ChangeKind.SPECTRUM);
            }
            // Spectrum changes are watched both on the event bus and on the canvas property;
            // either source marks the node dirty.
            if (spectrumInvalidation == null) {spectrumInvalidation = refresher; canvas.clampedBoundsProperty().addListener(spectrumInvalidation);}
        } else {
            if (spectrumListener != null) { getEventBus().removeStateListener(spectrumListener); spectrumListener = null; }
            if (spectrumInvalidation != null) { canvas.clampedBoundsProperty().removeListener(spectrumInvalidation); spectrumInvalidation = null; }
        }
        if (reg.contains(RefreshTrigger.ZOOM)) {
            // Zoom is watched through the visible bounds and the zoom level separately, so a
            // change to either one requests a refresh.
            if (zoomInvalidation == null) {zoomInvalidation = refresher; canvas.visibleBoundsProperty().addListener(zoomInvalidation);}
            if (zoomLevelInvalidation == null) {zoomLevelInvalidation = refresher; canvas.getZoomModel().zoomProperty().addListener(zoomLevelInvalidation);}
        } else {
            if (zoomInvalidation != null) { canvas.visibleBoundsProperty().removeListener(zoomInvalidation); zoomInvalidation = null; }
            if (zoomLevelInvalidation != null) { canvas.getZoomModel().zoomProperty().removeListener(zoomLevelInvalidation); zoomLevelInvalidation = null; }
        }
        if (reg.contains(RefreshTrigger.SCREEN_SPACE)) {
            if (screenSpaceInvalidation == null) {screenSpaceInvalidation = refresher; canvas.contentBoundsProperty().addListener(screenSpaceInvalidation);}
        } else if (screenSpaceInvalidation != null) {
            canvas.contentBoundsProperty().removeListener(screenSpaceInvalidation);
            screenSpaceInvalidation = null;
        }
    }

    @Override protected void layoutChildren() {
        // Outside a pane nothing is refreshed and the node stays dirty, so the refresh
        // runs on the first layout after it is placed in a pane.
        if (dirty && (getPane() != null)) {
            // Runs on every dirty layout pass in a pane, even when the content is then
            // skipped as hidden without dependents.
            registerListeners();
            boolean hasDependents = (dependents != null && !dependents.isEmpty());
            // A hidden node with dependents still refreshes, because dependents wait on its
            // content; a hidden node without them stays dirty until shown.
            if (isVisible() || hasDependents) {
                updateContent(); // only if visible or needed by dependents
                // Cleared only after updateContent returns, so an exception there leaves the node
                // dirty for the next layout.
                dirty = false;
                if (dependents != null) {
                    // Dependents are only marked dirty here; each one refreshes in its own layout
                    // pass, not inside this loop.
                    for (RefreshingGraphNode dependent : dependents.keySet()) {
                        dependent.requestRefresh();
                    }
                }
            }
        }
        // The parent layout always runs, whether or not the content was refreshed.
        super.layoutChildren();
    }

    /***********************************************
     * Descendant Code
     **********************************************/
    protected void requestRefresh() {
        // Must be called on the FX thread; the dirty flag and layout request are not synchronized.
        FxThread.assertThread(true);
        dirty = true;
        // Requests a layout pass instead of refreshing now, so several requests before layout lead
        // to one updateContent call.
        setNeedsLayout(true);
    }

    /** Refreshes the node's content; called during layout when a refresh was requested */
    protected void updateContent() {}

    /** Called during layout before a possible content refresh */
    protected void registerListeners() {}

    /***********************************************
     * Content Manager
     **********************************************/
    @Override protected final Rectangle2D getPaneBounds(WidgetPane owner) {return ((GraphCanvas) owner).getContentBounds();}

    /***********************************************
     *  Dependency
     **********************************************/
    /**
     * Makes this node refresh whenever the given node has refreshed its content.
     * The given node holds this node weakly.
     */
    public final void addDependent(RefreshingGraphNode dependent) {
        FxThread.assertThread(true);
        checkArgument(dependent != null);
        // The list lives on the given node, so refreshes flow from that node to this one; a node
        // collected elsewhere drops out of the weak map.
        if (dependent.dependents == null) {
            dependent.dependents = new WeakHashMap<>();
        }
        // The map is used as a weak set; adding the same node twice keeps one entry.
        dependent.dependents.put(this, null);
    }
    public final void removeDependent(RefreshingGraphNode dependent) {
        FxThread.assertThread(true);
        checkArgument(dependent != null);
        if (dependent.dependents != null) {
            // Removing a node that was never added has no effect.
            dependent.dependents.remove(this);
        }
    }

    /***********************************************
     *  Accessors
     **********************************************/
    public ChartContext getContext() {return context;}
    public GraphSettings getEventBus() {return context.getSettings();}
    public GraphCanvas getView() {return context.getCanvas();}
}
