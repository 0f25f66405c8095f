/*
 * Builds model matrices whose columns are sums of Lorentzian lines, makes synthetic data as a
 * weighted sum of those columns, and checks what OsqpSolver returns. The tests cover recovering
 * two overlapping concentrations, an upper bound capping a value while an absent compound stays
 * near zero, a larger penalty pulling an overshooting fit down, and a cancel made before the solve
 * starts.
 */
package bratenia.ccma.fit.ops;

import bratenia.utils.progress.CancelCheck;
import bratenia.utils.range.DoubleRange;
import org.ejml.data.DMatrixSparseCSC;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The concentration fit of the Profiler's linear fit (LinearFitCommand -> ConcLinearFitter -> OsqpSolver):
 * a synthetic spectrum made of two known compound peaks gives their concentrations back.
 */
class OsqpSolverTest
{
    /**
     * Number of points in every model column and spectrum.
     */
    private static final int N = 200;

    /** One column per compound: a Lorentzian line at the given point. */
    private static DMatrixSparseCSC model(double[]... centres)
    {
        // Rows are the N points and columns the compounds; every entry is set, so the sparse
        // matrix is in fact dense.
        DMatrixSparseCSC m = new DMatrixSparseCSC(N, centres.length);
        for (int c = 0; c < centres.length; c++)
            for (int i = 0; i < N; i++)
            {
                double v = 0;
                for (double x0 : centres[c])
                    v += 1.0 / (1.0 + Math.pow((i - x0) / 3.0, 2));
                m.set(i, c, v);
            }
        return m;
    }

    /**
     * Returns the product of the model and the concentrations: each point is the sum, over the
     * compounds, of its column value times its concentration.
     */
    private static double[] spectrum(DMatrixSparseCSC m, double... conc)
    {
        double[] s = new double[N];
        for (int i = 0; i < N; i++)
            for (int c = 0; c < conc.length; c++)
                s[i] += m.get(i, c) * conc[c];
        return s;
    }

    @Test
    void fitRecoversConcentrationsOfSumOfCompounds()
    {
        // The compounds share their second peaks at 120 and 125 points, so the fit has to tell
        // them apart from their first peaks at 40 and 80.
        DMatrixSparseCSC m = model(new double[] {40, 120}, new double[] {80, 125});
        double[] data = spectrum(m, 2.0, 0.5);
        List<DoubleRange> bounds = List.of(new DoubleRange(0, 100), new DoubleRange(0, 100));

        // One 0..100 range per column, and the same seventh argument, 1.0, that the penalty test
        // uses for its plain fit.
        SolverResult r = OsqpSolver.solveIteratively(m, false, data, null, bounds, 5, 1.0, null, CancelCheck.NEVER);

        assertEquals(SolverResult.ErrorCode.NO_ERROR, r.getErrorCode());
        assertArrayEquals(new double[] {2.0, 0.5}, r.getValues(), 1e-3);
    }

    @Test
    void upperBoundLimitsConcentrationAndAbsentCompoundStaysNearZero()
    {
        DMatrixSparseCSC m = model(new double[] {40}, new double[] {150});
        double[] data = spectrum(m, 3.0, 0.0);

        // Data hold 3.0 of the first compound, but its upper bound is 1.0, so the bounded answer
        // sits at that limit; the second compound has none in the data and must stay within 0.01
        // of 0.
        SolverResult r = OsqpSolver.solveQp(m, data, new double[] {0, 0}, new double[] {1.0, 10});

        assertEquals(1.0, r.getValues()[0], 1e-3);
        assertEquals(0.0, r.getValues()[1], 0.01);
    }

    @Test
    void penaltyKeepsFitBelowDataWhereItWouldOvershoot()
    {
        // One compound line but the data show only half of its second peak: with the penalty the fit
        // leans to the lower concentration, so the reconstruction overshoots the data less.
        DMatrixSparseCSC m = model(new double[] {50, 150});
        double[] data = spectrum(model(new double[] {50}), 2.0);
        double[] half = spectrum(model(new double[] {150}), 1.0);
        for (int i = 0; i < N; i++)
            data[i] += half[i];
        List<DoubleRange> bounds = List.of(new DoubleRange(0, 100));

        // The column has height 1 at both 50 and 150, while the data reach 2 at 50 and 1 at 150.
        // With tails that barely overlap 100 points apart, the squared error (2 - c)^2 + (1 - c)^2
        // is smallest at c = 1.5, which the plain fit must hit within 0.01.
        double plain = OsqpSolver.solveIteratively(m, false, data, null, bounds, 10, 1.0, null, CancelCheck.NEVER).getValues()[0];
        // Only the seventh argument changes, from 1.0 to 10.0; the concentration must then fall
        // more than 0.2 below the plain fit.
        double penalised = OsqpSolver.solveIteratively(m, false, data, null, bounds, 10, 10.0, null, CancelCheck.NEVER).getValues()[0];

        assertEquals(1.5, plain, 1e-2);
        assertTrue(penalised < plain - 0.2, "penalised " + penalised + " plain " + plain);
    }

    @Test
    void fitCancelledBeforeItStartsReportsTheCancel()
    {
        DMatrixSparseCSC m = model(new double[] {40});
        CancelCheck cancelled = new CancelCheck();
        // The check is cancelled before the solver gets it, so the solve must report a user cancel
        // instead of a result.
        cancelled.cancel();

        SolverResult r = OsqpSolver.solveIteratively(m, false, spectrum(m, 1.0), null, List.of(new DoubleRange(0, 100)),
                5, 10.0, null, cancelled);

        assertEquals(SolverResult.ErrorCode.CANCEL_BY_USER, r.getErrorCode());
    }
}
