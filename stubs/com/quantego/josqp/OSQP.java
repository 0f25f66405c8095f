/*
 * Stands in for com.quantego.josqp.OSQP of the JOSQP library (the Java port of the OSQP
 * quadratic-program solver), which no package registry serves. Only the members that
 * bratenia.ccma.fit.ops.OsqpSolver uses. It solves for real, with the OSQP algorithm (ADMM on
 * the problem  min 1/2 x'Px + q'x  s.t.  l <= Ax <= u), written from the algorithm's published
 * description: the reduced KKT system is factored densely with EJML, the cost is scaled (rho and
 * sigma are steps of the problem whose cost is divided by its scale), rho is adapted from the
 * residual balance, infeasibility is detected from the iterate differences, and the solution can
 * be polished by solving the equality-constrained problem of the active constraints.
 */
package com.quantego.josqp;

import java.util.ArrayList;
import java.util.List;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;

/** Operator splitting quadratic program solver. */
public class OSQP {

    /** Bounds beyond this magnitude count as infinite. */
    public static final double OSQP_INFTY = 1e20;

    private static final double RHO_MIN = 1e-6;
    private static final double RHO_MAX = 1e6;
    private static final double RHO_EQ_OVER_RHO_INEQ = 1e3;

    /** Solver settings. */
    public static class Settings {
        /**
         * The Settings defaults match OSQP's, but this class has no scaling option. Unlike OSQP,
         * which by default applies Ruiz equilibration to P, A, q, l and u, this stub scales only
         * the cost.
         */
        public double rho = 0.1;
        public double sigma = 1e-6;
        public double alpha = 1.6;
        public double eps_abs = 1e-3;
        public double eps_rel = 1e-3;
        public double eps_prim_inf = 1e-4;
        public double eps_dual_inf = 1e-4;
        public double delta = 1e-6;
        public int max_iter = 4000;
        public int check_termination = 25;
        public boolean adaptive_rho = true;
        public int adaptive_rho_interval = 25;
        public double adaptive_rho_tolerance = 5.0;
        public boolean polish = false;
        public int polish_refine_iter = 3;
        public boolean verbose = true;
    }

    /** Problem data: n variables, m constraints, P holding the upper triangle of the cost. */
    public static class Data {
        public final int n;
        public final int m;
        public final CSCMatrix P;
        public final CSCMatrix A;
        public final double[] q;
        public final double[] l;
        public final double[] u;
        /** Constant term of the objective. */
        public final double r;

        public Data(int n, int m, CSCMatrix P, CSCMatrix A, double[] q, double[] l, double[] u, double r) {
            this.n = n;
            this.m = m;
            this.P = P;
            this.A = A;
            this.q = q;
            this.l = l;
            this.u = u;
            this.r = r;
        }

        public Data(int n, int m, CSCMatrix P, CSCMatrix A, double[] q, double[] l, double[] u) {
            this(n, m, P, A, q, l, u, 0.0);
        }
    }

    /** Outcome of a solve. */
    public enum Status {
        SOLVED,
        SOLVED_INACCURATE,
        MAX_ITER_REACHED,
        PRIMAL_INFEASIBLE,
        DUAL_INFEASIBLE,
        UNSOLVED
    }

    /** Information about the last solve. */
    public static class Info {
        public int iter;
        public Status status = Status.UNSOLVED;
        public double obj_val = Double.NaN;
        public double pri_res = Double.NaN;
        public double dua_res = Double.NaN;
        public double solve_time;
        public boolean polished;
    }

    private final Data data;
    private final Settings settings;
    private final Info info = new Info();

    private final double[] rhoVec;
    private double rho;
    /** The cost's scale (see {@link #costScale()}): rho and sigma are steps of the problem divided by it. */
    private final double costScale;
    private LinearSolverDense<DMatrixRMaj> kkt;

    private double[] x;
    private double[] z;
    private double[] y;

    public OSQP(Data data, Settings settings) {
        this.data = data;
        this.settings = settings == null ? new Settings() : settings;
        this.rho = this.settings.rho;
        this.rhoVec = new double[data.m];
        this.x = new double[data.n];
        this.z = new double[data.m];
        this.y = new double[data.m];
        this.costScale = costScale();
        updateRhoVec();
        factor();
    }

    public Info getInfo() {
        return info;
    }

    public double[] getPrimalSolution() {
        return x.clone();
    }

    public double[] getDualSolution() {
        return y.clone();
    }

    /**
     * Runs the ADMM iterations until the residuals meet the tolerances, infeasibility is detected
     * or the iteration limit is reached.
     *
     * @return the status, also kept in {@link #getInfo()}
     */
    public Status solve() {
        final long start = System.nanoTime();
        final int n = data.n;
        final int m = data.m;
        final double sigma = settings.sigma * costScale;
        final double alpha = settings.alpha;
        info.polished = false;
        // The status can only change from MAX_ITER_REACHED to SOLVED or one of the two infeasible
        // states. SOLVED_INACCURATE is never returned here, whereas OSQP returns it when the
        // iteration limit is reached and the residuals meet its looser tolerances.
        info.status = Status.MAX_ITER_REACHED;

        final DMatrixRMaj rhs = new DMatrixRMaj(n, 1);
        final DMatrixRMaj sol = new DMatrixRMaj(n, 1);
        int iter = 0;
        while (iter < settings.max_iter) {
            iter++;
            // Right side: sigma x - q + A'(rho z - y)
            final double[] w = new double[m];
            for (int k = 0; k < m; k++) {
                w[k] = rhoVec[k] * z[k] - y[k];
            }
            final double[] atw = data.A.multiplyTransposed(w);
            for (int j = 0; j < n; j++) {
                rhs.data[j] = sigma * x[j] - data.q[j] + atw[j];
            }
            kkt.solve(rhs, sol);
            final double[] xTilde = sol.data.clone();
            final double[] zTilde = data.A.multiply(xTilde);

            final double[] xPrev = x;
            final double[] yPrev = y;
            final double[] xNew = new double[n];
            for (int j = 0; j < n; j++) {
                xNew[j] = alpha * xTilde[j] + (1.0 - alpha) * x[j];
            }
            final double[] zNew = new double[m];
            final double[] yNew = new double[m];
            for (int k = 0; k < m; k++) {
                final double zRelaxed = alpha * zTilde[k] + (1.0 - alpha) * z[k];
                zNew[k] = clamp(zRelaxed + y[k] / rhoVec[k], data.l[k], data.u[k]);
                yNew[k] = y[k] + rhoVec[k] * (zRelaxed - zNew[k]);
            }
            x = xNew;
            z = zNew;
            y = yNew;

            final boolean check = iter % Math.max(1, settings.check_termination) == 0
                    || iter == settings.max_iter;
            final boolean adapt = settings.adaptive_rho
                    && iter % Math.max(1, settings.adaptive_rho_interval) == 0;
            if (!check && !adapt) {
                continue;
            }
            final Residuals res = residuals(x, z, y);
            info.pri_res = res.primal;
            info.dua_res = res.dual;
            if (check) {
                if (res.primal <= res.epsPrimal && res.dual <= res.epsDual) {
                    info.status = Status.SOLVED;
                    break;
                }
                if (isPrimalInfeasible(yPrev)) {
                    info.status = Status.PRIMAL_INFEASIBLE;
                    break;
                }
                if (isDualInfeasible(xPrev)) {
                    info.status = Status.DUAL_INFEASIBLE;
                    break;
                }
            }
            if (adapt) {
                adaptRho(res);
            }
        }
        info.iter = iter;

        if (info.status == Status.SOLVED && settings.polish) {
            polish();
        }
        // Here the objective is NaN for every status except SOLVED, and the last iterates stay
        // available as solutions. OSQP instead reports an infinite objective for infeasible
        // problems and sets the primal and dual solutions to NaN when the problem is not solved.
        info.obj_val = (info.status == Status.SOLVED) ? objective(x) : Double.NaN;
        info.solve_time = (System.nanoTime() - start) / 1e9;
        if (settings.verbose) {
            System.out.println("OSQP: " + info.status + " after " + iter + " iterations, objective "
                    + info.obj_val + ", primal residual " + info.pri_res + ", dual residual " + info.dua_res);
        }
        return info.status;
    }

    // --- residuals and termination -------------------------------------------------------------

    private static final class Residuals {
        double primal;
        double dual;
        double epsPrimal;
        double epsDual;
    }

    private Residuals residuals(double[] xs, double[] zs, double[] ys) {
        final Residuals res = new Residuals();
        final double[] ax = data.A.multiply(xs);
        final double[] px = data.P.multiplySymmetricUpper(xs);
        final double[] aty = data.A.multiplyTransposed(ys);
        double primal = 0.0;
        for (int k = 0; k < data.m; k++) {
            primal = Math.max(primal, Math.abs(ax[k] - zs[k]));
        }
        double dual = 0.0;
        for (int j = 0; j < data.n; j++) {
            dual = Math.max(dual, Math.abs(px[j] + data.q[j] + aty[j]));
        }
        res.primal = primal;
        res.dual = dual;
        res.epsPrimal = settings.eps_abs + settings.eps_rel * Math.max(normInf(ax), normInf(zs));
        res.epsDual = settings.eps_abs
                + settings.eps_rel * Math.max(normInf(px), Math.max(normInf(aty), normInf(data.q)));
        return res;
    }

    /** A certificate of primal infeasibility: A'dy = 0 and u'max(dy,0) + l'min(dy,0) < 0. */
    private boolean isPrimalInfeasible(double[] yPrev) {
        final double[] dy = new double[data.m];
        for (int k = 0; k < data.m; k++) {
            dy[k] = y[k] - yPrev[k];
        }
        final double norm = normInf(dy);
        if (norm < 1e-12) {
            return false;
        }
        final double eps = settings.eps_prim_inf * norm;
        if (normInf(data.A.multiplyTransposed(dy)) > eps) {
            return false;
        }
        double support = 0.0;
        for (int k = 0; k < data.m; k++) {
            if (dy[k] > 0.0) {
                if (data.u[k] >= OSQP_INFTY) {
                    return false;
                }
                support += data.u[k] * dy[k];
            } else if (dy[k] < 0.0) {
                if (data.l[k] <= -OSQP_INFTY) {
                    return false;
                }
                support += data.l[k] * dy[k];
            }
        }
        return support < -eps;
    }

    /** A certificate of dual infeasibility: P dx = 0, q'dx < 0 and A dx within the recession cone. */
    private boolean isDualInfeasible(double[] xPrev) {
        final double[] dx = new double[data.n];
        for (int j = 0; j < data.n; j++) {
            dx[j] = x[j] - xPrev[j];
        }
        final double norm = normInf(dx);
        if (norm < 1e-12) {
            return false;
        }
        final double eps = settings.eps_dual_inf * norm;
        if (normInf(data.P.multiplySymmetricUpper(dx)) > eps || dot(data.q, dx) > -eps) {
            return false;
        }
        final double[] adx = data.A.multiply(dx);
        for (int k = 0; k < data.m; k++) {
            final boolean lowerInfinite = data.l[k] <= -OSQP_INFTY;
            final boolean upperInfinite = data.u[k] >= OSQP_INFTY;
            if (!upperInfinite && adx[k] > eps) {
                return false;
            }
            if (!lowerInfinite && adx[k] < -eps) {
                return false;
            }
        }
        return true;
    }

    // --- step size -----------------------------------------------------------------------------

    private void adaptRho(Residuals res) {
        final double[] ax = data.A.multiply(x);
        final double[] px = data.P.multiplySymmetricUpper(x);
        final double[] aty = data.A.multiplyTransposed(y);
        final double primalScale = Math.max(normInf(ax), normInf(z));
        final double dualScale = Math.max(normInf(px), Math.max(normInf(aty), normInf(data.q)));
        final double primalRatio = res.primal / (primalScale + 1e-30);
        final double dualRatio = res.dual / (dualScale + 1e-30);
        double newRho = rho * Math.sqrt(primalRatio / (dualRatio + 1e-30));
        newRho = Math.min(Math.max(newRho, RHO_MIN), RHO_MAX);
        if (newRho > rho * settings.adaptive_rho_tolerance || newRho < rho / settings.adaptive_rho_tolerance) {
            rho = newRho;
            updateRhoVec();
            factor();
        }
    }

    /** Equality constraints get a larger step, free constraints the smallest. */
    private void updateRhoVec() {
        for (int k = 0; k < data.m; k++) {
            final boolean free = data.l[k] <= -OSQP_INFTY && data.u[k] >= OSQP_INFTY;
            if (free) {
                rhoVec[k] = RHO_MIN * costScale;
            } else if (data.u[k] - data.l[k] < 1e-4) {
                rhoVec[k] = RHO_EQ_OVER_RHO_INEQ * rho * costScale;
            } else {
                rhoVec[k] = rho * costScale;
            }
        }
    }

    /**
     * The cost scaling of OSQP: the larger of the mean column infinity norm of P and the infinity
     * norm of q (1 if both are 0).
     */
    private double costScale() {
        final DMatrixRMaj p = densePFull();
        CommonOps_DDRM.abs(p);
        final double meanColumnNorm = CommonOps_DDRM.elementSum(CommonOps_DDRM.maxCols(p, null)) / data.n;
        final double scale = Math.max(meanColumnNorm, normInf(data.q));
        return scale > 0.0 ? scale : 1.0;
    }

    /** Factors P + sigma I + A' diag(rho) A. */
    private void factor() {
        final int n = data.n;
        final DMatrixRMaj k = densePFull();
        for (int j = 0; j < n; j++) {
            k.add(j, j, settings.sigma * costScale);
        }
        final CSCMatrix a = data.A;
        // Column pairs of A sharing a row contribute to A' diag(rho) A.
        final List<List<int[]>> rowEntries = rowEntries();
        for (int row = 0; row < data.m; row++) {
            final List<int[]> entries = rowEntries.get(row);
            for (int[] e1 : entries) {
                for (int[] e2 : entries) {
                    k.add(e1[0], e2[0], rhoVec[row] * a.x[e1[1]] * a.x[e2[1]]);
                }
            }
        }
        kkt = LinearSolverFactory_DDRM.chol(n);
        if (!kkt.setA(k)) {
            // Not numerically positive definite: fall back to LU.
            kkt = LinearSolverFactory_DDRM.lu(n);
            kkt.setA(k);
        }
    }

    /** For each row of A: the (column, index into A.x) of its entries. */
    private List<List<int[]>> rowEntries() {
        final List<List<int[]>> rows = new ArrayList<>();
        for (int row = 0; row < data.m; row++) {
            rows.add(new ArrayList<>());
        }
        final CSCMatrix a = data.A;
        for (int col = 0; col < a.n; col++) {
            for (int idx = a.p[col]; idx < a.p[col + 1]; idx++) {
                rows.get(a.i[idx]).add(new int[] { col, idx });
            }
        }
        return rows;
    }

    private DMatrixRMaj densePFull() {
        final int n = data.n;
        final DMatrixRMaj full = new DMatrixRMaj(n, n);
        final CSCMatrix p = data.P;
        for (int col = 0; col < p.n; col++) {
            for (int idx = p.p[col]; idx < p.p[col + 1]; idx++) {
                final int row = p.i[idx];
                if (row > col) {
                    continue;
                }
                full.add(row, col, p.x[idx]);
                if (row != col) {
                    full.add(col, row, p.x[idx]);
                }
            }
        }
        return full;
    }

    // --- polishing -----------------------------------------------------------------------------

    /**
     * Guesses the active constraints from the dual variables, solves the equality-constrained
     * problem they give and keeps its solution if its residuals are no worse.
     */
    private void polish() {
        final int n = data.n;
        final int m = data.m;
        final List<Integer> active = new ArrayList<>();
        final List<Double> bounds = new ArrayList<>();
        for (int k = 0; k < m; k++) {
            if (z[k] - data.l[k] < -y[k]) {
                active.add(k);
                bounds.add(data.l[k]);
            } else if (data.u[k] - z[k] < y[k]) {
                active.add(k);
                bounds.add(data.u[k]);
            }
        }
        final int na = active.size();
        final int size = n + na;
        final DMatrixRMaj exact = new DMatrixRMaj(size, size);
        final DMatrixRMaj pFull = densePFull();
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                exact.set(r, c, pFull.get(r, c));
            }
        }
        final List<List<int[]>> rowEntries = rowEntries();
        for (int a = 0; a < na; a++) {
            for (int[] e : rowEntries.get(active.get(a))) {
                exact.set(n + a, e[0], data.A.x[e[1]]);
                exact.set(e[0], n + a, data.A.x[e[1]]);
            }
        }
        final DMatrixRMaj regularized = exact.copy();
        for (int j = 0; j < n; j++) {
            regularized.add(j, j, settings.delta * costScale);
        }
        for (int a = 0; a < na; a++) {
            regularized.add(n + a, n + a, -settings.delta / costScale);
        }
        final LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.lu(size);
        if (!solver.setA(regularized)) {
            return;
        }
        final DMatrixRMaj b = new DMatrixRMaj(size, 1);
        for (int j = 0; j < n; j++) {
            b.data[j] = -data.q[j];
        }
        for (int a = 0; a < na; a++) {
            b.data[n + a] = bounds.get(a);
        }
        final DMatrixRMaj sol = new DMatrixRMaj(size, 1);
        solver.solve(b, sol);
        // Iterative refinement against the unregularized system.
        final DMatrixRMaj residual = new DMatrixRMaj(size, 1);
        final DMatrixRMaj correction = new DMatrixRMaj(size, 1);
        for (int it = 0; it < settings.polish_refine_iter; it++) {
            for (int r = 0; r < size; r++) {
                double sum = 0.0;
                for (int c = 0; c < size; c++) {
                    sum += exact.get(r, c) * sol.data[c];
                }
                residual.data[r] = b.data[r] - sum;
            }
            solver.solve(residual, correction);
            for (int r = 0; r < size; r++) {
                sol.data[r] += correction.data[r];
            }
        }
        final double[] xPolished = new double[n];
        System.arraycopy(sol.data, 0, xPolished, 0, n);
        final double[] yPolished = new double[m];
        for (int a = 0; a < na; a++) {
            yPolished[active.get(a)] = sol.data[n + a];
        }
        final double[] ax = data.A.multiply(xPolished);
        final double[] zPolished = new double[m];
        for (int k = 0; k < m; k++) {
            zPolished[k] = clamp(ax[k], data.l[k], data.u[k]);
        }
        final Residuals before = residuals(x, z, y);
        final Residuals after = residuals(xPolished, zPolished, yPolished);
        final boolean better = after.primal <= Math.max(before.primal, 1e-10)
                && after.dual <= Math.max(before.dual, 1e-10);
        final boolean withinTolerance = after.primal <= after.epsPrimal && after.dual <= after.epsDual;
        if (better || withinTolerance) {
            x = xPolished;
            z = zPolished;
            y = yPolished;
            info.pri_res = after.primal;
            info.dua_res = after.dual;
            info.polished = true;
        }
    }

    // --- helpers -------------------------------------------------------------------------------

    private double objective(double[] xs) {
        return 0.5 * dot(xs, data.P.multiplySymmetricUpper(xs)) + dot(data.q, xs) + data.r;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    private static double normInf(double[] v) {
        double max = 0.0;
        for (double d : v) {
            max = Math.max(max, Math.abs(d));
        }
        return max;
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0.0;
        for (int k = 0; k < a.length; k++) {
            sum += a[k] * b[k];
        }
        return sum;
    }
}
