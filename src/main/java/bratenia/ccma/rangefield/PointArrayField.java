/*
 * Edits a list of phase regions as text, each written as lower, upper and lambda joined by commas,
 * with regions joined by colons. parse removes spaces, splits on colons and then commas, and stops
 * at the first bad part, returning null with INVALID, or OUT_OF_RANGE when a lambda lies outside
 * bounds. format writes the same layout back, fixed-point for the limits and scientific notation
 * for lambda. The bounds given to the constructor or to setBounds are read by both parse and
 * getErrorMessage.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.analysis.peaks.PhaseRegion;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class PointArrayField extends ValidatedTextField<PhaseRegion[]> {
  /**
   * A one-element array whose only slot is null stands for "no regions"; format renders it as an
   * empty string.
   */
  private PhaseRegion[] points = new PhaseRegion[1];
  /**
   * setBounds only replaces this reference; the new range applies from the next parse and error
   * message.
   */
  private DoubleRange bounds;

  public PointArrayField(DoubleRange bounds) {
    super();
    this.bounds = bounds;
    initialize(points);
  }

  @Override
  protected ValueConverter<PhaseRegion[]> createConverter() {
    return new ValueConverter<PhaseRegion[]>() {
      @Override
      public ConversionResult<PhaseRegion[]> parse(String input) {
        ArrayList<PhaseRegion> regionResult = new ArrayList<>();
        Status status = Status.VALID;
        // Only space characters are removed before splitting.
        String noWS = input.replaceAll(" ", "");
        if (!noWS.isEmpty()) {
          // For example "1,2,3e-5 : 4,5,6e-5" becomes two parts, each then split into three
          // numbers.
          String[] arrays = noWS.split(":");
          // Happens when the text is only colons, for example ":", which split reduces to no
          // parts; the loop then does nothing and the result stays null with INVALID.
          if (arrays.length == 0) {
            regionResult = null;
            status = Status.INVALID;
          }
          // Split the regions
          for (String array : arrays) {
            String[] finish = array.split(",");
            // Exactly three numbers per region; two or four give INVALID.
            if (finish.length == 3) {
              try {
                double lower = Double.parseDouble(finish[0]);
                double upp = Double.parseDouble(finish[1]);
                double mid = Double.parseDouble(finish[2]);
                // Only the third number, lambda, is checked against bounds; lower and upper are
                // kept as parsed.
                if (bounds.contains(mid)) {
                  DoubleRange range = new DoubleRange(lower, upp);
                  PhaseRegion point = new PhaseRegion(range, mid);
                  regionResult.add(point);
                }
                else {
                  regionResult = null;
                  status = Status.OUT_OF_RANGE;
                  // The first failure ends parsing, so later regions are never examined.
                  break;
                }
              } catch (NumberFormatException nfe) {
                Log.logObject("NumberFormatException nfe case");
                regionResult = null;
                status = Status.INVALID;
                break;
              }
            }
            else {
              regionResult = null;
              status = Status.INVALID;
              break;
            }
          }
        }
        // Empty text skips the loop and yields an empty array with VALID status.
        PhaseRegion[] value = regionResult == null ? null : regionResult.toArray(new PhaseRegion[regionResult.size()]);
        return new ConversionResult<PhaseRegion[]>(value, status);
      }

      @Override
      public String format(PhaseRegion[] input) {
        String viewString = new String();
        // Root-locale symbols always give a '.' decimal point, which Double.parseDouble reads
        // back; limits get three to five fraction digits, e.g. 1.5 becomes "1.500".
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(3);
        df.setMaximumFractionDigits(5);
        if (input != null) {
          // The one-null-slot array, the field's initial value, formats as empty text.
          if (input.length == 1 && input[0] == null) {
            viewString = "";
          }
          else {
            for (PhaseRegion pr : input) {
              viewString += df.format(pr.getRegion().lowerValue());
              viewString += ", ";
              viewString += df.format(pr.getRegion().upperValue());
              viewString += ", ";
              // Lambda uses scientific notation with up to two fraction digits, e.g. 0.00012
              // becomes "1.2E-4", which parse accepts.
              viewString += new DecimalFormat("0.##E0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(pr.getLambda());
              // The separator is left out when pr is the same object as the array's last element.
              if (input[input.length - 1] != pr) {
                viewString += " : ";
              }
            }
          }
        }
        return viewString;
      }
    };
  }

  /*
   * Simple accessor. Returns the array the field was initialized with.
   */
  protected PhaseRegion[] getRegions() {
    // Returns the initial array, not the last parsed value; defaultValue hands it out.
    return points;
  }

  /**
   * Returns a message describing the field's current status, suitable for displaying
   * to the user.
   */
  @Override
  public String getErrorMessage(boolean prefix) {
    String message = null;
    ValidationResult rawStatus = getStatus();
    // A status that is not this class's own enum leaves message null and ends in
    // IllegalStateException.
    if (rawStatus instanceof Status) {
      switch ((Status) rawStatus) {
        case VALID:
          message = "";
          break;
        case INVALID:
          message = CommonMessages.baselineRegionFieldInvalidStatusText$;
          break;
        case OUT_OF_RANGE:
          // The range message is filled with the lower and upper bounds.
          message = formatMessage(CommonMessages.baselineRegionParamRangeText$, bounds.lowerValue(), bounds.upperValue());
          break;
      }
    }

    if (message == null) {
      throw new IllegalStateException();
    }
    return message;
  }

  public void setBounds(DoubleRange newBounds) {
    bounds = newBounds;
  }

  /**
   * Each constant carries the validity flag it reports through ValidationResult.
   */
  private static enum Status implements ValidationResult {
    VALID(true),
    INVALID(false),
    OUT_OF_RANGE(false);
    Status(boolean isValid) {
      this.valid = isValid;
    }

    @Override
    public boolean isValid() {
      return valid;
    }

    @SuppressWarnings("hiding")
    private final boolean valid;
  }

  public final static String formatMessage(String format, Object... args) {
    return StringUtils2.format(format, args);
  }

  @Override
  protected Object defaultValue() {
    return getRegions();
  }

}
