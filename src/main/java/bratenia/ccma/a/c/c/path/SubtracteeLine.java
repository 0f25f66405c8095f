/*
 * Draws a thick, highlighted, heavily filled line from a fixed array of samples, and that line can
 * be rescaled. The constructor shows the samples unscaled, keeps a private clone of them and
 * records their minimum and maximum. scaleData always rebuilds the drawn values from that clone,
 * so scale factors never build on one another. When a drag starts near the line, the base class
 * calls onWidgetDragged for each drag step, and its result is handed back as cargo on the next
 * step.
 */
package bratenia.ccma.a.c.c.path;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.f.f.multiplication.MultiplicationModel;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/*******************************************************************************
 * Line drawing a scalable copy of a fixed set of samples.
 *******************************************************************************/
public class SubtracteeLine extends AbstractPathWidget
{
    /** model that owns this line */
    private final MultiplicationModel owner;
    /**
     * Holds the values currently drawn, which may be scaled; samples keeps the unscaled copy.
     */
    private ArrayProfile dataModel = new ArrayProfile(null);
    private final double[] samples;
    private double minValue;
    private  double maxValue;

    /***************************************************************
     * Creates the line for the given samples.
     *
     * @param owner model that owns this line
     * @param samples the unscaled samples of the line
     */
    public SubtracteeLine(final MultiplicationModel owner, final double[] samples)
    {
        super(owner.getApp(), true);
        this.owner = owner;
        setFillLevel(FillLevel.HEAVY_ALPHA);
        setHighlighted(true);
        setActive(true);
        setStyleFlags(StyleFlag.THICK);

        dataModel.setData(samples);
        this.samples = samples.clone();
        // Minimum and maximum start from element 0, so samples must have at least one element, or
        // this line throws.
        this.minValue = this.samples[0];
        this.maxValue = this.samples[0];
        for (int i = 1; i < this.samples.length; i++)
        {
            minValue = Math.min(minValue, this.samples[i]);
            maxValue = Math.max(maxValue, this.samples[i]);
        }
        WidgetPane.setZOrder(this, 36);
        setLineId(LineId.PROC_TOOL_LINE_ID);
        this.setId("subtractee line");


        endDrag();
        removeShape();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        refreshOnAttach();
        super.dispose();
    }

    /***************************************************************
     * Re-applies the current data to the model and refreshes the line.
     */
    private void endDrag()
    {
        final double[] data = dataModel.getData();
        Log.logObject( "in Double Array updateFunction ");
        // Puts the array already held by the model back into it (null stays null), then asks for a
        // redraw.
        dataModel.setData(data == null ? null : dataModel.getData());
        requestRefresh();
    }

    /**
     * Scales from the unscaled samples, not from the drawn values: with samples [1, -2],
     * scaleData(2) draws [2, -4], and a later scaleData(0.5) draws [0.5, -1].
     */
    public void scaleData(double scaling){
        double[] data = new  double[samples.length];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = samples[i] * scaling;
        }
        dataModel.setData(data);
        requestRefresh();
    }

    /***************************************************************
     * {@inheritDoc}
     */
    @Override
    public final LineView getModel(DoubleRange widgetXRange)
    {
        // The range is ignored; the whole profile is returned for every range.
        assert(dataModel != null);
        return dataModel;
    }

    /***************************************************************
     * {@inheritDoc}
     */
    @Override
    public Object onWidgetDragged(Node node, Point2D start, Point2D end, Object cargo)
    {
        GraphCanvas graphCanvas = owner.getApp().getCanvas();
        graphCanvas.toVisiblePoint(start);
        graphCanvas.toVisiblePoint(end);
        Log.logObject("in widgetDraggedIgnoreZero");
        // The base drag wraps this TRUE as the soft cargo and passes it back here on every later
        // step of the same drag.
        return Boolean.TRUE;
    }


    /***************************************************************
     * Queries the graph model of the event bus.
     */
    private void removeShape()
    {
        getEventBus().getGraphModel();

    }

    /***************************************************************
     * Queries the graph model of the event bus.
     */
    private void refreshOnAttach()
    {
        getEventBus().getGraphModel();

    }

}
