package bratenia.ccma.experiment;

import com.google.common.base.Preconditions;

/**
 * The RationalFunction class models functions of pH assuming a particular mathematical form. The functions are
 * parameterized by a fixed number of pKa parameters and a corresponding number of coefficients. The form of the function
 * models the probability function used in acid-base titration, and so the values that parameterize the function are
 * referred to as pKas and coefficients. The number of pKas may be any number 1 or greater. The number of coefficients
 * is one more than the number of pKas.
 */
public class RationalFunction
{
  /**
   * The coefficients have one more entry than the pKas.
   */
  final double[] pkas;
  final double[] coeffs;

  /**
   * @param values is the concatenation of the pKas and coefficients: the first values.length / 2 values are the pKas,
   *          the remaining ones (one more than the pKas) are the coefficients. The length must be odd and at least 3.
   */
  public RationalFunction(final double[] values)
    {
    // The length must be odd and at least 3, so there is at least one pKa and exactly one more
    // coefficient than pKas.
    Preconditions.checkArgument(values.length >= 3);
    Preconditions.checkArgument(values.length % 2 == 1);
    for (final double value : values)
      {
      Preconditions.checkArgument(!Double.isNaN(value) && !Double.isInfinite(value));
      }

    pkas = new double[values.length / 2];
    coeffs = new double[pkas.length + 1];
    assert pkas.length + coeffs.length == values.length;
    int k = 0;
    for (int i = 0; i < pkas.length; i++)
      {
      pkas[i] = values[k++];
      }
    for (int i = 0; i < coeffs.length; i++)
      {
      coeffs[i] = values[k++];
      }
    }

  public int getPkaCount()
    {
    return pkas.length;
    }

  public double getPka(final int index)
    {
    return pkas[index];
    }

  public double getCoeff(final int index)
    {
    return coeffs[index];
    }

  public double evaluate(final double ph)
    {
    return evaluate(ph, pkas, coeffs);
    }

  /**
   * Evaluates the function at the given pH.
   * 
   * @param ph the pH value
   * @param values is the concatenation of the pKas and coefficients, where the number of pKas values is one less than
   *          the number of coefficients. The first values.length / 2 values are the pKas, the remaining ones are the
   *          coefficients.
   * @return the function value
   */
  public static double evaluate(final double ph, final double[] values)
    {
    // Unlike the constructor, this overload does not check for an odd length or for NaN values.
    // With an even length, the last value is ignored.
    Preconditions.checkArgument(values.length >= 3);
    final double[] pkas = new double[values.length / 2];
    final double[] coeffs = new double[pkas.length + 1];
    assert pkas.length + coeffs.length == values.length;
    int k = 0;
    for (int i = 0; i < pkas.length; i++)
      {
      pkas[i] = values[k++];
      }
    for (int i = 0; i < coeffs.length; i++)
      {
      coeffs[i] = values[k++];
      }
    return evaluate(ph, pkas, coeffs);
    }

  /**
   * Evaluates the function at the given pH. With n pKas, term k (k = 0..n) has the weight
   * [H+]^(n-k) * 10^-(pkas(0) + ... + pkas(k-1)); the result is the sum of the weighted coefficients divided by the
   * sum of the weights.
   * 
   * @param ph the pH value
   * @param pkas is an array of values containing the pKa values for the function.
   * @param coeffs is an array of coefficients, one more than the number of pKas.
   * @return the function value
   */
  public static double evaluate(final double ph, final double[] pkas,
                                final double[] coeffs)
    {
    Preconditions.checkArgument(pkas.length > 0);
    Preconditions.checkArgument(pkas.length + 1 == coeffs.length);
    // phPart is [H+]. Term k is weighted by [H+]^(n+1-k) times 10^-(the sum of the first k-1
    // pKas), and the result is the weighted average of the coefficients. For example, with one pKa
    // equal to the pH, both weights are equal and the result is the mean of the two coefficients.
    final double phPart = Math.pow(10, -ph);
    final int n = pkas.length;
    double retval = 0.0;
    double denom = 0.0;
    for (int k = 1; k <= n + 1; k++)
      {
      double kappa = Math.pow(phPart, n + 1 - k);
      for (int i = 1; i <= k - 1; i++)
        {
        kappa *= Math.pow(10, -pkas[i - 1]);
        }
      retval += kappa * coeffs[k - 1];
      denom += kappa;
      }
    // Very large pH or pKa values can underflow the weights to zero, which gives NaN.
    return retval / denom;
    }
  }
