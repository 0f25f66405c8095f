package bratenia.ccma.csi2;

import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.widget.WidgetPane;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * The triangles at the edges of the graph.
 */
final class CsiAxisTriangles extends AbstractRuler
{
    /**
     * Ruler markers at the graph edges for the current calibration peak. Horizontal markers move
     * the peak, and vertical markers shift its phase.
     */
    private final CsiModule chart;
    private StateListener spectrumListener; 

    
    /** Creates a new instance of {@code CsiAxisTriangles}. */
    public CsiAxisTriangles(CsiModule chart)
    {
        super(chart.getGraph());
        this.chart = chart;

        //<editor-fold defaultstate="collapsed" desc="construct">
        this.setLineId(LineId.CSI_LINE_ID);
        WidgetPane.setZOrder(this, Integer.valueOf(92));
        this.setId("csi-axis-triangles");
        // Registers the spectrum and x-scale listener; dispose removes
        // it.
        this.addSpectrumListener();
        //</editor-fold>
    }
    
    @SuppressWarnings("synthetic-access")
    @Override
    public void dispose()
    {
        this.removeSpectrumListener();
        super.dispose();
    }

    /**
     * Registers a listener that repaints this node when the spectrum or the
     * x scale changes.
     */
    private void addSpectrumListener()
    {
        OverlayLinesTab overlayLinesTab = this.chart.getGraph().getOverlayLinesTab();
        this.spectrumListener = (object) -> this.refreshFromModel();
        overlayLinesTab.addStateListener(this.spectrumListener, GraphSettings.ChangeKind.SPECTRUM, GraphSettings.ChangeKind.XSCALE);
    }

    /** Unregisters the state listener. */
    @SuppressWarnings("synthetic-access")
    private void removeSpectrumListener()
    {
        this.chart.getGraph().getOverlayLinesTab().removeStateListener(this.spectrumListener);
    }
        
    /** Requests a repaint. */
    @SuppressWarnings("synthetic-access")
    void refreshFromModel()
    {
        this.requestRefresh();
    }
    
    /**
     * Performs the work of a drag. Call back to client for specifics of drag.
     *
     * @param marker the marker being dragged
     * @param start   the 2-dimensional graph space start location (x, y)
     * @param end   the 2-dimensional graph space end location (x, y)
     * @param initial if this is the very first call to drag
     * @return client-determined object containing specifics of the drag to pass back
     */
    @Override
    protected Object computeDragValue(Marker marker, double start, double end, Object initial)
    {
        if (marker.getOrientation() == Orientation.HORIZONTAL)
        {
            Point2D seg0 = new Point2D(start, 0);
            Point2D seg1 = new Point2D(end, 0);
            this.chart.setCurrent(CsiHelper.dragDelta(this.chart, seg0, seg1), initial == null);
        }
        else
        {
            // A vertical drag passes its full end minus start offset as a phase shift.
            this.chart.setCurrent(CsiHelper.shiftPhase(this.chart, end - start), initial == null);
        }
        return Boolean.TRUE;
    }

    /**
     * Determines and sets the bounds of this node.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void updateContent()
    {
        // we depend on a center peak width, height,  screen position and  axis - i.e. pretty much everything
        OverlayLinesTab overlayLinesTab = this.chart.getGraph().getOverlayLinesTab();
        CalibrationPeak cpeak = this.chart.getCurrent();

        double loc = cpeak.getPosition();
        double visWidth = 3*cpeak.getWidth();
        // The min and max against the double limits only clamp extreme values. The marker spans
        // 1.5 widths on each side of the position; for example, position 10 with width 2 gives 7
        // to 13.
        double minX = Math.min(Double.MAX_VALUE, loc - visWidth/2);
        double maxX = Math.max(-1*Double.MAX_VALUE, loc + visWidth/2);

        double visHgt = cpeak.getHeight();
        List<Rectangle2D> markerRects = Lists.newArrayList();
        markerRects.add(new Rectangle2D(minX, 0, maxX - minX, visHgt));

        if (cpeak.getPhase().isImaginary())
        { 
            // For imaginary peaks, horizontal markers appear only when the x unit is points, and
            // vertical markers never appear.
            boolean colorHeight = overlayLinesTab.getXUnit() == Unit.PTS;
            if (colorHeight)
                this.getMarkers(Orientation.HORIZONTAL).setAll(markerRects);
            else 
                this.getMarkers(Orientation.HORIZONTAL).clear();
           this.getMarkers(Orientation.VERTICAL).clear();
         }
         else   // real or complex
         { 
            this.getMarkers(Orientation.HORIZONTAL).setAll(markerRects);
            this.getMarkers(Orientation.VERTICAL).setAll(markerRects);
         }
        
        super.updateContent();
    }

    
    @Override
    protected void onMarkerAdded(Marker markerPane, int index)
    {
        // This calls the base onMarkerLayout, not onMarkerAdded, before highlighting the new
        // marker.
        super.onMarkerLayout(markerPane, index);
        markerPane.setHighlighted(true);
    }
}
