/*
 * Fits a rational function of pH to each cluster's intensity column and turns each fit into three
 * parsed expressions collected in a PhcResult. optimize walks the clusters in order and calls
 * fitCurve, which runs bounded Powell minimizations of the squared residuals from several starting
 * points for 3, 5, 7 and 9 parameters, as far as the point count allows. It keeps the lowest-error
 * start for each parameter count, then picks one by comparing mean absolute residuals. The chosen
 * fit is formatted into message templates by clusterCenterExpression and xformBoundExpression,
 * with findExtrema supplying the turning points used in the bound expressions and the log.
 */
package bratenia.ccma.phcurve;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.experiment.RationalFunction;
import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionPenaltyAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.PowellOptimizer;

/**
 * A class for finding the pH/peak correspondence curves for a data set.
 * Its public methods are blocking calls and must not be called on the FX thread.
 */
public final class PhcFinder
{
    private static final NumberFormat phFormat, coeffFormat;
    /**
     * Both formats use Locale.ROOT symbols, so the decimal separator is a period whatever the
     * default locale. Grouping is turned off for coefficients so a large value never gains a
     * comma, which would read as an extra argument in the comma-separated lists built below.
     */
    static
    {
        phFormat = Ranges.RANGE_OPTICAL_B_2.getFormat();
        ((DecimalFormat) phFormat).setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        coeffFormat = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // The pattern allows three fraction digits, but this call and the next widen it to between
        // one and seven: 3 prints as 3.0 and 0.000123456789 as 0.0001235.
        coeffFormat.setMaximumFractionDigits(7);
        coeffFormat.setMinimumFractionDigits(1);
        coeffFormat.setGroupingUsed(false);
    }
    
    /**
     * Performs the optimization operation and returns a set of expressions
     * (one for each cluster) that describe the PH curves of each of the clusters in
     * the given <code>PhDataSet</code>.
     * 
     * @param dataSet a <code>PhDataSet</code> that contains the intensity points found
     *      at each point in a pH range for each cluster. This variable must not be
     *      <code>null</code>.
     * @param listener an optional <code>ProgressListener</code> used to inform a UI
     *      of the progress of the operation.  This class delivers a progress fraction
     *      to its <code>ProgressListener</code> after each cluster is solved.
     *      This variable may be <code>null</code>.
     * @param cancelCheck an optional cancel indicator used to check if the operation
     *      should terminate.  It is checked before each cluster is solved, and solving
     *      stops when <code>CancelCheck.isCancelled()</code> returns <code>true</code>.
     *      <code>CancelCheck.cancel()</code> is called when a curve cannot be found.
     *      This variable may be <code>null</code>.
     *      
     * @return a new <code>PhcResult</code> holding one set of expressions per cluster
     *      in <code>dataSet</code>, or <code>null</code> if the operation was cancelled
     *      or a curve could not be found.
     *      
     * @throws IllegalArgumentException if <code>dataSet</code> is <code>null</code> or
     *      has fewer than 1 cluster.
     */
    public static PhcResult optimize(PhDataSet dataSet, ProgressListener listener, CancelCheck cancelCheck)
    {
        // Checks the class rule that this blocking call is not made on the FX thread.
        FxThread.assertThread(false);
        if (dataSet == null || dataSet.getClusterCount() < 1)
            throw new IllegalArgumentException();
        if (listener == null)
            listener = ProgressListener.NONE;
        if (cancelCheck == null)
            cancelCheck = CancelCheck.NONE;

        // pH values come out in ascending order and getClusterValues uses the same order, so xVals
        // and each yVals line up point by point.
        final double[] xVals = dataSet.getPhValues();
        // The range is computed once from all pH values and shared by every cluster's expressions.
        final PhcResult toReturn = new PhcResult(ArrayMath.range(xVals));
        for (int i = 0; i < dataSet.getClusterCount(); ++i)
        {
            // Checked once per cluster before fitting it; on cancellation the clusters already
            // fitted are discarded and null is returned.
            if (cancelCheck.isCancelled())
            {
                return null;
            }
            
            final double[] yVals = dataSet.getClusterValues(i);
            final CurveFit curve = fitCurve(xVals, yVals);
            // A null fit means every Powell start for every tried parameter count failed. The
            // whole run stops rather than leaving this cluster without expressions, and the shared
            // CancelCheck is cancelled as well.
            if (curve == null)
            {
                Log.logObject("ERROR: PH curve could not be found. Giving up.");
                cancelCheck.cancel();
                return null;
            }
            final DoubleRange phLimits = toReturn.getPhRange();
            
            // One fit yields all three expressions; the last two differ only in the flag
            // xformBoundExpression writes into its template, 0 for the first and 1 for the bound.
            final Expression centerExpn = clusterCenterExpression(curve, phLimits),
                             xformBoundExpn = xformBoundExpression(curve, phLimits, false),
                             boundExpn = xformBoundExpression(curve, phLimits, true);
            toReturn.add(centerExpn, xformBoundExpn, boundExpn);
            String extremaInfo = "";
            
            {
                // findExtrema runs again here only for the log text; xformBoundExpression has
                // already called it for the same fit.
                final Double[] extrema = findExtrema(curve);
                if (extrema.length > 0)
                {
                    String info = " (extrema pH: ";
                    for (final double p : extrema)
                        info += phFormat.format(p) + " ";
                    extremaInfo = info.substring(0, info.length() - 2) + ")";
                }
            }
            Log.logObject("  --> Optimized cluster " + i + " with " + curve.getCurve().getPkaCount() + " pkas" + extremaInfo);
            
            // Fraction of clusters done: with four clusters the listener sees 0.25, 0.5, 0.75 and
            // 1.0.
            listener.setProgress((i + 1.0) / dataSet.getClusterCount());
        }
        assert toReturn == null || toReturn.getClusterCount() == dataSet.getClusterCount();
        return toReturn;
    }
    
    
    /**
     * Each parameter count is tried only when there are at least that many data points, so 6
     * points give the 3- and 5-parameter fits only. The list stays in ascending order of parameter
     * count, which the selection loop below relies on.
     */
    private static CurveFit fitCurve(final double[] x, final double[] y)
    {
        if (x == null || y == null || x.length < 3 || x.length != y.length)
            throw new IllegalArgumentException();
        
        final List<CurveFit> errors = new LinkedList<>();
        {
            final CurveFit fit_3d = fitDegree3(x, y);
            if (fit_3d != null)
                errors.add(fit_3d);
        }
        if (x.length >= 5)
        {
            final CurveFit fit_5d = fitDegree5(x, y);
            if (fit_5d != null)
                errors.add(fit_5d);
        }
        if (x.length >= 7)
        {
            final CurveFit fit_7d = fitDegree7(x, y);
            if (fit_7d != null)
                errors.add(fit_7d);
        }
        if (x.length >= 9)
        {
            final CurveFit fit_9d = fitDegree9(x, y);
            if (fit_9d != null)
                errors.add(fit_9d);
        }
      
        // keep the next higher-degree fit only while it improves on the current one
        while (errors.size() > 1)
        {
            final CurveFit firstFit = errors.get(0),
                           secondfit = errors.get(1);
            // True when the later, higher-degree fit's mean absolute residual is lower than the
            // earlier one's by more than 0.0001; the earlier fit is then dropped and the winner
            // faces the next degree. Otherwise the earlier fit is kept and no higher degree is
            // looked at. Example: if 5 beats 3 but 7 does not beat 5, the result is the
            // 5-parameter fit even if 9 would beat it.
            if (secondfit.isRedundantTo(firstFit))
            {
                errors.remove(0);
            }
            else
            {
                errors.clear();
                errors.add(firstFit);
            }
        }

        // Empty only when every start of every tried degree failed.
        return errors.isEmpty() ? null : errors.get(0);
    }
    

    private static CurveFit fitDegree3(final double[] x, final double[] y)
    {
        if (x == null || y == null || x.length < 3 || x.length != y.length)
            throw new IllegalArgumentException();
        
        double lowestResidual = Double.POSITIVE_INFINITY;
        CurveFit lowestFit = null;
        double yAverage = ArrayMath.mean(y);
        // Four starting pKa guesses, 1.0, 4.25, 7.5 and 10.75 (the next, 14.0, is past 13), each
        // with both other parameters set to the mean intensity; the start with the smallest mean
        // squared error wins.
        for (double p = 1.0; p <= 13.0; p += 3.25)
        {
            double[] initialGuess = new double[] { p, yAverage, yAverage };
            final PowellFitter minimizer = new PowellFitter(x, y, 3, initialGuess);
            CurveFit fit = minimizer.fit();
            if (fit != null && fit.getMeanSquaredError() < lowestResidual)
            {
                lowestResidual = fit.getMeanSquaredError();
                lowestFit = fit;
            }
        }
        return lowestFit;
    }
    
    
    private static CurveFit fitDegree5(final double[] x, final double[] y)
    {
        if (x == null || y == null || x.length < 5 || x.length != y.length)
            throw new IllegalArgumentException();

        double lowestResidual = Double.POSITIVE_INFINITY;
        CurveFit lowestFit = null;
        double yAverage = ArrayMath.mean(y);
        // A 4 x 4 grid of 16 starts: the first guess takes 1.0, 4.25, 7.5 and 10.75, the second
        // 1.1, 4.35, 7.6 and 10.85. The unbraced outer loop owns the whole inner loop.
        for (double p1 = 1.0; p1 <= 13.0; p1 += 3.25)
        for (double p2 = 1.1; p2 <= 13.0; p2 += 3.25)
        {
            double[] initialGuess = new double[] { p1, p2, yAverage, yAverage, yAverage };
            final PowellFitter minimizer = new PowellFitter(x, y, 5, initialGuess);
            CurveFit fit = minimizer.fit();
            if (fit != null && fit.getMeanSquaredError() < lowestResidual)
            {
                lowestResidual = fit.getMeanSquaredError();
                lowestFit = fit;
            }
        }
        return lowestFit;
    }
    
    
    private static CurveFit fitDegree7(final double[] x, final double[] y)
    {
        if (x == null || y == null || x.length < 7 || x.length != y.length)
            throw new IllegalArgumentException();

        double lowestResidual = Double.POSITIVE_INFINITY;
        CurveFit lowestFit = null;
        double yAverage = ArrayMath.mean(y);
        double p1, p2, p3;
        // Three guesses three apart, shifted together by 0, 2, 4 and 6, giving four starts from
        // (1, 4, 7) to (7, 10, 13), all inside the 0 to 14 bounds.
        p1 = 1; p2 = 4; p3 = 7;
        for (double dp = 0.0; dp <= 6.0; dp += 2.0)
        {
            double[] initialGuess = new double[] { p1 + dp, p2 + dp, p3 + dp, yAverage, yAverage, yAverage, yAverage };
            final PowellFitter minimizer = new PowellFitter(x, y, 7, initialGuess);
            CurveFit fit = minimizer.fit();
            if (fit != null && fit.getMeanSquaredError() < lowestResidual)
            {
                lowestResidual = fit.getMeanSquaredError();
                lowestFit = fit;
            }
        }
        return lowestFit;
    }
    
    
    private static CurveFit fitDegree9(final double[] x, final double[] y)
    {
        if (x == null || y == null || x.length < 9 || x.length != y.length)
            throw new IllegalArgumentException();
        
        double lowestResidual = Double.POSITIVE_INFINITY;
        CurveFit lowestFit = null;
        double yAverage = ArrayMath.mean(y);
        double p1, p2, p3, p4;
        // Same scheme with four guesses two apart: the starts run from (1, 3, 5, 7) to (7, 9, 11,
        // 13).
        p1 = 1; p2 = 3; p3 = 5; p4 = 7;
        for (double dp = 0.0; dp <= 6.0; dp += 2.0)
        {
            double[] initialGuess = new double[] { p1 + dp, p2 + dp, p3 + dp, p4 + dp, yAverage, yAverage, yAverage, yAverage, yAverage };
            final PowellFitter minimizer = new PowellFitter(x, y, 9, initialGuess);
            CurveFit fit = minimizer.fit();
            if (fit != null && fit.getMeanSquaredError() < lowestResidual)
            {
                lowestResidual = fit.getMeanSquaredError();
                lowestFit = fit;
            }
        }
        return lowestFit;
    }
    
    
    /**
     * Renders the fit for the cluster center template: the pH range followed by the literal name
     * ph, the count n from getPkaCount, n values from getPka and n+1 from getCoeff. Each list ends
     * in a separator except the last, because the template receives them as consecutive
     * comma-separated pieces. The text is parsed at once, so a malformed template or number fails
     * here with the offending string in the message.
     */
    private static Expression clusterCenterExpression(final CurveFit curve, final DoubleRange phLimits)
    {
        RationalFunction rf = curve.getCurve();
        int polydegreef = rf.getPkaCount();
        
        String range = phFormat.format(phLimits.lowerValue()) + ", " + phFormat.format(phLimits.upperValue()) + ", ph,";
        String polydegree = Integer.toString(polydegreef) + ", ";
        
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < polydegreef; i++)
        {
            buff.append(coeffFormat.format(rf.getPka(i)));
            buff.append(", ");
        }
        String nCoeffs = buff.toString();
        
        buff = new StringBuffer();
        for (int i = 0; i < polydegreef + 1; i++)
        {
            buff.append(coeffFormat.format(rf.getCoeff(i)));
            buff.append(", ");
        }
        // dCoeffs is the template's final argument, so its trailing ", " is cut off.
        String dCoeffs = buff.substring(0, buff.length() - 2);
        
        final String exprStr = StringUtils2.format(
                CustomizerMessages.phcFinderClusterCenterExpnText$,
                range, polydegree,
                nCoeffs, dCoeffs);
        final Expression expr = Expression.parse(exprStr);
        if (expr == null)
            throw new RuntimeException("invalid expression: \n" + exprStr);
        return expr;
    }


    /**
     * Builds the same range, count and coefficient text as clusterCenterExpression, then adds the
     * maxFlag digit, the names phdelta and minxform and, when the fit has turning points, their
     * count and pH values. The template has a singular form used when there are no extrema and a
     * plural form that takes those two extra arguments.
     */
    private static Expression xformBoundExpression(final CurveFit curve, final DoubleRange phLimits, boolean maxFlag)
    {
        RationalFunction rf = curve.getCurve();
        int polydegreef = rf.getPkaCount();
        
        String range = phFormat.format(phLimits.lowerValue()) + ", " + phFormat.format(phLimits.upperValue()) + ", ph,";
        String polydegree = Integer.toString(polydegreef) + ", ";
        
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < polydegreef; i++)
        {
            buff.append(coeffFormat.format(rf.getPka(i)));
            buff.append(", ");
        }
        String nCoeffs = buff.toString();
        
        buff = new StringBuffer();
        for (int i = 0; i < polydegreef + 1; i++)
        {
            buff.append(coeffFormat.format(rf.getCoeff(i)));
            buff.append(", ");
        }
        // Unlike in clusterCenterExpression the separator is kept here, since more arguments
        // follow.
        String dCoeffs = buff.toString();

        String maxstr = (maxFlag ? "1" : "0") + ",";
        String xStr = "phdelta, minxform,";
        
        Double[] extrema = findExtrema(curve);
        String nExt = extrema.length + ", ";
        buff = new StringBuffer();
        // Extrema are written with Double's own string conversion rather than coeffFormat, so they
        // carry full precision.
        for (final double p : extrema)
            buff.append(p + ", ");
        String extStr = (extrema.length > 0) ? buff.substring(0, buff.length() - 2) : buff.toString();
        
        String exprStr;
        if (extrema.length == 0)
        {
            exprStr = StringUtils2.format(CustomizerMessages.singular(CustomizerMessages.phcFinderXformBoundExpnText$),
                    range, polydegree, nCoeffs, dCoeffs, maxstr, xStr);
        }
        else
        {
            exprStr = StringUtils2.format(CustomizerMessages.plural(CustomizerMessages.phcFinderXformBoundExpnText$),
                    range, polydegree, nCoeffs, dCoeffs, maxstr, xStr, nExt, extStr);
        }
        
        final Expression expr = Expression.parse(exprStr);
        if (expr == null)
            throw new RuntimeException("invalid expression: \n" + exprStr);
        return expr;
    }
    
    
    /**
     * Returns the peaks in the function defined by the given curve fit.
     */
    private static Double[] findExtrema(final CurveFit curve)
    {
        // The coarse scan steps 0.1 pH, each bracketed sign change is refined at 0.01, and turning
        // points whose curve values lie within a tenth of XFORM_HALFWINDOW_MIN of the previous one
        // are dropped.
        final double minresolution = 0.1,         // coarse search step
                     finerresolution = 0.01,      // fine search resolution
                     noise = Ranges.XFORM_HALFWINDOW_MIN / 10.0;

        final List<Double> extrema = Lists.newLinkedList();
        final RationalFunction rf = curve.getCurve();
        // getTargets holds the pH values that PowellFitter.fit passes in, so this is the pH span
        // of the data and the scan below runs over pH, not intensity.
        final DoubleRange yrange = ArrayMath.range(curve.getTargets());
        {
            // 1) compare signs of slopes between points that are (minresolution) apart for each point in rf.
            // 2) save maxima/minima location when the sign of that first derivative changes.
            double xl = yrange.lowerValue(), xu = yrange.upperValue() - minresolution;
            // The sign of f(x) - f(x + 0.1) is +1 where the curve falls, -1 where it rises and 0
            // where it is flat. Seeding it at xl means the first iteration never reports a change.
            double lastSign = Math.signum(rf.evaluate(xl) - rf.evaluate(xl + minresolution));
            // If the pH span is under 0.1, xu is below xl and no extrema are found.
            for (double x = xl; x < xu; x += minresolution)
            {
                final double xSign = Math.signum(rf.evaluate(x) - rf.evaluate(x + minresolution));

                // Any change, including to or from 0, counts as a turning point. Example: a curve
                // falling until about 6.03 gives sign +1 at x = 5.9 and -1 at x = 6.0, so the fine
                // search covers 5.9 to 6.1.
                if (xSign != lastSign)
                {
                    lastSign = xSign;
                    double zeroxl = Double.NaN;

                    // the slope changes sign around x. do a finer-scale search to find the maxima/minima
                    double findXl = x - minresolution,
                           findXu = x + minresolution;

                    // The reference sign is the 0.01-step slope at the left end of the bracket;
                    // the first step where it differs is taken as the turning point, about 6.03 in
                    // the example above.
                    double findXlSign = Math.signum(rf.evaluate(findXl) - rf.evaluate(findXl + finerresolution));
                    for (double xTemp = findXl; xTemp <= findXu; xTemp += finerresolution)
                    {
                        final double xTempSign = Math.signum(rf.evaluate(xTemp) - rf.evaluate(xTemp + finerresolution));

                        if (xTempSign != findXlSign)
                        {
                            findXlSign = xTempSign;
                            zeroxl = xTemp;
                            break;
                        }
                    }
                    assert !Double.isNaN(zeroxl); // if this fails, then xl isn't a good solution

                    // it's an extrema, save the PH value
                    extrema.add(zeroxl);
                }
            }
        }
        
        // 2) remove points whose y values are within noise of each other. Compare with next
        // point and remove if they're close
        {
            // Each extremum is compared with the curve value at the previous extremum, or at the
            // lowest pH for the first. lasty is updated even when a point is removed, so the
            // comparison is always with the neighbour in scan order, not the last one kept.
            double lasty = rf.evaluate(yrange.lowerValue());
            // Loops over a copy so removing from extrema does not disturb the iteration.
            for (final double x : new LinkedList<>(extrema))
            {
                final double y = rf.evaluate(x);
                if (Math.abs(lasty - y) < noise)
                {
                    // The primitive is boxed, so this is remove(Object), deleting the first equal
                    // value rather than an index.
                    extrema.remove(x);
                }
                lasty = y;
            }
        }
        return extrema.toArray(new Double[extrema.size()]);
    }
    
    
    // inner class that holds a fitted rational function
    private static class CurveFit
    {
        private final double meanSquaredError;
        private final RationalFunction curve;
        private final double[] residuals;
        /**
         * Holds whatever array the caller passes; PowellFitter.fit passes the pH values.
         */
        private final double[] targets;

        public CurveFit(double[] coeffs, double[] residuals, double[] targets)
        {
            // At least three coefficients, matching the smallest 3-parameter fit, and residuals
            // must pair one to one with targets.
            if (coeffs == null || coeffs.length < 3 || residuals == null || targets == null ||
                    residuals.length != targets.length)
            {
                throw new IllegalArgumentException();
            }
            
            this.targets = targets;
            this.curve = new RationalFunction(coeffs);
            this.residuals = residuals;
            double sumSq = 0.0;
            for (final double d : residuals)
                sumSq += d * d;
            // Example: residuals 1, -2 and 2 give (1 + 4 + 4) / 3 = 3.
            meanSquaredError = sumSq / residuals.length;
        }
        
        // true if this fit's mean absolute residual is lower than the other's by more than the threshold
        public boolean isRedundantTo(final CurveFit other)
        {
            final double resThreshold = 0.0001;
            final double[] res1 = this.getResiduals(),
                           res2 = other.getResiduals();
            // res1 belongs to this (later) fit and res2 to the other, so a positive diff means
            // this fit has the smaller residuals; only the first min(length) pairs are compared.
            // Example: other's 0.2, -0.1 against this one's 0.1, 0.1 give ((0.2 - 0.1) + (0.1 -
            // 0.1)) / 2 = 0.05, above 0.0001, so true.
            final int resCount = Math.min(res1.length, res2.length);
            double diff = 0.0f;
            for (int i = 0; i < resCount; ++i)
                diff += Math.abs(res2[i]) - Math.abs(res1[i]);
            // Avoids dividing by zero when either array is empty.
            diff /= (resCount == 0) ? 1 : resCount;
            return diff > resThreshold;
        }
        
        public double getMeanSquaredError()
        {
            return this.meanSquaredError;
        }
        
        public RationalFunction getCurve()
        {
            return this.curve;
        }
        
        public double[] getResiduals()
        {
            return this.residuals;
        }
        
        public double[] getTargets()
        {
            return this.targets;
        }
    }
    
    
    /**
     * One Powell run from one starting point: the constructor packs the bounded objective, start
     * and evaluation cap, and fit runs it and turns the resulting point into a CurveFit, storing
     * solution and residuals in fields along the way.
     */
    private static class PowellFitter extends PowellOptimizer
    {
        private final OptimizationData[] optimizationData;
        private final double[] xValues, yValues;
        private double[] solution;
        private double[] residuals;
        
        PowellFitter(final double[] xValues, final double[] yValues, final int numVars, final double[] initialGuesses)
        {
            // Relative and absolute convergence thresholds handed to PowellOptimizer: 1e-8 and the
            // spacing of doubles at 1.0.
            super(1.0e-8, Math.ulp(1d));
            Preconditions.checkArgument(xValues.length == yValues.length);
            Preconditions.checkArgument(xValues.length >= 3);
            Preconditions.checkArgument(initialGuesses.length == numVars);
            Preconditions.checkArgument(numVars >= 3);

            this.solution = null;
            this.residuals = null;
            final InitialGuess initialGuessData = new InitialGuess(initialGuesses);
            final MaxEval maxEvalData = new MaxEval(100000);
            final GoalType goalType = GoalType.MINIMIZE;

            final MultivariateFunction bls = new ResidualFunction(xValues, yValues);
            // The objective is ResidualFunction's sum of squared residuals. The adapter takes
            // 100000 as its offset and the all-ones array as its per-variable scale: inside the
            // bounds it returns the sum unchanged, outside it returns 100000 plus the scaled
            // square roots of the distances past the bounds.
            final MultivariateFunctionPenaltyAdapter adapter = new MultivariateFunctionPenaltyAdapter(
                    bls, lowerBounds(numVars), upperBounds(numVars), 100000.0, initialGuess(numVars));
            final ObjectiveFunction objfunc = new ObjectiveFunction(adapter);
            // commons-math picks each item out by its type, so the order in this array does not
            // matter.
            this.optimizationData = new OptimizationData[] { maxEvalData, objfunc, goalType, initialGuessData };
            this.xValues = xValues.clone();
            this.yValues = yValues.clone();
        }
        
        /**
         * This array serves only as the penalty adapter's per-variable scale; the real start comes
         * from the InitialGuess built from initialGuesses.
         */
        private static final double[] initialGuess(final int numVars)
        {
            Preconditions.checkArgument(numVars >= 3);
            double[] toReturn = new double[numVars];
            for (int i = 0; i < numVars; ++i)
                toReturn[i] = 1;
            return toReturn;
        }
        
        private static final double[] upperBounds(final int numVars)
        {
            Preconditions.checkArgument(numVars >= 3);
            double[] toReturn = new double[numVars];
            // The first numVars / 2 parameters (1, 2, 3 or 4 for 3, 5, 7 or 9 variables) are where
            // the fitDegree methods put their pKa guesses and are held within 0 to 14; the rest
            // get limits of plus or minus 999.
            final int pkaCount = numVars / 2;
            
            for (int i = 0; i < pkaCount; ++i)
                toReturn[i] = 14.0;
            for (int i = pkaCount; i < numVars; ++i)
                toReturn[i] = 999.0;
            return toReturn;
        }
        
        private static final double[] lowerBounds(final int numVars)
        {
            Preconditions.checkArgument(numVars >= 3);
            double[] toReturn = new double[numVars];
            // Same split as upperBounds, with lower limits 0 and -999.
            final int pkaCount = numVars / 2;

            for (int i = 0; i < pkaCount; ++i)
                toReturn[i] = 0.0;
            for (int i = pkaCount; i < numVars; ++i)
                toReturn[i] = -999.0;
            return toReturn;
        }
        
        CurveFit fit()
        {
            try
            {
                this.solution = this.optimize(this.optimizationData).getPoint().clone();
                this.residuals = new double[xValues.length];
                for (int i = 0; i < xValues.length; ++i)
                    this.residuals[i] = (RationalFunction.evaluate(xValues[i], this.solution) - yValues[i]);
                return new CurveFit(this.solution, this.residuals, xValues);
            }
            catch (Throwable t)
            {
                // Any throwable, such as hitting the 100000-evaluation cap, becomes null, which
                // the fitDegree methods skip over.
                Log.logObject("WARNING: couldn't perform optimization");
                return null;
            }
        }
    }
}
