package bratenia.ccma.f.scaleline;

import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;

import com.google.common.base.Preconditions;

/** Computes the outline shapes of the line.
 */
final class HandleShapes extends Baseline
{
	public HandleShapes(GraphCanvas view, ShimCorrection shim)
	{
		// The shapes are computed once per instance from the model given here; later model changes
		// need a new instance.
		super(buildShapes(view, shim));
	}
	
	/** Creates an array of <code>Peak</code> objects for rendering.
	 * 
	 * @param view the view the peaks are drawn in
	 * @param shim the shim correction model
	 * @return an array of <code>Peak</code>, possibly including sidebands
	 */
	private static Peak[] buildShapes(GraphCanvas view, ShimCorrection shim)
	{
		Preconditions.checkNotNull(shim);
		Preconditions.checkNotNull(view);
		
		double mainAmpl = shim.getAmplitude();
		double center = shim.getPosition(); 
		double effWidth = shim.getPeakWidth();

		Peak[] shapes;

		// With sidebands there are three peaks, the main one in the middle at index 1 and one on
		// each side at the sideband offset.
		if (shim.hasSidebands())
		{
			shapes = new Peak[3];
			shapes[1] = Peak.create(mainAmpl, center, effWidth, view);
			if (shim.hasSidebands())
			{
				double sbAmpl = shim.getSidebandAmplitude();
				double sbOffset = shim.getOffset();
				// Both sidebands share the main width and their own amplitude, placed
				// symmetrically around the centre.
				shapes[0] = Peak.create(sbAmpl, center - sbOffset, effWidth, view);
				shapes[2] = Peak.create(sbAmpl, center + sbOffset, effWidth, view);
			}
		}
		else
		{
			// Without sidebands the single main peak is the whole shape.
			shapes = new Peak[1];
			shapes[0] = Peak.create(mainAmpl, center, effWidth, view);
		}
		
		return shapes;
	}
}
