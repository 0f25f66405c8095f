package bratenia.ccma.experiment;

import bratenia.utils.range.DoubleRange;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * This component implements computation of pH from the chemical shifts of pH indicator compounds. Three cases are
 * implemented: (a) a single pKa; (b) two pKa; (c) Histidine, a special case with different equations to convert from
 * the chemical shifts of the two histidine peaks to the pH value of the sample.
 * 
 *
 */
public abstract class PhIndicator
{
  //@formatter:off
  public static final PhIndicator TRIS_INDICATOR     = TwoPkaIndicator.createTris();
  public static final PhIndicator BIS_INDICATOR      = TwoPkaIndicator.createBis();
  public static final PhIndicator PKA_INDICATOR      = SinglePkaIndicator.createDefault();
  public static final PhIndicator HISTIDINE_INDICATOR= HistidinePhIndicator.createHistidine();
  //@formatter:on

  public static final PhIndicator[] ALL = new PhIndicator[] { TRIS_INDICATOR, BIS_INDICATOR, PKA_INDICATOR,
      HISTIDINE_INDICATOR };

  private final String name;
  private final Map<String, Double> pkaValues;
  private final DoubleRange range;

  protected PhIndicator(final String name, final Map<String, Double> pkaValues, final DoubleRange range)
    {
    this.name = name;
    if (pkaValues != null)
      {
      // Copying the map makes the parameters immutable; a null map is kept as null.
      this.pkaValues = ImmutableMap.copyOf(pkaValues);
      }
    else
      {
      this.pkaValues = null;
      }
    this.range = range;
    }

  public abstract PhValue phFromPeaks(double[] p);

  public abstract double[] peaksFromPh(PhValue p);

  public abstract int getPeakCount();

  public DoubleRange getRange()
    {
    return range;
    }

  public Double getParameter(final String key)
    {
    if (key == null)
      {
      throw new IllegalArgumentException();
      }
    // Returns null for a key that is not present. For histidine the map itself is null, so this
    // throws a NullPointerException.
    return (pkaValues.get(key));
    }

  public String getName()
    {
    return name;
    }

  @Override
  public String toString()
    {
    return "[PHIndicator: " + name + "]";
    }
  }
