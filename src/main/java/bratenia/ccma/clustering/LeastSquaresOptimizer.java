package bratenia.ccma.clustering;

import com.google.common.base.Preconditions;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer.Optimum;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Bounded non-linear least squares: finds the parameters of a model function that best fit a set
 * of observations, each parameter kept within its bounds, by the Levenberg-Marquardt method.
 * <p>
 * Options and tolerances are given by index: 0 the initial step bound factor, 1 the relative
 * tolerance of the cost, 2 the relative tolerance of the parameters, 3 the residual norm at or
 * below which the fit stops (its callers give a millionth of the data's sum), 4 the QR ranking
 * threshold.
 */
final class LeastSquaresOptimizer
{
    /** Computes the model's values for a set of parameters. */
    interface ModelFunction
    {
        /**
         * @param params the parameters
         * @param values receives one model value per observation
         */
        void evaluate(double[] params, double[] values);
    }

    /** Computes the Jacobian of the model: one row per observation, one column per parameter. */
    interface JacobianFunction
    {
        void computeJacobian(double[] params, RealMatrix jacobian);
    }

    /** Computes the derivatives of the model at one observation, one per parameter. */
    interface GradientFunction
    {
        void computeDerivatives(int observation, double[] params, RealVector values);
    }

    private double[] start;
    private double[] target;
    private double[] lower;
    private double[] upper;
    private ModelFunction model;
    private JacobianFunction jacobian;
    private GradientFunction gradient;
    private boolean lenient = false;
    private int maxIterations = 1000;
    private int maxEvaluations = 1000;
    /**
     * Defaults by index, as in the class description. Index 4 is the smallest positive normal
     * double.
     */
    private final double[] options = {100.0, 1e-10, 1e-10, 1e-10, 2.2250738585072014e-308};

    private double[] solution = null;
    private int iterations = 0;

    /** The last parameters the model was evaluated at, within bounds. */
    private double[] lastPoint = null;

    void setInitialParameters(double[] params)
    {
        // Arrays are cloned when set, so later changes by the caller do not reach a run.
        this.start = params.clone();
    }

    /** @see #setInitialParameters(double[]) */
    void setStartPoint(double[] params)
    {
        setInitialParameters(params);
    }

    void setObservations(double[] observations)
    {
        this.target = observations.clone();
    }

    /** @see #setObservations(double[]) */
    void setTarget(double[] observations)
    {
        setObservations(observations);
    }

    void setLowerBounds(double[] bounds)
    {
        this.lower = bounds.clone();
    }

    void setUpperBounds(double[] bounds)
    {
        this.upper = bounds.clone();
    }

    void setModelFunction(ModelFunction function)
    {
        this.model = function;
    }

    /** @see #setModelFunction(ModelFunction) */
    void setModel(ModelFunction function)
    {
        setModelFunction(function);
    }

    void setJacobianFunction(JacobianFunction function)
    {
        this.jacobian = function;
    }

    /** @see #setJacobianFunction(JacobianFunction) */
    void setJacobian(JacobianFunction function)
    {
        setJacobianFunction(function);
    }

    /**
     * @param function the derivatives by observation, used when no Jacobian function is set
     */
    void setDerivativeFunction(GradientFunction function)
    {
        this.gradient = function;
    }

    /**
     * @param lenient whether running out of iterations or evaluations gives the last parameters
     *        instead of an exception
     */
    void setLenient(boolean lenient)
    {
        this.lenient = lenient;
    }

    void setMaxIterations(Integer max)
    {
        // Unboxing makes a null max throw NullPointerException.
        this.maxIterations = max;
    }

    void setMaxEvaluations(int max)
    {
        this.maxEvaluations = max;
    }

    /**
     * The optimizer reports nothing, so this only exists for callers that ask for quiet runs.
     *
     * @param verbose ignored unless true, which is refused
     */
    void setVerbose(boolean verbose)
    {
        Preconditions.checkArgument(!verbose, "verbose output is not supported");
    }

    /**
     * @param index index of the option (see the class description)
     * @param value its value
     */
    void setOption(int index, double value)
    {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        options[index] = value;
    }

    /** @see #setOption(int, double) */
    void setTolerance(int index, double value)
    {
        setOption(index, value);
    }

    /**
     * Bounds must be at least as long as params. Where a lower bound exceeds its upper bound, the
     * upper wins because it is applied last.
     */
    private double[] clamp(double[] params)
    {
        final double[] result = params.clone();
        for (int i = 0; i < result.length; i++)
        {
            if (lower != null)
            {
                result[i] = Math.max(lower[i], result[i]);
            }
            if (upper != null)
            {
                result[i] = Math.min(upper[i], result[i]);
            }
        }
        return result;
    }

    private RealMatrix jacobianAt(double[] params)
    {
        // A new matrix starts at zero on every call, so a Jacobian function may accumulate into
        // its entries.
        final RealMatrix matrix = new Array2DRowRealMatrix(target.length, params.length);
        if (jacobian != null)
        {
            jacobian.computeJacobian(params, matrix);
        }
        else
        {
            // The row vector is reused, so the gradient function must overwrite every entry for
            // each observation.
            final RealVector row = new ArrayRealVector(params.length);
            for (int i = 0; i < target.length; i++)
            {
                gradient.computeDerivatives(i, params, row);
                matrix.setRow(i, row.toArray());
            }
        }
        return matrix;
    }

    /**
     * Runs the optimization.
     *
     * @throws MaxCountExceededException if the iterations or evaluations run out and the
     *         optimizer is not lenient
     */
    void optimize()
    {
        Preconditions.checkState(start != null && target != null && model != null, "missing start, observations or model");
        // One of the two is enough; the Jacobian function is used first when both are set.
        Preconditions.checkState(jacobian != null || gradient != null, "missing Jacobian");

        final MultivariateJacobianFunction function = point -> {
            // The model and the Jacobian both see the clamped point, so the bounds hold even when
            // the optimizer steps outside them.
            final double[] params = clamp(point.toArray());
            // Recorded so a lenient run can fall back to it when a limit is hit.
            lastPoint = params;
            final double[] values = new double[target.length];
            model.evaluate(params, values);
            // false wraps values without copying; values is new on each call.
            return new Pair<>(new ArrayRealVector(values, false), jacobianAt(params));
        };

        final LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer()
            .withInitialStepBoundFactor(options[0])
            .withCostRelativeTolerance(options[1])
            .withParameterRelativeTolerance(options[2])
            .withRankingThreshold(options[4]);

        final LeastSquaresBuilder builder = new LeastSquaresBuilder()
            .start(clamp(start))
            .target(target)
            .model(function)
            .parameterValidator(point -> new ArrayRealVector(clamp(point.toArray()), false))
            .checker((iteration, previous, current) -> current.getCost() <= options[3])
            .maxIterations(maxIterations)
            .maxEvaluations(maxEvaluations);

        try
        {
            final Optimum optimum = optimizer.optimize(builder.build());
            // Clamped again, so the reported solution lies within the bounds.
            solution = clamp(optimum.getPoint().toArray());
            iterations = optimum.getIterations();
        }
        catch (MaxCountExceededException e)
        {
            // The exception is rethrown when not lenient, or when the model was never evaluated.
            if (!lenient || lastPoint == null)
            {
                throw e;
            }
            solution = lastPoint.clone();
            // Set to the iteration limit even when it was the evaluation count that ran out.
            iterations = maxIterations;
        }
    }

    /**
     * @return the number of iterations of the last run
     */
    int getIterations()
    {
        return iterations;
    }

    /**
     * @return the parameters found by the last run, or null before a run
     */
    double[] getSolution()
    {
        // A clone, so callers cannot change the stored result.
        return (solution == null) ? null : solution.clone();
    }
}
