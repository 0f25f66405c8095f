package bratenia.ccma.model.math;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.TreeSet;

public final class StandardWidthCalculator {

	/**
	 * compute simple linear value
	 *
	 * @param slope (a)
	 * @param inter (b)
	 * @param normFactor (scalar, usually 1)
	 * @param area
	 * @param arrayValue
	 *
	 * @return inter + slope * (normFactor / area * arrayValue)
	 *
	 */
	public final static double computeLinear(final double slope, final double inter, final double normFactor, final double area, final double arrayValue) {
		return inter + slope * (normFactor / area * arrayValue);
	}

	/**
	 * divides the value by the reference value; references tagged "pphz" and "ppsw" use the corrected value
	 * with the computed standard width
	 */
	public final static double computeStandardizedValue(final RefCsi warf, final double originalAdjustedValue, final double uncertainty,
			final Concentration concentration, final PhValue ph, final double standardWidth, final double normFactor) {

		Preconditions.checkNotNull(warf);
		Preconditions.checkNotNull(concentration);
		Preconditions.checkNotNull(ph);
		Preconditions.checkArgument(originalAdjustedValue > 0);
		Preconditions.checkArgument(uncertainty > 0);
		Preconditions.checkArgument(!concentration.isUndefined() && !concentration.isZero());

		double standardizedValue = 0;
		final TreeSet<String> frequencyTags = Sets.newTreeSet(Arrays.asList(warf.getValueInfo().getTags()));
		// Both tags must be present; either one alone takes the unscaled path.
		if (frequencyTags.containsAll(Sets.newHashSet("pphz", "ppsw"))) {

			// The uncertainty is passed in as the original peak length.
			final double scaledStandardPeakLength = computeStandardWidth(warf, uncertainty, ph, standardWidth, normFactor);

			final double scale = warf.computeValueWithCorrection(ph, normFactor, concentration, standardWidth, scaledStandardPeakLength);

			standardizedValue = originalAdjustedValue / scale;
		} else { // not scaled

			// then normal computation
			final double rawStandardValue = warf.computeValue(ph, normFactor, concentration);

			// divide actual value by height/area of rms
			standardizedValue = originalAdjustedValue / rawStandardValue;
		}

		return standardizedValue;
	}

	/**
	 * computes the standard peak length; references tagged "pphz" and "ppsw" use the scaled value,
	 * all others divide origPL by the reference value
	 *
	 * @param warf
	 * @param origPL
	 * @param ph
	 * @param origLW
	 * @param fctrline
	 *
	 * @return scaled peak length
	 *
	 */
	public final static double computeStandardWidth(final RefCsi warf, final double origPL, final PhValue ph, final double origLW, final double fctrline) {
		Preconditions.checkNotNull(warf);
		Preconditions.checkNotNull(ph);
		Preconditions.checkArgument(fctrline > 0);
		Preconditions.checkArgument(origPL > 0);

		final TreeSet<String> tagSet = Sets.newTreeSet(Arrays.asList(warf.getFrequencyInfo().getTags()));
		double pl;
		if (tagSet.containsAll(Sets.newHashSet("pphz", "ppsw"))) {
			final double adjustedStandardValue = warf.computeValueScaled(ph, fctrline, 1, 1);
			final double stdvalm1 = adjustedStandardValue - 1.0;

			// Example: origPL 3, origLW 2 and scaled value 1.5 give (1.5 - 0.5) * 2 = 2.
			pl = (origPL / origLW - stdvalm1) * origLW;

			// A non-positive length means the scaled value is too large for this width, and is
			// treated as an error.
			if (pl <= 0) {
				Log.logObject("error in computeStandardWidthPts");
				throw new IllegalStateException();
			}
		} else {
			final double baseValue = warf.computeBaseValue(ph, fctrline);
			// Checked before dividing, so a zero or negative base throws rather than returning
			// infinity or a negative length.
			if (baseValue <= 0) {
				throw new IllegalStateException();
			}
			pl = origPL / baseValue;
		}
		return pl;
	}

}
