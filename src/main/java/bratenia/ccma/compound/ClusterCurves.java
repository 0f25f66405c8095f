/*
 * Defines six named numeric operators that evaluate a rational-function curve and registers them
 * with Expression so that expressions can call them by name. The b-prefixed operators do the real
 * work on a flat argument array. Each unprefixed one prepends negative and positive infinity as
 * bounds and delegates, while clustercenter and bclustercenter simply forward to phcurve and
 * bphcurve. registerCurves finds every Operator-typed field by reflection and hands the whole list
 * to Expression.addOperators on its first call.
 */
package bratenia.ccma.compound;

import bratenia.ccma.experiment.RationalFunction;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.Operator;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;

public final class ClusterCurves {
    /**
     * Prepending infinite bounds makes bphcurve's clamping leave any finite pH unchanged, so
     * phcurve(ph, deg, coefficients...) evaluates the curve without bounds. Referring to bPhCurve
     * before its declaration works because the field is only read when apply runs, after the class
     * has been initialised.
     */
    static final Operator phCurve = new Operator("phcurve", 0) {
        @Override
        public double apply(final double... args)
        {
            final double[] newArgs = new double[args.length + 2];
            newArgs[0] = Double.NEGATIVE_INFINITY;
            newArgs[1] = Double.POSITIVE_INFINITY;
            for ( int i = 0; i < args.length; i++ )
                newArgs[i + 2] = args[i];

            return bPhCurve.evaluate(newArgs);
        }

        @Override
        public boolean isValidArgCount(final int arity)
        {
            // The two injected bounds count toward bphcurve's rule, so phcurve accepts an odd
            // arity of at least 5; for example phcurve(ph, 1, n0, d0, d1) has 5 arguments.
            return bPhCurve.isValidArgCount(arity + 2);
        }
    };

    /**
     * Argument layout: the bounds are at 0 and 1, the pH at 2 and the degree at 3, followed by deg
     * numerator coefficients and then deg+1 denominator coefficients, so the length must be
     * exactly 5 + 2*deg.
     */
    static final Operator bPhCurve = new Operator("bphcurve", 0) {
        @Override
        public double apply(final double... args)
        {
            // Any layout mismatch, including a non-positive degree, leaves r at NaN, so a
            // malformed call returns NaN instead of throwing.
            double r = Double.NaN;

            // we need at least the lower and upper bounds, the pH value, and
            // the degree of the denominator polynomial to evaluate this method
            boolean fail = args.length < 4;

            double phValue = 0.0;
            double lowerBound = 0.0;
            double upperBound = 0.0;
            int deg = 0;

            if ( !fail ) {
                phValue = args[2];

                // handle reversed lower and upper values
                lowerBound = Math.min(args[0], args[1]);
                upperBound = Math.max(args[0], args[1]);

                // clamp the value for pH
                if ( phValue < lowerBound )
                    phValue = lowerBound;
                else if ( phValue > upperBound )
                    phValue = upperBound;

                // The cast truncates toward zero, so 2.9 becomes 2 and 0.5 becomes 0, which then
                // fails the check below. For example, deg = 2 needs exactly 9 arguments, with the
                // numerator in args[4..5] and the denominator in args[6..8].
                deg = (int) args[3];
                // make sure the degree is positive and that we have the
                // expected number of arguments
                fail |= (deg <= 0) || (args.length != 4 + deg + deg + 1);
            }

            if ( !fail ) {
                // get the numerator polynomial coefficients
                final double[] numCoeff = new double[deg];
                for ( int i = 0; i < deg; i++ )
                    numCoeff[i] = args[4 + i];

                // get the denominator polynomial coefficients
                final double[] denCoeff = new double[deg + 1];
                for ( int i = 0; i <= deg; i++ )
                    denCoeff[i] = args[4 + deg + i];

                try {
                    // An exception from RationalFunction.evaluate is logged and turned into NaN,
                    // so this operator never propagates it.
                    r = RationalFunction.evaluate(phValue, numCoeff, denCoeff);
                }
                catch ( final Exception ex ) {
                    Log.logObjectWithThrowable("Exception while evaluating Expression", ex);
                    r = Double.NaN;
                }
            }

            return r;
        }

        @Override
        public boolean isValidArgCount(final int arity)
        {
            // Only the shape of the arity is checked here: an odd count of at least 7 matches 5 +
            // 2*deg for deg >= 1. Whether the length matches the encoded degree is checked in
            // apply.
            return (arity >= 7) && (arity % 2 == 1);
        }
    };

    /**
     * Gives the same arguments and result as phcurve, under another name.
     */
    static final Operator clusterCenter = new Operator("clustercenter", 0) {
        @Override
        public double apply(final double... args)
        {
            return phCurve.evaluate(args);
        }

        @Override
        public boolean isValidArgCount(final int arity)
        {
            return phCurve.isValidArgCount(arity);
        }
    };

    /**
     * Gives the same arguments and result as bphcurve, under another name.
     */
    static final Operator bClusterCenter = new Operator("bclustercenter", 0) {
        @Override
        public double apply(final double... args)
        {
            return bPhCurve.evaluate(args);
        }

        @Override
        public boolean isValidArgCount(final int arity)
        {
            return bPhCurve.isValidArgCount(arity);
        }
    };

    /**
     * Supplies infinite chemical-shift bounds and delegates to btransformwindow, so the clamping
     * there leaves position ± epsilon unchanged; the arity rule therefore accepts 9 or more
     * arguments.
     */
    static final Operator transformWindow = new Operator("transformwindow", 0) {
        @Override
        public double apply(final double... args)
        {
            final double[] newArgs = new double[args.length + 2];
            newArgs[0] = Double.NEGATIVE_INFINITY;
            newArgs[1] = Double.POSITIVE_INFINITY;
            for ( int i = 0; i < args.length; i++ )
                newArgs[i + 2] = args[i];

            return bTransformWindow.evaluate(newArgs);
        }

        @Override
        public boolean isValidArgCount(final int arity)
        {
            return bTransformWindow.isValidArgCount(arity + 2);
        }
    };

    /**
     * Argument layout: the range bounds are at 0 and 1, the position at 2 and the degree at 3,
     * followed by deg numerator and deg+1 denominator coefficients. Next come a minimum flag,
     * epsilon, minSize and sampleCount, then sampleCount sample positions, for a total of 9 +
     * 2*deg + sampleCount. The result is the lower end (flag nonzero) or the upper end of a window
     * of curve values around the position.
     */
    static final Operator bTransformWindow = new Operator("btransformwindow", 0) {
        @Override
        public double apply(final double... args)
        {
            double r = Double.NaN;

            DoubleRange chemRange = null;

            // we need at least the chemical shift range, the position, pH
            // value, and the degree of the denominator polynomial to evaluate
            // this method
            boolean fail = args.length < 11;

            double position = 0.0;
            double phValue = 0.0;
            int deg = 0;

            if ( !fail ) {
                // get the chemical shift range
                chemRange = new DoubleRange(args[0], args[1]);

                position = args[2];
                // The length check that follows only makes sure the four trailing parameters can
                // be read; the sample count is unknown until they are, so the exact length is
                // checked afterwards.
                deg = (int) args[3];
                // make sure the degree is positive and that we have the
                // expected number of arguments
                fail |= (deg <= 0)
                        || (args.length < 4 + deg + (deg + 1) + 4);
            }

            boolean minimum = false;
            double epsilon = 0.0;
            double minSize = 0.0;
            int sampleCount = 0;

            double[] numCoeff = null;
            double[] denCoeff = null;

            if ( !fail ) {
                // get the numerator polynomial coefficients
                numCoeff = new double[deg];
                for ( int i = 0; i < deg; i++ )
                    numCoeff[i] = args[4 + i];

                // get the denominator polynomial coefficients
                denCoeff = new double[deg + 1];
                for ( int i = 0; i <= deg; i++ )
                    denCoeff[i] = args[4 + deg + i];

                // determine the component parameters
                minimum = args[4 + 2 * deg + 1] != 0.0;
                // With deg = 1, the flag is args[7], epsilon args[8], minSize args[9] and
                // sampleCount args[10], and the samples start at args[11].
                epsilon = args[4 + 2 * deg + 2];
                minSize = args[4 + 2 * deg + 3];
                sampleCount = (int) args[4 + 2 * deg + 4];

                // ensure we have all the expected arguments
                fail |= args.length != 4 + deg + (deg + 1) + 4 + sampleCount;
            }

            // get the list of points that make up the fit
            final double[] sampling = new double[sampleCount];
            if ( !fail ) {
                // Samples start at 9 + 2*deg, directly after sampleCount.
                for ( int i = 0; i < sampleCount; i++ )
                    sampling[i] = args[9 + 2 * deg + i];
            }

            if ( !fail ) {
                try {
                    // determine minimum and maximum evaluation range values
                    final double lowerBound = chemRange.clamp(position - epsilon);
                    final double upperBound = chemRange.clamp(position + epsilon);
                    // The window starts as the curve values at the clamped ends of position ±
                    // epsilon, ordered so that minVal <= maxVal whichever way the curve slopes.
                    final double lowerValue = RationalFunction.evaluate(lowerBound, numCoeff, denCoeff);
                    final double upperValue = RationalFunction.evaluate(upperBound, numCoeff, denCoeff);
                    double minVal = Math.min(lowerValue, upperValue);
                    double maxVal = Math.max(lowerValue, upperValue);

                    // look for any interesting points
                    for ( int i = 0; i < sampling.length; i++ ) {
                        // Only samples strictly between the clamped ends count; each one widens
                        // the window to include its curve value padded by minSize on both sides.
                        if ( (sampling[i] < upperBound) && (sampling[i] > lowerBound) ) {
                            final double curVal = RationalFunction.evaluate(sampling[i], numCoeff, denCoeff);
                            minVal = Math.min(minVal, curVal - minSize);
                            maxVal = Math.max(maxVal, curVal + minSize);
                        }
                    }

                    // ensure minimum range is obeyed
                    final double centerValue = RationalFunction.evaluate(chemRange.clamp(position), numCoeff, denCoeff);
                    // Forces the window to reach at least minSize below and above the curve value
                    // at the clamped position. Example: the ends give 2 and 5, there are no
                    // samples, the centre value is 3 and minSize is 1.5. Since 3 - 2 = 1 < 1.5,
                    // minVal becomes 1.5, while 5 - 3 = 2 keeps maxVal at 5. The result is 1.5
                    // with the flag set and 5 otherwise.
                    if ( centerValue - minVal < minSize )
                        minVal = centerValue - minSize;
                    if ( maxVal - centerValue < minSize )
                        maxVal = centerValue + minSize;

                    // finally, set the value to be returned
                    r = minimum ? minVal : maxVal;
                } catch ( final Exception ex ) {
                    Log.logObjectWithThrowable("Exception while evaluating Expression", ex);
                    r = Double.NaN;
                }
            }

            return r;
        }

        @Override
        public boolean isValidArgCount(final int arity)
        {
            // Only the minimum length (deg = 1, no samples) is checked here; the exact length
            // depends on the encoded degree and sample count and is checked in apply.
            return arity >= 11;
        }
    };
    /**
     * Guards registerCurves so the operators are added to Expression only on the first call. The
     * flag is set before registration begins, so later calls do nothing even if the first one did
     * not finish.
     */
    private static boolean registered = false;

    private ClusterCurves()
    {
    }

    @SuppressWarnings("unchecked")
    public final static void registerCurves()
    {
        if ( !registered ) {
            registered = true;
            final List<Operator> operatorList = Lists.newLinkedList();

            // collect every Operator constant declared in this class
            for ( final Field field : ClusterCurves.class.getDeclaredFields() ) {
                // getDeclaredFields also returns other fields such as registered; the exact type
                // test keeps only the six Operator constants. Field.get ignores its argument for
                // static fields.
                if ( field.getType() == Operator.class )
                    try {
                        operatorList.add((Operator) field.get(ClusterCurves.class));
                    } catch ( final IllegalAccessException ex ) {
                        Log.logObjectWithThrowable("WARNING: can't access field: " + field.getName(), ex);
                    }
            }

            // All six operators are handed over in a single call.
            Expression.addOperators(operatorList);
        }
    }
}
