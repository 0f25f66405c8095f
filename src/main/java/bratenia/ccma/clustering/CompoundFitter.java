/*
 * Fits one compound's peaks in one spectrum to the measured data by least squares on three shared
 * parameters: a width offset added to every peak width, a factor on every peak height, and a shift
 * added to every peak position. fit stores the spectrum, cancel check, range and the compound's
 * peaks in instance fields and then hands the optimizer the anonymous model and the
 * JacobianCalculator, which read those fields on every evaluation. Each call overwrites that
 * state, so an instance serves one fit at a time. The result is the fitted parameter triple, or
 * null on cancellation or failure.
 */
package bratenia.ccma.clustering;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.linear.RealMatrix;

public class CompoundFitter {

    private double[] lowerBounds = null;
    private double[] upperBounds = null;

    //stuff that changes from invocation to invocation of fit()
    double scale;
    Spectrum2 spectrum;
    double[] params = null;
    IntegerRange range = null;
    CancelCheck monitor = null;

    /**
     * Caps optimizer evaluations; the progress counter in fit is sized as this value divided by
     * 50, which is 10 by default.
     */
    int maxEvaluations = 500;

    /**
     * Peaks are cleared and rebuilt on each call, so only the current compound's peaks are
     * modelled.
     */
    List<DataPoint> points = Lists.newLinkedList();
    Compound peakSource = null;
    int spectrumIndex = -1;
    
    /**
     * peakSource is cast to both PageModel and PeakClusterSet, so it must be both. Returns null if
     * the monitor is already cancelled, if the optimizer is cancelled or hits its evaluation
     * limit, or if anything else is thrown; otherwise it returns width offset, height factor and
     * shift.
     */
    public double[] fit(Compound peakSource, int spectrumIndex, Spectrum2 spectrum, CancelCheck monitor, ProgressListener listener)
    {
        if (spectrum == null) {
            Log.logObject("spectrum is null!");
            throw new IllegalArgumentException();
        }
        
        this.spectrum = spectrum;
        this.spectrumIndex = spectrumIndex;
        
        scale = spectrum.getScaleFactor();
        
        this.peakSource = peakSource;

        // Cloned so that scaling by 1/scale works on a copy and leaves the spectrum's own array
        // unchanged.
        double[] v = spectrum.getData().clone();
        double[] toReturn = new double[3];
        
        ArrayMath.scale(v, 1 / scale);
        
        // Widens the compound's ppm range by .005 on each side, converts it to points and clips it
        // to the valid indices of v, so the slice copied below stays inside the array.
        range = PeakMath.toRange(((PageModel) this.peakSource).getRange(this.spectrumIndex , true).widen(-.005, .005), Unit.PPM, Unit.PTS, spectrum)
             .intersection(new DoubleRange(0, v.length-1)).toIntRange();
        
        if (range == null) {
            throw new IllegalArgumentException("bad range " + range);
        }
        
        if (listener == null) {
            listener = ProgressListener.NONE;
        }
        
        if (monitor == null) {
            this.monitor = CancelCheck.NONE;
        } else {
            if (monitor.isCancelled()) {
                return null;
            }
            this.monitor = monitor;
        }
        
        final int count = (int) range.size();
        double[] x = new double[count];
        for (int ii = 0; ii < count; ii++) {
            // The slice starts at the range's lower bound: with a lower bound of 100 and a count
            // of 50, x[0] is v[100] and x[49] is v[149].
            x[ii] = v[ii+range.getLower().intValue()];
        }
        
        params = new double[3];
        lowerBounds = new double[params.length];
        upperBounds = new double[params.length];

        params[0] = this.spectrum.getStandardWidth()/this.spectrum.getWidthScale();
        lowerBounds[0] = 0.1;
        upperBounds[0] = 5;
        
        // The height factor starts at the largest value in the slice and may grow to twice that
        // value.
        params[1] = x[ArrayMath.indexOfMax(x)];
        lowerBounds[1] = 0.00001;
        upperBounds[1] = params[1] * 2;
        
        params[2] = 0;
        lowerBounds[2] = -0.003 * this.spectrum.getShiftScale();
        upperBounds[2] = 0.003 * this.spectrum.getShiftScale();

        Map<String, Number> var = new HashMap<>();
        var.put("pphz", 1d);
        var.put("ppsw", 1d);

        this.points.clear();
        this.peakSource.forEachPeak(this.spectrumIndex, peakIndex -> {
            double ppmPosition = this.peakSource.getPeakPosition(this.spectrumIndex, peakIndex);
            // Positions are made relative to the range's lower bound, so model index 0 lines up
            // with x[0].
            double position = this.spectrum.convert(Unit.PPM, Unit.PTS, ppmPosition)-range.getLower().intValue();
            Expression widthExpr = ((PeakClusterSet)this.peakSource).getWidth(this.spectrumIndex, peakIndex);
            // A width expression that fails to evaluate is logged and its peak is left out of the
            // model; a negative height makes DataPoint throw IllegalArgumentException, which this
            // catch does not handle.
            try {
                
                double width = widthExpr.evaluate(var)-1;
                
                //Unknown if need to handle conversion with or without a compound
                double height = this.peakSource.getPeakHeight(this.spectrumIndex, peakIndex);

                DataPoint pp = new DataPoint(height, position, width);
                this.points.add(pp);
            } catch (ModelException e) {
                Log.logObject("EvaluationException");
                Log.printThrowable(e);
            }
        }); 
        
        ProgressCounter progmon = new ProgressCounter(listener, getMaxEvaluations()/50);
        
        LeastSquaresOptimizer lso = new LeastSquaresOptimizer();

        lso.setStartPoint(params);
        lso.setTarget(x);
        lso.setLowerBounds(lowerBounds);
        lso.setUpperBounds(upperBounds);
        
        lso.setModel(model);
        lso.setJacobian(new JacobianCalculator(progmon));
        lso.setJacobian(new JacobianCalculator(progmon));
        lso.setVerbose(false);
        
        lso.setMaxEvaluations(this.maxEvaluations);
        // The second tolerance argument scales with the total signal in the slice: a sum of
        // 2,000,000 gives 2.
        lso.setTolerance(3, ArrayMath.sum(x) * 0.000001);
        
        // CancelledException comes from the model's cancel check, so cancelling during
        // optimization also ends in null.
        try {
            lso.optimize();
            toReturn = lso.getSolution();
            listener.setProgress(1.0);
        } catch (CancelledException e) {
            Log.logObject("Aborted algorithm: user cancelled");
            toReturn = null;
        } catch (MaxCountExceededException e) {
            // Hitting the evaluation limit returns null, like the other failure paths.
            Log.logObject("Aborted algorithm: " + e.getMessage());
            toReturn = null;
        } catch (Throwable e) {
            Log.printThrowable(e);
            toReturn = null;
        }
        
        return toReturn;
    }
    
    public int getMaxEvaluations() {
        return maxEvaluations;
    }
    
    
    /**
     * Sums one Lorentzian per stored peak at every index of out after applying the three
     * parameters. For example, a peak of width 2 with offset 0.5 and width scale 2 is drawn with
     * width 5. The output is cleared first because each peak adds into it.
     */
    LeastSquaresOptimizer.ModelFunction model = new LeastSquaresOptimizer.ModelFunction() {
        @Override
        public void evaluate(double[] v, double[] out) {
            for (int ii = 0; ii < out.length; ii++) {
                out[ii] = 0;
            }
            // Polled on every model evaluation; the unchecked exception unwinds through the
            // optimizer to the catch in fit.
            if (monitor.isCancelled()) {
                throw new CancelledException();
            }
            double spec;
            spec = spectrum.getWidthScale();
            int dims = out.length;
            for (DataPoint p : points) {
                final double w, h, x;
                
                w = (p.width + v[0]) * spec;
                h = p.height * (v[1]);
                x = p.position + v[2];
                
                for (int ii = 0; ii < dims; ii++) {
                    out[ii] += RangeFactory.lorentzian(ii, h, x, w);
                }
                
                
            }
        }
    };
    
    // partial derivatives with respect to the width offset, the height scale and the shift
    private class JacobianCalculator implements LeastSquaresOptimizer.JacobianFunction {
        private final ProgressCounter monitor;
        private JacobianCalculator(ProgressCounter monitor) {
            this.monitor = monitor;
        }

        /**
         * For each row i, nx is the distance from the shifted peak position and d is 4*nx^2 +
         * L^2*sW^2, where L is the width scale. Entries are added per peak, so each column sums
         * over all peaks. At a peak centre with sW and L equal to 1, d is 1, the height column
         * gets the peak height and the shift column gets 0.
         */
        @Override
        public void computeJacobian(final double[] v, final RealMatrix jacobian) {
            
                
            // Counts one progress step per Jacobian evaluation.
            this.monitor.increment();
            jacobian.scalarMultiply(0);
            double spect = spectrum.getWidthScale();
            double lsquare = spect*spect;

            for (DataPoint p : points) {
                double da;
                double db;
                double dr;

                final double a = p.height;
                final double x = p.position;
                final double lineW = p.width;

                final double sW = v[0] + lineW;
                final double sW2 = sW * sW;
                double nx;
                double y, d, d2;

                for (int i = 0; i < jacobian.getRowDimension(); i++) {
                    y = i;
                    nx = x+v[2]-y;
                    d = 4d*nx*nx + lsquare * sW2;
                    d2 = d * d;

                    da = a * sW / d - a * lsquare * sW2 * sW / d2;
                    db = (a * sW2 *lsquare) / d;
                    dr = 8d * nx * a * sW2 / d2;

                    jacobian.addToEntry(i, 0, 2 * v[1]*lsquare*da);
                    jacobian.addToEntry(i, 1, db);
                    jacobian.addToEntry(i, 2, -v[1]*lsquare*dr);
                }
                
            }
        }
    }
    
    /**
     * Unchecked, so it can leave the model's evaluate override, which declares no exceptions, and
     * be caught in fit.
     */
    private static class CancelledException extends RuntimeException {
        public CancelledException() {}
    }
    
    /**
     * One peak as the model sees it: height must not be negative, position is in points relative
     * to the fit range, and width is the evaluated expression minus 1.
     */
    private class DataPoint {
        public final double height, position, width;
        public DataPoint(double h, double p, double w) {
            if (h < 0) {
                throw new IllegalArgumentException();
            }
            this.height = h;
            this.position = p;
            this.width = w;
        }
    }

}
