package bratenia.ccma.experiment;

import bratenia.ccma.core.CommonMessages;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * This class implements the case where the pH indicator peak shifts with the pH along a sigmoid curve with a single
 * pKa. These shifts are described with constants for the pKa, Dmin, and Dmax values.
 * 
 *
 */
final class SinglePkaIndicator extends PhIndicator
{
  private SinglePkaIndicator(final String name, final Map<String, Double> pkaValues, final DoubleRange range)
    {
    super(name, pkaValues, range);
    }

  @Override
  public PhValue phFromPeaks(final double[] peakArray)
    {
    // The parameter map must hold pka, dmin and dmax, or unboxing throws a NullPointerException.
    final double pka = getParameter("pka").doubleValue();
    final double dmin = getParameter("dmin").doubleValue();
    final double dmax = getParameter("dmax").doubleValue();
    final double peak = peakArray[0];
    PhValue result = null;
    // A pH is given only when the peak lies strictly between dmax and dmin. The ratio (dmin -
    // peak) / (peak - dmax) feeds pH = pKa + log10(ratio).
    if (dmax < peak && dmin > peak)
      {
      final double ratio = (dmin - peak) / (peak - dmax);
      if (ratio > 0.0)
        {
        final double ph = pka + Math.log10(ratio);
        result = new PhValue(ph);
        }
      }
    if (result != null)
      {
      final DoubleRange range = getRange();
      // A pH outside the indicator's range is dropped and null is returned.
      if (range != null && !range.contains(result.getValue()))
        {
        result = null;
        }
      }
    return result;
    }

  @Override
  public double[] peaksFromPh(final PhValue ph)
    {
    if (ph == null)
      {
      throw new IllegalArgumentException();
      }

    final double[] locations = new double[1];
    final double pka = getParameter("pka").doubleValue();
    final double dmin = getParameter("dmin").doubleValue();
    final double dmax = getParameter("dmax").doubleValue();
    final double num = Math.pow(10, ph.getValue() - pka);
    // Reverse of phFromPeaks. At pH equal to pKa the factor is 1, so the peak sits at the midpoint
    // (dmin + dmax) / 2.
    locations[0] = (dmin + dmax * num) / (num + 1);
    return locations;
    }

  @Override
  public int getPeakCount()
    {
    return 1;
    }

  /**
   * An indicator for one peak that shifts from dmin (acid limit) to dmax (base limit) about the given pKa.
   */
  static SinglePkaIndicator create(final String name, final double pka, final double dmin, final double dmax,
      final DoubleRange range)
    {
    final Map<String, Double> pkaValues = Maps.newHashMap();
    pkaValues.put("pka", Double.valueOf(pka));
    pkaValues.put("dmin", Double.valueOf(dmin));
    pkaValues.put("dmax", Double.valueOf(dmax));
    return new SinglePkaIndicator(name, pkaValues, range);
    }

  protected static PhIndicator createDefault()
    {
    final String name = CommonMessages.pHIndicatorDFTMP$;
    final Map<String, Double> pkaValues = Maps.newHashMap();
    pkaValues.put("pka", Double.valueOf(6.25083652));
    pkaValues.put("dmin", Double.valueOf(0.22064921));
    pkaValues.put("dmax", Double.valueOf(0.18980099));
    //@formatter:off
    final DoubleRange range = new DoubleRange(5.0, 7.5);
    //@formatter:on
    return new SinglePkaIndicator(name, pkaValues, range);
    }
  }
