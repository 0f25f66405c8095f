package bratenia.ccma.experiment;

import bratenia.ccma.core.CommonMessages;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * This class implements the case where the pH indicator compound has two peaks, each shifting with the pH along its
 * own single-pKa sigmoid (Henderson-Hasselbalch between its acid limit dmin and base limit dmax). The pH is the mean
 * of the values the two peaks give; a peak outside its limits gives none.
 */
final class TwoPkaIndicator extends PhIndicator
{
  // Imidazole (1-H-imidazole), pKa of the imidazolium ion at 25 °C; shifts in ppm (D2O).
  static final double IMIDAZOLE_PKA = 6.95;
  static final double IMIDAZOLE_H2_ACID_PPM = 8.68;
  static final double IMIDAZOLE_H2_BASE_PPM = 7.73;
  static final double IMIDAZOLE_H45_ACID_PPM = 7.47;
  static final double IMIDAZOLE_H45_BASE_PPM = 7.13;

  // Creatinine, pKa of the protonated ring at 25 °C; shifts in ppm (D2O).
  static final double CREATININE_PKA = 4.8;
  static final double CREATININE_CH2_ACID_PPM = 4.29;
  static final double CREATININE_CH2_BASE_PPM = 4.05;
  static final double CREATININE_CH3_ACID_PPM = 3.13;
  static final double CREATININE_CH3_BASE_PPM = 3.03;

  /** The useful pH window: one pH unit either side of the pKa. */
  static final double PH_HALF_WINDOW = 1.0;

  private final SinglePkaIndicator[] peaks;

  private TwoPkaIndicator(final String name, final Map<String, Double> pkaValues, final DoubleRange range,
      final SinglePkaIndicator first, final SinglePkaIndicator second)
    {
    super(name, pkaValues, range);
    this.peaks = new SinglePkaIndicator[] { first, second };
    }

  @Override
  public PhValue phFromPeaks(final double[] peakArray)
    {
    double sum = 0.0;
    int count = 0;
    // Only positions present in both arrays are used. A one-value input reads the first peak
    // alone, and input values past the second are ignored.
    for (int i = 0; i < peaks.length && i < peakArray.length; i++)
      {
      // Each peak is converted by its own single-pKa indicator. A null result adds nothing to the
      // sum or the count.
      final PhValue ph = peaks[i].phFromPeaks(new double[] { peakArray[i] });
      if (ph != null)
        {
        sum += ph.getValue();
        count++;
        }
      }
    // For example, peaks giving pH 6.8 and 7.0 return 6.9. When only one peak gives a value it is
    // returned alone, and when none does the result is null.
    return (count == 0) ? null : new PhValue(sum / count);
    }

  @Override
  public double[] peaksFromPh(final PhValue ph)
    {
    if (ph == null)
      {
      throw new IllegalArgumentException();
      }
    final double[] locations = new double[peaks.length];
    for (int i = 0; i < peaks.length; i++)
      {
      // Only the first location of each single-peak result is kept, in the order first peak,
      // second peak.
      locations[i] = peaks[i].peaksFromPh(ph)[0];
      }
    return locations;
    }

  @Override
  public int getPeakCount()
    {
    return peaks.length;
    }

  private static TwoPkaIndicator create(final String name, final double pka, final double dmin1, final double dmax1,
      final double dmin2, final double dmax2)
    {
    // Both peaks share this window. For imidazole, pKa 6.95 gives 5.95 to 7.95.
    final DoubleRange range = new DoubleRange(pka - PH_HALF_WINDOW, pka + PH_HALF_WINDOW);
    final Map<String, Double> pkaValues = Maps.newHashMap();
    // These keys are the constants the superclass receives for this indicator.
    pkaValues.put("pka", Double.valueOf(pka));
    pkaValues.put("dmin1", Double.valueOf(dmin1));
    pkaValues.put("dmax1", Double.valueOf(dmax1));
    pkaValues.put("dmin2", Double.valueOf(dmin2));
    pkaValues.put("dmax2", Double.valueOf(dmax2));
    return new TwoPkaIndicator(name, pkaValues, range,
        SinglePkaIndicator.create(name, pka, dmin1, dmax1, range),
        SinglePkaIndicator.create(name, pka, dmin2, dmax2, range));
    }

  /** The imidazole indicator: its H2 and H4/H5 peaks. */
  protected static PhIndicator createTris()
    {
    return create(CommonMessages.pHIndicatorImidazole$, IMIDAZOLE_PKA,
        IMIDAZOLE_H2_ACID_PPM, IMIDAZOLE_H2_BASE_PPM,
        IMIDAZOLE_H45_ACID_PPM, IMIDAZOLE_H45_BASE_PPM);
    }

  /** The creatinine indicator: its CH2 and CH3 peaks. */
  protected static PhIndicator createBis()
    {
    return create(CommonMessages.pHIndicatorCreatinine$, CREATININE_PKA,
        CREATININE_CH2_ACID_PPM, CREATININE_CH2_BASE_PPM,
        CREATININE_CH3_ACID_PPM, CREATININE_CH3_BASE_PPM);
    }
  }
