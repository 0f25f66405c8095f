package bratenia.ccma.experiment;

import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

/**
 * This class implements the pH indicator used for obtaining pH values when histidine dyads are present in the sample.
 * The relation between the chemical shift of the two histidine peaks and the pH of the sample is more complicated than
 * for a single pKa; the relation is described with two Expression objects that evaluate to the chemical shift of the
 * peaks. This class implements the computation of the chemical shift given the pH value, but leaves unimplemented the
 * method to compute the value of the pH from the chemical shifts.
 * 
 */
final class HistidinePhIndicator extends PhIndicator
{
  /**
   * One expression per histidine peak, each evaluated with the variable "ph".
   */
  private final Expression[] peakExpressions;

  public HistidinePhIndicator(final String name, final Expression[] expressions, final DoubleRange range)
    {
    // No parameter map is given, so getParameter on this indicator would dereference a null map.
    super(name, null, range);
    peakExpressions = expressions;
    }

  @Override
  public PhValue phFromPeaks(final double[] peakArray)
    {
    return null;
    }

  @Override
  public double[] peaksFromPh(final PhValue ph)
    {
    if (ph == null)
      {
      throw new IllegalArgumentException();
      }

    final double[] locations = new double[peakExpressions.length];
    int i = 0;
    for (final Expression expr : peakExpressions)
      {
      try
        {
        // If an expression fails, its slot keeps 0.0. Because the index has already been advanced,
        // later peaks still go to their own slots.
        locations[i++] = expr.evaluate("ph", ph.getValue());
        }
      catch (final ModelException ignored)
        {
        Log.logObjectWithThrowable("ERROR: problem evaluating peak locations from Expressions ", ignored);
        }
      }
    return locations;
    }

  @Override
  public int getPeakCount()
    {
    return peakExpressions.length;
    }

  protected static PhIndicator createHistidine()
    {
    //@formatter:off
    final String name = "Histidine";
    final Expression[] expressions = new Expression[] 
        {
          Expression.parse
            ("bPhCurve("
             + "4.11, " + "8.96, " + "ph, " + "2, "   
             + "6.2072241, " + "8.9383345, " + "7.3883785, " + "7.0423085, " + "6.9585852" + ")"),
          Expression.parse
            ("bPhCurve("
             + "4.11, " + "8.96, " + "ph," + "2, "  
             + "6.2026487, " + "8.1604895, " + "8.6565549, " + "7.7587218, " + "7.7054987" + ")") 
        };
    // The valid pH window for this indicator is 5.5 to 8.8.
    final DoubleRange range = new DoubleRange(5.5f, 8.8f);
    return new HistidinePhIndicator(name, expressions, range);
    //@formatter:on
    }
  }
