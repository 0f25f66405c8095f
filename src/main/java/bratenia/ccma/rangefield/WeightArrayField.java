/*
 * Edits a list of weighted regions as text, each written as lower, upper and weight joined by
 * commas, with regions joined by colons. parse removes spaces, splits on colons and then commas,
 * and stops at the first bad part, returning null with INVALID, or OUT_OF_RANGE when a weight lies
 * outside bounds. format writes the same layout back. The bounds given to the constructor are read
 * by both parse and getErrorMessage.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.fit.ops.WeightedRegion;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class WeightArrayField extends ValidatedTextField<WeightedRegion[]> {
  /**
   * The initializer is overwritten by the constructor, so the field ends up holding the caller's
   * array.
   */
  private WeightedRegion[] weights = new WeightedRegion[1];
  private DoubleRange bounds;

  public WeightArrayField(WeightedRegion[] weights, DoubleRange bounds) {
    super();
    this.weights = weights;
    this.bounds = bounds;
    // The caller's array reference itself becomes the initial value, and getWeights later returns
    // that same reference.
    initialize(this.weights);
  }

  @Override
  protected ValueConverter<WeightedRegion[]> createConverter() {
    return new ValueConverter<WeightedRegion[]>() {
      @Override
      public ConversionResult<WeightedRegion[]> parse(String input) {
        List<WeightedRegion> weightResult = Lists.newArrayList();
        Status status = Status.VALID;

        // Only space characters are removed; for example "0,1,0.5 : 2,3,0.8" becomes two parts of
        // three numbers each.
        String noWS = input.replaceAll(" ", "");
        if (!noWS.isEmpty()) {
          String[] arrays = noWS.split(":");
          // Text made only of colons, for example ":", splits into no parts; the loop does nothing
          // and the result stays null with INVALID.
          if (arrays.length == 0) {
            weightResult = null;
            status = Status.INVALID;
          }
          // Split the weights
          for (String array : arrays) {
            String[] finish = array.split(",");
            // Exactly three numbers per region; any other count gives INVALID.
            if (finish.length == 3) {
              try {
                double lower = Double.parseDouble(finish[0]);
                double upp = Double.parseDouble(finish[1]);
                double mid = Double.parseDouble(finish[2]);
                // Only the third number, the weight, is checked against bounds; lower and upper
                // are kept as parsed.
                if (bounds.contains(mid)) {
                  DoubleRange range = new DoubleRange(lower, upp);
                  WeightedRegion weight = new WeightedRegion(range, mid);
                  weightResult.add(weight);
                }
                else {
                  weightResult = null;
                  status = Status.OUT_OF_RANGE;
                  // The first failure ends parsing, so later regions are never examined.
                  break;
                }
              } catch (NumberFormatException nfe) {
                weightResult = null;
                status = Status.INVALID;
                break;
              }
            }
            else {
              weightResult = null;
              status = Status.INVALID;
              break;
            }
          }
        }
        // Empty text skips the loop and yields an empty array with VALID status.
        WeightedRegion[] value = weightResult == null ? null : weightResult.toArray(new WeightedRegion[weightResult.size()]);
        return new ConversionResult<WeightedRegion[]>(value, status);
      }

      @Override
      public String format(WeightedRegion[] input) {
        String viewString = new String();
        // Root-locale symbols and no grouping, so parse reads the text back.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Limits get three to five fraction digits, e.g. 2 becomes "2.000".
        df.setMinimumFractionDigits(3);
        df.setMaximumFractionDigits(5);
        if (input != null) {
          // The one-null-slot array formats as empty text.
          if (input.length == 1 && input[0] == null) {
            viewString = "";
          }
          else {
            for (WeightedRegion pr : input) {
              viewString += df.format(pr.getRegion().lowerValue());
              viewString += ", ";
              viewString += df.format(pr.getRegion().upperValue());
              viewString += ", ";
              // The weight uses its plain string form, e.g. 0.5 stays "0.5", which parse reads
              // back.
              viewString += pr.getWeight();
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
  protected WeightedRegion[] getWeights() {
    return weights;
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
          message = CommonMessages.weightRegionFieldInvalidStatusText$;
          break;
        case OUT_OF_RANGE:
          // Only the lower bound is passed to the message format.
          message = format(CommonMessages.weigthRegionParamRangeText$, bounds.lowerValue());
          break;
      }
    }

    if (message == null) {
      throw new IllegalStateException();
    }
    return message;
  }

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

  public final static String format(String format, Object... args) {
    return StringUtils2.format(format, args);
  }

  @Override
  protected Object defaultValue() {
    // Returns the array the constructor stored, not the last parsed value.
    return getWeights();
  }

}
