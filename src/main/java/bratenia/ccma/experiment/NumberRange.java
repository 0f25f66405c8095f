package bratenia.ccma.experiment;

import bratenia.utils.math.ArrayMath;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A class representing a range of numbers, with formatting options for displaying or parsing numbers in a given range.
 * Instances of this class do not support the concept of Not a Number (NaN) or infinity.
 */
public final class NumberRange
{

  /**
   * Creates a range of integers for the given bounds.
   * 
   * @param min the minimum of the range. Must be less than or equal to max.
   * @param max the maximum of the range. Must be greater than or equal to min.
   */
  public final static NumberRange ofInt(final int min, final int max)
    {
    // Integer ranges allow 1 to 9999 integer digits and no fraction digits.
    return new NumberRange(Integer.valueOf(min), Integer.valueOf(max), 1, 9999, 0, 0, Integer.class);
    }

  public final static NumberRange ofLong(final long min, final long max)
    {
    return new NumberRange(Long.valueOf(min), Long.valueOf(max), 1, 9999, 0, 0, Long.class);
    }

  public final static NumberRange ofDouble(final double min, final double max, final int minFractionDigits,
                                           final int maxFractionDigits)
    {
    // The bounds are widened outward at maxFractionDigits, so rounding never moves the range
    // inside the original limits.
    final double roundedMin = ArrayMath.roundDown(min, maxFractionDigits);
    final double roundedMax = ArrayMath.roundUp(max, maxFractionDigits);
    return new NumberRange(Double.valueOf(roundedMin), Double.valueOf(roundedMax), 1, 9999, minFractionDigits,
                           maxFractionDigits, Double.class);
    }

  /**
   * Copies the digit limits and number type from format; the new bounds are checked again by the
   * constructor.
   */
  public final static NumberRange withFormatOf(final Number min, final Number max, final NumberRange format)
    {
    if (format == null)
      {
      throw new IllegalArgumentException();
      }

    final int minIntDigits = format.getMinIntegerDigits();
    final int maxIntDigits = format.getMaxIntegerDigits();
    final int minFracDigits = format.getMinFractionDigits();
    final int maxFracDigits = format.getMaxFractionDigits();
    final Class type = format.getType();
    return new NumberRange(min, max, minIntDigits, maxIntDigits,
                           minFracDigits, maxFracDigits, type);
    }

  private final Number min;
  private final Number max;
  private final int minIntDigits;
  private final int maxIntDigits;
  private final int minFracDigits;
  private final int maxFracDigits;
  private final Class<? extends Number> type;

  // Constructor is private; creation is managed by public static methods.
  private NumberRange(final Number min, final Number max,
                      final int minIntDigits, final int maxIntDigits,
                      final int minFracDigits, final int maxFracDigits,
                      final Class<? extends Number> type)
    {
    // Every argument is checked here, so every instance has non-null bounds with min at or below
    // max, ordered digit counts, and one of four boxed types.
    if (minIntDigits < 0 || maxIntDigits < 0 ||
        minFracDigits < 0 || maxFracDigits < 0)
      {
      throw new IllegalArgumentException();
      }
    if (min == null || max == null || type == null)
      {
      throw new IllegalArgumentException();
      }
    if (min.doubleValue() > max.doubleValue())
      {
      throw new IllegalArgumentException();
      }
    if (minIntDigits > maxIntDigits)
      {
      throw new IllegalArgumentException();
      }
    if (minFracDigits > maxFracDigits)
      {
      throw new IllegalArgumentException();
      }
    if (type != Integer.class
        && type != Long.class
        && type != Float.class
        && type != Double.class)
      {
      throw new IllegalArgumentException();
      }

    this.min = min;
    this.max = max;
    this.minIntDigits = minIntDigits;
    this.maxIntDigits = maxIntDigits;
    this.minFracDigits = minFracDigits;
    this.maxFracDigits = maxFracDigits;
    this.type = type;
    }

  /**
   * Creates a zero normalizing format using the digit settings of this range.
   */
  public NumberFormat createFormat()
    {
    final NumberFormat format = new ZeroNormalizingFormat();
    format.setMinimumIntegerDigits(minIntDigits);
    format.setMaximumIntegerDigits(maxIntDigits);
    format.setMinimumFractionDigits(minFracDigits);
    format.setMaximumFractionDigits(maxFracDigits);
    // Grouping is turned off so that numbers are written without thousands separators.
    format.setGroupingUsed(false);
    return format;
    }

  /**
   * Returns the maximum number of fraction digits that will be retained.
   */
  public int getMaxFractionDigits()
    {
    return maxFracDigits;
    }

  /**
   * Returns the maximum number of integer digits that will be retained.
   */
  public int getMaxIntegerDigits()
    {
    return maxIntDigits;
    }

  /**
   * Returns the minimum number of fraction digits that will be retained.
   */
  public int getMinFractionDigits()
    {
    return minFracDigits;
    }

  /**
   * Returns the minimum number of integer digits that will be retained.
   */
  public int getMinIntegerDigits()
    {
    return minIntDigits;
    }

  public Number getMax()
    {
    return max;
    }

  public Number getMin()
    {
    return min;
    }

  public Class<? extends Number> getType()
    {
    return type;
    }

  /**
   * A DecimalFormat that skips leading whitespace and replaces any parsed zero with positive zero,
   * so -0 never comes back.
   */
  private static class ZeroNormalizingFormat extends DecimalFormat
                                             {
    public ZeroNormalizingFormat()
      {
      super();
      }

    @Override
    public Number parse(final String s, final ParsePosition pos)
      {
      // Whitespace is skipped only when parsing starts at index 0.
      final boolean leading = pos.getIndex() == 0; // at beginning of string?
      if (leading)
        {
        // skip leading whitespace.
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
          {
          i++;
          }
        // set the position where we'll be starting to read.
        if (i != 0)
          {
          pos.setIndex(i);
          }
        }

      // try to parse the input number.
      Number result = super.parse(s, pos);

      // if unable to parse the value, rewind to the original position.
      if (result == null && leading && pos.getIndex() != 0)
        {
        // On failure the index goes back to 0 rather than staying after the skipped whitespace.
        pos.setIndex(0);
        }
      if (result instanceof Float)
        {
        // -0.0 == 0.0 is true, so this test also catches negative zero and swaps it for positive
        // zero.
        if (((Float) result).floatValue() == 0.0f)
          {
          result = Float.valueOf(0.0f);
          }
        }
      else if (result instanceof Double)
        {
        if (((Double) result).doubleValue() == 0.0)
          {
          result = Double.valueOf(0.0);
          }
        }
      return result;
      }

    }

  /** @see #createFormat() */
  public NumberFormat getFormat()
    {
    return createFormat();
    }

  /** @see #createFormat() */
  public NumberFormat getNumberFormat()
    {
    return createFormat();
    }

  /** @see #getMaxFractionDigits() */
  public int getDigits()
    {
    return getMaxFractionDigits();
    }
  }
