package bratenia.ccma.a.c.c.path;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.model.config.Spectrum;
import bratenia.utils.range.DoubleRange;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

//******************************************************************
/**
 * Abstract class for nodes that are rendered as a path
 * connecting all points in a curve.<br>
 */
//******************************************************************
public abstract class AbstractPathWidget extends AbstractShapeWidget
{
    /** holder for the data clipping shapes */
    private final Path path = new Path();

    //****************************************************************
    /**
     * Constructor for AbstractPathWidget
     *
     * @param context
     */
    /*
     ****************************************************************/
    protected AbstractPathWidget(ChartContext context)
    {
        // With one argument, drawnTravelsUp defaults to false.
        this(context, false);
    }

    //****************************************************************
    /**
     * Constructor for AbstractPathWidget
     *
     * @param context
     * @param drawnTravelsUp
     */
    /*
     ****************************************************************/
    protected AbstractPathWidget(ChartContext context, boolean drawnTravelsUp)
    {
        super(context, drawnTravelsUp);
    }

    //****************************************************************
    /**
     * dispose */
    /*
     ****************************************************************/
    @Override
    public void dispose()
    {
        // The shared path is cleared before the base class disposes of its shape.
        path.getElements().clear();
        super.dispose();
    }

    //****************************************************************
    /**
     * Generate the path
     *
     * @return Path() method result
     */
    /*
     ****************************************************************/
    @Override
    final Path buildPath()
    {
        // create a path to build onto
        final PathBuilder b = new PathBuilder(path);

        // A path with no elements is returned, and the shape cleared, whenever a spectrum,
        // non-empty view clip, model, data bounds or sample is missing.
        LineView model = null;
        PhSample selection = null;
        Spectrum spectrum = null;
        Rectangle2D clip = null;
        Rectangle2D viewClip = null;
        GraphCanvas view = getView();
        selection = view.getZoomModel().getZoom();
        spectrum = getContext().getSettings().getSpectrum();
        viewClip = view.getContentBounds();

        // get a model only if we have a spectrum; otherwise, just clear the path
        if (spectrum != null)
        {
            clip = view.getVisibleBounds();
            model = getModel(new DoubleRange(clip.getMinX(), clip.getMaxX()));
        }
        if (    spectrum != null
            &&  viewClip != null
            &&  viewClip.getWidth() != 0
            &&  viewClip.getHeight() != 0
            &&  model != null
            &&  clip != null
            &&  selection != null)
        {
            final double canvasWidth = viewClip.getWidth();
            final double canvasHeight = viewClip.getHeight();
            final double canvasMinX = viewClip.getMinX();
            final double canvasMinY = viewClip.getMinY();

            // The clamp limits lie 10 pixels outside the visible area, so clamped points and the
            // closing edges stay off screen.
            final double xmin = canvasMinX - 10;
            final double xmax = canvasMinX + canvasWidth + 10;
            final double ymin = canvasMinY - 10;
            final double ymax = canvasMinY + canvasHeight + 10;

            final double ph = clip.getMinY();
            final double phDelta = clip.getHeight();
            final double phWidth = clip.getWidth();
            final double phMinX = clip.getMinX();

            if (model.isEmpty())
            {
                // This is the screen y for data value 0. Substituting y = 0 into the mapping on
                // line 641 gives canvasMinY + (1 + ph/phDelta) * canvasHeight.
                final double yVal = canvasMinY + (1 + (ph / phDelta)) * canvasHeight;

                b.moveTo(canvasMinX, yVal);
                b.lineTo(canvasMinX + canvasWidth, yVal);
            }
            else
            {
                // get coordinates in canvas space
                final double offset = toScreenX(selection.getXFrom(), view);
                final double endOffset = toScreenX(selection.getXTo(), view);

                // step at least one data point wide
                final double scaleX = view.getXScale();
                // The step is scaleX when scaleX >= 1 and 1 otherwise. For example, scaleX = 0.25
                // gives a step of 1, and scaleX = 4 gives a step of 4.
                final double step = scaleX * Math.max(1, 1 / scaleX);

                final double[] xValues = new double[2];
                final double[] yValues = new double[2];

                double lastYValue = Double.POSITIVE_INFINITY;
                double lastXValue = Double.POSITIVE_INFINITY;
                double delta = Double.POSITIVE_INFINITY;

                // The scan starts one step before the sample start and ends one step past its end,
                // so the line continues across the edges.
                for (double curStart = offset - step; curStart <= step + endOffset;
                    curStart += step)
                {
                    // The first point of the first window opens the path with a moveTo. The
                    // builder is rewound for each build, so index 0 means nothing has been written
                    // yet.
                    boolean emptyPath = b.isAtStart();
                    model.getExtrema(curStart, curStart + step, xValues, yValues);

                    // Each window gives two extrema points, which must be ordered by x.
                    assert(      xValues[0] <= xValues[1] )
                        : "extrema points out of order";

                    for (int i = 0; i < xValues.length; i++)
                    {
                        // move the extrema to screen space and clamp them just outside the canvas
                        double xValue = (xValues[i] - phMinX) / phWidth * canvasWidth + canvasMinX;
                        // The y axis is inverted: the data minimum ph maps to the canvas bottom,
                        // canvasMinY + canvasHeight.
                        double yValue = (1 - (yValues[i] - ph) / phDelta) * canvasHeight + canvasMinY;

                        double nodeXValue = Math.min(xmax, Math.max(xmin, xValue));
                        double nodeYValue = Math.max(ymin, Math.min(ymax, yValue));

                        if (emptyPath)
                        {
                            emptyPath = false;
                            // The first point is moved 5 pixels to the left, so the line begins
                            // slightly before it.
                            b.moveTo(nodeXValue - 5, nodeYValue);

                            delta = nodeYValue;
                            lastXValue = nodeXValue;
                            lastYValue = nodeYValue;
                        }
                        // only add segments where the y value changes noticeably
                        if (Math.abs(delta - nodeYValue) > 0.3)
                        {
                            b.lineTo(lastXValue, lastYValue);
                            b.lineTo(nodeXValue, nodeYValue);
                            delta = nodeYValue;
                        }

                        lastXValue = nodeXValue;
                        lastYValue = nodeYValue;
                    }
                }

                // Infinity here means no point was produced, so no path is closed.
                if (lastXValue != Double.POSITIVE_INFINITY && lastYValue != Double.POSITIVE_INFINITY)
                {
                    b.lineTo(lastXValue, lastYValue);

                    // close the area below the line unless the node is mouse transparent without fill
                    if ( !isMouseTransparent() || !FillLevel.NONE.equals(getFillLevel()))
                    {
                        // close the path
                        b.lineTo(xmax, lastYValue);
                        final double yVal = canvasMinY + (1 + (ph / phDelta)) * canvasHeight;
                        b.lineTo(xmax, yVal);
                        b.lineTo(xmin, yVal);
                        // yValues still holds the extrema of the last window, so this closing edge
                        // is placed from data on the right edge.
                        b.lineTo(xmin, canvasMinY + (1 - (yValues[0] - ph) / phDelta) * canvasHeight);
                        b.closePath();
                    }
                }
            }
        }
        // build trims any old elements beyond the current index, so the shared Path holds exactly
        // the elements written in this pass.
        return b.build();
    }

    //****************************************************************
    /**
     * Determine x value
     *
     * @param canvasProportion
     * @param graphCanvas
     * @return int x value
     */
    /*
     ****************************************************************/
    private int toScreenX(final double canvasProportion, GraphCanvas graphCanvas)
    {
        final Rectangle2D canvas = graphCanvas.getClampedBounds();
        final double fullWidth = canvas.getWidth();
        double result = canvasProportion * fullWidth;

        // The position is clamped to [0, fullWidth - 1] and then rounded up to a whole pixel. For
        // example, a proportion of 1.0 with a width of 500 gives minX + 499.
        result = (result < 0.0) ? 0.0 : result;
        result = (result >= fullWidth) ? fullWidth - 1.0 : result;
        return (int)Math.ceil(canvas.getMinX() + result);
    }

    //****************************************************************
    /**
     * Vertical extent of the line between two chart x positions, taken
     * from the values of its model, so also over a span the view does
     * not show yet.
     *
     * @param from left end of the span, in chart coordinates
     * @param to right end of the span, in chart coordinates
     * @return DoubleRange of y values in content pixels of the whole extent (unzoomed), flipped
     *         so that up is larger
     */
    /*
     ****************************************************************/
    public DoubleRange getYRange(final double from, final double to)
    {
        final double[] x = new double[2];
        final double[] y = new double[2];
        getModel(new DoubleRange(from, to)).getExtrema(from, to, x, y);
        // from values to content pixels of the whole extent, up is larger, as AutoZoom reads them
        final Rectangle2D full = getView().getClampedBounds();
        final Rectangle2D canvas = getView().getContentBounds();
        final double scale = canvas.getHeight() / full.getHeight();
        return new DoubleRange(canvas.getMinY() + (Math.min(y[0], y[1]) - full.getMinY()) * scale,
                canvas.getMinY() + (Math.max(y[0], y[1]) - full.getMinY()) * scale);
    }

    //****************************************************************
    /**
     * Convert from screen units to phvalue
     *
     * @param canvasStart
     * @param canvasEnd
     * @return DoubleRange phvalues
     */
    /*
     ****************************************************************/
    public final DoubleRange toDataRange(final double canvasStart, final double canvasEnd)
    {
        // A reversed range throws IllegalArgumentException. Equal bounds are allowed.
        if (canvasStart > canvasEnd)
        {
            throw new IllegalArgumentException();
        }

        final LineView data = getModel(DoubleRange.INFINITE);
        final double[] dataY = new double[2];
        final double[] phValues = new double[2];
        // fills the x and y extrema between the two positions
        data.getExtrema(canvasStart, canvasEnd, dataY, phValues);
        // The range is built from the second array that getExtrema filled.
        return new DoubleRange(phValues[0], phValues[1]);
    }
    //****************************************************************
    /**
     * Determine whether node is near cursor point
     *
     * @param position x position
     * @return true if node near cursor
     */
    /*
     ****************************************************************/
    public final boolean isNear(double position)
    {
        final double THRESHOLD = 3;
        GraphCanvas graphCanvas = getView();
        position = graphCanvas.toVisibleCoordinate(position, true);
        final LineView data = getModel(DoubleRange.INFINITE);
        final double phValue = data.valueAt(position);
        // The test divides the absolute value at the cursor by the y scale and compares the result
        // with THRESHOLD. The absolute value makes the test symmetric about zero.
        final double scaled = Math.abs(phValue) / graphCanvas.getYScale();

        return scaled < THRESHOLD;
    }

    @Override
    public final Object drag(Node node, Point2D last, Point2D current, Object cargo)
    {
        Object softCargo;
        Boolean ignoreNotNear;
        // cargo is null on the first drag event. From then on, the Object[] returned below carries
        // the soft cargo and the nearness flag decided on that first event.
        if (cargo == null)
        {
            softCargo = null;
            ignoreNotNear = !isNear(last.getX());
        }
        else
        {
            softCargo = ((Object[])cargo)[0];
            ignoreNotNear = (Boolean)((Object[])cargo)[1];
        }
        // The subclass hook runs only when the drag started near the line. The flag stays
        // fixed for the whole drag.
        if (!ignoreNotNear)
        {
            softCargo = onWidgetDragged(node, last, current, softCargo);
        }
        return new Object[]{softCargo, ignoreNotNear};
    }

    public Object onWidgetDragged(Node node, Point2D last, Point2D current, Object cargo)
    {
        // The conjunction contains both node != null and node == null, so it is always false and
        // the assert never fires.
        assert !(
            node != null && node == null
            && last != null
            && current != null
            && cargo != null);
        return null;
    }

    public abstract LineView getModel(DoubleRange widgetXRange);


    //******************************************************************
    //
    //  PathBuilder
    //
    //******************************************************************
    private static final class PathBuilder
    {
        //**************************************************************
        //
        //  Member Variables
        //
        //**************************************************************

        /** the path we're building */
        private Path path;

        /** the elements in the path; we're rebuilding them in-place */
        private ObservableList<PathElement> elements;

        /** index of the element we're changing */
        private int index = 0;

        //**************************************************************
        //
        //  Methods
        //
        //**************************************************************

        //**************************************************************
        /**
         * Creates a new PathBuilder, with the given Path as a starting point */
        /*
         **************************************************************/
        public PathBuilder(Path path)
        {
            this.path = path;
            this.elements = path.getElements();
        }

        //**************************************************************
        /**
         * test to see if the builder is at the start of the element list */
        /*
         **************************************************************/
        public boolean isAtStart()
        {
            return index == 0;
        }

        //**************************************************************
        /**
         * Adds a MoveTo element. */
        /*
         **************************************************************/
        public void moveTo(double x, double y)
        {
            // Elements are reused in place when the type matches. This avoids replacing nodes in
            // the observable list on every redraw.
            if (index < elements.size())
            {
                PathElement element = elements.get(index);
                if (element instanceof MoveTo)
                {
                    ((MoveTo)element).setX(x);
                    ((MoveTo)element).setY(y);
                }
                else
                {
                    elements.set(index, new MoveTo(x, y));
                }
            }
            else
            {
                elements.add(new MoveTo(x, y));
            }
            index += 1;
        }

        //**************************************************************
        /**
         * Adds a LineTo element, drawing a line to the indicated position */
        /*
         **************************************************************/
        public void lineTo(double x, double y)
        {
            if (index < elements.size())
            {
                PathElement element = elements.get(index);
                if (element instanceof LineTo)
                {
                    ((LineTo)element).setX(x);
                    ((LineTo)element).setY(y);
                }
                else
                {
                    elements.set(index, new LineTo(x, y));
                }
            }
            else
            {
                elements.add(new LineTo(x, y));
            }
            index += 1;
        }

        //**************************************************************
        /**
         * Adds a ClosePath element, which closes the current path */
        /*
         **************************************************************/
        public void closePath()
        {
            if (index < elements.size())
            {
                PathElement element = elements.get(index);
                if (!(element instanceof ClosePath))
                {
                    // A ClosePath has no coordinates, so an existing one is kept unchanged.
                    elements.set(index, new ClosePath());
                }
            }
            else
            {
                elements.add(new ClosePath());
            }
            index += 1;
        }

        //**************************************************************
        /**
         * Returns the path, having removed all extraneous old elements */
        /*
         **************************************************************/
        public Path build()
        {
            if (index < elements.size())
            {
                // Elements past the index are left over from a longer earlier path and are removed
                // here.
                elements.remove(index, elements.size());
            }
            return path;
        }
    }
}
