/*
 * Savitzky-Golay smoothing and differentiation of an evenly spaced signal. computeCoefficients
 * fits polynomials by least squares over a window of 2*halfWindow+1 points and yields one filter
 * row per window position. filter applies the centre row to the interior and other rows to the
 * first and last windows, keeping the input length.
 */
package bratenia.ccma.clustering;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.util.MathArrays;
import org.apache.commons.numbers.combinatorics.FactorialDouble;

public final class SavitzkyGolay {
   /**
    * Half the window: the window spans 2*halfWindow+1 points.
    */
   private int halfWindow;
   private int polyOrder;
   private int derivOrder;
   public SavitzkyGolay(final int numPoints,
            final int polyOrder, final int derivOrder) {
      this.halfWindow = numPoints;
      this.polyOrder = polyOrder;
      this.derivOrder = derivOrder;
   }

   private static RealMatrix computeCoefficients(final int halfWindow,
            final int polyOrder, final int derivOrder) {
      // Row i+halfWindow holds the powers of offset i from the window centre.
      final RealMatrix A = MatrixUtils.createRealMatrix(2 * halfWindow + 1, polyOrder + 1);
      for (int i = -halfWindow; i <= halfWindow; ++i) {
         for (int j = 0; j <= polyOrder; ++j) {
            A.setEntry(i + halfWindow, j, Math.pow(i, j));
         }
      }
      A.setEntry(halfWindow, 0, 1.0);
      final RealMatrix J = A.getSubMatrix(0, A.getRowDimension() - 1, 0, polyOrder - derivOrder);
      // The SVD inverse maps window samples to polynomial coefficients; its rows from derivOrder
      // on are combined with each offset's powers and scaled by (-1)^derivOrder*derivOrder!, which
      // is 2 for a second derivative.
      final SingularValueDecomposition svd = new SingularValueDecomposition(A);
      final RealMatrix R = svd.getSolver().getInverse();
      final RealMatrix coeffs = J.multiply(R.getSubMatrix(derivOrder, R.getRowDimension() - 1, 0, R.getColumnDimension() - 1));
      final FactorialDouble f = FactorialDouble.create();
      return coeffs.scalarMultiply(Math.pow(-1.0, derivOrder) * f.value(derivOrder));
   }
   public static double[] smooth(final double[] spectrum,
            final int numPoints, final int polyOrder, final int derivOrder) {
      return filter(new ArrayRealVector(spectrum), numPoints, polyOrder, derivOrder);
   }

   public double[] smooth(final double[] spectrum) {
      return filter(new ArrayRealVector(spectrum), halfWindow, polyOrder, derivOrder);
   }
   /**
    * Needs at least 2*numPoint+1 values; 10 values with numPoint 2 yield 2 leading, 6 interior and
    * 2 trailing outputs.
    */
   public static double[] filter(final RealVector dataPoint, int numPoint,
            int polyOrder, int derivOrder) {
      RealVector filteredData = new ArrayRealVector();
      final RealMatrix coeffs = computeCoefficients(numPoint, polyOrder, derivOrder);
      final int width = coeffs.getColumnDimension();
      int windowSize = coeffs.getRowDimension();
      double[] coeffA = null;
      coeffA = dataPoint.getSubVector(0, windowSize).toArray();
      int i;
      double b;
      windowSize = coeffs.getRowDimension();
      // leading edge: one-sided filters over the first window
      for (i = 1; i <= numPoint; ++i) {
         // Element width-1 is where the row fully overlaps the first window; rows 2*numPoint down
         // to numPoint+1 are used.
         b = MathArrays.convolve(coeffs.getRow(windowSize - i), coeffA)[width - 1];
         filteredData = filteredData.append(b);
      }
      final double[] coeffB = dataPoint.toArray();
      double[] result = MathArrays.convolve(coeffs.getRow(numPoint), coeffB);
      // Taking positions from width-1 on drops the partial overlaps, leaving length-2*numPoint
      // interior values.
      filteredData = filteredData.append(((RealVector) 
               new ArrayRealVector(result)).getSubVector(width - 1, coeffB.length - width + 1));
      windowSize = coeffs.getRowDimension();
      coeffA = dataPoint.getSubVector(dataPoint.getDimension() - windowSize, windowSize).toArray();
      // trailing edge: one-sided filters over the last window
      for (i = numPoint - 1; i >= 0; --i) {
         b = MathArrays.convolve(coeffs.getRow(i), coeffA)[width - 1];
         filteredData = filteredData.append(b);
      }
      result = filteredData.toArray();
      return result;
   }
}
