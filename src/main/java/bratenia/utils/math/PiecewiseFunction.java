package bratenia.utils.math;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A function made of straight lines between points. Outside the points it keeps the value of the nearest end
 * point.
 */
public final class PiecewiseFunction
{
    private final double[] xs;
    private final double[] ys;

    /**
     * @param xs the x values of the points, in any order (two points must not share one)
     * @param ys the y values of the points, in the order of xs
     */
    public PiecewiseFunction(final double[] xs, final double[] ys)
    {
        if (xs.length != ys.length || xs.length < 1)
        {
            throw new IllegalArgumentException("need matching x and y values");
        }
        final Integer[] order = new Integer[xs.length];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        // Indices are sorted rather than values, so each y stays with its x. The caller's arrays
        // are copied and left unchanged.
        Arrays.sort(order, Comparator.comparingDouble(i -> xs[i]));
        this.xs = new double[xs.length];
        this.ys = new double[ys.length];
        for (int i = 0; i < order.length; i++)
        {
            this.xs[i] = xs[order[i]];
            this.ys[i] = ys[order[i]];
        }
    }

    public double valueAt(final double x)
    {
        // With a single point this branch or the next always returns its y.
        if (x <= xs[0])
        {
            return ys[0];
        }
        final int last = xs.length - 1;
        if (x >= xs[last])
        {
            return ys[last];
        }
        // An x that equals a point's x returns that point's y.
        int hi = Arrays.binarySearch(xs, x);
        if (hi >= 0)
        {
            return ys[hi];
        }
        // This is the insertion point, the first x greater than the argument. Because x lies
        // strictly inside the range, lo and hi are both valid indices.
        hi = -hi - 1;
        final int lo = hi - 1;
        // Example: points (0, 10) and (4, 30) at x = 1 give t = 0.25 and the value 15.
        final double t = (x - xs[lo]) / (xs[hi] - xs[lo]);
        return ys[lo] + t * (ys[hi] - ys[lo]);
    }
}
