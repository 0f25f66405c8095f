package bratenia.ccma.f.scaleline;

import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.overlaylines.LineId;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/** Controls the widget for the markers on the axes.
 */
final class AxisTriangles extends AbstractRuler 
{
	//---- Members.

	/** The owning tool.
	 */
	private final ScLineTool owner;

	//---- Constructor.

	/** Constructor.
	 */
	AxisTriangles(ScLineTool tool)
	{
		super(tool.getApp());

		this.owner = tool;
		setLineId(LineId.PROC_TOOL_LINE_ID);
		// Drawn at the same z-order as the resize handles, above the line handle at 36.
		WidgetPane.setZOrder(this, Integer.valueOf(92));
		setId("sc-axis-triangles");
		initStyles();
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
	private void removeListeners()
	{
	}

	/** Initializes the styles for this component.
	 */
	private void initStyles()
	{
	}

	//---- Actions.

	/** Called after each model change; requests a refresh. */
	void refreshFromModel()
	{
		requestRefresh();
	}

	//---- AbstractRuler.

	/** Moves the line by the drag of a marker along its axis.
	 *        
	 * @param marker the dragged marker.
	 * @param oldValue old value.
	 * @param newValue new value.
	 * @param localMemory call's memory.
	 * @return {@link Boolean#TRUE}.
	 */
	@Override
	protected Object computeDragValue(Marker marker, double oldValue, double newValue, Object localMemory) 
	{
		// Returns TRUE so the ruler keeps the drag going; only the first call, with null memory,
		// opens a new undo step.
		ShimCorrection newModel;
		
		// Horizontal markers move the line's position, vertical markers its amplitude.
		if (marker.getOrientation() == Orientation.HORIZONTAL)
		{
			Point2D start = new Point2D(oldValue, Double.NaN);
			Point2D end = new Point2D(newValue, Double.NaN);
			newModel = LineGeometry.moveHorizontal(owner, start, end);
		}
		else
		{
			Point2D start = new Point2D(Double.NaN, oldValue);
			Point2D end = new Point2D(Double.NaN, newValue);
			newModel = LineGeometry.moveVertical(owner, start, end);			
		}

		owner.setModelUndoable(newModel, localMemory == null);
		return Boolean.TRUE;
	}
	
	@Override
	protected void updateContent()
	{
		ShimCorrection corr = owner.getCurrentModel();
		
		// With no spectrum or no model there is nothing to mark, so both axes are emptied.
		if (owner.getApp().getOverlayLinesTab().getSpectrum() == null || corr == null)
		{
			getMarkers(Orientation.HORIZONTAL).clear();
			getMarkers(Orientation.VERTICAL).clear();
		}
		else
		{
			double centerX = corr.getPosition();
			// The marker band spans three peak widths around the centre; with width 2 and centre
			// 100 it runs from 97 to 103.
			double offset = 3 * corr.getPeakWidth();
			// The min and max against the extreme doubles leave finite values unchanged.
			double minX = Math.min(Double.MAX_VALUE, centerX - offset / 2);
			double maxX = Math.max(-Double.MAX_VALUE, centerX + offset / 2);
			
			HandleShapes model = new HandleShapes(getView(), owner.getCurrentModel());
			// The marker height is the summed line shape at the centre, so it follows the peak
			// top.
			double maxY = model.getY(centerX);
			List<Rectangle2D> rects = Lists.newArrayList();
			rects.add(new Rectangle2D(minX, 0, maxX - minX, maxY));
			getMarkers(Orientation.HORIZONTAL).setAll(rects);
			getMarkers(Orientation.VERTICAL).setAll(rects);
		}

		// Markers are set before the ruler redraws so it lays out the new ones.
		super.updateContent();
	}

	@Override
	protected void onMarkerAdded(Marker marker, int index)
	{
		// New markers are laid out at once and shown highlighted.
		super.onMarkerLayout(marker, index);
		marker.setHighlighted(true);
	}
}
