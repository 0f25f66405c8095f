/*
 * Draws the baseline model as a translucent filled polygon between the first and last breakpoints,
 * cut to the screen's horizontal bounds. Each refresh clears the path, then samples the model
 * every few screen pixels and converts each data x and model value to screen coordinates. The
 * polygon is closed along a line just below the bottom of the screen. Redraws happen on
 * screen-space, spectrum and zoom triggers, and when the controller calls refreshFromModel.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.ColorUtils;
import bratenia.utils.range.DoubleRange;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 *
 * This class encapsulates a Path used to visually represent the baseline model.
 *
 */
class BaselineFillPath
    extends RefreshingGraphNode
{
    private final BaselineController controller;
    private final Path path = new Path();
    
    BaselineFillPath(BaselineController c)
    {
        super(c.getApp());
        
        this.controller = c;
        this.setLineId(LineId.PROC_TOOL_LINE_ID);
        WidgetPane.setZOrder(this, 55);
        
        // Changes to screen space, the spectrum or the zoom all move the curve in pixels, so each
        // of these triggers a redraw.
        RefreshTrigger[] refreshCauses = {RefreshTrigger.SCREEN_SPACE,RefreshTrigger.SPECTRUM,RefreshTrigger.ZOOM};
        this.setRefreshTriggers(refreshCauses);
                
        this.path.setStrokeWidth(1.5);
        // The stroke follows the node's color, and the fill binding below follows the same color.
        this.path.strokeProperty().bind(this.colorProperty());
        
        //set the fill to be the same color as the stroke, but with transparency
        this.path.fillProperty().bind(new ObjectBinding<Color>()
		{    		
	    	{
	            // Binding to colorProperty makes the fill recompute whenever the line color
	            // changes.
	            super.bind(new Observable[] { colorProperty() });
	        }
			
			protected Color computeColor()
            {
                // The fill uses the stroke color at 20% opacity, so the data under the polygon
                // stays visible.
                return ColorUtils.withOpacity(colorProperty().get(),0.2);
            }
            
    		@Override
            protected Color computeValue()
            {
                return computeColor();
            }	    		
    	});

        
        //finish constructing the fill path
        this.getChildren().setAll(this.path);
        // The first refresh draws the initial polygon; later ones come from the triggers or from
        // refreshFromModel.
        this.requestRefresh();
    }
    
    /**
     * Clears the refresh triggers, then calls the superclass dispose method
     */
    @Override
    public void dispose()
    {
        // With no triggers left, nothing can schedule a redraw once the node is disposed.
        this.setRefreshTriggers(new RefreshTrigger[0]);
        super.dispose();
    }
    
    /**
     * Requests a refresh of the fill path
     */
    void refreshFromModel()
    {
        // Only queues a redraw from the current model.
        this.requestRefresh();
    }

    // -- Overrides RefreshingGraphNode -- //
    
    @Override
    protected void updateContent()
    {
        super.updateContent();

        GraphCanvas canvas = this.getView();
        BaselineCorrection model = this.controller.getCurrentModel();
        List<PathElement> path = this.path.getElements();
        // The path is cleared first, so a model with fewer than two points leaves it empty.
        path.clear();

        int size = model.pointCount();

        // At least two points are needed to give the polygon a width.
        if (size >= 2)
        {
            Rectangle2D bounds = canvas.getScreenBounds();
            // The sorted first and last points set the horizontal span, which is converted from
            // data x to screen x.
            double minX = canvas.toBaseCoordinate(model.getSortedPoint(0).getX(), true);
            double maxX = canvas.toBaseCoordinate(model.getSortedPoint(size - 1).getX(), true);
            
            DoubleRange range = new DoubleRange(minX, maxX);
            DoubleRange screen = new DoubleRange(bounds.getMinX(), bounds.getMaxX());
            // The intersection is null when the whole span is off screen; nothing is drawn in that
            // case.
            DoubleRange intersection = range.intersection(screen);
            boolean valid = (intersection != null);

            if (valid)
            {
                minX = intersection.lowerValue();
                maxX = intersection.upperValue();
            }

            // Extend one scaled pixel below the bottom of the screen bounds.
            
            int y0 = (int)Math.round(bounds.getMaxY() + UiScale.scale(1));
            double lastY;
            
            // endX is the left pixel (ceiling of minX) and startX the right one (floor of maxX);
            // for example minX 10.3 and maxX 30.7 give endX 11 and startX 30.
            int endX = (int)Math.ceil(minX);
            int pixelSkip = 4; // pixel step between sampled points
            int startX = (int)Math.floor(maxX);

            if (valid)
            {
                double pointRange;
                
                // Move to the initial position of the polygon.
                
                path.add(new MoveTo(endX, y0));

                // Add the lines of the polygon.

                int x;

                // Each sampled screen x is mapped back to data x, the model is evaluated there,
                // and the result is mapped to screen y.
                for (x = endX; x < startX; x += pixelSkip)
                {
                    pointRange = canvas.toVisibleCoordinate(x, true);
                    lastY = canvas.toBaseCoordinate(model.evaluate(pointRange),false);
                    path.add(new LineTo(x, lastY));

                    // When the next step would reach startX, x is pulled back so that the
                    // increment lands on startX - 1. With endX 11 and startX 30 the loop samples
                    // 11, 15, 19, 23, 27 and then 29.
                    if (x + pixelSkip >= startX && x < startX - 1)
                    {
                        x = startX - pixelSkip - 1;
                    }
                }

                if (x < startX - 1)
                {
                    pointRange = canvas.toVisibleCoordinate(startX - 1,true);
                    lastY = canvas.toBaseCoordinate(model.evaluate(pointRange), false);
                    path.add(new LineTo(startX - 1, lastY));
                }

                // The polygon drops down to y0 at startX, and ClosePath joins it back to the
                // MoveTo at endX along the bottom.
                path.add(new LineTo(startX, y0));
                path.add(new ClosePath());
            }
        }
    }
}
