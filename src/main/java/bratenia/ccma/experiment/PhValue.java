/*
 * PhValue holds a pH clamped to 0 to 14, with shared DEFAULT (7), MINIMUM and MAXIMUM instances,
 * string parsing, two-decimal formatting and ordering by value.
 */
package bratenia.ccma.experiment;

import bratenia.utils.range.DoubleRange;

import java.text.NumberFormat;

public final class PhValue implements Comparable
{
  /**
   * The named constants use the private constructor, which skips clamping, so they exist before
   * setClamped, which reads MINIMUM and MAXIMUM, is ever called.
   */
  public static final PhValue DEFAULT = new PhValue(Double.valueOf(7.0));
  public static final PhValue MINIMUM = new PhValue(Double.valueOf(0.0));
  public static final PhValue MAXIMUM = new PhValue(Double.valueOf(14.0));
  public static final DoubleRange RANGE = new DoubleRange(MINIMUM.getValue(), MAXIMUM.getValue());

  private static final NumberFormat FORMAT = NumberFormat.getInstance();
  /**
   * Fixed at two decimals, so 7 formats as 7.00 with the default locale's separator.
   */
  static
    {
    FORMAT.setMinimumFractionDigits(2);
    FORMAT.setMaximumFractionDigits(2);
    }

  private double value;

  private PhValue(final Double value)
    {
    this.value = value.doubleValue();
    }

  public PhValue(final double value)
    {
    setClamped(value);
    }

  /**
   * Converts the given string to a PH value. The input string may be "-" or "+" to indicate minimum or maximum, or
   * "??" to indicate the default; any other string is parsed as a decimal number and clamped to the valid range.
   */
  /** The default pH value (that of {@link #DEFAULT}). */
  public static double defaultValue()
    {
    return DEFAULT.getValue();
    }

  public static PhValue parse(final String pValue)
    {
    // Only the trimmed text is matched against the tokens; a null argument fails here, and other
    // text goes to Double.parseDouble, which throws NumberFormatException on a non-number.
    final String value = pValue.trim();
    if ("-".equals(value))
      {
      return MINIMUM;
      }
    if ("+".equals(value))
      {
      return MAXIMUM;
      }
    if ("??".equals(value))
      {
      return DEFAULT;
      }
    return new PhValue(Double.parseDouble(pValue));
    }

  private void setClamped(final double value)
    {
    // NaN fails both comparisons and is stored unchanged.
    if (value < MINIMUM.value)
      {
      this.value = MINIMUM.value;
      }
    else if (value > MAXIMUM.value)
      {
      this.value = MAXIMUM.value;
      }
    else
      {
      this.value = value;
      }
    }

  public double getValue()
    {
    return value;
    }

  public String format()
    {
    return FORMAT.format(getValue());
    }

  public int compareValue(final PhValue other)
    {
    return Double.compare(value, other.value);
    }

  @Override
  public boolean equals(final Object obj)
    {
    boolean result = false;
    if (obj instanceof PhValue)
      {
      final PhValue objPh = (PhValue) obj;
      result = this.value == objPh.value;
      }
    return result;
    }

  @Override
  public int hashCode()
    {
    // Scales to four decimals and truncates: 7.25 hashes to 72500.
    return (int) (value * 10000.0);
    }

  @Override
  public int compareTo(final Object o)
    {
    return compareValue((PhValue) o);
    }

  @Override
  public String toString()
    {
    String phString = "[PHValue: ";
    // Identity checks: a parsed or constructed 14.0 is not MAXIMUM and prints as its number.
    if (this == PhValue.DEFAULT)
      {
      phString += "DEFAULT";
      }
    else if (this == PhValue.MINIMUM)
      {
      phString += "MINIMUM";
      }
    else if (this == PhValue.MAXIMUM)
      {
      phString += "MAXIMUM";
      }
    else
      {
      phString += FORMAT.format(getValue());
      }

    return phString + "]";
    }

  }
