package bratenia.ccma.analysis.peaks;

import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Automatic phasing of a spectrum that needs no reference peak. The phase angles minimize the
 * ACME measure of the phased spectrum: the entropy of its first derivative plus a penalty on
 * negative intensities. The sign is then chosen so that the peaks point the requested way.
 */
public final class AutoPhaser {

    /** Weight of the penalty on negative intensities, relative to the entropy. */
    private static final double NEGATIVE_PENALTY = 1000.0;
    /** Evaluations allowed to the simplex search. */
    private static final int MAX_EVALUATIONS = 2000;

    private AutoPhaser() {
    }

    /**
     * Finds the phasing of the spectrum. Must not be called on the FX thread.
     *
     * @param spectrum the spectrum to phase
     * @param positive true to turn the peaks upwards, false to turn them downwards
     * @param zeroOrderOnly true to search the zero-order phase only, with no first-order phase
     * @return the phasing found, or null if the spectrum has too few points to be phased
     */
    public static Phasing autophase(Spectrum2 spectrum, boolean positive, boolean zeroOrderOnly) {
        // The simplex search can take up to MAX_EVALUATIONS scorings of the whole spectrum, too
        // slow for the FX thread.
        FxThread.assertThread(false);
        Preconditions.checkNotNull(spectrum);
        final double[] intensities = spectrum.getIntensities();
        Preconditions.checkNotNull(intensities);
        // With fewer than 4 points the caller gets null rather than an exception, so it must check
        // the result.
        if (intensities.length < 4) {
            Log.logObject("Spectrum is too small to autophase");
            return null;
        }
        // The real and imaginary parts of the current spectrum are what each trial phase rotates.
        final Complex[] fid = FidUtils.fidFromSignal(intensities);
        final double[] real = new double[fid.length];
        final double[] imag = new double[fid.length];
        FidUtils.splitComplex(fid, true, real, imag);

        final double[] best;
        if (zeroOrderOnly) {
            // A one-dimensional simplex; the first-order phase stays fixed at 0 for every trial.
            best = minimize(point -> acme(new Phasing(point[0], 0.0), real, imag), new double[] {0.0});
        } else {
            best = minimize(point -> acme(new Phasing(point[0], point[1]), real, imag), new double[] {0.0, 0.0});
        }
        // In the zero-order case best holds one element, so best[1] must not be read.
        Phasing phasing = new Phasing(best[0], zeroOrderOnly ? 0.0 : best[1]);

        // A phase turned by pi scores almost the same, so the sign is settled by the largest
        // excursion of the phased spectrum.
        final double[] phased = new double[real.length];
        FidUtils.applyPhaseRamp(phasing, real, imag, phased);
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        for (double value : phased) {
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
        // On a tie between the highest and the deepest excursion the peaks count as pointing up.
        final boolean pointsUp = Math.abs(max) >= Math.abs(min);
        if (pointsUp != positive) {
            // Adding pi to the zero-order phase negates every phased value, which flips the peaks
            // without changing the ACME score much.
            phasing = new Phasing(phasing.getZeroOrder() + Math.PI, phasing.getFirstOrder());
        }
        return phasing.normalized();
    }

    /**
     * Nelder-Mead search for the minimum, starting at the given point with steps of a quarter
     * turn.
     */
    private static double[] minimize(MultivariateFunction function, double[] start) {
        final double[] steps = new double[start.length];
        Arrays.fill(steps, Math.PI / 2.0);
        // Stops once two iterations differ by less than 1e-10 relative or 1e-12 absolute. Reaching
        // MaxEval first throws the library's TooManyEvaluationsException out of autophase.
        final SimplexOptimizer optimizer = new SimplexOptimizer(1e-10, 1e-12);
        return optimizer.optimize(new MaxEval(MAX_EVALUATIONS), new ObjectiveFunction(function),
                GoalType.MINIMIZE, new InitialGuess(start), new NelderMeadSimplex(steps)).getPoint();
    }

    /**
     * The ACME score of the spectrum phased with the given phasing.
     */
    private static double acme(Phasing phasing, double[] real, double[] imag) {
        final double[] phased = new double[real.length];
        FidUtils.applyPhaseRamp(phasing, real, imag, phased);

        // differentiate works in place, and the undifferentiated values are still needed for the
        // negative penalty below.
        final double[] derivative = phased.clone();
        PeakMath.differentiate(derivative);
        double total = 0.0;
        for (int i = 0; i < derivative.length; i++) {
            derivative[i] = Math.abs(derivative[i]);
            total += derivative[i];
        }
        double entropy = 0.0;
        // A flat phased spectrum has a zero total; its entropy is left at 0 so that nothing is
        // divided by zero.
        if (total > 0.0) {
            for (double value : derivative) {
                final double h = value / total;
                // Zero terms are skipped because 0 * log(0) is NaN in Java and would spoil the
                // score.
                if (h > 0.0) {
                    entropy -= h * Math.log(h);
                }
            }
        }

        double sum = 0.0;
        double negative = 0.0;
        for (double value : phased) {
            sum += Math.abs(value);
            if (value < 0.0) {
                negative += value * value;
            }
        }
        // Dividing by the squared total makes the penalty independent of scale. Example: phased
        // {2, -1} gives sum 3, negative 1 and a penalty of 1000 * 1 / 9 = 111.1.
        final double penalty = sum > 0.0 ? NEGATIVE_PENALTY * negative / (sum * sum) : 0.0;
        return entropy + penalty;
    }
}
