/*
 * Flips the chart's show-gridlines setting each time this background task runs, after calling the
 * base run and checking the current thread through FxThread.
 */
package bratenia.ccma.chart.gridlines;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class GridlinesToggle extends BackgroundTask {

    private final ChartContext chart;

    public GridlinesToggle(ChartContext a_chart) {
        super(true, false);
        Preconditions.checkNotNull(a_chart);
        this.chart = a_chart;
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);

        // Writes back the negation of the current value, so two runs restore the original state.
        boolean b = !this.chart.getSettings().isShowGridlines();
        this.chart.getSettings().setShowGridlines(b);
    }

}
