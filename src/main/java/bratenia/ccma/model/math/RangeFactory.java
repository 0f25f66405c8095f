package bratenia.ccma.model.math;

import bratenia.utils.range.DoubleRange;

/**
 * Lorentzian line shape arithmetic: values, areas and the ranges that peaks cover. A peak has a
 * height (amplitude) {@code h}, a position {@code x0} and a width {@code w}, its full width at
 * half height: {@code L(x) = h w^2 / (w^2 + 4 (x - x0)^2)}.
 */
public final class RangeFactory {

    private RangeFactory() {
    }

    /**
     * @return the value at x of the peak with height h, position x0 and width w
     */
    public static double lorentzian(double x, double h, double x0, double w) {
        return lorentzianWithSquaredWidth(x, h, x0, w * w);
    }

    /**
     * @param w2 the square of the peak's width
     * @return the value at x of the peak with height h, position x0 and squared width w2
     */
    public static double lorentzianWithSquaredWidth(double x, double h, double x0, double w2) {
        final double d = x - x0;
        // At x0 the value is h; at x0 plus or minus w/2 it is h/2. With w2 of 0 and x equal to x0,
        // the result is 0/0, which is NaN.
        return h * w2 / (w2 + 4.0 * d * d);
    }

    /** @see #lorentzian */
    public static double evaluatePeak(double x, double h, double x0, double w) {
        return lorentzian(x, h, x0, w);
    }

    /**
     * @return the whole area of a peak with height h and width w
     */
    public static double peakArea(double h, double w) {
        // This is the integral over the whole line. For example, h = 2 and w = 1 give pi.
        return Math.PI * h * w / 2.0;
    }

    /** @see #peakArea(double, double) */
    public static double combine(double h, double w) {
        return peakArea(h, w);
    }

    /**
     * Width-first form of {@link #peakArea(double, double)}.
     */
    public static double area(double w, double h) {
        return peakArea(h, w);
    }

    /**
     * @return the area of the peak (height h, position x0, width w) between lo and hi
     */
    public static double peakArea(double h, double x0, double w, double lo, double hi) {
        // A zero or negative width gives no area instead of dividing by a zero half width.
        if (w <= 0.0) {
            return 0.0;
        }
        final double half = w / 2.0;
        // For example, lo = x0 - w/2 and hi = x0 + w/2 give h * w/2 * (pi/4 + pi/4), which is half
        // the whole area.
        return h * half * (Math.atan((hi - x0) / half) - Math.atan((lo - x0) / half));
    }

    /** @see #peakArea(double, double, double, double, double) */
    public static double areaOf(double h, double x0, double w, double lo, double hi) {
        return peakArea(h, x0, w, lo, hi);
    }

    /**
     * @param x0 position of the peak
     * @param w width of the peak
     * @param fraction part of the peak's area, between 0 and 1, that the range holds
     * @return the range around the position that holds the given part of the peak's area
     */
    public static DoubleRange peakRange(double x0, double w, double fraction) {
        // Fraction 0.5 gives tan(pi/4) = 1, so the radius is w/2. Fraction 1 gives a radius of
        // about 1.6e16 times w/2. A fraction above 1 gives a negative radius.
        final double radius = Math.abs(w) / 2.0 * Math.tan(Math.PI * fraction / 2.0);
        return new DoubleRange(x0 - radius, x0 + radius);
    }

    /** @see #peakRange */
    public static DoubleRange forCenter(double x0, double w, double fraction) {
        return peakRange(x0, w, fraction);
    }

    /** @see #peakRange */
    public static DoubleRange forPeak(double x0, double w, double fraction) {
        return peakRange(x0, w, fraction);
    }

    /** @see #peakRange */
    public static DoubleRange fromPeak(double x0, double w, double fraction) {
        return peakRange(x0, w, fraction);
    }

    /** @see #peakRange */
    public static DoubleRange create(double x0, double w, double fraction) {
        return peakRange(x0, w, fraction);
    }

    /** @see #peakRange */
    public static DoubleRange createRange(double x0, double w, double fraction) {
        return peakRange(x0, w, fraction);
    }

    /** @see #peakRange */
    public static DoubleRange createPeakRange(double x0, double w, double fraction) {
        return peakRange(x0, w, fraction);
    }

    /**
     * @param x0 position of the peak
     * @param w width of the peak
     * @param fraction part of the peak's height, between 0 and 1
     * @return the range around the position where the peak is at least that part of its height
     */
    public static DoubleRange rangeAtHeight(double x0, double w, double fraction) {
        // Fraction 0.5 gives radius w/2, and fraction 1 gives radius 0. Fraction 0 gives an
        // infinite radius, and a fraction above 1 gives NaN.
        final double radius = Math.abs(w) / 2.0 * Math.sqrt(1.0 / fraction - 1.0);
        return new DoubleRange(x0 - radius, x0 + radius);
    }

    /**
     * @return the range around the position x0 where the peak (height h, width w) is at least
     *         the given level
     */
    public static DoubleRange findRegion(double h, double x0, double w, double level) {
        // A level at or above h gives a zero or NaN radius. An h of 0 gives an infinite or NaN
        // fraction.
        return rangeAtHeight(x0, w, level / h);
    }

    /**
     * Estimates the half width of a peak from its height, its position and one point (x, y) on
     * its side.
     *
     * @return the half width; not finite when y equals the height
     */
    public static double computeCrossing(double h, double x0, double x, double y) {
        // Solving y = h w^2 / (w^2 + 4 d^2) for w/2 gives |d| sqrt(y / (h - y)). For example, h =
        // 1, y = 0.5 and d = 1 give 1.
        return Math.abs(x - x0) * Math.sqrt(y / (h - y));
    }

    /**
     * The span of a peak is the product of its height and width; it stays the same when the
     * height changes and the width follows.
     */
    public static double toSpan(double h, double w) {
        // The whole area is pi/2 times the span.
        return h * w;
    }

    /**
     * @return the width that goes with the given height for a peak of the given span
     */
    public static double scaleBy(double span, double h) {
        // A height of 0 gives an infinite or NaN width.
        return span / h;
    }

    /** @see #scaleBy */
    public static double offsetBy(double span, double h) {
        return scaleBy(span, h);
    }
}
