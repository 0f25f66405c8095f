package bratenia.ccma.peak.model;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * The line made by the sum of a set of peaks, in data points.
 */
public class Baseline implements LineView {

    private Peak[] peaks;

    /**
     * A line without peaks; subclasses set them with {@link #setPeaks}.
     */
    protected Baseline() {
        // An empty array, never null, so the loops need no null check.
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
        // An empty collection gives a line without peaks.
        this(peaks.toArray(new Peak[0]));
    }

    /**
     * The line of a compound's peaks on a spectrum.
     *
     * @param compound the compound whose peaks make the line
     * @param spectrum the spectrum that gives the points
     * @param cellIds the peaks to take, or null for every peak of the compound
     * @param isEditable true for fixed peaks
     * @see PeakListBuilder
     */
    public Baseline(Compound compound, Spectrum2 spectrum, Set<CellIndex> cellIds, boolean isEditable) {
        this(new PeakListBuilder(compound, spectrum, cellIds, isEditable).getPeaks());
    }

    /**
     * @param peaks the peaks that make the line
     */
    protected final void setPeaks(Peak[] peaks) {
        Preconditions.checkNotNull(peaks);
        // Copies the array, so later changes to the caller's array don't change the line.
        this.peaks = peaks.clone();
    }

    /**
     * @return a copy of the peaks that make the line
     */
    public Peak[] getPeaks() {
        // Peaks are immutable, so copying the array is enough to keep the line from being changed
        // through the result.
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
        // Replacing zeroes every array first. The line is then added exactly as when accumulating.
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
        // Each array gets the whole line, with index i taken as x = i. The work is peaks times
        // length for each array.
        for (double[] array : values) {
            for (Peak peak : peaks) {
                for (int i = 0; i < array.length; i++) {
                    array[i] += sign * peak.valueAt(i);
                }
            }
        }
    }

    /** @see #apply(boolean, double[]...) */
    public void subtractFrom(boolean subtract, double[][] values) {
        apply(subtract, values);
    }

    /** @see #render */
    public void build(boolean accumulate, double[][] out) {
        render(accumulate, out);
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
        // The int x is widened, and the peaks are evaluated as at a double position.
        return getY(x);
    }

    /**
     * @return the greatest height of the line's peaks, or 0 when there are none
     */
    public double getMaxIntensity() {
        // Takes the greatest single peak height. Unlike getBaseline, it adds no contribution from
        // the other peaks.
        double max = 0.0;
        for (final Peak peak : peaks) {
            max = Math.max(max, peak.height);
        }
        return max;
    }

    /** @see #getBaseline() */
    public double getHeight() {
        return getBaseline();
    }

    /**
     * @return the height of the line where it is highest among its peaks' positions, or 0 when
     *         there are none
     */
    public double getBaseline() {
        double max = 0.0;
        for (final Peak peak : peaks) {
            // Sums every peak at each peak's position, so the tails of neighbouring peaks count
            // in.
            max = Math.max(max, getY(peak.position));
        }
        return max;
    }

    /** @see #render(boolean, double[][]) */
    public void fill(boolean accumulate, double[][] out) {
        render(accumulate, out);
    }
}
