/*
 * Stands in for com.quantego.josqp.CSCMatrix of the JOSQP library (the Java port of the OSQP
 * quadratic-program solver), which no package registry serves. Only the members that
 * bratenia.ccma.fit.ops.OsqpSolver uses, plus what OSQP below needs to work with the matrix.
 */
package com.quantego.josqp;

/** A sparse matrix in compressed sparse column form. */
public class CSCMatrix {

    /** Number of rows. */
    public final int m;
    /** Number of columns. */
    public final int n;
    /** Number of stored entries. */
    public final int nzmax;
    /** Column pointers (n + 1 entries). */
    public final int[] p;
    /** Row index of each stored entry. */
    public final int[] i;
    /** Value of each stored entry. */
    public final double[] x;

    /**
     * Wraps the given arrays; nothing is copied.
     *
     * @param m rows
     * @param n columns
     * @param nzmax number of stored entries
     * @param p column pointers
     * @param i row indices
     * @param x values
     */
    public CSCMatrix(int m, int n, int nzmax, int[] p, int[] i, double[] x) {
        this.m = m;
        this.n = n;
        this.nzmax = nzmax;
        this.p = p;
        this.i = i;
        this.x = x;
    }

    /** y = this * v. */
    double[] multiply(double[] v) {
        final double[] y = new double[m];
        for (int col = 0; col < n; col++) {
            for (int k = p[col]; k < p[col + 1]; k++) {
                y[i[k]] += x[k] * v[col];
            }
        }
        return y;
    }

    /** y = this' * v. */
    double[] multiplyTransposed(double[] v) {
        final double[] y = new double[n];
        for (int col = 0; col < n; col++) {
            double sum = 0.0;
            for (int k = p[col]; k < p[col + 1]; k++) {
                sum += x[k] * v[i[k]];
            }
            y[col] = sum;
        }
        return y;
    }

    /**
     * y = S * v where S is the symmetric matrix whose upper triangle this matrix holds (entries
     * below the diagonal are ignored).
     */
    double[] multiplySymmetricUpper(double[] v) {
        final double[] y = new double[n];
        for (int col = 0; col < n; col++) {
            for (int k = p[col]; k < p[col + 1]; k++) {
                final int row = i[k];
                if (row > col) {
                    continue;
                }
                y[row] += x[k] * v[col];
                if (row != col) {
                    y[col] += x[k] * v[row];
                }
            }
        }
        return y;
    }
}
