/*
 * Shows a draggable marker around the reference CSI's center whose span is set by the CSI's width.
 * updateContent sizes it from the host's current model and the spectrum. computeAt turns a drag
 * into a rescaled CSI from CcsiMath.scaleBy and pushes it to the host with setModelUndoable.
 */
package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.widget.WidgetPane;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

final class CcsiWidthTriangles extends PointerMarker
{   
    private final CcsiTool host;
    
    CcsiWidthTriangles(CcsiTool host)
    {
        super(host.getApp());
        
        this.host = host;
        WidgetPane.setZOrder(this, Integer.valueOf(37));
    
        this.setLineId(LineId.PROC_TOOL_LINE_ID);
        this.setId("ccsi-width-triangles");
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
    }
    
    /**
     * Requests a refresh of this node.
     */
    @SuppressWarnings("synthetic-access")
    void refreshFromModel()
    {
        this.requestRefresh();
    }
        
    @Override
    protected Object computeAt(double startScreen, double endScreen, boolean fp64, Object initial)
    {
        Point2D startX = new Point2D(startScreen, 0);
        startX = this.getView().toGraph(startX); // convert to ppm
        Point2D endX = new Point2D(endScreen, 0);
        endX = this.getView().toGraph(endX); // convert to ppm
        // Both ends of the drag are converted from screen to graph space before scaleBy receives
        // them, together with the host and the fp64 flag.
        RefCsi csi = CcsiMath.scaleBy(this.host, startX, endX, fp64);
        // A null initial marks the first call of a drag. That flag is passed on to setModelUndoable.
        this.host.setModelUndoable(csi, initial == null);

        return Boolean.TRUE; 
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void updateContent()
    {
        // we depend on spectrum, screen position and Xscale - basically everything.
        OverlayLinesTab overlayLinesTab = this.host.getApp().getOverlayLinesTab();
        GraphCanvas graphCanvas = this.host.getApp().getGraphCanvas();
        RefCsi csi = this.host.getCurrentModel();
        Spectrum2 spectrum        = overlayLinesTab.getSpectrum();
        // With no spectrum there is nothing to measure, so the bounds are cleared.
        if (spectrum == null)
        {
            // no bounds
            this.setBounds((Rectangle2D) null);
        }
        else
        {
            double PPM2Hz = spectrum.getFrequency();
            PhValue ph = spectrum.getPh();
            // The centre in ppm converted to a point index.
            double posPTS = spectrum.convert(Unit.PPM, Unit.PTS, csi.centerAt(ph));
            // The width and height come from the CSI at the spectrum's pH and frequency,
            // multiplied by the spectrum's width and height scales.
            double hz_width = spectrum.getWidthScale()*csi.widthAt(ph, PPM2Hz);
            double hz_height = spectrum.getHeightScale()*csi.heightAt(ph, PPM2Hz, null);
            // Just the flags and vertical lines immediately to either side
            double minX = posPTS - 1.0*hz_width;
            // The span is the center plus or minus one scaled width. For example, center 500 and
            // width 20 give 480 to 520.
            double maxX = posPTS + 1.0*hz_width;
            double xmin = graphCanvas.toScreenX(minX, true);
            double xmax = graphCanvas.toScreenX(maxX, true);
            // The ends go to screen space, are widened by 2*LINE_WIDTH pixels on each side, and
            // come back to graph space. The padding therefore stays a fixed number of pixels at
            // any zoom.
            double xbounds = graphCanvas.toGraphX(xmin - 2*LINE_WIDTH, true);
            double xmax2   = graphCanvas.toGraphX(xmax + 2*LINE_WIDTH, true);

            this.setBounds(new Rectangle2D(xbounds, 0, xmax2 - xbounds, hz_height));
        }

        super.updateContent();
    }
}
