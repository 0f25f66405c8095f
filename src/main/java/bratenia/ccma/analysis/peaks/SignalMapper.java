/*
 * Builds a per-point boolean mask that marks which points of a spectrum count as signal rather
 * than baseline noise. computeSignalMask allocates an all-false array of getPointCount() entries
 * and passes it through five filters in fixed order. Each filter only sets flags, so the mask is
 * the union of what they find: large values after local baseline removal, the widths of tall
 * peaks, a central band, regions removed by RegionDeletion effects, and points above a detrended
 * average. An optional isolation step then sets points whose neighbourhood is mostly signal. Each
 * filter logs its coverage unless silent is true.
 */
package bratenia.ccma.analysis.peaks;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SignalMapper {

    /**
     * Returns a fresh array. The high-pass filter asserts that the mask is still all false, so it
     * must stay first in this sequence.
     */
    public static final boolean[] computeSignalMask(Spectrum2 spectrum, boolean isolate, boolean silent) {
        FxThread.assertThread(false);
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getFrequencyData());

        Log.logFormatIfFalse(silent, "Computing signal map:");
        boolean[] signalMap = new boolean[spectrum.getPointCount()];

        applyHighPassFilter(spectrum, signalMap, silent);
        applyTallpeakFilter(spectrum, signalMap, silent);
        applyDeadRegionFilter(spectrum, signalMap, silent);
        applyEffectFilter(spectrum, signalMap, silent);
        applyAverageFilter(spectrum, signalMap, silent);
        if (isolate) {
            applyIsolationFilter(signalMap, silent);
        }

        // Counts set flags; a float counts exactly only up to 16,777,216 points.
        float result = 0.0f;
        for (boolean flag : signalMap) {
            result += flag ? 1.0f : 0.0f;
        }

        Log.logFormatIfFalse(silent, "--> final results: %.1f%% of spectrum is signal\n", result * 100.0f / signalMap.length);
        return signalMap;
    }

    /**
     * Removes a moving-mean baseline over 50 Hz and measures what fraction of points sit within
     * three noise standard deviations. It then sorts all points by detrended magnitude and, for
     * every point outside that smallest fraction, marks half of 10 Hz on each side. Example: 10000
     * points and a fraction of 0.9 give startIndex 9000, so the 1000 largest magnitudes each mark
     * their neighbourhood.
     */
    private static final void applyHighPassFilter(Spectrum2 spectrum, boolean[] signalMap, boolean silent) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(signalMap);
        Preconditions.checkArgument(signalMap.length > 0);
        // Confirms the precondition that this filter runs on an untouched mask.
        for (boolean flag : signalMap) {
            assert !flag;
        }

        // subtract out local baseline
        final double baselineScaleHz = 50.0;
        // Must come to more than 2 points, or subtractLocalBaseline's precondition fails.
        int baselineScalePts = (int) spectrum.convertWidth(Unit.HZ, Unit.PTS, baselineScaleHz);
        double[] detrendedSignal = subtractLocalBaseline(spectrum.getFrequencyData(), baselineScalePts);

        // determine how large a fraction of the detrended signal is within "noise" level
        final double noiseScaleHz = 100.0;
        int noiseScalePts = (int) spectrum.convertWidth(Unit.HZ, Unit.PTS, noiseScaleHz);
        double ignoredFraction = fractionWithinNoise(detrendedSignal, noiseScalePts);

        // now mark the points around the largest detrended values as signal, whether they overlap
        // with a previous filter's flags or not
        IndexedMagnitude[] indexedValues = new IndexedMagnitude[detrendedSignal.length];
        for (int i = 0; i < indexedValues.length; i++) {
            indexedValues[i] = new IndexedMagnitude(i, Math.abs(detrendedSignal[i]));
        }
        // Sorts ascending by magnitude, so the tail from startIndex holds the largest values.
        Arrays.sort(indexedValues);
        int count = 0;

        IntegerRange signalRange = new IntegerRange(0, signalMap.length - 1);
        final double markedPeakWidthHz = 10.0;
        // Half of the 10 Hz width, so each marked window spans about 10 Hz centred on the point.
        int markedPeakWidthPts = (int) spectrum.convertWidth(Unit.HZ, Unit.PTS, markedPeakWidthHz) / 2;
        int startIndex = (int) (indexedValues.length * ignoredFraction);
        for (int i = startIndex; i < indexedValues.length; i++) {
            int index = indexedValues[i].getIndex();
            // Clamping keeps windows near either end inside the array.
            int lower = signalRange.clamp(index - markedPeakWidthPts);
            int upper = signalRange.clamp(index + markedPeakWidthPts);
            for (int j = lower; j <= upper; j++) {
                if (!signalMap[j]) {
                    count++;
                    signalMap[j] = true;
                }
            }
        }
        Log.logFormatIfFalse(silent, "--> 'High Pass' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n", 100.0f * count / signalMap.length, 100.0f * count / signalMap.length);
    }

    /**
     * Subtracts from each point the mean of a window of 2·(scalePts/2)+1 values centred on it;
     * positions before the start or past the end repeat the first or last value. Example: scalePts
     * 5 gives radius 2, and at i = 0 the window is s0, s0, s0, s1, s2. Work grows with length
     * times window size.
     */
    private static final double[] subtractLocalBaseline(double[] spectrum, int scalePts) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkArgument(spectrum.length > 0);
        Preconditions.checkArgument(scalePts > 2);

        double[] detrendedSpectrum = new double[spectrum.length];
        int radius = scalePts / 2;
        // Reused for every point, since each pass overwrites all of its slots.
        double[] temp = new double[radius * 2 + 1];
        for (int i = 0; i < spectrum.length; i++) {
            int lower = i - radius;
            int upper = i + radius;
            for (int j = lower, k = 0; j <= upper; j++, k++) {
                if (j < 0) {
                    // before the start, use the first value
                    temp[k] = spectrum[0];
                } else if (j >= spectrum.length) {
                    // past the end, use the last value
                    temp[k] = spectrum[spectrum.length - 1];
                } else {
                    temp[k] = spectrum[j];
                }
            }

            detrendedSpectrum[i] = spectrum[i] - ArrayMath.mean(temp);
        }
        return detrendedSpectrum;
    }

    // determine the fraction of the supplied data that is within the 'noise threshold' of the supplied buffer.
    private static final double fractionWithinNoise(double[] smoothedBuffer, int noiseScalePts) {
        // Splits the buffer into pages of noiseScalePts points, skipping the first and last, ranks
        // the pages by their minimum value, and takes the pages ranked from 5% up to 35% as a
        // noise sample. Three times that sample's standard deviation becomes the threshold, and
        // the result is the share of all points whose magnitude does not exceed it. Example: 1000
        // points in pages of 100 give a noisePageCount of 9 and pages starting at 100 through 800,
        // eight pages in all. 8 × 0.05 and 8 × 0.35 truncate to 0 and 2, so the two lowest-minimum
        // pages, 200 values, form the sample.
        Preconditions.checkNotNull(smoothedBuffer);
        Preconditions.checkArgument(smoothedBuffer.length > 0);
        Preconditions.checkArgument(noiseScalePts >= 0);

        DoubleRange noiseStatisticsRange = new DoubleRange(0.05, 0.35);
        double noiseThresholdStds = 3.0;

        // for determining noise threshold, we will examine noiseScalePts-long 'pages' of the buffer,
        // excluding both the first and last page
        int noisePageCount = (smoothedBuffer.length / noiseScalePts) - 1;
        // The loop stops before this index, leaving out the final page along with the first.
        int noisePageEnd = noisePageCount * noiseScalePts;
        List<RangeWeight> ranges = new ArrayList<RangeWeight>(noisePageCount);
        for (int i = noiseScalePts; i < noisePageEnd; i += noiseScalePts) {
            int start = i;
            int stop = i + noiseScalePts - 1;

            double min = PeakMath.computeMinMax(smoothedBuffer, start, stop).lowerValue();
            ranges.add(new RangeWeight(start, stop, min));
        }
        // RangeWeight orders pages by ascending minimum.
        Collections.sort(ranges);

        // now collect all points in the middle pages (as measured by min amplitudes within each page)
        int lower = (int) (ranges.size() * noiseStatisticsRange.lowerValue());
        int upper = (int) (ranges.size() * noiseStatisticsRange.upperValue());
        // Sized on the assumption that each page's range iterates start through stop inclusive,
        // noiseScalePts indices, which the assert below confirms.
        double[] signalValues = new double[(upper - lower) * noiseScalePts];
        int index = 0;
        for (int i = lower; i < upper; i++) {
            Iterator<Integer> iter = ranges.get(i).getRange().iterator();
            while (iter.hasNext()) {
                signalValues[index++] = smoothedBuffer[iter.next()];
            }
        }
        assert index == signalValues.length;

        // estimate the stdev of the noise based on those pages
        double noiseStd = ArrayMath.stdDev(signalValues, 0, index - 1);

        // determine how many points in the full buffer are within 
        // noiseThresholdStds stds of the noise sample
        double noiseThreshold = noiseStd * noiseThresholdStds;
        // Compares absolute values, so large negative excursions also count as outside the noise.
        int count = 0;
        for (double value : smoothedBuffer) {
            if (Math.abs(value) <= noiseThreshold) {
                count++;
            }
        }

        return (double) count / smoothedBuffer.length;
    }

    /**
     * Converts the data to a decaying FID via FidUtils, rotates its phase and searches for up to
     * 1000 peaks, largest first and including negative ones, whose height exceeds twice the
     * positive-value average. Peaks centred in the central band are dropped, and the rest have
     * their width reduced by 1 Hz in points. For each remaining peak, the range rangeAtHeight
     * returns for 0.94 is clipped to the array and its points are marked.
     */
    private static final void applyTallpeakFilter(Spectrum2 spectrum, boolean[] signalMap, boolean silent) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(signalMap);
        Preconditions.checkArgument(signalMap.length > 0);

        final double tailThreshold = 0.94;
        double[] frequencyData = spectrum.getFrequencyData();

        double average = 0.0;
        for (double value : frequencyData) {
            if (value > 0.0) {
                average += value;
            }
        }
        // Divides by the full length, not by the number of positive values, so non-positive points
        // pull the average down.
        average /= frequencyData.length;

        double minAppWidth = spectrum.convertWidth(Unit.HZ, Unit.PTS, 1.0);
        // The search range spans the ppm positions of points 1 and length - 2, leaving out the
        // outermost points.
        double maxAppWidthContainingRatio = spectrum.convertPosition(Unit.PTS, Unit.PPM, 1.0);
        double minAppWidthContainingRatio = spectrum.convertPosition(Unit.PTS, Unit.PPM, frequencyData.length - 2);

        Complex[] fid = FidUtils.fidFromSignal(frequencyData);
        double decayRate = 1.0;
        FidUtils.applyDecay(fid, spectrum.getSampleWidth(), decayRate);

        int maxPeaksToSearch = 1000;
        double minThreshold = average * 2.0; // twice the average should avoid most noise/effects
        boolean ignoreNegative = false;
        boolean sortLargestFirst = true;
        DoubleRange nominalSearchRange = new DoubleRange(maxAppWidthContainingRatio, minAppWidthContainingRatio);

        List<double[]> peaks = PeakMath.findProminentPeaksInRange(FidUtils.rotatePhase(fid), spectrum.getSampleWidth(), spectrum.getMagnetFreq(), spectrum.getReferencePosition(), nominalSearchRange, maxPeaksToSearch, minThreshold, ignoreNegative, sortLargestFirst);

        // get rid of peaks that fall into the central spectrum 'dead spot'
        IntegerRange tallpeakDeadRange = centralRange(spectrum);
        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int i = peaks.size() - 1; i >= 0; i--) {
            double[] peak = peaks.get(i);
            if (tallpeakDeadRange.contains(peak[1])) {
                peaks.remove(i);
            } else {
                // now scale the amplitude to 'increase' the height of narrow peaks
                double width = peak[2];
                // With a width of 3 points and minAppWidth 1, the amplitude is multiplied by 1.5
                // and the width becomes 2.
                peak[0] = peak[0] * width / (width - minAppWidth);
                peak[2] = width - minAppWidth;
            }
        }

        IntegerRange signalRange = new IntegerRange(0, frequencyData.length - 1);
        int count = 0;
        int heightCount = 0;
        for (double[] peak : peaks) {
            // compute the range at the tail threshold, clipped to the signal range
            IntegerRange tailIntRange = RangeFactory.rangeAtHeight(peak[1], peak[2], tailThreshold).toIntRange();
            tailIntRange = signalRange.intersect(tailIntRange);

            // The upper end is excluded. heightCount counts a point once per peak that covers it,
            // so overlapping peaks raise the first logged percentage.
            for (int i = tailIntRange.getLower(); i < tailIntRange.getUpper(); i++) {
                heightCount++;
                if (!signalMap[i]) {
                    count++;
                    signalMap[i] = true;
                }
            }
        }
        Log.logFormatIfFalse(silent, "--> 'Tallpeak' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n", 100.0f * heightCount / signalMap.length, 100.0f * count / signalMap.length);
    }

    /**
     * Marks every index from the lower end of centralRange up to but excluding its upper end, that
     * is 250 Hz on each side of the middle index, clamped.
     */
    private static final void applyDeadRegionFilter(Spectrum2 spectrum, boolean[] signalMap, boolean silent) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(signalMap);
        Preconditions.checkArgument(signalMap.length > 0);

        IntegerRange tallpeakDeadRegion = centralRange(spectrum);
        int start = tallpeakDeadRegion.getLower();
        int stop = tallpeakDeadRegion.getUpper();

        int heightCount = 0;
        int count = 0;
        for (int i = start; i < stop; i++) {
            heightCount++;
            if (!signalMap[i]) {
                count++;
                signalMap[i] = true;
            }
        }

        Log.logFormatIfFalse(silent, "--> 'Dead Region' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n", 100.0f * heightCount / signalMap.length, 100.0f * count / signalMap.length);
    }

    /**
     * For each RegionDeletion effect, marks the points of its region; other CorrectionFilter types
     * are ignored. A region containing the middle index is first passed through shift with minus
     * and plus the 100 Hz width in points. Every region is then intersected with the full index
     * range so iteration stays in bounds.
     */
    private static final void applyEffectFilter(Spectrum2 spectrum, boolean[] signalMap, boolean silent) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(signalMap);
        Preconditions.checkArgument(signalMap.length > 0);

        IntegerRange entireRange = new IntegerRange(0, signalMap.length - 1);
        int center = signalMap.length / 2; // as a PTS index, this is the *true center* of the spectrum
        int correctionScale = (int) spectrum.convertWidth(Unit.HZ, Unit.PTS, 100.0);

        int heightCount = 0;
        int count = 0;
        for (CorrectionFilter filter : spectrum.getEffects()) {
            if (filter instanceof RegionDeletion) {
                RegionDeletion elision = (RegionDeletion) filter;

                IntegerRange elisionRange = elision.getRegion().toIntRange();
                // if this elision covers the center, make it bigger on both sides
                if (elisionRange.contains(center)) {
                    elisionRange = elisionRange.shift(-correctionScale, correctionScale);
                }

                // now intersect with entire range, since regions may lie slightly outside it
                elisionRange = elisionRange.intersect(entireRange);

                for (Iterator<Integer> iter = elisionRange.iterator(); iter.hasNext();) {
                    heightCount++;
                    int index = iter.next();

                    if (!signalMap[index]) {
                        count++;
                        signalMap[index] = true;
                    }
                }
            }
        }

        Log.logFormatIfFalse(silent, "--> 'Effect' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n", 100.0f * heightCount / signalMap.length, 100.0f * count / signalMap.length);
    }

    /**
     * Fits the straight line through the first and last points, subtracts it, averages the
     * non-negative results and marks points strictly above that average. Example: data 2, 5, 3, 4
     * gives slope 2/3 and intercept 2, residuals 0, 2.333 and -0.333, and a last slot that stays
     * 0.0. The non-negative residuals average 1.1667, so only index 1 is marked.
     */
    private static final void applyAverageFilter(Spectrum2 spectrum, boolean[] signalMap, boolean silent) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(signalMap);
        Preconditions.checkArgument(signalMap.length > 0);

        // detrend the spectrum against the line through its first and last points
        double[] frequencyData = spectrum.getFrequencyData();
        int lastIndex = frequencyData.length - 1;
        // A one-point spectrum gives lastIndex 0 and equal x values, so slope throws.
        double slope = slope(0.0, frequencyData[0], lastIndex, frequencyData[lastIndex]);
        double intercept = intercept(0.0, frequencyData[0], lastIndex, frequencyData[lastIndex]);

        double[] detrendedBuffer = new double[frequencyData.length];
        double detrendedTotal = 0.0;
        double detrendedCount = 0.0;
        // Stops one short of the end, so the last slot keeps its default 0.0 and is excluded from
        // the average.
        for (int i = 0; i < frequencyData.length - 1; i++) {
            int index = i;
            detrendedBuffer[index] = frequencyData[index] - (slope * index + intercept);
            if (detrendedBuffer[index] >= 0.0) {
                detrendedTotal += detrendedBuffer[index];
                detrendedCount++;
            }
        }
        // If no residual is non-negative this is 0/0, which is NaN, and no comparison below
        // succeeds, so nothing is marked.
        double detrendedAverage = detrendedTotal / detrendedCount;

        int magnitudeCount = 0;
        // mark anything above the average of the non-negative detrended values as 'signal'
        int count = 0;
        for (int i = 0; i < signalMap.length; i++) {
            if (detrendedBuffer[i] > detrendedAverage) {
                magnitudeCount++;
                if (!signalMap[i]) {
                    count++;
                    signalMap[i] = true;
                }
            }
        }

        Log.logFormatIfFalse(silent, "--> 'Average' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n", 100.0f * magnitudeCount / signalMap.length, 100.0f * count / signalMap.length);
    }

    /**
     * Slides a window of about one fiftieth of the spectrum across the mask and sets each interior
     * point whose window is more than half set. Reads come from signalMap and writes go to a copy,
     * so newly set points do not feed later windows. Example: 5000 points give size 100 and radius
     * 50, and a point is set when more than 50 of its window's flags are on.
     */
    private static final void applyIsolationFilter(boolean[] signalMap, boolean silent) {
        Preconditions.checkNotNull(signalMap);
        Preconditions.checkArgument(signalMap.length > 0);

        final int window = 50; // the window is 1/50th of the spectrum
        final double thresh = 0.5; // if more than half the flags in the window are set, mark its center
        boolean[] backup = Arrays.copyOf(signalMap, signalMap.length);

        // we're going to step through the entire buffer with a sliding window,
        // counting the set flags in it.
        int size = (signalMap.length / window);
        int radius = size / 2;

        int count = 0;
        // Seeds the running count with the first 2·radius flags.
        for (int j = 0; j < radius * 2; j++) {
            count += (signalMap[j] ? 1 : 0);
        }

        // note that as we increment forward, we need only update the count by
        // two values: the one we are losing, and the one we are gaining.
        int realCount = 0;
        int newCount = 0;
        for (int i = radius; i < (signalMap.length - radius); i++) {
            // Each step drops the flag at i - radius and adds the one at i + radius, so the window
            // at i covers i - radius + 1 through i + radius.
            count -= (signalMap[i - radius] ? 1 : 0);
            count += (signalMap[i + radius] ? 1 : 0);

            // Divides by size even when 2·radius is one less than size, as it is for odd sizes.
            if (((double) count / size) > thresh) {
                backup[i] = true;
            }

            // These counts cover only the interior points the loop visits; the first and last
            // radius points are never counted or changed.
            realCount += signalMap[i] ? 1 : 0;
            newCount += (!signalMap[i] && backup[i]) ? 1 : 0;
        }
        // copy the result back
        for (int i = 0; i < backup.length; i++) {
            // Copies back element by element, so the caller's array keeps its identity.
            signalMap[i] = backup[i];
        }

        Log.logFormatIfFalse(silent, "--> 'Isolation' Filter: %.1f%% (%.1f%% new) of spectrum is signal\n", 100.0f * realCount / signalMap.length, 100.0f * newCount / signalMap.length);
    }

    /**
     * Returns the index range 250 Hz on each side of the middle index, clamped to the spectrum's
     * point range. Example: at 2 points per Hz, scalePts is 500, and for 32768 points the range is
     * 15884 to 16884.
     */
    private static final IntegerRange centralRange(Spectrum2 spectrum) {
        double hertzRange = 250.0;  // measured in Hz, not CS units
        double[] frequencyData = spectrum.getFrequencyData();
        IntegerRange entireRange = spectrum.getPointRange();
        int center = frequencyData.length / 2; // as a PTS index, this is the *true center* of the spectrum

        int scalePts = (int) spectrum.convertWidth(Unit.HZ, Unit.PTS, hertzRange);
        int lower = center - scalePts;
        int upper = center + scalePts;

        // clamp to our entire range
        lower = entireRange.clamp(lower);
        upper = entireRange.clamp(upper);
        IntegerRange result = new IntegerRange(lower, upper);

        return result;
    }

    /**
     * Throws for equal x values instead of dividing by zero.
     */
    private static final double slope(double aX, double aY, double bX, double bY) {
        if (aX == bX) {
            throw new IllegalArgumentException("can't get slope of vertical line");
        }
        return (bY - aY) / (bX - aX);
    }

    // average of the intercepts computed from both points
    private static final double intercept(double aX, double aY, double bX, double bY) {
        double slope = slope(aX, aY, bX, bY);
        // With points (0, 2) and (3, 4) and slope 2/3, both terms give 2, so the result is 2.
        return (bY - slope * bX + (aY - slope * aX)) / 2.0;
    }

    /**
     * Pairs a point index with its absolute detrended value, so sorting by magnitude keeps track
     * of where each value came from.
     */
    private static class IndexedMagnitude implements Comparable {

        private final int index;
        private final double magnitude;

        public IndexedMagnitude(int index, double magnitude) {
            this.index = index;
            this.magnitude = magnitude;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Orders ascending; a NaN difference is neither below nor above zero, so it compares
         * equal.
         */
        public int compareMagnitude(IndexedMagnitude that) {
            double delta = this.magnitude - that.magnitude;
            if (delta < 0.0) {
                return -1;
            } else if (delta > 0.0) {
                return +1;
            } else {
                return 0;
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareMagnitude((IndexedMagnitude) o);
        }
    }

    /**
     * A page of the buffer with its minimum value as weight; sorting ranks pages from the lowest
     * minimum upward.
     */
    private static class RangeWeight implements Comparable {

        private final IntegerRange range;
        private final double weight;

        public RangeWeight(int begin, int end, double weight) {
            this.range = new IntegerRange(begin, end);
            this.weight = weight;
        }

        public IntegerRange getRange() {
            return range;
        }

        public int compareWeight(RangeWeight that) {
            double delta = this.weight - that.weight;
            if (delta < 0.0) {
                return -1;
            } else if (delta > 0.0) {
                return +1;
            } else {
                return 0;
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareWeight((RangeWeight) o);
        }
    }
}
