package bratenia.ccma.zoom.action;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.a.c.c.valuelabel.ClusterPane;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

/**
 * Zooms the graph canvas to a cluster and gives the canvas focus.
 */
public final class ZoomToClusterAction extends BackgroundTask {
	/**
	 * The chartContext for this operation.
	 */
	private final ChartContext context;

	/**
	 * Navigation flag passed on to the cluster pane.
	 */
	private final boolean fitAll;

	/**
	 * Create an instance.
	 * @param context the chart context to zoom
	 * @param fitAll navigation flag passed on to the cluster pane
	 */
	public ZoomToClusterAction(ChartContext context, boolean fitAll) {
		// The same base-task flags as AutoZoomAction; run() asserts it is on the FX thread.
		super(true, false);

		if (context == null) {
			throw new IllegalArgumentException("received null parameter");
		}

		// Cache copies
		this.context = context;
		this.fitAll = fitAll;
	}

	@Override
	public void run() {
		super.run();
		FxThread.assertThread(true);
		if (context.getSettings().getSpectrum() == null) {
			Log.logObject("WARNING: can't zoom to a cluster with no spectrum loaded!");
			// No-op: we have no spectrum to get clusters for.
		} else {
			// Focus goes back to the canvas after navigating, so keyboard input reaches the graph.
			ClusterPane.navigate(fitAll, context.getCanvas());
			context.getCanvas().requestFocus();
		}
	}
}
