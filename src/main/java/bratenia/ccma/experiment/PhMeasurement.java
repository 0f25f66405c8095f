/*
 * Immutable pairing of a required PhValue with an optional uncertainty, compared and hashed on
 * both.
 */
package bratenia.ccma.experiment;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Class that contains the value(s) of a pH measurement
 * 
 */
public class PhMeasurement
{
  private final PhValue phValue;
  private final Double uncertainty;

  public PhMeasurement(final PhValue phValue, final Double uncertainty)
    {
    Preconditions.checkNotNull(phValue);
    // uncertainty can be null
    this.phValue = phValue;
    this.uncertainty = uncertainty;
    }

  public PhValue getPhValue()
    {
    return phValue;
    }

  public Double getUncertainty()
    {
    return uncertainty;
    }

  @Override
  public boolean equals(final Object obj)
    {
    if (obj instanceof PhMeasurement)
      {
      final PhMeasurement mobj = (PhMeasurement) obj;
      // Objects.equals lets two null uncertainties match.
      return phValue.equals(mobj.phValue) && Objects.equals(uncertainty, mobj.uncertainty);
      }
    return false;
    }

  @Override
  public int hashCode()
    {
    // The uncertainty is truncated to an int before weighting, so 0.4 adds 0 and 2.7 adds 6 to the
    // pH hash.
    return phValue.hashCode() + (uncertainty == null ? 0 : (int) (uncertainty.doubleValue()) * 3);
    }

  @Override
  public String toString()
    {
    return "[pH of " + getPhValue().getValue() + " \u00b1 " + getUncertainty() + "]";
    }
  }
