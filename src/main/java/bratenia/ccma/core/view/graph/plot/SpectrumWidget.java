package bratenia.ccma.core.view.graph.plot;

import bratenia.utils.range.DoubleRange;

/**
 * A chart widget that draws a spectrum line, as seen by auto-zooming: it tells where its line
 * lies over a span of the chart.
 */
public interface SpectrumWidget {
    /** @return true while the widget is shown */
    boolean isVisible();

    /**
     * Returns the vertical extent of the drawn line between two chart x positions.
     *
     * @param x1 left end of the span, in chart coordinates
     * @param x2 right end of the span, in chart coordinates
     * @return the lowest and highest y of the line over the span, in the space it is drawn in
     */
    DoubleRange getYRange(double x1, double x2);
}
