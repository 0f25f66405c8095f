package bratenia.ccma.peak.model;

/**
 * A line that can be drawn: a function of x.
 */
public interface LineView {

    /**
     * Returns the points with the lowest and the highest value of the line in the given range,
     * sorted by x. By default the line is sampled at whole steps from xStart, and at xEnd.
     *
     * @param xStart start of the range
     * @param xEnd end of the range
     * @param xOut receives the x of the two points
     * @param yOut receives the values at the two points
     */
    default void getExtremes(double xStart, double xEnd, double[] xOut, double[] yOut) {
        // Both extremes start at xStart, so a range narrower than one step still gives two points.
        double xLow = xStart;
        double yLow = getY(xStart);
        double xHigh = xStart;
        double yHigh = yLow;
        // The step past xEnd is clamped to it, so xEnd itself is sampled. For example, xStart 0
        // and xEnd 2.5 sample 0, 1, 2 and 2.5.
        for (double x = xStart; x <= xEnd + 1.0; x += 1.0) {
            final double at = Math.min(x, xEnd);
            final double y = getY(at);
            // Strict comparisons keep the first x on ties, so a flat line reports xStart for both
            // points.
            if (y < yLow) {
                yLow = y;
                xLow = at;
            }
            if (y > yHigh) {
                yHigh = y;
                xHigh = at;
            }
        }
        final boolean lowFirst = xLow <= xHigh;
        // xOut and yOut need at least two slots each.
        xOut[0] = lowFirst ? xLow : xHigh;
        yOut[0] = lowFirst ? yLow : yHigh;
        xOut[1] = lowFirst ? xHigh : xLow;
        yOut[1] = lowFirst ? yHigh : yLow;
    }

    /** @see #getY(double) */
    default double valueAt(double x) {
        return getY(x);
    }

    /** @see #getExtremes(double, double, double[], double[]) */
    default void getExtrema(double xStart, double xEnd, double[] xOut, double[] yOut) {
        getExtremes(xStart, xEnd, xOut, yOut);
    }

    /**
     * @return true if the line has nothing to draw
     */
    boolean isEmpty();

    /**
     * @param x position
     * @return the value of the line at x
     */
    double getY(double x);
}
