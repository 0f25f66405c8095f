package bratenia.ccma.graph.animation;

/**
 * An immutable zoom rectangle of the chart, given as fractions of the spectrum's full extent: x
 * runs from xFrom to xTo and y from yFrom (the bottom edge) to yTo (the top edge). The full view is
 * 0..1 on both axes.
 */
public final class PhSample {

    /** The whole spectrum. */
    public static final PhSample FULL = new PhSample(0, 1, 0, 1);

    /** A rectangle with no extent; used for "nothing selected". */
    public static final PhSample EMPTY = new PhSample(0, 0, 0, 0);

    private final double xFrom;
    private final double xTo;
    private final double yFrom;
    private final double yTo;

    /**
     * No order of edges is enforced; an xTo below xFrom gives a negative width.
     */
    public PhSample(double xFrom, double xTo, double yFrom, double yTo) {
        this.xFrom = xFrom;
        this.xTo = xTo;
        this.yFrom = yFrom;
        this.yTo = yTo;
    }

    public double getXFrom() {
        return xFrom;
    }

    public double getXTo() {
        return xTo;
    }

    public double getYFrom() {
        return yFrom;
    }

    public double getYTo() {
        return yTo;
    }

    /** @return the left edge, the same as {@link #getXFrom()} */
    public double getLeft() {
        return xFrom;
    }

    /** @return the right edge, the same as {@link #getXTo()} */
    public double getRight() {
        return xTo;
    }

    /** @return the top edge, the same as {@link #getYTo()} */
    public double getTop() {
        return yTo;
    }

    /** @return the bottom edge, the same as {@link #getYFrom()} */
    public double getBottom() {
        return yFrom;
    }

    public double getWidth() {
        return xTo - xFrom;
    }

    public double getHeight() {
        return yTo - yFrom;
    }

    public double getCenterX() {
        return (xFrom + xTo) / 2;
    }

    public double getCenterY() {
        return (yFrom + yTo) / 2;
    }

    /** @return true if this covers the whole spectrum on both axes */
    public boolean isFullRange() {
        return isFullX() && isFullY();
    }

    /** @return true if this covers the whole x extent */
    public boolean isFullX() {
        // Exact comparison, so a rectangle off from 0..1 by rounding is not full here, though
        // equals would accept it.
        return xFrom == FULL.xFrom && xTo == FULL.xTo;
    }

    /** @return true if this covers the whole y extent */
    public boolean isFullY() {
        return yFrom == FULL.yFrom && yTo == FULL.yTo;
    }

    /** @return true if the other rectangle has the same ratio of width to height */
    public boolean isSameAspect(PhSample other) {
        // Compares the two width-to-height ratios by cross-multiplying, which avoids dividing by a
        // zero height.
        double a = getWidth() * other.getHeight();
        double b = other.getWidth() * getHeight();
        // Relative tolerance of 1e-9; when both products are zero, as for two empty rectangles,
        // the aspect counts as the same.
        return Math.abs(a - b) <= 1e-9 * Math.max(Math.abs(a), Math.abs(b));
    }

    /**
     * Returns the part of this rectangle given by fractions of it: 0..1 on an axis keeps that axis,
     * values outside 0..1 widen it.
     */
    public PhSample derive(double xFrom, double xTo, double yFrom, double yTo) {
        // Example: on x 0.2..0.6 (width 0.4), xFrom 0.5 and xTo 1 give 0.4..0.6.
        double w = getWidth(), h = getHeight();
        return new PhSample(this.xFrom + xFrom * w, this.xFrom + xTo * w, this.yFrom + yFrom * h, this.yFrom + yTo * h);
    }

    /** Moves the rectangle by the given fractions of its width and height. */
    public PhSample translate(double dx, double dy) {
        // Example: with width 0.4, dx 0.5 moves both x edges by 0.2.
        double x = dx * getWidth(), y = dy * getHeight();
        return new PhSample(xFrom + x, xTo + x, yFrom + y, yTo + y);
    }

    /** Returns a rectangle of the same size centered at the given point. */
    public PhSample withCenter(double centerX, double centerY) {
        double hw = getWidth() / 2, hh = getHeight() / 2;
        // Edges may land outside 0..1; constrain brings them back.
        return new PhSample(centerX - hw, centerX + hw, centerY - hh, centerY + hh);
    }

    /** Clamps every edge into the given bounds. */
    public PhSample constrain(double xMin, double xMax, double yMin, double yMax) {
        // Each edge is clamped on its own, so a rectangle partly outside shrinks rather than
        // shifts, and one wholly outside ends with zero extent on that axis.
        return new PhSample(clamp(xFrom, xMin, xMax), clamp(xTo, xMin, xMax), clamp(yFrom, yMin, yMax), clamp(yTo, yMin, yMax));
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PhSample)) return false;
        PhSample o = (PhSample) obj;
        // equal up to rounding, so a zoom passed through pixels and back (the overview's zoom box)
        // counts as the same zoom
        return Math.abs(xFrom - o.xFrom) <= 1e-9 && Math.abs(xTo - o.xTo) <= 1e-9
                && Math.abs(yFrom - o.yFrom) <= 1e-9 && Math.abs(yTo - o.yTo) <= 1e-9;
    }

    @Override
    public int hashCode() {
        // equality within a tolerance leaves no finer hash that equal rectangles share
        return 1;
    }

    @Override
    public String toString() {
        return "PhSample[x " + xFrom + ".." + xTo + ", y " + yFrom + ".." + yTo + "]";
    }
}
