package bratenia.ccma.zoom.action;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.core.view.graph.plot.SpectrumWidget;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.geometry.Rectangle2D;

/**
 * Auto-zooming command instruction.
 */
public final class AutoZoomAction extends BackgroundTask {
	/**
	 * The chartContext for this operation.
	 */
	protected final ChartContext context;
	
	/**
	 * Null means the current zoom range is read when the task runs, not when it is constructed.
	 */
	private PhSample zoomRange = null;

	/**
	 * Create an instance.
	 * 
	 * @param context the chart context to zoom
	 * @param zoomRange the range whose x extent is auto-zoomed, or null to use the current zoom range
	 */
	public AutoZoomAction(ChartContext context, PhSample zoomRange) {
		// Constructor flags of the base task are passed as given; run() below asserts it is on the
		// FX thread.
		super(true, false);
		
		// Sanity checks
		Preconditions.checkArgument(context != null);
		
		// Cache copies
		this.context = context;
		this.zoomRange = zoomRange;
	}
	
	@Override
	public void run() {
		super.run();
		FxThread.assertThread(true);
		
		if (this.context.getSettings().getSpectrum() == null) {
			Log.logObject("WARNING: can't autozoom with no spectrum loaded!");
			return;
		}
		ZoomController zoomController = this.context.getCanvas().getZoomModel();
		PhSample range = zoomRange == null ? zoomController.getZoom() : zoomRange;
		// Only the y extent is recomputed; the x extent of the chosen range is kept as is.
		zoomController.zoomTo(computeZoomRange(context, range.getXFrom(), range.getXTo()), ZoomController.ZoomMode.SINGLE, true);
	}

	/**
	 * Computes a zoom range over the given x extent whose y extent encloses the minimum and maximum
	 * of the visible data in that extent.
	 * 
	 * @param context the chart context
	 * @param a start of the x extent (0-1)
	 * @param b end of the x extent (0-1)
	 * @return a new PhSample with adjusted y extent, or the current zoom range if no spectrum is loaded.
	 */
	public static PhSample computeZoomRange(ChartContext context, double a, double b) {
		// Sanity checks
		Preconditions.checkArgument(context != null && a >= 0.0 && b <= 1.0);
		GraphCanvas graph = context.getCanvas();
		Spectrum2 spec = context.getSettings().getSpectrum();
		
		// Create a placeholder that represents no change.
		PhSample prevZoomRange = graph.getZoomModel().getZoom();
		// Keeps the new x extent but the old y extent, so it is returned unchanged when no visible
		// widget yields a finite range.
		PhSample zoomRange = new PhSample(a, b, prevZoomRange.getYFrom(), prevZoomRange.getYTo());

		if (spec == null) {
			Log.logObject("WARNING: can't do autozoom with no spectrum loaded!");
			// No-op: we have no spectrum to auto zoom to.
			return prevZoomRange;
		}

		// Get the x extent converted to pixel domain
		double x1 = graph.fractionToCoordinate(a, true);
		double x2 = graph.fractionToCoordinate(b, true);

		// Starting at the infinities means any finite widget value replaces them; if no visible
		// spectrum widget exists, both stay infinite.
		double yMax = Double.NEGATIVE_INFINITY;
		double yMin = Double.POSITIVE_INFINITY;
		
		// Find minimum and maximum values across all spectra in range
		for (Widget widgetBase : graph.getWidgets()) {
			assert !(widgetBase != null && widgetBase == null);
			if (widgetBase instanceof SpectrumWidget) {
				SpectrumWidget widget = (SpectrumWidget)widgetBase;
				if (widget.isVisible()) {
					// Extents are in pixels here, so the widget returns its y range for that pixel
					// span.
					DoubleRange widgetRange = widget.getYRange(x1, x2);
					double wmax = widgetRange.upperValue().doubleValue();
					if (wmax > yMax) {
						yMax = wmax;
					}
					double wmin = widgetRange.lowerValue().doubleValue();
					if (wmin < yMin) {
						yMin = wmin;
					}
				}
			}
		}

		// Only adjust if both yMax and yMin are finite.
		boolean validValues = !(Double.isInfinite(yMax) || Double.isInfinite(yMin));
		
		if (validValues) {
			// Get/save size of graph in pixels
			Rectangle2D bounds = graph.getContentBounds();
			double graphBase = bounds.getMinY();
			double graphHeight = bounds.getHeight();
			double graphTop = graphBase + graphHeight;

			// Constrain data values against the top/bottom of our graph area.  Data could be plotted outside the graph area,
			// such that part of it is cropped, or it could be plotted so that we need to autozoom out.
			double constrainedDataTop = Math.max(graphBase, yMin);
			// Example: plot area y 0..200, data 50..250 gives a top of 50 and a bottom clamped to
			// 200.
			double constrainedDataBottom = Math.min(graphTop, yMax);

			// Find yMax/yMin in graph coords, flipping around horizontal midpoint.  We no longer care about the actual values
			// of the datapoints, only where they lie relative to the graph area.
			double f = (graphTop - constrainedDataBottom) / graphHeight;
			double g = 1.0 - ((constrainedDataTop - graphBase) / graphHeight);
			
			// Only adjust if f and g aren't at graph extents (e.g. both are at top/bottom) 
			boolean validFG = Math.abs(f - g) < 1e-13 ? false : true;
			if (validFG) {
				// Sanity check - f/g can *never* be reversed.
				assert (f <= g);

				// We want to leave a bit of space on the top/bottom so we don't end up with huge peaks that fill the whole graph
				// with bigger ones still offscreen.

				final double pad = 0.1;
				double fRange = g - f;

				// The pad is asymmetric: 30% of the span below f and 10% above g. Example: f 0.2,
				// g 0.6 gives 0.08 and 0.64.
				double padF = 0.3 * fRange;
				double padG = pad * fRange;

				// Subtract pad from f, add to g.
				f -= padF;
				g += padG;

				// Clamp to the graph extents.
				f = Math.max(0.0, f);
				g = Math.min(1.0, g);

				// Check values
				if (g == f) {
					f = 0.0;
					g = 1.0;
				}

				// Instantiate a PhSample with the new values.
				zoomRange = new PhSample(a, b, f, g);

				// Squeeze the range until the zoom model accepts it, at most a limited number of times.
				int maxRetries = 10;
				// The loop runs at most 11 times; if the zoom model still rejects the range, the
				// last squeezed range is returned anyway.
				while ((maxRetries >= 0) && !graph.getZoomModel().isZoomValid(zoomRange)) {

					// Our data won't fit.  We'll have to squeeze it in...
					zoomRange = zoomRange.constrain(0.0, 1.0, -.5, 1.5);
					--maxRetries;
				}
			}
		}
		return zoomRange;
	}
}
