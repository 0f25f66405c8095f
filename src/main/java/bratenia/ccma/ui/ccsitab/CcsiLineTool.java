package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.range.DoubleRange;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/** Line tool that is used for dragging a CSI line around on a spectrum.
 */
final class CcsiLineTool extends AbstractPathWidget {
    /** The Modulet responsible for this Graph Widget. */
    private final CcsiTool owner;

    /** Cached line model of the {@link CcsiLineTool}. */
    private CcsiPointSet cachedPoints;

    /** Creates a new LineTool for the provided {@link CcsiTool}.
     */
    public CcsiLineTool(CcsiTool owner) {
        super(owner.getApp(), true);

        this.owner = owner;
        cachedPoints = null;

        setFillLevel(FillLevel.HEAVY_ALPHA);
        setHighlighted(true);
        // Z order 36 keeps the line below the axis ruler (92).
        WidgetPane.setZOrder(this, 36);
        setLineId(LineId.PROC_TOOL_LINE_ID);
        setId("ccsi-line");

        removeShape();
    }

    /** {@inheritDoc} */
    @Override public void dispose() {
        clearCache();
        super.dispose();
    }

    private final void removeShape() {

    }

    private final void clearCache() {

    }

    /** Overridden here to clear cached points when a refresh is requested. */
    @Override protected void requestRefresh() {
        // Clearing the cache makes the next getModel rebuild the line from the current model.
        cachedPoints = null;
        super.requestRefresh();
    }

    /** {@inheritDoc} */
    @Override public LineView getModel(DoubleRange visibleRange) {
        // The line is built lazily once and reused until the next refresh, whatever visible range
        // is requested.
        if (cachedPoints == null) {
            cachedPoints = new CcsiPointSet(owner);
        }

        return cachedPoints;
    }

    @Override public Object onWidgetDragged(Node source, Point2D start, Point2D end,
            Object data) {
        final GraphCanvas view = owner.getApp().getProcessorView();
        // Drag points are converted to visible coordinates before the shift math uses them.
        final Point2D startPt = view.toVisiblePoint(start);
        final Point2D endPt = view.toVisiblePoint(end);

        // A null data value starts a new undo step; the returned TRUE merges the rest of the drag
        // into it.
        owner.setModelUndoable(CcsiMath.combinedPosition(owner, startPt, endPt), data == null);
        return Boolean.TRUE;
    }

    /** Refreshes the line (and its cached model) after the model has changed.
     */
    void refreshFromModel() {
        requestRefresh();
    }
}
