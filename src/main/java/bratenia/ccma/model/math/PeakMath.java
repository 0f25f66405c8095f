package bratenia.ccma.model.math;

import bratenia.ccma.clustering.SavitzkyGolay;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.analysis.peaks.WaterRegionFinder;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 *
 * static methods for basic math on 1D double arrays
 *
 */
public final class PeakMath {
	/**
	 * find the min and max values of an array
	 *
	 * @param data
	 * @param first (-1 together with last = -1 for the whole array)
	 * @param last (-1 together with first = -1 for the whole array)
	 *
	 * @return DoubleRange (min, max)
	 *
	 */
	public static final DoubleRange computeMinMax(final double[] data, int first, int last) {
		Preconditions.checkArgument(data != null);
		Preconditions.checkArgument(data.length != 0);
		Preconditions.checkArgument(last >= first);

		// check for limits
		if (first == -1 && last == -1) {
			first = 0;
			last = data.length - 1;
		}

		// iterate
		double min = data[first];
		double max = data[first];
		for (int x = first + 1; x <= last; x++) {
			min = Math.min(min, data[x]);
			max = Math.max(max, data[x]);
		}

		return new DoubleRange(min, max);
	}

	/**
	 * trapezoid integration of data over a range of indices.  NB: the range is clamped to the indices of the data.
	 *
	 * @param data
	 * @param range
	 *
	 * @return area
	 *
	 */
	public static final double integrateOverRange(final double[] data, DoubleRange range) {
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException();
		}

		if (range == null) {
			range = DoubleRange.INFINITE;
		}

		// empty range means 0 area
		if (range.length() == 0) {
			return 0;
		}

		// Indices are clamped to [0, length], one past the last point; the cell past the end is
		// then integrated with a flat line at the last value.
		final DoubleRange indexRange = new DoubleRange(0, data.length);
		final double lower = indexRange.clamp(range.lowerValue());
		final double upper = indexRange.clamp(range.upperValue());

		double area = 0;

		// a is the first whole index at or above lower and b the last at or below upper, e.g.
		// lower 2.3, upper 5.7 gives a=3, b=5: full cells 3..5 plus partials 2.3..3 and 5..5.7.
		int a = (int) Math.ceil(lower);
		int b = (int) Math.floor(upper);

		// Both ends lie inside one cell (e.g. 2.3..2.8 gives a=3, b=2), so no full cell and
		// neither end partial applies; the single-cell branch below handles it.
		final boolean sameCell = (a > b);

		final int len = data.length;
		final int last = len - 1;

		// easy part: add complete cells
		for (int x = a; x < b; x++) {
			final double y1 = data[x];
			// The cell starting at the last index has no right neighbour, so its right edge reuses
			// data[last], i.e. a flat top.
			final double y2 = (x >= last) ? data[x] : data[x + 1];
			area += PeakMath.trapezoidArea(x, y1, x + 1, y2);
		}

		/// three partial cell areas: the two ends and the case of the "one partial cell"
		// partial cell at front
		final double partialA = a - lower;
		// Here lower < a, so a >= 1 and data[a-1] exists; a can equal length when lower lies in
		// the cell past the end.
		if (partialA != 0 && !sameCell) {
			assert (a > 0);
			final boolean atEnd = (a > (data.length - 1));
			final double m = atEnd ? 0 : (data[a] - data[a - 1]);  // zero slope when past end
			// The line is anchored at a-1, the left edge of the cell holding lower, so it is
			// evaluated at lower between a-1 and a.
			final double k = data[a - 1] - m * (a - 1);   // y = mx + k, so k = y - mx, from y[a-1]

			final double x = a - partialA;   // same as lower
			final double y = m * x + k;
			final double y1 = atEnd ? data[a - 1] : data[a];
			area += PeakMath.trapezoidArea(x, y, a, y1);
		}

		// partial cell at back
		final double partialB = upper - b;
		if (partialB != 0 && !sameCell) {
			assert (b < data.length);
			// When b is the last index there is no b+1, so the back partial is integrated as flat
			// at data[b].
			final boolean atEnd = (b == (data.length - 1));
			final double m = atEnd ? 0 : (data[b + 1] - data[b]);  // zero slope when past end
			final double k = data[b] - m * b;   // y = mx + k, so k = y - mx, from y[b]

			final double x1 = b;
			final double y1 = data[b];
			final double x2 = b + partialB;
			area += PeakMath.trapezoidArea(x1, y1, x2, m * x2 + k);
		}

		// special case: partial cell only
		// lower and upper both lie inside the same cell, so integrate along the line through that cell
		if (sameCell) {
			assert (area == 0) && (a - b == 1) && b < data.length && a <= data.length;

			// a == length means both ends lie in the cell past the last point, where the value is
			// taken as flat.
			final boolean atEnd = (a == data.length);
			final double m = atEnd ? 0 : (data[a] - data[b]);  // zero slope when past end
			final double k = data[b] - m * b;   // y = mx + k, so k = y - mx, from y[b]

			final double x = lower;
			final double y = m * x + k;
			final double x2 = upper;
			area += PeakMath.trapezoidArea(x, y, x2, m * x2 + k);
		}

		return area;
	}

	/**
	 * triangle or trapezoidal area from x1 to x2 (given by coordinates x,y1 and x2,y2)
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 *
	 * @return area between
	 *
	 */
	protected static final double trapezoidArea(final double x1, final double y1, double x2, final double y2) {
		// Zero width; also stops the recursive split below from recursing on a zero-width half.
		if (x1 == x2) {
			return 0;
		}

		// if y-values have different signs, then there's a crossing through zero that I need to use
		if (y1 > 0 && y2 < 0 || y1 < 0 && y2 > 0) {
			// linear interpolation between points to find zero crossing
			// slope = (y - y1) / (x - x1);  t hen (x - x1) = (y - y1) / slope; then x = x1 + (y - y1)/slope; with y = 0, x = x1 - y1 / slope;
			final double slope = (y1 - y2) / (x1 - x2);
			// Example: (0, 2) to (2, -2) has slope -2, crossing at x = 1; the halves give 1 and
			// -1, total 0.
			final double ztCrossingPoint = x1 - y1 / slope;

			// triangle is easy...
			final double area1 = trapezoidArea(x1, y1, ztCrossingPoint, 0);
			final double area2 = trapezoidArea(ztCrossingPoint, 0, x2, y2);
			return area1 + area2;
		} else {
			// trapezoid with one side vertical
			final double width = Math.abs(x1 - x2);
			final double bottom = Math.min(y1, y2);
			final double side = Math.abs(y1 - y2);

			// Equals width * (y1 + y2) / 2, written as the lower side plus half the difference.
			return width * (bottom + side / 2);
		}
	}

	/**
	 * differentiates data in place, really just [x + 1] - [x]
	 *
	 */
	public static final void differentiate(final double[] data) {
		// if null or too small, don't bother doing anything (just return)
		if (data == null || data.length <= 1) {
			return;
		}

		// do diff in place (slightly messy with the [x + 1])...
		for (int x = 0; x < data.length - 1; x++) {
			data[x] = data[x + 1] - data[x];
		}
	}

	public static double computeResidualArea(final Spectrum2 spec, final int windowWidth) {
		final int length = spec.length();
		// The found region is masked out together with all region deletions, so only the remaining
		// points contribute.
		final IntegerRange rf = WaterRegionFinder.findRegion(spec, true).toIntRange();
		final List<IntegerRange> deletions = getRegionDeletions(spec);
		deletions.add(rf);
		final double[] mask = new double[length];
		ArrayMath.fill(mask, 1.0);
		deletions.forEach(range -> range.forEach(index -> mask[index] = 0));
		// Cloned so the weighted computation cannot change the spectrum's own data.
		final double[] data = spec.getData().clone();
		return integrateWeighted(data, mask, windowWidth);
	}

	public static List<IntegerRange> getRegionDeletions(final Spectrum2 spec) {
		final List<IntegerRange> regionDeletions = new ArrayList<>();
		for (int i = 0; i < spec.getEffectHistory().size(); ++i) {
			final CorrectionFilter effect = spec.getEffectHistory().effectAt(i);
			// Deletions are recognised by the effect's toString text; only effects whose text
			// contains "Region Deletion" are cast.
			if (spec.getEffectHistory().effectAt(i).toString().contains("Region Deletion")) {
				regionDeletions.add(((RegionDeletion) effect).getRegion().toIntRange());
			}
		}
		return regionDeletions;
	}

	public static double integrateWeighted(final double[] data, final double[] weight, final int windowWidth) {
		return ArrayMath.windowedStdDev(data, weight, -1, -1, windowWidth);
	}
	
	/**
	 * Computes the magnitude of the smoothed analytic signal of the data
	 * @param inData
	 * @return magnitude values
	 */
	public static double[] computeMagnitude(final double[] inData) {
		Preconditions.checkNotNull(inData);

		double[] magData = new double[inData.length];
		Complex iFid[] = FidUtils.toAnalyticFid(inData, true);
		double[] imData = new double[inData.length];
		for (int i = 0; i < iFid.length; ++i) {
			imData[i] = iFid[i].getImaginary();
		}
		//*** smooth here before before computing magnitudes
		double[] rPad = SavitzkyGolay.smooth(inData, 3, 1, 1);
		double[] iPad = SavitzkyGolay.smooth(imData, 3, 1, 1);
		for (int i = 0; i < rPad.length; ++i) {
			magData[i] = Math.sqrt((iPad[i] * iPad[i]) + (rPad[i] * rPad[i]));
		}
		return magData;
	}

	public static double[] computeMeanSquare(final double[] data) {
		Preconditions.checkNotNull(data);

		final double[] meanSquare = new double[data.length];
		final Complex[] airData = FidUtils.toAnalyticFid(data, true);
		for (int i = 0; i < meanSquare.length; ++i) {
			meanSquare[i] = Math.pow(airData[i].getReal(), 2);
		}
		// Divides each squared real value by the number of points, so the values sum to the mean
		// square.
		ArrayMath.scale(meanSquare, 1.0 / data.length);

		return meanSquare;
	}
	
	/**
	 * returns true if the magnet frequency of the spectrum is
	 * within 8.0 of the other frequency
	 *
	 * @param spec
	 * @param otherFreq
	 * @return tolerance equal
	 *
	 */
	public static final boolean isWithinTolerance(final Spectrum spec, final double otherFreq) {
		Preconditions.checkNotNull(spec);
		// Infinite or NaN frequencies would make the difference non-finite, so they are reported
		// as not within tolerance.
		if (Double.isInfinite(otherFreq) || Double.isNaN(otherFreq)) {
			return false;
		}
		return Math.abs(spec.getMagnetFreq() - otherFreq) <= 8.0;
	}

	/*
	 * Find most prominent peaks in specified region.
	 *	@param spec
	 *	@param pptRange
	 *	@param window = maximum number of peaks to examine
	 *	@param lowLimit = lowest value a peak may have
	 * 	@param verbose
	 *	@param quiet
	 * RETURNS: list of peaks, each one is an array {intensity,peakCursorLocation,halfwidthAtHalfIntensity} if found, 
	 * or empty list if none.
	 */
	public static final List<double[]> findProminentPeaks(final Spectrum2 spec, final DoubleRange pptRange, final int window, final double lowLimit,
	                                                      final boolean verbose, final boolean quiet) {
		final double[] data = spec.getData();
		final double mhz = spec.getMagnetFreq();
		final double sw = spec.getSpectralWidth();
		final double offset = spec.convert(Unit.PPM, Unit.PTS, 0);

		return findProminentPeaksInRange(data, sw, mhz, offset, pptRange, window, lowLimit, verbose, quiet);
	}
	
	
	public static final List<double[]> findProminentPeaksInRange(final double[] data, final double sw, final double mhz, final double offset, final DoubleRange pptRange,
	                                                             final int window, final double lowLimit, final boolean verbose, final boolean quiet) {
		// initial setup

		List<double[]> peaksFound = Lists.newLinkedList();

		boolean badData = false;
		final int size = data.length;

		// Fewer than 1000 points, a non-positive width or frequency, an offset outside the data, a
		// null range or a non-positive window all yield an empty list.
		if (size < 1000 || sw <= 0 || mhz <= 0 || offset < 0 || offset >= size || pptRange == null || window <= 0) {
			Log.logObject("findProminentPeaksInRange: bad parameters received");
			badData = true;
		}

		double cy = 0;
		DoubleRange chunkRange = null;

		if (!badData) {
			// Points per ppm unit: size * mhz / sw; e.g. 32768 points, 600 MHz, 7200 Hz width
			// gives about 2731 points per unit.
			final double chunkS = size * mhz / sw;
			// chunk: convert ppt to low=pts: pt= cy - upper (largest) ppt; high=cy-lower ppt
			final double chunkHighPts = offset - pptRange.upperValue() * chunkS;
			final double chunkLowPts = offset - pptRange.lowerValue() * chunkS;

			final double highPt = Math.max(0, chunkHighPts);
			final double lowPt = Math.min(data.length - 1, chunkLowPts);
			chunkRange = new DoubleRange(highPt, lowPt);

			if (!quiet) {
				Log.logObject("Finding prominent peaks between " + (int) highPt + " and " + (int) lowPt);
			}
		}

		if (!badData) {
			// (1) find highest peaks in region
			// note: not using Savitsky-Golay, need original data for half-width determination
			final double[] cys = findHighestPeaksInRange(data, chunkRange, window, lowLimit);
			// now analyze each peak and toss low value ones
			for (double element : cys) {
				// Peak positions come back as whole indices stored in doubles; rounding gets back
				// the exact index.
				final int iCy = (int) Math.round(element);

				final double[] peak = findPeakPair(iCy, data, verbose);
				if (peak != null) {
					assert (peak.length == 3);

					peaksFound.add(peak);
				}
			}
		}

		return peaksFound;
	}

	/*
	 * simple code to resample data to a longer (or equal) size.
	 * WARNING: no low-pass filter!  expects data to be somewhat noise free.
	 *
	 *	@param  data - double[] - original array of data
	 *	@param  size - int - requested length of new array, not less than data.length
	 *
	 *	@return array - double[] resized array
	 *
	 */
	public static final double[] resample(final double[] data, final int size) {
		if (data == null || size <= 0 || size < data.length) {
			throw new IllegalArgumentException();
		}
		if (data.length == size) {
			// The same array instance is returned, not a copy, when no resampling is needed.
			return data;
		}

		final double[] result = new double[size];

		// Maps the first and last output points onto the first and last input points; e.g. 5
		// points to 9 gives 0.5, so output 3 reads input 1.5.
		final double scaleFactor = (double) (data.length - 1) / (size - 1);

		for (int index = 0; index < size; index++) {

			final double scaledIndex = scaleFactor * index;
			final int oldIndexBottom = (int) Math.floor(scaledIndex);
			// Clamping ceil keeps the upper neighbour in bounds for the final output point.
			final int oldIndexTop = (int) Math.min(data.length - 1, Math.ceil(scaledIndex));

			if (oldIndexBottom == oldIndexTop) {
				result[index] = data[oldIndexBottom];
			} else {
				// interpolate between oldTop and oldBottom values
				final double m = (data[oldIndexTop] - data[oldIndexBottom]) / (oldIndexTop - oldIndexBottom);
				final double k = data[oldIndexBottom];
				final double x = scaledIndex - oldIndexBottom;

				result[index] = m * x + k;
			}
		}

		return result;
	}

	/*
	 * walk out from the peak on both sides until the data falls to half of the peak height,
	 * then interpolate the crossing points; a side is dropped when its crossing lies closer than
	 * triggerFactor times the distance of the last point where the data rises again
	 *
	 * @param data
	 * @param cy
	 * @param peakHeight
	 * @param verbose = if true, a half width found on one side only is rejected
	 *
	 * @return average half width of both sides, the one side found, or -1
	 *
	 */
	private static final double computeHalfWidth(final double[] data, final double cy, final double peakHeight, final boolean verbose) {
		if (data == null) {
			throw new IllegalArgumentException();
		}

		final double triggerFactor = 5d;
		final int size = data.length;

		// bias center to integer: move to a higher neighbour
		int peakCenter = (int) Math.round(cy);
		// Moves at most one step toward a higher neighbour on each side, not a full hill climb.
		if (peakCenter > 0 && data[peakCenter - 1] > data[peakCenter]) {
			peakCenter--;
		}
		if (peakCenter < size - 1 && data[peakCenter + 1] > data[peakCenter]) {
			peakCenter++;
		}

		// A rounded centre outside the data would already have failed the neighbour lookups above,
		// so this guard only covers a centre that passed them.
		if (peakCenter < 0 || peakCenter >= size) {
			Log.logObject("can't find halfwidth: bad peakCenter");
			return -1;
		}

		if (peakHeight <= 0) {
			return -1;
		}

		// look for half intensity
		int left = peakCenter;
		int right = peakCenter;
		final double halfIntensity = peakHeight / 2d;

		assert (halfIntensity > 0);
		int largestLeftJump = 0;
		while (data[left] > halfIntensity) {
			// Reaching index 1 or 0 without falling to half height drops the left side.
			if (left <= 1) {  // ==1 goes out of bounds because of the left-1 clause below
				left = peakCenter;
				break;
			}

			// data rises again to the left: remember how far out that was
			if (left > 0 && data[left - 1] > data[left]) {
				largestLeftJump = Math.abs(peakCenter - left);
			}

			left--;
		}

		// "entrenched": crossing too close to a rise, so this side is not used
		if (Math.abs(left - peakCenter) < (largestLeftJump * triggerFactor)) {
			left = peakCenter;
		}

		int largestRightJump = 0;
		while (data[right] > halfIntensity) {
			// Reaching the last index without falling to half height drops the right side.
			if (right >= size - 1) {  // == goes off end b/c of statement below
				right = peakCenter;
				break;
			}

			if (right < size - 1 && data[right + 1] > data[right]) {
				largestRightJump = Math.abs(peakCenter - right);
			}

			right++;
		}

		if (Math.abs(right - peakCenter) < (largestRightJump * triggerFactor)) {
			right = peakCenter;
		}

		double leftUpWidth = -1;
		double rightDownWidth = -1;
		if (left != peakCenter) {
			leftUpWidth = RangeFactory.computeCrossing(peakHeight, cy, left, data[left]);
		}
		if (right != peakCenter) {
			rightDownWidth = RangeFactory.computeCrossing(peakHeight, cy, right, data[right]);
		}

		// The crossing can divide by zero for a flat segment; non-finite results count as not
		// found.
		if (Double.isNaN(leftUpWidth) || Double.isInfinite(leftUpWidth)) {
			leftUpWidth = -1;
		}
		if (Double.isNaN(rightDownWidth) || Double.isInfinite(rightDownWidth)) {
			rightDownWidth = -1;
		}

		// final decisions...
		if (leftUpWidth > 0 && rightDownWidth > 0) {
			// two values
			return (leftUpWidth + rightDownWidth) / 2;    // average
		}
		// With verbose set, a width found on only one side is rejected.
		if (verbose) {
			return -1;    // can't get both sides
		}
		if (leftUpWidth > 0) {
			return leftUpWidth;
		}
		if (rightDownWidth > 0) {
			return rightDownWidth;
		}
		return -1;
	}

	/**
	 * finds peaks in a double array within a given range (inclusive) NB: peaks of equal height share one entry,
	 * so only the last of them found is returned!
	 *
	 * @param data
	 * @param range
	 * @param maxCount
	 * @param lowLimit = lowest allowed peak value
	 *
	 * @return array of peak positions (pts), highest peak first
	 *
	 */
	public static final double[] findHighestPeaksInRange(final double[] data, final DoubleRange range, final int maxCount, final double lowLimit) {

		double[] result = new double[0];

		final int vFirst = (int) Math.round(range.lowerValue());
		final int vLast = (int) Math.round(range.upperValue());
		final TreeMap<Double, Double> values = Maps.newTreeMap();

		// The range needs at least three points so every candidate has both neighbours; any bad
		// argument returns an empty array.
		if (data == null || vFirst < 0 || vLast >= data.length || (vLast - vFirst) < 2 || maxCount <= 0 || lowLimit < 0) {
			Log.logObject("findHighestPeaksInRange failed: illogical parameters");
			return result;
		}

		assert ((vLast - vFirst) >= 2) : "assertion 1";

		// now I know that range has at least 3 values
		for (int x = vFirst + 1; x <= vLast - 1; x++) {
			final double value = data[x];

			// Uses >= on both sides, so flat tops register several times at the same height and
			// only the last index is kept.
			if (value >= lowLimit && value >= data[x - 1] && value >= data[x + 1]) {
				// add by value to treemap, along with index
				// this will automatically add to sorted treemap, using value as key
				values.put(value, (double) x);

				// if too many, remove the lowest one, keeping top max
				if (values.size() > maxCount) {
					// The TreeMap is ordered by height, so firstKey is the lowest peak kept.
					final double key = values.firstKey();
					values.remove(key);
				}
			}
		}

		// now I have at most maxCount peaks: get their positions
		final int found = values.size();

		assert (found <= maxCount) : "assertion 2";

		// reverse so that highest peak is first
		final Double[] extraArray = new Double[found];
		final Double[] sortedValues = values.values().toArray(extraArray);
		result = new double[found];
		for (int x = 0; x < found; x++) {
			result[x] = sortedValues[found - 1 - x];
		}

		return result;
	}

	/**
	 * find peak value, position and halfwidth from the point and its higher neighbour
	 *
	 * @param cy
	 * @param data
	 * @param doNotChangeCy = passed on to computeHalfWidth: reject a half width found on one side only
	 *
	 * @return peak {intensity, position, halfwidth} or null
	 *
	 */
	private static final double[] findPeakPair(final int cy, final double[] data, final boolean doNotChangeCy) {
		double[] peak = null;

		int left = cy;

		// get boundaries for single peak
		double leftValue = 0;
		if ((left - 1) >= 0 && (left - 1) < data.length) {
			leftValue = data[left - 1];
		}

		double rightValue = 0;
		if ((left + 1) >= 0 && (left + 1) < data.length) {
			rightValue = data[left + 1];
		}

		// The pair is the point and its higher neighbour; on a tie, or at the start of the data,
		// the right neighbour is taken.
		int right = leftValue > rightValue ? left - 1 : left + 1;    // -1 or +1 depending on which is higher

		if (right < left) {
			final int temp = left;
			left = right;
			right = temp;
		}

		// need cy = 2 more than edges at all times
		final boolean peakTooNearEdge = (left <= 2) || (right >= (data.length - 1));

		// peak halfwidth for single peak
		final double width = PeakMath.computeHalfWidth(data, left, data[left], doNotChangeCy);

		if (!peakTooNearEdge && width != -1) {
			peak = new double[3];

			// step inside the pair relative to the step before it
			double bias = (data[right] - data[left]) / (data[left] - data[left - 1]);
			if (bias > 1.0) {
				bias = 1.0;
			}
			if (bias < -1.0) {
				bias = -1.0;
			}

			peak[0] = data[left] > data[right] ? data[left] : data[right];    // take max of 2 sides

			// shift the center between left and right according to the bias
			peak[1] = left + 0.5 * (bias + 1.0);

			assert (peak[1] <= right && peak[1] >= left) : "tweaked center too far";

			// compute the half-width at the biased center, keeping the peak intensity
			final double newWidth = PeakMath.computeHalfWidth(data, peak[1], peak[0], doNotChangeCy);
			if (newWidth == -1) { // can't use at all
				peak = null;
			} else {
				peak[2] = newWidth;
			}
		}

		return peak;
	}

	// --------------------------------------------------------------------------------------------------

	public static Collection<DoubleRange> getPeakRanges(final Spectrum2 spec) {
		final Collection<IntegerRange> deletions = getRegionDeletions(spec);
		final List<DoubleRange> unions = deletions.stream().map(range -> PeakMath.toRange(range.toDoubleRange(), Unit.PTS, Unit.PPM, spec))
				.collect(Collectors.toList());
		final DoubleRange dsspPpm = Ranges.RANGE_PH;
		final DoubleRange bestRegion = WaterRegionFinder.findRegion(spec, true);
		final DoubleRange regionPpm = PeakMath.toRange(bestRegion, Unit.PTS, Unit.PPM, spec);
		// The found region is joined with the pH range before merging with the deletion ranges.
		unions.add(regionPpm.union(dsspPpm));
		return DoubleRange.merge(unions);
	}

	public static Collection<IntegerRange> getPeakIntervals(final Spectrum2 spec) {
		final List<IntegerRange> intervals = getRegionDeletions(spec);
		IntegerRange dsspPppt = PeakMath.toRange(Ranges.RANGE_PH, Unit.PPM, Unit.PTS, spec).toIntRange();
		final IntegerRange bestRegion = WaterRegionFinder.findRegion(spec, true).toIntRange();
		// The hull spans the pH range, the found region and any gap between them.
		dsspPppt = bestRegion.hull(dsspPppt);
		intervals.add(dsspPppt);
		return IntegerRange.merge(intervals);
	}

	public static DoubleRange toRange(final DoubleRange inRange, final Unit fromU, final Unit toU, final Spectrum2 spec) {
		final double r1 = spec.convert(fromU, toU, inRange.lowerValue());
		final double r2 = spec.convert(fromU, toU, inRange.upperValue());
		final double from = Math.min(r1, r2);
		final double to = Math.max(r1, r2);
		return new DoubleRange(from, to);
	}

	public static List<IntegerRange> getRangeIntervals(final Spectrum2 spec, final Collection<DoubleRange> inRanges) {
		final ArrayList<DoubleRange> ranges = new ArrayList<>(DoubleRange.merge(inRanges));
		final int length = spec.getData().length;
		final IntegerRange uhr = new IntegerRange(0, length - 1);
		// Ranges are converted to point indices, clipped to the data and sorted by lower bound.
		return ranges.stream().map(range -> PeakMath.toRange(range, Unit.PPM, Unit.PTS, spec).toIntRange().intersect(uhr))
				.sorted(Comparator.comparingInt(IntegerRange::getLower)).collect(Collectors.toList());
	}

	public static List<IntegerRange> getRangeIntervalsVarargs(final Spectrum2 spec, final DoubleRange... inRanges) {
		final Collection<DoubleRange> ranges = Arrays.asList(inRanges);
		return getRangeIntervals(spec, ranges);
	}

	public static double averageAreaOverIntervals(final Spectrum2 spec, final Collection<IntegerRange> ranges) {
		final double[] data = spec.getData();
		double sum = 0.0D;
		int numP = 0;
		for (final IntegerRange range : ranges) {
			final int size = range.sizeInt();
			numP += size;
			final int lower = range.getLower();
			final int upper = range.getUpper();
			sum += ArrayMath.sum(data, lower, upper);
		}
		// numP is zero for an empty collection, which gives NaN for an empty sum.
		return sum / numP;
	}

	public static double computeRatio(final Spectrum2 spectrum, final Spectrum2 other, final DoubleRange[] includedRanges, final DoubleRange[] excludedRanges) {
		final double dnt = spectrum.getNumTransients();
		final double bnt = other.getNumTransients();
		final double noAdjust = dnt / bnt;
		// Without normalising ranges, the ratio is just the ratio of transient counts.
		if (includedRanges == null || includedRanges.length == 0) {
			return noAdjust;
		}
		final Double d = calculateRatio(other, includedRanges, excludedRanges);
		final Double b = calculateRatio(spectrum, includedRanges, excludedRanges);
		// Either side having no points left after exclusion falls back to the transient count
		// ratio.
		if (!d.isNaN() && !b.isNaN()) {
			return b / d;
		}
		return noAdjust;
	}

	public static Double calculateRatio(final Spectrum2 specim, final DoubleRange[] normRange, final DoubleRange[] excludeRanges) {
		final boolean verbose = true;
		Log.logIfFalse(verbose, StringUtils2.centerWithDashes("-"));
		Log.logIfFalse(verbose, StringUtils2.centerWithDashes("----------- calculation of ratio ----------"));
		Log.logIfFalse(verbose, StringUtils2.centerWithDashes("-"));
		final List<IntegerRange> normIntervals = getRangeIntervalsVarargs(specim, normRange);
		final List<IntegerRange> excludeIntervals = getRangeIntervalsVarargs(specim, excludeRanges);
		final List<IntegerRange> subtract = IntegerRange.subtractAll(normIntervals, excludeIntervals);
		Double factor = Double.NaN;
		if (subtract.size() != 0) {
			factor = averageAreaOverIntervals(specim, subtract);
		}
		return factor;
	}

	public static DoubleRange getValueRange(final Spectrum2 spectrum) {
		final double[] data1 = spectrum.getData();
		final double r1 = spectrum.pointToPpm(data1.length - 1);
		final double r2 = spectrum.pointToPpm(0);
		return new DoubleRange(r1, r2);
	}
	
    /***
     * Transfer inData to spec then refresh attributes that
     * depend on the data. 
     * 
     * @param spec
     * @param inData
     */
    static public void setData(final Spectrum2 spec, final double[] inData) {
        spec.setData(inData);
        final PointData points = PointData.fromPoints(FidUtils.fidFromSignal(inData));
        spec.setPoints(points);
        // The effect history is cleared because it described the old data.
        spec.setEffectHistory((EffectHistory)null);
        spec.update(true, true);
    }
    
    static public Spectrum2 copyWithBaselineRemoved(final Spectrum2 inSpectrum) {
        final Spectrum2 spec = new Spectrum2(inSpectrum);
        // The copy gets the smoothed magnitude as its data; the input spectrum is left unchanged.
        setData(spec, computeMagnitude(inSpectrum.getData()));
    	return spec;
    }

    /**
	 * estimates noise standard deviation from the trips between high points and low points over the last 20% of points.
	 *
	 * @return noise std
	 *
	 */
	public static final double estimateNoiseStd(final Spectrum2 spec) {
	    final double[] data = spec.getData();
	    final double pointCount = spec.getPointCount();
		
    	if ((data == null || data.length <= 0) || pointCount <= 0.0)
			throw new IllegalArgumentException();

		final double SEARCH_AREA_SIZE = .2f;    // where to find noise

		double noiseSTD = 1e-12;    // default for no noise

	    if (data != null && data.length >= 10 && !(pointCount <= 0.0D)) {
    		final int size = data.length;
    		// Takes the last 20% of the point count, capped at the data length; e.g. 10000 points
    		// gives the final 2000.
    		final int searchSize = Math.min((int) (pointCount * SEARCH_AREA_SIZE), size);
    		final int searchStart = size - searchSize;
    
    		// Requires at least two points in the window; a very short window would make the first
    		// delta lookup go out of bounds.
    		assert (searchStart > 1 && searchStart < size);
    
    		final ArrayList<Double> deltas = new ArrayList<>(searchSize);
    		// start with up (half over, half under), end w/ down because need xth = NEXT minus PREVIOUS, and PREVIOUS needs to be in range
    		boolean notUpYet = (data[searchStart + 1] - data[searchStart]) >= 0;     // first = up
    
    		double deltaSum = 0;
    		for (int pi = searchStart; pi < size - 1; pi++) {
    			final double delta = data[pi + 1] - data[pi];
    			if (notUpYet) {
    				if (delta > 0) {
    					deltaSum += delta;
    				} else {
    					deltas.add(deltaSum);
    					deltaSum = delta; // save sum + reset
    					notUpYet = false;
    				}
    			} else {
    				if (delta < 0) {
    					deltaSum += delta;
    				} else {
    					deltas.add(-deltaSum);  // make it positive
    					deltaSum = delta; // save sum + reset
    					notUpYet = true;
    				}
    			}
    		}
    
    		deltas.trimToSize();
    
    		if (deltas.size() <= 0) {
    			Log.logObject("Warning: data appears noiseless.  Set noiseSTD to " + noiseSTD);
    		} else {
    			final double[] sums = new double[deltas.size()];
    			for (int i = 0; i < sums.length; i++) {
    				sums[i] = (deltas.get(i)).doubleValue();
    			}
    			noiseSTD = ArrayMath.stdDev(sums);
    		}
    
    		// Never returns below 1e-12, so callers can divide by the result.
    		if (noiseSTD < 1e-12) {
    			noiseSTD = 1e-12;
    		}
		}

		return noiseSTD;
	}

}
