/*
 * Edits a list of numeric ranges as text such as "1.0 - 2.0,  3.5 - 4.0", with each range checked
 * against one enclosing range. The converter's parse gives a status of VALID, INVALID or
 * OUT_OF_RANGE, and getErrorMessage turns that status into text. The converter's format writes
 * ranges back with one to five fraction digits in the root locale. The regions given to the
 * constructor are also the default used when the value is null.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class RegionsField extends ValidatedTextField<DoubleRange[]> {
	/**
	 * The constructor always overwrites this one-element array.
	 */
	private DoubleRange[] regions = new DoubleRange[1];
	private DoubleRange range;

	public RegionsField(DoubleRange[] regions, DoubleRange range) {
		this.regions = regions;
		// range must be set before initialize, because initialize parses the formatted value and
		// parse reads range.
		this.range = range;
		this.initialize(regions);
	}

	@Override
	protected ValueConverter<DoubleRange[]> createConverter() {
		return new ValueConverter<DoubleRange[]>() {
			@Override
			public ConversionResult<DoubleRange[]> parse(String text) {
				List<DoubleRange> list = Lists.newArrayList();
				ValidationStatus status = ValidationStatus.VALID;
				// mark the separator inside each range with \0 so that minus signs of values are kept
				text = text.replaceAll(" ", "");
				// "1--2" becomes "1\0-2", so the second minus stays as the sign of the upper
				// value.
				text = text.replaceAll("--", "\0-");
				// Only a minus sign that follows a digit is a separator: "-3-5" becomes "-3\05",
				// and the leading sign is kept.
				text = text.replaceAll("(\\d)-([\\d,\\.])", "$1\0$2");
				// Empty text leaves the list empty with VALID status and gives an empty array, not
				// null.
				if (!text.isEmpty()) {
					String[] split = text.split(",");
					// This is the case for text made only of commas, such as ",,", because split
					// drops trailing empty strings and returns no elements.
					if (split.length == 0) {
						list = null;
						status = ValidationStatus.INVALID;
					}
					for (String s : split) {
						String[] split2 = s.split("\0");
						// A part needs exactly one separator: "1.0" alone, "1\02\03", or an empty
						// part between two commas is INVALID.
						if (split2.length == 2) {
							try {
								double low = Double.parseDouble(split2[0]);
								double high = Double.parseDouble(split2[1]);
								DoubleRange r = new DoubleRange(low, high);
								// The first range outside the enclosing range stops parsing with
								// OUT_OF_RANGE.
								if (range.encloses((Range) r)) {
									list.add(new DoubleRange(low, high));
								} else {
									list = null;
									status = ValidationStatus.OUT_OF_RANGE;
									break;
								}
							} catch (NumberFormatException e) {
								list = null;
								status = ValidationStatus.INVALID;
								break;
							}
						} else {
							list = null;
							status = ValidationStatus.INVALID;
							break;
						}
					}
				}
				// A failed parse gives a null value together with its status.
				DoubleRange[] array = list == null ? null : list.toArray(new DoubleRange[list.size()]);
				return new ConversionResult<>(array, status);
			}

			@Override
			public String format(DoubleRange[] value) {
				String string = new String();
				// For example, 1 is formatted as "1.0" and 1.234567 as "1.23457".
				DecimalFormat format = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
				format.setGroupingUsed(false);
				format.setMinimumFractionDigits(1);
				format.setMaximumFractionDigits(5);

				if (value != null) {
					for (DoubleRange range : value) {
						string += format.format(range.lowerValue());
						string += " - ";
						string += format.format(range.upperValue());
						// The separator is left out by an identity check against the last array
						// element.
						if (value[value.length - 1] != range) {
							string += ",  ";
						}
					}
				}

				return string;
			}
		};
	}

	protected DoubleRange[] getRegions() {
		return regions;
	}

	@Override
	public String getErrorMessage(boolean forCommit) {
		String message = null;
		ValidationResult status = getStatus();
		if (status instanceof ValidationStatus) {
			switch ((ValidationStatus) status) {
			case VALID:
				message = "";
				break;
			case INVALID:
				message = "Incomplete regions specification";
				break;
			case OUT_OF_RANGE:
				message =
						formatMessage("Regions must be between %2.3f and %2.3f ppm", range.lowerValue(), range.upperValue()); 
	
				break;
			}
		}
		if (message != null) {
			return message;
		}
		// This is reached only when the status is not one of this field's own ValidationStatus
		// values.
		throw new IllegalStateException();

	}

	public static final String formatMessage(String format, Object... args) {
		return StringUtils2.format(format, args);
	}

	/**
	 * The only statuses this field's parse returns; only VALID counts as valid.
	 */
	private enum ValidationStatus implements ValidationResult {
		VALID(true), INVALID(false), OUT_OF_RANGE(false);
		private final boolean valid;

		private ValidationStatus(boolean valid) {
			this.valid = valid;
		}

		@Override
		public boolean isValid() {
			return valid;
		}
	}

	@Override
	protected DoubleRange[] defaultValue() {
		return getRegions();
	}
}
