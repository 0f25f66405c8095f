/*
 * Turns arrow-key nudges into undoable edits of the owning tool's line model. A down nudge adds
 * the pixel delta to the amplitude through LineGeometry.moveVertical, and a left nudge shifts the
 * position through LineGeometry.moveHorizontal.
 */
package bratenia.ccma.f.scaleline;

import bratenia.ccma.a.c.c.cursor.KeyNudge;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/** Responds to key nudges by updating the line model.
 * 
 */
class ArrowKeyNudge extends KeyNudge 
{
	//---- Members.

	private final ScLineTool owner;

	//---- Construction.

	/** Constructor.
	 */
	public ArrowKeyNudge(ScLineTool owner, KeyCodeCombination keycode)
	{
		super(owner.getApp(), keycode);
		this.owner = owner;
	}

	//---- KeyNudge.
	
	@Override
	protected void nudgeDown(double pixelDelta)
	{
		double amp = owner.getCurrentModel().getAmplitude();
		double newAmp = amp + pixelDelta;
		Point2D pt1 = new Point2D(Double.NaN, amp);
		Point2D pt2 = new Point2D(Double.NaN, newAmp);
		// The flag is true only when no nudge happened recently, so the first nudge of a burst is
		// passed differently from the ones right after it.
		owner.setModelUndoable(LineGeometry.moveVertical(owner, pt1, pt2), !wasRecentlyNudged());
	}
	
	@Override
	protected void nudgeLeft(double pixelDelta)
	{
		// x runs from 0 to pixelDelta, so the move equals pixelDelta; y is NaN because only x is
		// read.
		Point2D start = new Point2D(0, Double.NaN);
		Point2D end = new Point2D(pixelDelta, Double.NaN);
		owner.setModelUndoable(LineGeometry.moveHorizontal(owner, start, end), !wasRecentlyNudged());
	}
}
