package bratenia.ccma.a.c.c.path;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.graph.node.StyledGraphNode;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;

//******************************************************************
/**
 * Base class for nodes drawn as a single path shape.<br>
 */
//******************************************************************
public abstract class AbstractShapeWidget extends StyledGraphNode
{
    /** the path shape drawn by this node */
    private final Path shape;

    //****************************************************************
    /**
     * Construct instance of AbstractShapeWidget
     *
     * @param context
     * @param isModal
     */
    /*
     ****************************************************************/
    protected AbstractShapeWidget(final ChartContext context, final boolean isModal)
    {
        // The second argument goes straight to the base constructor. AbstractPathWidget passes
        // drawnTravelsUp in this place.
        super(context, isModal);

        // initialize the shape
        shape = new Path();
        // Nodes start out inactive, and subclasses turn them on with setActive(true).
        setActive(false);
        shape.setSmooth(true);

        // add it to the node
        getChildren().add(shape);

        // set refresh triggers and styles
        setUpShape();
    }

    //****************************************************************
    /**
     * dispose */
    /*
     ****************************************************************/
    @Override
    public void dispose()
    {
        tearDownShape();
        super.dispose();
    }

    /** {@inheritDoc} */
    @Override
    public List<Shape> getClipShapes()
    {
        return isVisible() ? ImmutableList.of(shape) : Collections.<Shape>emptyList();
    }

    //****************************************************************
    /**
     * Sets the refresh triggers and styles the shape
     */
    /*
     ****************************************************************/
    private void setUpShape()
    {
        // The path is rebuilt on screen-space, spectrum and zoom changes. Other changes do not
        // redraw it.
        setRefreshTriggers(
            RefreshingGraphNode.RefreshTrigger.SCREEN_SPACE,
            RefreshingGraphNode.RefreshTrigger.SPECTRUM,
            RefreshingGraphNode.RefreshTrigger.ZOOM);
        styleShape(shape);
    }

    //****************************************************************
    /**
     * Removes the styling from the shape.
     */
    /*
     ****************************************************************/
    private void tearDownShape()
    {
        // This undoes the styleShape call made in setUpShape.
        unstyleShape(shape);
    }

    //****************************************************************
    /**
     * {@inheritDoc}
     */
    /*
     ****************************************************************/
    @Override
    protected final void updateContent()
    {
        // The base update runs before the new path is copied in.
        super.updateContent();

        // copy the freshly built path into the shape
        Path drawnEntityPath = buildPath();
        // A null path empties the shape. Otherwise the shape takes the built elements, so the
        // builder's Path and this shape hold the same element objects.
        if (drawnEntityPath == null)
        {
            shape.getElements().clear();
        }
        else
        {
            shape.getElements().setAll(drawnEntityPath.getElements());
        }
    }

    //****************************************************************
    /**
     * @return the shape path for this drawn entity
     */
    /*
     ****************************************************************/
    abstract Path buildPath();
}
