/*
 * Fits a sum of peaks to a window of a one-dimensional data array by bounded least squares and
 * returns the fitted peaks. fitPeaks divides the data and the starting heights by ten times the
 * sweep width and copies the chosen window. It then builds one height/center/width triple per peak
 * with bounds and hands everything to a LeastSquaresOptimizer. The optimizer calls back into
 * modelFunction, JacobianMatrixFunction and DerivativeFunction, which read the range and
 * cancelToken fields that fitPeaks sets first, so those callbacks only work inside a fitPeaks
 * call. Cancellation travels out of the optimizer as a private exception, and cancellation, too
 * few points and optimizer failures all end in a null result.
 */
package bratenia.ccma.clustering;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.peak.model.Peak;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class PeakFitter
{
    /**
     * Divisor for the data and starting heights and multiplier for fitted heights; set to sweep
     * width × 10, so a sweep width of 5000 gives 50000.
     */
    double scale;
    Spectrum settings;
    /**
     * Whole input array divided by scale; the fitted window is copied out of it.
     */
    double[] scaledData = null;
    /** height, center and width of each peak, in sequence */
    double[] peakParams = null;
    /**
     * Passed straight to the optimizer's setLenient; true unless the one-argument constructor sets
     * it otherwise.
     */
    boolean lenient = true;

    /**
     * Per-parameter limits, index-aligned with peakParams.
     */
    private double[] lowerBounds = null, upperBounds = null;

    /**
     * Integer-clamped window of the current fit; the callbacks add its lower value to a point
     * index to get the data x coordinate.
     */
    DoubleRange range;

    /**
     * Upper width bound, in multiples of the spectrum's standard width.
     */
    private double widthMultiplier = 6;

    /**
     * Polled by modelFunction on each evaluation; set to a non-null token before any fitting
     * starts.
     */
    CancelCheck cancelToken = null;

    int maxIterations = 500;

    /**
     * Instantiates a new peak fitter.
     */
    public PeakFitter(final boolean lenient)
    {
        this.lenient = lenient;
    }

    /**
     * Instantiates a new peak fitter.
     */
    public PeakFitter()
    {
    }

    /**
     * Fit peaks to a data set
     * @param settings the spectrum settings
     * @param data the data to fit to
     * @param range the range of data points to fit
     * @param peaks the starting peaks
     * @return the list of peaks
     */
    public List<Peak> fitPeaks(
            Spectrum settings,
            double[] data,
            DoubleRange range,
            List<Peak> peaks,
            CancelCheck cancelToken,
            ProgressListener progressListener)
    {
        if(settings == null || range == null) {
            throw new IllegalArgumentException();
        }
        this.settings = settings;
        this.scale = this.settings.getSweepWidth() * 10;
        this.scaledData = new double[data.length];
        for(int i = 0; i < data.length; i++) {
            scaledData[i] = data[i] / scale;
        }

        // Abort the operation if the specified range falls out of the bounds of the data set
        if(range.upperValue() < 0 || range.lowerValue() >= data.length) {
            throw new IllegalArgumentException("bad range " + range);
        }
        if(progressListener == null) progressListener = ProgressListener.NONE;
        if(cancelToken == null) {
            this.cancelToken = CancelCheck.NEVER;
        } else {
            // A token that is already cancelled returns null before any fitting work.
            if(cancelToken.isCancelled()) { return null; }
            this.cancelToken = cancelToken;
        }

        // Stays empty when no starting peaks are given or the window is longer than 32768 points;
        // set to null on abort or failure.
        List<Peak> result = Lists.newLinkedList();

        if(peaks != null && peaks.size() > 0) {

            // Round the range outward and clamp it to the array, so 10.3..20.7 on 100 points gives
            // 10..21, a 12-point window.
            int lower = Math.max(0, (int)Math.floor(range.lowerValue()));
            int upper = Math.min(data.length - 1, (int)Math.ceil(range.upperValue()));
            this.range = new DoubleRange(lower, upper);
            // do the range limiting of data
            int dataLength = upper - lower + 1;
            double[] rangeData = new double[dataLength];
            for(int i = 0; i < dataLength; i++) {
                rangeData[i] = scaledData[i + lower];
            }

            // create the ordered triple [height, center, width] array based on passed in peaks
            this.peakParams = new double[peaks.size() * 3];
            for(int i = 0; i < peaks.size(); i++) {
                // Scale the peak height, and store in sequence as height,center,width
                Peak entry = peaks.get(i);
                // Only heights are scaled; centers and widths stay in data-point units, matching
                // the x values the callbacks use.
                peakParams[3 * i] = entry.height / scale;
                peakParams[3 * i + 1] = entry.center;
                peakParams[3 * i + 2] = entry.width;
            }

            this.lowerBounds = new double[peakParams.length];
            this.upperBounds = new double[peakParams.length];

            // set the constraints
            // the minimum value which any one of the width parameters can be set to
            double widthLower = 0.1 * settings.getStandardWidth();
            double widthUpper = widthMultiplier * settings.getStandardWidth();

            double maxV = 0;
            for(int i = 0; i < rangeData.length; i++) {
                maxV = Math.max(rangeData[i], maxV);
            }
            // The height ceiling is twice the largest scaled value in the window; because maxV
            // starts at 0, an all-negative window gives a ceiling of 0, which pins heights to 0.
            double maxHeightPts = 2.0 * maxV;
            Log.logObject("maxHeightPts= " + maxHeightPts * scale);
            Log.logObject("maxHeightPts= " + maxHeightPts * scale / settings.getSweepWidth() + " sw");
            double leftPPM = upper;
            double rightPPM = lower;
            // Smallest allowed half-span for a center, 0.0015 ppm expressed in points.
            double minWidthPts = settings.convert(Unit.PPM, Unit.PTS, 0.0015);
            for(int peak = 0; peak < peaks.size(); peak++) {
                Peak peakA = peaks.get(peak);
                lowerBounds[3 * peak] = 0; // all peak heights >= 0
                double d = 1.0 * peakA.width;
                double dmax = Math.max(minWidthPts, d);
                // A center may move by the larger of its width and minWidthPts, so center 100,
                // width 3 and minWidthPts 1.2 give [97, 103] before clamping to the window.
                lowerBounds[3 * peak + 1] = Math.max(lower, peakA.center - dmax); // peaks may not linger left of specified range
                upperBounds[3 * peak + 1] = Math.min(upper, peakA.center + dmax); // peaks may not linger right of specified range
                leftPPM = Math.min(leftPPM, lowerBounds[3 * peak + 1]);
                rightPPM = Math.max(rightPPM, upperBounds[3 * peak + 1]);
                upperBounds[3 * peak] = maxHeightPts;
                lowerBounds[3 * peak + 2] = widthLower;
                upperBounds[3 * peak + 2] = widthUpper;
            }
            // More parameters than points cannot be solved, so 5 peaks need at least 15 points;
            // otherwise the result is null.
            boolean underspecified = peakParams.length > dataLength;
            if(underspecified) {
                Log.logObject("Aborted algorithm: matrix is underspecified.");
                result = null;
            } else if(dataLength <= 32768) {
                String divider = new String("------------------------------");
                Log.logObject(divider + divider + divider);
                Log.logObject("parameter starting values:");
                Log.logObject(divider + divider + divider);
                for(int i = 0; i < peakParams.length; i += 3) {
                    Log.logObject("peak " + (i / 3 + 1));
                    Log.logObject("a=[" + peakParams[i] + "," + lowerBounds[i] + "," + upperBounds[i] + "]  "
                            + "c=[" + peakParams[i + 1] + "," + lowerBounds[i + 1] + "," + upperBounds[i + 1] + "]  "
                            + "w=[" + peakParams[i + 2] + "," + lowerBounds[i + 2] + "," + upperBounds[i + 2] + "]  ");

                }
                Log.logObject(divider + divider + divider);

                // Progress counter built with maxIterations / 50, which is 10 at the default 500.
                ProgressCounter progress2 = new ProgressCounter(progressListener, getMaxIterations() / 50);
                LeastSquaresOptimizer optimizer = new LeastSquaresOptimizer();
                // initial value of the parameter vector
                optimizer.setInitialParameters(peakParams);
                // measured values for each point
                optimizer.setObservations(rangeData);

                optimizer.setLowerBounds(lowerBounds);
                optimizer.setUpperBounds(upperBounds);

                // The callbacks are inner objects that read this fitter's range and cancelToken,
                // so those fields must be set before optimize runs.
                optimizer.setModelFunction(modelFunction);
                // jacobian of the model function wrt to parameters
                optimizer.setJacobianFunction(new JacobianMatrixFunction(progress2));
                optimizer.setDerivativeFunction(new DerivativeFunction(progress2));
                // set up solver specific options
                optimizer.setLenient(lenient);
                optimizer.setMaxIterations(Integer.valueOf(maxIterations));
                double a1 = 0.0;
                for(int i = 0; i < rangeData.length; i++) {
                    a1 += rangeData[i];
                }
                // Option 3 gets a millionth of the sum of the scaled window, so a sum of 2000
                // gives 0.002.
                a1 = a1 * 1.0e-6;
                optimizer.setOption(3, a1);
                Log.logObject("-------------------setOpts 3 to " + a1);
                try {
                    optimizer.optimize();
                    Log.logObject("number of iterations =" + optimizer.getIterations());
                    double[] as = optimizer.getSolution();
                    modelFunction.evaluate(as, rangeData);
                    progressListener.setProgress(1.0);
                    for(int i = 0; i < peaks.size(); i++) {
                        // Undo the height scaling; centers and widths come back unchanged, in
                        // point units.
                        double height = as[3 * i] * scale;
                        double center = as[3 * i + 1];
                        double width = as[3 * i + 2];

                        if(height < 0) {
                            height = 0; // clamp negative heights
                        }
                        Peak p = Peak.create(height, center, width);
                        result.add(p);
                    }
                    assert result.size() == peaks.size();
                } catch(FitCancelledException e) {
                    Log.logObject("Aborted algorithm: user cancelled");
                    result = null;
                } catch(MaxCountExceededException e) {
                    Log.logObject("Aborted algorithm: " + e.getMessage());
                    result = null;
                } catch(Throwable e) {
                    Log.printThrowable(e);
                    result = null;
                }
            }
        }
        return result;
    }
    
    /**
     * Writes the sum of all peaks at each window point into values, with x = index + window start;
     * values is zeroed first because each peak adds to it. The cancel check here is how a cancel
     * request stops the optimizer.
     */
    LeastSquaresOptimizer.ModelFunction modelFunction = new LeastSquaresOptimizer.ModelFunction()
    {
        @Override
        public void evaluate(double[] params, double[] values)
        {
            double cs = range.lowerValue();
            for(int i = 0; i < values.length; ++i) {
                values[i] = 0;
            }
            if(cancelToken.isCancelled()) throw new FitCancelledException();
            for(int i = 0; i < values.length; ++i) { // loops through the data points
                double x = i + cs;
                for(int j = 0; j < params.length; j += 3) {
                    double param_a = params[j];
                    double param_b = params[j + 1];
                    double param_c = params[j + 2];
                    values[i] += RangeFactory.evaluatePeak(x, param_a, param_b, param_c);
                }
            }
        }
    };

    /**
     * calculate the derivative matrix
     */
    private class JacobianMatrixFunction implements LeastSquaresOptimizer.JacobianFunction
    {
        private final ProgressCounter progress;

        private JacobianMatrixFunction(ProgressCounter progress)
        {
            this.progress = progress;
        }

        /**
         * Fills one row per window point and three columns per peak with the partials of a·c²/(c²
         * + 4(z−b)²) in a, b and c, where k = z − b; each call advances the progress counter once.
         */
        @Override
        public void computeJacobian(double[] params, RealMatrix jacobian)
        {
            double start_myP = range.lowerValue();
            progress.increment();
            for(int myP = 0; myP < jacobian.getRowDimension(); myP++) {
                double z = myP + start_myP;
                for(int peak = 0; peak < params.length; peak += 3) {
                    double a = params[peak];
                    double b = params[peak + 1];
                    double c = params[peak + 2];
                    double c2 = c * c;
                    double k = z - b;
                    double k2 = 4 * k * k;
                    double k3 = c2 + k2;
                    double k4 = k3 * k3;

                    // height derivative
                    jacobian.setEntry(myP, peak, c2 / k3);

                    // center derivative
                    jacobian.setEntry(myP, peak + 1, 8 * a * c2 * k / k4);

                    // width derivative
                    jacobian.setEntry(myP, peak + 2, 2 * k2 * a * c / k4);

                }
            }
        }
    }

    /**
     * calculate the derivatives for a single data point
     */
    private class DerivativeFunction implements LeastSquaresOptimizer.GradientFunction
    {
        private final ProgressCounter progress;

        private DerivativeFunction(ProgressCounter progress)
        {
            this.progress = progress;
        }

        /**
         * Same partials as computeJacobian, for the single window point i, written into positions
         * 3j..3j+2 of values for peak j.
         */
        @Override
        public void computeDerivatives(int i, double[] params, RealVector values)
        {
            double start_myP = range.lowerValue();
            progress.increment();
            for(int peak = 0; peak < params.length; peak += 3) {
                double a = params[peak];
                double b = params[peak + 1];
                double c = params[peak + 2];
                double c2 = c * c;
                int myP = i;
                double z = myP + start_myP;
                double k = z - b;
                double k2 = 4 * k * k;
                double k3 = c2 + k2;
                double k4 = k3 * k3;

                // a derivative
                values.setEntry(peak, c2 / k3);

                // b derivative
                values.setEntry(peak + 1, 8 * a * c2 * k / k4);

                // c derivative
                values.setEntry(peak + 2, 2 * k2 * a * c / k4);
            }
        }
    }

    /**
     * Unchecked, so it can pass up through the optimizer's callbacks to the catch in fitPeaks.
     */
    private static class FitCancelledException extends RuntimeException
    {
        public FitCancelledException()
        {
            super();
        }
    }

    /**
     * @return the maxIterations
     */
    public int getMaxIterations()
    {
        return maxIterations;
    }

    /**
     * @param maxIterations the maxIterations to set
     */
    public void setMaxIterations(final int maxIterations)
    {
        // Read when a fit starts, so it affects only later fitPeaks calls.
        this.maxIterations = maxIterations;
    }

    /**
     * @param widthMultiplier the widthMultiplier to set
     */
    public final void setWidthMultiplier(final double widthMultiplier)
    {
        // Changes only the width ceiling of later fits; 3 with a standard width of 2 caps widths
        // at 6.
        this.widthMultiplier = widthMultiplier;
    }

}
