package bratenia.ccma.core.view.graph.plot;

import bratenia.utils.range.DoubleRange;

/**
 * A chart widget that draws a spectrum line, as seen by auto-zooming: it tells where its line
 * lies on screen over a span of the chart.
 */
public interface SpectrumWidget {
    /** @return true while the widget is shown */
    boolean isVisible();

    /**
     * Returns the vertical extent, in screen pixels, of the drawn line between two screen x
     * positions.
     *
     * @param x1 left end of the span, in pixels
     * @param x2 right end of the span, in pixels
     * @return the lowest and highest screen y of the line over the span
     */
    DoubleRange getYRange(double x1, double x2);
}
