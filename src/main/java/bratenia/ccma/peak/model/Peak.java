package bratenia.ccma.peak.model;

import bratenia.ccma.model.math.RangeFactory;
import bratenia.utils.range.DoubleRange;

/**
 * An immutable Lorentzian peak: height, position and width (full width at half height), all in
 * data points.
 */
public final class Peak {

    /** Height of the peak. */
    public final double amplitude;

    /** Height of the peak; the same as {@link #amplitude}. */
    public final double intensity;

    /** Height of the peak; the same as {@link #amplitude}. */
    public final double height;

    /** Position of the peak. */
    public final double position;

    /** Position of the peak; the same as {@link #position}. */
    public final double center;

    /** Width of the peak at half its height. */
    public final double width;

    /** The part of the peak's area that {@link #range} holds. */
    public static final double RANGE_FRACTION = 0.99;

    /** The range of positions that holds {@link #RANGE_FRACTION} of the peak's area. */
    public final DoubleRange range;

    /** Whether the peak is fixed, that is, may not be edited. */
    public final boolean fixed;

    /** The view the peak is shown in, or null when it is not bound to a view. */
    public final Object view;

    /**
     * The aliases are final and set from the same arguments, so amplitude, intensity and height
     * can never differ, nor can position and center.
     */
    private Peak(double amplitude, double position, double width, boolean fixed, Object view) {
        this.amplitude = amplitude;
        this.intensity = amplitude;
        this.height = amplitude;
        this.position = position;
        this.center = position;
        this.width = width;
        // Computed once. The values it depends on are final, so it never goes stale.
        this.range = RangeFactory.peakRange(position, width, RANGE_FRACTION);
        this.fixed = fixed;
        this.view = view;
    }

    /**
     * @return a peak with the given height, position and width
     */
    public static Peak create(double height, double position, double width) {
        // Not fixed and bound to no view.
        return new Peak(height, position, width, false, null);
    }

    /**
     * @return a peak with the given height, position and width, bound to the view it is shown in
     */
    public static Peak create(double height, double position, double width, Object view) {
        return new Peak(height, position, width, false, view);
    }

    /** @see #create(double, double, double, Object) */
    public static Peak createForView(double height, double position, double width, Object view) {
        return create(height, position, width, view);
    }

    /** @see #create(double, double, double) */
    public static Peak of(double height, double position, double width) {
        return create(height, position, width);
    }

    /** @see #create(double, double, double, Object) */
    public static Peak of(double height, double position, double width, Object view) {
        return create(height, position, width, view);
    }

    /** @see #create(double, double, double) */
    public static Peak createFromHeight(double height, double position, double width) {
        return create(height, position, width);
    }

    /**
     * @return a fixed (not editable) peak with the given height, position and width
     */
    public static Peak createFixed(double height, double position, double width) {
        // The only factory that makes a fixed peak.
        return new Peak(height, position, width, true, null);
    }

    /**
     * @param height the height of the peak on the data, as PeakOverlapTracker hands it for integrated data
     * @return the peak with the given height, position and width
     */
    public static Peak createIntegrated(double height, double position, double width) {
        // The height is used as given, with no conversion for integrated data.
        return create(height, position, width);
    }

    /**
     * @return the value of the peak at x
     */
    public double valueAt(double x) {
        // Reads amplitude. Height and intensity always equal it, so it doesn't matter which alias
        // a caller sets its expectations by.
        return RangeFactory.lorentzian(x, amplitude, position, width);
    }

    /**
     * @return the area of the peak
     */
    public double getArea() {
        // Depends on height and width only, not on position.
        return RangeFactory.peakArea(amplitude, width);
    }

    @Override
    public String toString() {
        // Prints height, position and width only; fixed and view are left out.
        return "Peak[" + amplitude + ", " + position + ", " + width + "]";
    }
}
