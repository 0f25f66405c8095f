/*
 * Draggable marker that spans one peak width on each side of the scale-line correction's position
 * and is drawn from the owner's current model. updateContent sizes its bounds from the correction
 * and the spectrum view. computeAt turns a drag between two visible x positions into a new
 * correction and hands it to the owner as an undoable change.
 */
package bratenia.ccma.f.scaleline;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.overlaylines.LineId;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Extension for {@link PointerMarker} used to display the width markers on the widget.
 */
final class WidthTriangleOverlay extends PointerMarker {

    // Reference to owner object
    private final ScLineTool owner;

    /**
     * Class constructor.
     * 
     * @param owner module that uses this widget
     */
    WidthTriangleOverlay(ScLineTool owner) {
        super(owner.getApp());
        this.owner = owner;
        // Drawing order within the widget pane
        WidgetPane.setZOrder(this, 37);
        setLineId(LineId.PROC_TOOL_LINE_ID);
        // This id is one of the ids linked to the target width field of the calibration tab.
        setId("sc-width-triangles");
    }

    @Override 
    public void dispose() {
        super.dispose();
    }

    /**
     * Redraws this marker from the current model
     */
    void refreshFromModel() {
        requestRefresh();
    }

    @Override
    protected Object computeAt(double visibleStart, double visibleEnd, boolean realTime, Object prevResult) {
        GraphCanvas s = getView();
        Point2D start = s.toVisiblePoint(new Point2D(visibleStart, 0.0));
        Point2D end = s.toVisiblePoint(new Point2D(visibleEnd, 0.0));
        ShimCorrection corr = LineGeometry.moveByPixels(owner, start, end, realTime);
        // The second argument is true only when there is no earlier result, which is the first
        // step of a gesture. Returning a non-null value below means later steps that get it back
        // as prevResult pass false.
        owner.setModelUndoable(corr, prevResult == null);
        return Boolean.TRUE;
    }

    @Override
    protected void updateContent() {
        DataSpectrum spec = owner.getApp().getOverlayLinesTab().getSpectrum();
        GraphCanvas s = getView();
        ShimCorrection corr = owner.getCurrentModel();
        if (spec == null) {
            setBounds((Rectangle2D)null);
        } else {
            double xPos = corr.getPosition();
            double width = corr.getPeakWidth();
            double height = corr.getAmplitude();
            // The span is one peak width on each side of the position. For example, position 100
            // and width 5 give 95 to 105 points.
            double start = xPos - 1.0 * width;
            double end = xPos + 1.0 * width;
            double visPtStart = s.toBaseCoordinate(start, true);
            double visPtEnd = s.toBaseCoordinate(end, true);
            // Two line widths of padding are added in base coordinates before converting back, so
            // lines drawn at both ends stay inside the bounds.
            double minX = s.toVisibleCoordinate(visPtStart - 2 * LINE_WIDTH, true);
            double maxX = s.toVisibleCoordinate(visPtEnd + 2 * LINE_WIDTH, true);
            setBounds(new Rectangle2D(minX, 0.0, maxX - minX, height));
        }
        super.updateContent();
    }

}
