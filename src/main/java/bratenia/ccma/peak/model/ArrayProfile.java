package bratenia.ccma.peak.model;

/**
 * A line given by an array of values, one per data point; between points the value is
 * interpolated linearly, and outside the array it is 0.
 */
public class ArrayProfile implements LineView {

    private double[] data;

    /**
     * @param data the values, one per data point; may be null for an empty line
     */
    public ArrayProfile(double[] data) {
        this.data = data;
    }

    /**
     * @param data the values, one per data point; may be null for an empty line
     */
    public void setData(double[] data) {
        this.data = data;
    }

    /**
     * @return the values, one per data point; null for an empty line
     */
    public double[] getData() {
        return data;
    }

    /**
     * @param x position in data points
     * @return the value of the line at the position
     */
    public double transform(double x) {
        // Reads the field once, so the checks and the reads below use the same array.
        final double[] values = data;
        // NaN and any x outside 0 to length - 1 give 0. With three values, x = 2.5 gives 0.
        if (values == null || values.length == 0 || Double.isNaN(x) || x < 0 || x > values.length - 1) {
            return 0.0;
        }
        final int low = (int) Math.floor(x);
        // Only x = length - 1 gets here. Without this branch, low + 1 would read past the end.
        if (low >= values.length - 1) {
            return values[values.length - 1];
        }
        final double fraction = x - low;
        // With values {2, 6} and x = 0.25: 2 * 0.75 + 6 * 0.25 = 3.
        return values[low] * (1.0 - fraction) + values[low + 1] * fraction;
    }

    @Override
    public double getY(double x) {
        return transform(x);
    }

    @Override
    public boolean isEmpty() {
        return data == null || data.length == 0;
    }
}
