/*
 * Concentration is an immutable value in millimoles per litre, created outside the class only
 * through static factories. The factories convert from micromolar or mg/dL (via a Formula's molar
 * mass), clamp into RANGE and swap a plain zero for the shared ZERO instance. The estimated and
 * rounded flags travel with the value and take part in ordering and equality, while UNDEFINED is
 * recognised by identity and sorts first.
 */
package bratenia.ccma.experiment;

import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

public final class Concentration implements Comparable
{
  //@formatter:off
  public static final DoubleRange RANGE        = new DoubleRange(0.0, 5000.0);
  /**
   * UNDEFINED holds the same value and flags as ZERO; only reference identity tells them apart,
   * which is why isUndefined, compareValues and hashCode test with ==.
   */
  public static final Concentration UNDEFINED  = new Concentration(0.0, false);
  public static final Concentration ZERO       = new Concentration(0.0, false);
  public static final Concentration UPPER_LIMIT= new Concentration(RANGE.upperValue().doubleValue(), false);
  //@formatter:on

  public static final Concentration ofMmol(final double value)
    {
    return ofMmol(value, false);
    }

  public static final Concentration ofMmol(final double value, final boolean est)
    {
    Concentration c = new Concentration(value, est);
    // A new non-estimated, non-rounded value that ends up 0.0 (NaN, a negative input, or
    // 0.0000005) equals ZERO and is replaced by it; an estimated zero stays a separate object.
    if (c.equals(ZERO))
      {
      c = ZERO;
      }
    return c;
    }

  public static final Concentration ofMmol(final double value, final boolean est, final boolean rounded)
    {
    Concentration c = new Concentration(value, est, rounded);
    if (c.equals(ZERO))
      {
      c = ZERO;
      }
    return c;
    }

  /** @see #ofMmol(double, boolean) */
  public static final Concentration create(final double value, final boolean est)
    {
    return ofMmol(value, est);
    }

  public static final Concentration ofMicromol(final double value, final boolean est)
    {
    // Micromolar input is divided by 1000, so 2500 gives 2.5; inputs under 0.001 fall below the
    // constructor's threshold and become zero.
    Concentration c = new Concentration(value / 1000.0, est);
    if (c.equals(ZERO))
      {
      c = ZERO;
      }
    return c;
    }

  public static final Concentration ofMgPerDl(final double vMgPerDl, final Formula fInst, final boolean est)
    {
    Preconditions.checkNotNull(fInst);
    if (fInst.isEmpty())
      {
      return UNDEFINED;
      }
    // 10 * mg/dL divided by the molar mass: 90 mg/dL with a molar mass of 180 gives 900 / 180 =
    // 5.0 mmol/L.
    Concentration c = new Concentration(10 * vMgPerDl / fInst.getMolarMass(), est);
    if (c.equals(ZERO))
      {
      c = ZERO;
      }
    return c;
    }

  public static final Concentration ofUnit(final double v, final ConcentrationUnit unit, final Formula f,
                                           final boolean est)
    {
    // A null unit makes the switch throw NullPointerException before any branch runs.
    switch (unit)
      {
      case MMOL_PER_LITRE:
        return ofMmol(v, est);
      case MICROMOL_PER_LITRE:
        return ofMicromol(v, est);
      case MG_PER_DLITRE:
        return ofMgPerDl(v, f, est);
      default:
        throw new IllegalStateException("unrecognized unit!");
      }
    }

  //@formatter:off
  private final double value;
  private final boolean estimated;
  private final boolean rounded;
  //@formatter:on

  private Concentration(double value, final boolean est)
    {
    if (Double.isNaN(value))
      {
      value = 0.0d;
      }
    final double clamped = RANGE.clamp(value);

    // Anything under 0.000001 after clamping, negatives included, is stored as exactly 0.0, so
    // isZero and the ZERO swap see it.
    if (clamped < 0.000001)
      {
      this.value = 0.0;
      }
    else
      {
      this.value = clamped;
      }
    estimated = est;
    // This constructor never marks a value rounded; only the three-argument factory sets that
    // flag.
    rounded = false;
    }

  private Concentration(double value, final boolean est, final boolean rounded)
    {
    if (Double.isNaN(value))
      {
      value = 0.0d;
      }
    final double clamped = RANGE.clamp(value);
    if (clamped < 0.000001)
      {
      this.value = 0.0;
      }
    else
      {
      this.value = clamped;
      }
    estimated = est;
    this.rounded = rounded;
    }

  public double getValue()
    {
    return value;
    }

  public double getMicromolar()
    {
    return value * 1000;
    }

  public double toMgPerDl(final Formula f)
    {
    Preconditions.checkNotNull(f);
    if (f.isEmpty())
      {
      return 0.0;
      }
    // Inverse of ofMgPerDl: 5.0 mmol with molar mass 180 gives 5.0 * 180 / 10 = 90; an empty
    // formula gives 0.0 here rather than an error.
    return value * f.getMolarMass() / 10.0;
    }

  public double getValueIn(final ConcentrationUnit unit, final Formula formula)
    {
    Preconditions.checkNotNull(unit);
    switch (unit)
      {
      case MMOL_PER_LITRE:
        return getValue();
      case MICROMOL_PER_LITRE:
        return getMicromolar();
      case MG_PER_DLITRE:
        return toMgPerDl(formula);
      default:
        throw new IllegalStateException("unrecognized unit!");
      }
    }

  /** @see #getValueIn(ConcentrationUnit, Formula) */
  public double valueIn(final ConcentrationUnit unit, final Formula formula)
    {
    return getValueIn(unit, formula);
    }

  /** @see #isUndefined() */
  public boolean isMissing()
    {
    return isUndefined();
    }

  public boolean isUndefined()
    {
    return this == UNDEFINED;
    }

  public boolean isZero()
    {
    return value == 0.0;
    }

  public boolean isEstimated()
    {
    return estimated;
    }

  public boolean isRounded()
    {
    return rounded;
    }

  /**
   * The third flag of {@link #ofMmol(double, boolean, boolean)} is the one a profile stores as
   * its "locked" attribute (see CompoundBuilder), so a locked concentration is a rounded one.
   *
   * @see #isRounded()
   */
  public boolean isLocked()
    {
    return isRounded();
    }

  /**
   * UNDEFINED sorts first, then values are ordered numerically; on equal values non-estimated
   * comes before estimated, then non-rounded before rounded, so equality needs value and both
   * flags to match.
   */
  public int compareValues(final Concentration other)
    {
    if (this == UNDEFINED)
      {
      return other == UNDEFINED ? 0 : -1;
      }
    if (other == UNDEFINED)
      {
      return 1;
      }
    int retval = Double.compare(getValue(), other.getValue());
    if (retval == 0 && isEstimated() != other.isEstimated())
      {
      retval = isEstimated() ? 1 : -1;
      }
    if (retval == 0 && isRounded() != other.isRounded())
      {
      retval = isRounded() ? 1 : -1;
      }
    return retval;
    }

  @Override
  public boolean equals(final Object obj)
    {
    boolean result = false;
    if (obj instanceof Concentration)
      {
      result = 0 == compareValues((Concentration) obj);
      }
    return result;
    }

  @Override
  public int hashCode()
    {
    if (this == UNDEFINED)
      {
      return 1337;
      }
    // Non-estimated values multiply the float bits by 13; leaving rounded out keeps equal objects
    // on equal hashes.
    return Float.floatToIntBits((float) value) * (estimated ? 1 : 13);
    }

  @Override
  public String toString()
    {
    if (isUndefined())
      {
      return "??";
      }
    // Rounds to four decimals first: 1.234567 prints as 1.2346 followed by the millimolar symbol.
    return Double.toString(Math.round(getValue() * 10000.0) / 10000.0) + " "
           + ConcentrationUnit.MMOL_PER_LITRE.getSymbol();
    }

  @Override
  public int compareTo(final Object o)
    {
    return compareValues((Concentration) o);
    }
  }
