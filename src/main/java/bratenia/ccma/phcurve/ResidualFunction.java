package bratenia.ccma.phcurve;

import bratenia.ccma.experiment.RationalFunction;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * Sum of squared residuals of a rational function over the given points.
 */
final class ResidualFunction implements MultivariateFunction
{
    private final double[] phValues, targetValues;


    /**
     * The arrays are stored without copying, so they must not change while the optimizer is
     * running.
     */
    public ResidualFunction(double[] xValues, double[] yValues)
    {
        // series: x and y values must be same length
        if (xValues.length != yValues.length || xValues.length < 3)
            throw new IllegalArgumentException();
        this.phValues = xValues;
        this.targetValues = yValues;
    }

    // the point holds 2n+1 coefficients: n numerator coefficients followed by
    // n+1 denominator coefficients.
    public double value(double[] point)
    {
        // Even lengths are rejected because the point cannot split into n and n+1 coefficients.
        if (point.length < 3 || point.length % 2 == 0)
            throw new IllegalArgumentException("the BoundedLeastSquares object must have a 'number of variables'"
                    + " that is an odd number that > 3");
        // Integer division gives n. A length of 5 splits into 2 numerator and 3 denominator
        // coefficients.
        final double[] nCoeffs = new double[point.length / 2], dCoeffs = new double[nCoeffs.length + 1];
        assert nCoeffs.length + dCoeffs.length == point.length;
        {
            int i = 0;
            for (int j = 0; j < nCoeffs.length; ++j)
                nCoeffs[j] = point[i++];
            for (int j = 0; j < dCoeffs.length; ++j)
                dCoeffs[j] = point[i++];
        }
        
        double sum = 0.0;
        for (int i = 0; i < phValues.length; ++i)
        {
            final double val = RationalFunction.evaluate(phValues[i], nCoeffs, dCoeffs);
            final double diff = val - targetValues[i];
            sum += diff * diff;
        }
       return sum;
    }
}
