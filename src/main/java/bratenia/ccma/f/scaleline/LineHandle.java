/*
 * Draws the shim correction's outline as a path widget and lets a drag move it along both axes.
 * getModel builds HandleShapes from the owner's current model and caches them. refreshFromModel,
 * called after each model change, goes through requestRefresh, which drops the cache so the next
 * getModel rebuilds it. A drag converts both pointer locations to visible coordinates and hands
 * them to LineGeometry.moveCombined, which changes position and amplitude together.
 */
package bratenia.ccma.f.scaleline;

import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.range.DoubleRange;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/** Represents/displays a resizable ScLine (shim corrector)
 *
 */
final class LineHandle extends AbstractPathWidget 
{	
	//---- Members.
	
	private final ScLineTool owner;

	/**
	 * Null until first needed and again after each refresh; holds the shapes for the model that
	 * was current when they were built.
	 */
	private HandleShapes cachedShapes;
	
	//---- Constructors.

	/** Constructor.
	 *
	 * @param owner the owning tool.
	 */
    public LineHandle(ScLineTool owner)
    {
    	super(owner.getApp(), true);
    	this.owner = owner;
    	setFillLevel(FillLevel.HEAVY_ALPHA);
		setHighlighted(true);
		WidgetPane.setZOrder(this, Integer.valueOf(36));
		setLineId(LineId.PROC_TOOL_LINE_ID);
		setId("sc-line");
        initChildren();
    }

	/** Destructor.
	 */
    @Override
	public void dispose() 
	{
    	removeListeners();
        super.dispose();
	}
    
    //---- Management of effects, listeners, bindings and styles.
    
    /** Removes the listeners of this component.
	 */
	private final void removeListeners()
	{
	}
	
	/** Initializes all child components of this component.
	 */
	private final void initChildren()
	{
	}

	//---- Actions.
	
	@Override
	protected void requestRefresh()
	{
		// Cleared before the base refresh so the next getModel call rebuilds from the current
		// model instead of returning old shapes.
		cachedShapes = null;
		super.requestRefresh();
	}

	//---- AbstractPathWidget.
	
	@Override
	public LineView getModel(DoubleRange modelWindow)
	{
		if (cachedShapes == null)
		{
			cachedShapes = new HandleShapes(getView(), owner.getCurrentModel());
		}

		return cachedShapes;
	}

	//---- MouseHandler.
	
	@Override
	public Object onWidgetDragged(
		Node rectangle, Point2D previousLocation, Point2D location, Object localMemory)
	{
		GraphCanvas view = owner.getApp().getProcessorView();
		// Both points are converted to visible coordinates before moveCombined reads them.
		Point2D start = view.toVisiblePoint(previousLocation);
		Point2D end = view.toVisiblePoint(location);
		
		owner.setModelUndoable(
			LineGeometry.moveCombined(owner, start, end),
			localMemory == null);
		return Boolean.TRUE;
	}

	void refreshFromModel()
	{
		requestRefresh();
	}
}
