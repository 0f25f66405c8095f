/*
 * Draws the two edges of the shim line's range, at position minus range and position plus range,
 * and lets them be dragged to change the range. refreshFromModel stores those two data values in
 * properties, and integer bindings turn them into pixel x-coordinates that also follow the canvas
 * bounds. Every triangle, line and rectangle is bound to these coordinates, so the shapes move
 * without being rebuilt. A drag goes to LineGeometry.moveByDragDelta, and the lower-edge nodes
 * carry a user-data mark that reverses the delta.
 */
package bratenia.ccma.f.scaleline;

import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.overlaylines.LineId;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

/** Represents the controls for adjusting the range of the shim line.
 *
 */
final class ResizeHandles extends RefreshingGraphNode
{
	//---- Constants.

	/** The width of the drag rectangles. */
	private static final int HANDLE_WIDTH = UiScale.scaleRounded(4.0 / 3);
	/** The size of the triangles. */
	private static final int HANDLE_HEIGHT = UiScale.scaleRounded(2.0 / 3);

	//---- Members.
	
	private final ScLineTool owner;

	/** The minimum and maximum data values of the data range. Used to calculate the x-coordinates in pixels. */
	private DoubleProperty minValue = new SimpleDoubleProperty(0.0d);
	private DoubleProperty maxValue = new SimpleDoubleProperty(0.0d);

	/**
	 * Pixel x of the lower and upper edges, created in buildChildren before any shape binds to
	 * them.
	 */
	private IntegerBinding minX = null;
	private IntegerBinding maxX = null;

	//---- Constructor.
	
	/** Constructor.
	 */
	ResizeHandles(ScLineTool tool)
	{
		super(tool.getApp(), true);
		this.owner = tool;
		setLineId(LineId.PROC_TOOL_LINE_ID);
		WidgetPane.setZOrder(this, Integer.valueOf(92));
		buildChildren();
		// Sets the edge values from the current model so the shapes start at the right place
		// rather than at data value 0.
		refreshFromModel();
	}

	/** Destructor.
	 */
	@Override
	public void dispose()
	{		
		super.dispose();
	}

	void refreshFromModel()
	{
		ShimCorrection shim = owner.getCurrentModel();
		double pos = shim.getPosition();
		double range = shim.getRange();
		minValue.set(pos - range);
		// For example, position 500 and range 40 put the edges at data values 460 and 540.
		maxValue.set(pos + range);
		requestRefresh();
	}

	//---- MouseHandler.
	
	@Override public Object drag(Node rectangle, Point2D beg, Point2D end, Object localMemory)
	{
		GraphCanvas view = owner.getApp().getProcessorView();
		Point2D start = view.toVisiblePoint(beg);
		Point2D stop = view.toVisiblePoint(end);
		// Only the lower-edge triangle and rectangle carry Boolean.TRUE, so a drag on them has its
		// delta negated and the lower edge moves the range the opposite way from the upper edge.
		boolean isReducible = rectangle.getUserData() == Boolean.TRUE;
		boolean isLastMotion = localMemory == null; 
		ShimCorrection newModel = LineGeometry.moveByDragDelta(owner, start, stop, isReducible);
		owner.setModelUndoable(newModel, isLastMotion);
		return Boolean.TRUE;
	}

	//---- Rectangle instances.
	
	/** Builds the x-coordinate bindings and all child nodes. */
	private void buildChildren()
	{
		final GraphCanvas canvas = getView();
		minX = new IntegerBinding()
		{
			{
				// Invalidates the binding whenever the visible bounds, the content bounds or
				// minValue change.
				super.bind(canvas.visibleBoundsProperty(), minValue, canvas.contentBoundsProperty());
			}
			@Override protected int computeValue()
			{
				// The cast truncates toward zero, so a pixel value of 123.8 becomes 123.
				return (int)canvas.toBaseCoordinate(minValue.get(), true);
			}
		};

		maxX = new IntegerBinding()
		{
			{
				super.bind(canvas.visibleBoundsProperty(), maxValue, canvas.contentBoundsProperty());
			}
			@Override protected int computeValue()
			{
				return (int)canvas.toBaseCoordinate(maxValue.get(), true);
			}
		};

		buildTriangles();
		buildLines();
		// Children are drawn in the order added, so the invisible rectangles lie above the lines
		// and triangles and get mouse events where they overlap.
		buildRectangles();
	}

	/** Creates the two triangles for moving the range indicators.
	 */
	private void buildTriangles()
	{
		final GraphCanvas canvas = getView();
		final int HANDLE_OFFSET = HANDLE_HEIGHT;
		// Both derive from HANDLE_HEIGHT; integer division drops the remainder, so a height of 3
		// gives a half of 1.
		final int HALF_HANDLE_WIDTH = HANDLE_HEIGHT / 2;
		
		// The bottom of the content bounds; both triangles are centred on it vertically.
		final IntegerBinding Y_END_2 = 
			Bindings.selectInteger(canvas.contentBoundsProperty(), "maxY");

		// Create the min triangle.
		Path minTriangle = new Path();

		// The tip sits on the lower edge, and the other two corners lie HANDLE_OFFSET to its left,
		// so the triangle stays outside the range and points right at the edge.
		MoveTo moveTo = new MoveTo();
		moveTo.xProperty().bind(minX);
		moveTo.yProperty().bind(Y_END_2);

		LineTo firstToX = new LineTo();
		firstToX.xProperty().bind(minX.subtract(HANDLE_OFFSET));
		firstToX.yProperty().bind(Y_END_2.subtract(HALF_HANDLE_WIDTH));

		LineTo firstToY = new LineTo();
		firstToY.xProperty().bind(minX.subtract(HANDLE_OFFSET));
		firstToY.yProperty().bind(Y_END_2.add(HALF_HANDLE_WIDTH));

		ClosePath firstBackTo = new ClosePath();

		minTriangle.getElements().setAll(moveTo, firstToX, firstToY, firstBackTo);
		
		// Create the max triangle.
		Path maxTriangle = new Path();

		// Mirror image: the corners lie HANDLE_OFFSET to the right of the upper edge, so this
		// triangle points left.
		moveTo = new MoveTo();
		moveTo.xProperty().bind(maxX);
		moveTo.yProperty().bind(Y_END_2);

		firstToX = new LineTo();
		firstToX.xProperty().bind(maxX.add(HANDLE_OFFSET));
		firstToX.yProperty().bind(Y_END_2.subtract(HALF_HANDLE_WIDTH));

		firstToY = new LineTo();
		firstToY.xProperty().bind(maxX.add(HANDLE_OFFSET));
		firstToY.yProperty().bind(Y_END_2.add(HALF_HANDLE_WIDTH));

		firstBackTo = new ClosePath();

		maxTriangle.getElements().setAll(moveTo, firstToX, firstToY, firstBackTo);

		minTriangle.fillProperty().bind(paintProperty());
		maxTriangle.fillProperty().bind(paintProperty());
		
		minTriangle.setStroke(null);
		maxTriangle.setStroke(null);
		
		minTriangle.setMouseTransparent(false);
		maxTriangle.setMouseTransparent(false);

		// Only the min triangle is marked; drag reads this mark.
		minTriangle.setUserData(Boolean.TRUE);
		
		getChildren().addAll(minTriangle, maxTriangle);
	}


	/** Creates the two vertical lines forming the edges of the range.
	 */
	private void buildLines()
	{
		final GraphCanvas canvas = getView();
		final ReadOnlyObjectProperty<?> boundsObject = canvas.contentBoundsProperty();

		Line minLine = new Line();
		minLine.startXProperty().bind(minX);
		minLine.endXProperty().bind(minX);
		
		// The lines span the content height from minY to maxY, and the max line reuses the min
		// line's y properties so both stay equal.
		IntegerBinding Y_START = Bindings.selectInteger(boundsObject, "minY");
		minLine.startYProperty().bind(Y_START);
		IntegerBinding Y_END = Bindings.selectInteger(boundsObject, "maxY");
		minLine.endYProperty().bind(Y_END);

		Line maxLine = new Line();
		maxLine.startXProperty().bind(maxX);
		maxLine.endXProperty().bind(maxX);
		maxLine.startYProperty().bind(minLine.startYProperty());
		maxLine.endYProperty().bind(minLine.endYProperty());

		minLine.strokeProperty().bind(paintProperty());
		maxLine.strokeProperty().bind(paintProperty());
		
		minLine.setStrokeWidth(2);
		maxLine.setStrokeWidth(2);
		
		// The lines ignore the mouse, so presses reach the rectangles and triangles.
		minLine.setMouseTransparent(true);
		maxLine.setMouseTransparent(true);
		getChildren().addAll(minLine, maxLine);
	}
	
	/** Creates the two rectangular cursors for moving the range indicators. 
	 */
	private void buildRectangles()
	{
		final GraphCanvas canvas = getView();
		final int HANDLE_WIDTH_1 = HANDLE_WIDTH;
		// Centres each rectangle on its edge; a width of 5 gives a half of 2, so the rectangle
		// covers x-2 to x+3.
		final int HALF_HANDLE_WIDTH = HANDLE_WIDTH / 2;

		ReadOnlyObjectProperty<?> boundsObject = canvas.contentBoundsProperty();

		Rectangle minRect = new Rectangle();
		minRect.xProperty().bind(minX.subtract(HALF_HANDLE_WIDTH));
		minRect.setWidth(HANDLE_WIDTH_1);
		minRect.yProperty().bind(Bindings.selectInteger(boundsObject, "minY"));
		minRect.heightProperty().bind(Bindings.selectInteger(boundsObject, "height"));

		Rectangle maxRect = new Rectangle();
		maxRect.xProperty().bind(maxX.subtract(HALF_HANDLE_WIDTH));
		maxRect.setWidth(HANDLE_WIDTH_1);
		maxRect.yProperty().bind(minRect.yProperty());
		maxRect.heightProperty().bind(minRect.heightProperty());
		
		minRect.setMouseTransparent(false);
		maxRect.setMouseTransparent(false);
		
		// Invisible but not mouse-transparent, so they serve as grab areas that show the resize
		// cursors.
		minRect.setOpacity(0.0);
		maxRect.setOpacity(0.0);
		
		minRect.setCursor(Cursor.W_RESIZE);
		maxRect.setCursor(Cursor.E_RESIZE);
		
		minRect.setUserData(Boolean.TRUE);
		getChildren().addAll(minRect, maxRect);
	}
}
