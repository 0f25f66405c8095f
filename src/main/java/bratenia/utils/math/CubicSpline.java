/*
 * Builds a natural cubic spline through the given knots and evaluates it piecewise. The
 * constructor gets each interior knot's second derivative by solving a tridiagonal system and
 * leaves the two end ones at zero. It then stores one segment per pair of adjacent knots, holding
 * that segment's interval, end values and end curvatures. evaluate returns the value from the
 * first segment whose interval contains the point.
 */
package bratenia.utils.math;

import bratenia.utils.range.DoubleRange;
import javafx.geometry.Point2D;

public final class CubicSpline {
    private SplineSegment[] segments = null;
    
    
    /**
     * With n knots it builds n - 1 segments, so a single knot gives none and evaluate then returns
     * 0. The copy loop reads y at every index of x, so y must be at least as long as x.
     */
    public CubicSpline (double[] x, double[] y) {
        final int n = x.length;
                
        final double[] y2 = new double[y.length];
        final double[] x2 = new double[x.length];
        
        if (n > 0) {
            // Copy
            for (int i = 0; i < n; i++) {
                x2[i] = x[i];
                y2[i] = y[i];
            }
            
            this.segments = new SplineSegment[n - 1];
    
            // Compute knot curvatures with a tridiagonal solver (natural
            // cubic spline: end curvatures stay zero).
            if (n > 1) {
                final double[] gamma = new double[n];
                final double[] delta = new double[n];
                
                for (int i = 1; i < n; i++) {
                    // delta[i] is the width between knots i - 1 and i; delta[0] is never used.
                    delta[i] = x2[i] - x2[i-1];
                }
                
                if (n > 2) {
                    final double[] L = new double[n-1];
                    final double[] D = new double[n-1];
                    final double[] U = new double[n-1];
                    
                    // Row i is the equation delta[i]/6·M[i-1] + (delta[i]+delta[i+1])/3·M[i] +
                    // delta[i+1]/6·M[i+1] = change of slope at knot i; index 0 of L, D and U is
                    // unused.
                    for (int i = 1; i <= n - 2; i++) {
                        D[i] = (delta[i] + delta[i + 1]) / 3.0;
                        U[i] = delta[i + 1] / 6.0;
                        L[i] = delta[i] / 6.0;
                        gamma[i] = (y2[i + 1] - y2[i]) / delta[i + 1]
                                    - (y2[i] - y2[i - 1]) / delta[i];
                    }
                
                    // Solves rows 1..n-2 in place and leaves the curvatures in gamma. For x =
                    // 0,1,2 and y = 0,1,0, D[1] = 2/3 and gamma[1] = -2, so M[1] = -3.
                    solveTridiagonal(L, D, U, gamma, n-2);
                }

                final DoubleRange[] intervals = new DoubleRange[n-1];
                Point2D pointPrev = new Point2D(x[0], y[0]);
                
                for (int i = 1; i < n; i++) {
                    Point2D pointNext = new Point2D(x[i], y[i]);
                    intervals[i - 1] = new DoubleRange(pointPrev.getX(), pointNext.getX());
                    pointPrev = pointNext;
                }
                                
                // gamma[0] and gamma[n-1] keep their initial zero, which gives the natural end
                // condition.
                for (int i = 1; i < n; i++) {
                    segments[i - 1] = new SplineSegment(intervals[i - 1],
                                                        gamma[i-1], gamma[i], 
                                                        y2[i-1], y2[i], 
                                                        x2[i-1]);
                }
            }
        }
    }

    public double evaluate(double x) {
        for (SplineSegment segment : this.segments) {
            if (segment.covers(x)) {
                return segment.evaluate(x);
            }
        }

        return 0.;
    }
        
    /**
     * Thomas algorithm over indices 1..numEquations. The forward sweep removes the sub-diagonal
     * and overwrites A, B and D; back substitution then leaves the solution in D.
     */
    private static void solveTridiagonal(double[] A, double[] B, double[] C, double[] D, int numEquations) {
        for (int i = 2; i <= numEquations; i++) {
            A[i] /= B[i-1];
            B[i] -= A[i] * C[i-1];
            D[i] -= A[i] * D[i-1];
        }
        
        D[numEquations] /= B[numEquations];
        
        for (int i = numEquations - 1; i >= 1; i--) {
            D[i] = (D[i] - C[i] * D[i+1]) / B[i];
            
        }
    }
    
    
    private static class SplineSegment {
        private final DoubleRange interval;
        
        private final double leftCurvature;
        private final double rightCurvature;
        private final double width;
        
        private final double leftValue;
        private final double rightValue;
        private final double leftX;
        
        
        public SplineSegment(DoubleRange range,
                             double leftCurvature, double rightCurvature,
                             double leftValue, double rightValue,
                             double leftX) {
            this.interval = range;
            this.leftCurvature = leftCurvature;
            this.rightCurvature = rightCurvature; 
            this.width = range.length();
            this.leftValue = leftValue;
            this.rightValue = rightValue;
            this.leftX = leftX;
        }
        
        public boolean covers(double x) {
            return this.interval.contains(x);
        }

        /**
         * With t = xx - leftX and s = width - t, this is the cubic whose ends match leftValue and
         * rightValue and whose second derivatives are the stored curvatures. At t = 0 the
         * curvature terms vanish and it returns leftValue; at t = width it returns rightValue.
         */
        public double evaluate(double xx) {
            final double dividend = xx - this.leftX;
            final double divisor = this.width - dividend;
            
            return ((-this.leftCurvature / 6.0 * (divisor + this.width) * dividend + this.leftValue) * divisor +
                    (-this.rightCurvature / 6.0 * (dividend + this.width) * divisor + this.rightValue) * dividend) / this.width;
        }
        
    }
    
}
