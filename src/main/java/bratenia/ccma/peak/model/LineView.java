package bratenia.ccma.peak.model;

/**
 * A line that can be drawn: a function of x.
 */
public interface LineView {

    /**
     * Returns the points with the lowest and the highest value of the line in the given range,
     * sorted by x.
     *
     * @param xStart start of the range
     * @param xEnd end of the range
     * @param xOut receives the x of the two points
     * @param yOut receives the values at the two points
     */
    void getExtremes(double xStart, double xEnd, double[] xOut, double[] yOut);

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
