/*
 * Draws markers around the calibration peak from the CSI module's current model and turns a drag
 * into a model change. updateContent sets the bounds from the position plus or minus the width, in
 * points, widened by two line widths on each side, with the model height as the bound height.
 * computeAt converts the drag ends to visible coordinates and lets CsiHelper.dragOffset build the
 * new model. The marker is suppressed when the model's phase is imaginary at the time listeners
 * are registered.
 */
package bratenia.ccma.csi2;

import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.OverlayLinesTab;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Draws the CSI width triangles of the calibration peak.
 *
 */
@SuppressWarnings("serial")
final class CsiWidthTriangles extends PointerMarker
{
    /**
     * Creates CSI width triangles for the given CSI module.
     */
    public CsiWidthTriangles(CsiModule _module)
    {
        super(_module.getApp());

        csiModule_ = _module;
        // The id matches one of the node ids that CsiCalibrationPanel links to its width field.
        WidgetPane.setZOrder(this, 41);
        setLineId(LineId.CSI_LINE_ID);
        setId("csi-width-triangles");
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    void refreshFromModel()
    {
        // Only schedules a redraw; the bounds are recomputed in updateContent.
        requestRefresh();
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        // The suppression uses the phase at registration time, under the tag "csi-is-imaginary".
        setSuppressed(csiModule_.getCurrentModel().getPhase().isImaginary(), "csi-is-imaginary");
    }


    @Override
    protected Object computeAt(double fromX, double toX, boolean toMoveFirstEnd, Object _lastEditTag)
    {
        GraphCanvas graphView = getView();
        // Both drag ends become visible x coordinates; y is NaN because only the horizontal
        // position is used.
        double visibleCsiStartX = graphView.toVisibleCoordinate(fromX, true);
        double visibleCsiEndX = graphView.toVisibleCoordinate(toX, true);
        Point2D fromPoint = new Point2D(visibleCsiStartX, Double.NaN);
        Point2D toPoint = new Point2D(visibleCsiEndX, Double.NaN);

        // true is passed to setModelUndoable only when _lastEditTag is null.
        csiModule_.setModelUndoable(CsiHelper.dragOffset(csiModule_, fromPoint, toPoint, toMoveFirstEnd), _lastEditTag == null);
        return Boolean.TRUE;
    }

    // Protected Methods

    @Override
    protected void updateContent()
    {
        CalibrationPeak currentModel = csiModule_.getCurrentModel();
        GraphCanvas graphView = getView();

        double position_pts = currentModel.getPosition();
        double width_pts = currentModel.getWidth();
        double height = currentModel.getHeight();
        // Example: a position of 100 and a width of 10 give a span from 90 to 110 points.
        double left_pts = position_pts - 1.0 * width_pts;
        double right_pts = position_pts + 1.0 * width_pts;
        double baseLeft = graphView.toBaseCoordinate(left_pts, true);
        double baseRight = graphView.toBaseCoordinate(right_pts, true);
        // Two line widths are added on each side in base coordinates before converting back, so
        // the bounds reach slightly past the span.
        double left = graphView.toVisibleCoordinate(baseLeft - 2 * LINE_WIDTH, true);
        double right = graphView.toVisibleCoordinate(baseRight + 2 * LINE_WIDTH, true);
        setBounds(new Rectangle2D(left, 0, right - left, height));

        super.updateContent();
    }


    // Private Data

    /**
     * CSI module that owns this CSI width triangles
     */
    private final CsiModule csiModule_;
}
