package bratenia.ccma.peak.model;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;

/**
 * The line made by the sum of a set of peaks, in data points.
 */
public class Baseline implements LineView {

    private Peak[] peaks;

    /**
     * A line without peaks; subclasses set them with {@link #setPeaks}.
     */
    protected Baseline() {
        this.peaks = new Peak[0];
    }

    /**
     * @param peaks the peaks that make the line
     */
    public Baseline(Peak... peaks) {
        setPeaks(peaks);
    }

    /**
     * @param peaks the peaks that make the line
     */
    public Baseline(Collection<Peak> peaks) {
        this(peaks.toArray(new Peak[0]));
    }

    /**
     * @param peaks the peaks that make the line
     */
    protected final void setPeaks(Peak[] peaks) {
        Preconditions.checkNotNull(peaks);
        this.peaks = peaks.clone();
    }

    /**
     * @return a copy of the peaks that make the line
     */
    public Peak[] getPeaks() {
        return peaks.clone();
    }

    /**
     * @return the number of peaks that make the line
     */
    public int getPeakCount() {
        return peaks.length;
    }

    /**
     * Writes the line into arrays, one value per data point.
     *
     * @param accumulate true to add the line to the values in the arrays, false to replace them
     * @param out arrays to write into
     */
    public void render(boolean accumulate, double[][] out) {
        if (!accumulate) {
            for (double[] values : out) {
                Arrays.fill(values, 0.0);
            }
        }
        apply(false, out);
    }

    /**
     * Adds the line to, or takes it from, arrays of values, one value per data point.
     *
     * @param subtract true to take the line from the values, false to add it
     * @param values arrays to change
     */
    public void apply(boolean subtract, double[]... values) {
        final double sign = subtract ? -1.0 : 1.0;
        for (double[] array : values) {
            for (Peak peak : peaks) {
                for (int i = 0; i < array.length; i++) {
                    array[i] += sign * peak.valueAt(i);
                }
            }
        }
    }

    /** @see #render */
    public void draw(boolean accumulate, double[][] out) {
        render(accumulate, out);
    }

    @Override
    public double getY(double x) {
        double y = 0.0;
        for (Peak peak : peaks) {
            y += peak.valueAt(x);
        }
        return y;
    }

    /**
     * @return the total area of the line's peaks
     */
    public double computeArea() {
        double area = 0.0;
        for (Peak peak : peaks) {
            area += peak.getArea();
        }
        return area;
    }

    @Override
    public boolean isEmpty() {
        return peaks.length == 0;
    }

    /** @see #getY(double) */
    public double valueAt(int x) {
        return getY(x);
    }

    /** @see #render(boolean, double[][]) */
    public void fill(boolean accumulate, double[][] out) {
        render(accumulate, out);
    }
}
