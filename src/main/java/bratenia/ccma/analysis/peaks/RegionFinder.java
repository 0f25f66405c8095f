package bratenia.ccma.analysis.peaks;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class RegionFinder {

    static final IntegerRange centerRegion(Spectrum2 spectrum) {
        Preconditions.checkNotNull(spectrum);

        // create a 500 hz centered region
        final double hertz = 500.0;
        // 500 Hz is converted to a point width, and the region is centered on the middle point;
        // the result is clipped to the spectrum's point range.
        final int hertzPts = (int) spectrum.convertWidth(Unit.HZ, Unit.PTS, hertz);
        final int spectrumCenter = spectrum.getPointCount() / 2;
        return new IntegerRange(spectrumCenter - hertzPts / 2, spectrumCenter + hertzPts/2 - 1)
            .intersect(spectrum.getPointRange());
    }

    /**
     * Searches the parts of the spectrum to the left and right of a 500 Hz region centered on the spectrum for
     * signal runs, filters them, and chooses one region on each side.
     *
     * @param spectrum      spectrum to search
     * @param isPeak        per-point flag marking signal
     * @return              Two IntegerRange objects containing the starting and ending regions, or two nulls
     */
    static final IntegerRange[] findPhaseRegions(Spectrum2 spectrum, boolean[] isPeak) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getIntensities());
        Preconditions.checkNotNull(isPeak);

        boolean shouldContinue = true;
        final IntegerRange dssRegion = centerRegion(spectrum);
        final IntegerRange fullRegion = spectrum.getPointRange();
        // The left and right search areas each share one boundary point with the center region.
        final IntegerRange primaryLeftRegion = new IntegerRange(fullRegion.getLower(), dssRegion.getLower());
        final IntegerRange primaryRightRegion = new IntegerRange(dssRegion.getUpper(), fullRegion.getUpper());

        // early exit if there's essentially no spectrum region to search, or it ends up degenerate
        if (!fullRegion.encloses(dssRegion) || primaryRightRegion.isPoint() || primaryLeftRegion.isPoint()) {
            Log.logObject("WARNING: spectrum is too narrow to find local regions");
            shouldContinue = false;
        }

        // find simple, non-overlapping regions of spectrum data to start with
        List<IntegerRange> leftBounds = null, rightBounds = null;
        if (shouldContinue) {
            leftBounds = findSignalRuns(isPeak, primaryLeftRegion);
            rightBounds = findSignalRuns(isPeak, primaryRightRegion);
        }

        // if there are regions of interest, apply several filters to try and get the correct ones
        if (shouldContinue) {
            final int marginSize = computeMargin(spectrum);
            final double singleWidth = estimatePeakWidth(spectrum, primaryLeftRegion, primaryRightRegion);
            // A minimum of 0 turns off the sweep test in the first two filter passes; only the
            // third pass uses the noise threshold.
            final double minimumWidth = 0;

            // first round: filter by peak width
            final List<IntegerRange> f1Bounds = filterRegions(leftBounds, spectrum, singleWidth, minimumWidth);
            final List<IntegerRange> f1Others = filterRegions(rightBounds, spectrum, singleWidth, minimumWidth);

            // extend the predicted regions into nearby noisy areas, and then apply same filters again
            leftBounds = expandRegions(f1Bounds, spectrum, isPeak, marginSize, (int)singleWidth);
            rightBounds = expandRegions(f1Others, spectrum, isPeak, marginSize, (int)singleWidth);

            // second round on the expanded regions
            leftBounds = filterRegions(leftBounds, spectrum, singleWidth, minimumWidth);
            rightBounds = filterRegions(rightBounds, spectrum, singleWidth, minimumWidth);

            // compute the spectrum's noise threshold based on all the potential regions, then filter again
            final double noiseThresh = computeNoiseThreshold(spectrum, Iterables.concat(leftBounds,rightBounds));
            leftBounds = filterRegions(leftBounds, spectrum, singleWidth, noiseThresh);
            rightBounds = filterRegions(rightBounds, spectrum, singleWidth, noiseThresh);
        }

        IntegerRange[] rbounds = { null, null }; // local variable to be returned later
        if (shouldContinue)
            rbounds = chooseBoundaries(spectrum, leftBounds, rightBounds);

        return rbounds;
    }

    private static final List<IntegerRange> findSignalRuns(boolean[] isPeak, IntegerRange range) {
        Preconditions.checkNotNull(isPeak);

        final List<IntegerRange> ranges = Lists.newLinkedList();

        int lower = -1;
        int l = range.getLower();
        int u = range.getUpper();

        // trim range such that it begins and ends with a 'false' (not peak region)
        while (l < u && isPeak[l]) l++;
        while (u > l && isPeak[u]) u--;

        // A run still open when the loop reaches u is dropped.
        for (int i = l; i < u; i++) {
            final boolean isOn = isPeak[i];

            if (lower == -1 && isOn)
                lower = i;
            else if (lower > -1 && !isOn) {
                ranges.add(new IntegerRange(lower, i - 1));
                lower = -1;
            }
        }

        return ranges;
    }

    /**
     * Filters the list so that only regions that are wide enough, inside the spectrum, clear of peak intervals,
     * above the noise tolerance and not inverted remain.
     *
     * @param ranges            list of ranges
     * @param original          original spectrum from which isPeak function was derived
     * @param minWidth          any region containing fewer than 'minWidth' data points should be discarded
     * @param minNoiseTolerance any region whose vertical sweep is less than this threshold should be discarded
     */
    private static final List<IntegerRange> filterRegions(List<IntegerRange> ranges, Spectrum2 original,
                                                          double minWidth, double minNoiseTolerance) {
        final double[] array = original.getIntensities();
        final IntegerRange valid = original.getPointRange();
        final Collection<IntegerRange> peaks = PeakMath.getPeakIntervals(original);

        // The caller's list is sorted in place.
        Collections.sort(ranges);

        final List<IntegerRange> prunedRanges = Lists.newLinkedList(Iterables.filter(ranges, (IntegerRange testRange) -> {
            // Fewer than 4 points is rejected first, because the inverted-peak test reads two
            // points at each end.
            if (testRange == null || testRange.size() < 4 || testRange.isInfinite())
                return false;

            if (!valid.encloses(testRange)) {
                Log.logIfFalse(true, "--> Discarded " + testRange + " (outside spectrum)");
                return false;
            }

            for (IntegerRange peak : peaks)
                if (peak.overlaps(testRange)) {
                    Log.logIfFalse(true, "--> Discarded " + testRange + " (overlaps water)");
                    return false;
                }

            if (testRange.size() < minWidth)
                return false;

            final DoubleRange subRange = ArrayMath.range(array, testRange.getLower(), testRange.getUpper());
            if (subRange.length() < minNoiseTolerance) {
                Log.logIfFalse(true, "--> Discarded " + testRange + " (vert. sweep less than " + minNoiseTolerance + " pts)");
                return false;
            }

            // discard ranges whose ends lie above most of their interior points (an inverted peak)
            final int l = testRange.getLower(); //left
            final int h = testRange.getUpper(); //right
            // This is the mean of the two outermost points at each end; the region counts as
            // inverted when more than 90% of its interior lies below it.
            double left = (array[l] + array[l+1] + array[h] + array[h - 1]) / 4.0;

            int count = 0;
            for (int i = l + 2; i <= h - 2; i++)
                if (array[i] < left)
                    count++;
            // The count covers size minus 4 interior points but is divided by width, so the ratio
            // cannot quite reach 1.
            final double proportionPts = count / (double)testRange.sizeInt();

            if (proportionPts > 0.9) {
                Log.logIfFalse(true, "--> Discarded "+testRange+" (inverted peak)");
                return false;
            }

            return true;
        }));

        return prunedRanges;
    }

    /**
     * Extends each region outward on both sides until at least marginSize (or the region's size) points outside
     * peaks have been passed; a run of more than singleWidth peak points resets that count. The bounds are then
     * moved by 10% of the region's size.
     *
     * @param ranges            each of the ranges to expand
     * @param original          orignal spectrum
     * @param isPeak            used for determining whether to continue traveling in a certain direction
     * @param marginSize        (min) number of valid data points to traverse past the edge of each region
     * @param singleWidth       length of a peak run that resets the traversal count
     */
    private static final List<IntegerRange> expandRegions(List<IntegerRange> ranges, Spectrum2 original,
                                                          boolean[] isPeak, int marginSize, int singleWidth) {
        final IntegerRange allowedRange = original.getPointRange();

        final List<IntegerRange> expanded = Lists.newLinkedList(Iterables.transform(ranges, (IntegerRange range) -> {
            // Each side walks at least marginSize points, or the region's own size if that is
            // larger.
            final int minStep = Math.max(marginSize, range.sizeInt());
            final int maxErrors = singleWidth;

            // expanding left
            int min = range.getLower(), errors = 0, m = 0;
            while (m < minStep) {
                int index = min;

                // Points outside the spectrum count as non-peak, so the walk can pass the array
                // ends and the result can extend beyond the spectrum.
                if (allowedRange.contains(index) && isPeak[index]) {
                    // Once more than maxErrors peak points come in a row, the clear-point count
                    // starts over; the loop ends only after minStep clear points in a row.
                    if (++errors > maxErrors)
                        m = 0;
                }
                else {
                    m++;
                    errors = 0;
                }

                min--;
            }

            // expanding right
            int max = range.getUpper(); errors = 0; m = 0;
            while (m < minStep) {
                int index = max;

                if (allowedRange.contains(index) && isPeak[index]) {
                    if (++errors > maxErrors)
                        m = 0;
                }
                else {
                    m++;
                    errors = 0;
                }

                max++;
            }

            // min and max have each moved one point past the last point examined.
            final IntegerRange intRange = new IntegerRange(min, max);
            final int shift = (int)(intRange.size() * 0.1);

            // The range is then widened by a further 10% of its size on each side; for a size of
            // 50 that is 5 points.
            return intRange.shift(-shift, shift);
        }));

        return expanded;
    }



    /**
     * Margin size as a fixed fraction of the spectrum's point count.
     */
    private static final int computeMargin(Spectrum2 spectrum) {
        final double margin = 0.00833;

        // For example, 65536 points give a margin of 545 points.
        return (int) (spectrum.getPointRange().size() * margin);
    }

    /**
     * Estimates a peak width as twice the median width of the prominent peaks found in the left and right regions,
     * falling back to 1 Hz when no peak is found.
     */
    private static final double estimatePeakWidth(Spectrum2 original, IntegerRange left, IntegerRange right) {
        final double defaultPeakWidthInHz = 1.0;
        final double delta = 0.01;                          // relative prominence detection limit for finding peaks
        final double hertzMinWidth = original.convertWidth(Unit.HZ, Unit.PTS, defaultPeakWidthInHz);

        Preconditions.checkNotNull(original);
        Preconditions.checkNotNull(original.getIntensities());
        double[] array = original.getIntensities();

        double peakHeight = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < array.length; i++) {
            // This is the largest intensity inside either side region.
            peakHeight = (array[i] > peakHeight && (left.contains(i) || right.contains(i))) ? array[i] : peakHeight;
        }

        assert !Double.isInfinite(peakHeight);

        // Peaks are counted only if their prominence is at least 1% of that largest intensity.
        double prominence  = peakHeight * delta;
        DoubleRange region1 = new DoubleRange(original.convertPosition(Unit.PTS, Unit.PPM, left.getLower()),original.convertPosition(Unit.PTS, Unit.PPM, left.getUpper()));
        DoubleRange region2 = new DoubleRange(original.convertPosition(Unit.PTS, Unit.PPM, right.getLower()),original.convertPosition(Unit.PTS, Unit.PPM, right.getUpper()));
        int order = 20;
        final List<double[]> peaks = PeakMath.findProminentPeaks(original, region1, order, prominence, true, true);
        peaks.addAll(PeakMath.findProminentPeaks(original, region2, order, prominence, true, true));
        // Element 2 of each peak array is read as the width.
        List<Double> eligibleWidths = Lists.newLinkedList(Lists.transform(peaks, (double[] v) -> v[2]));

        double minimumAcceptableWidth = hertzMinWidth;
        if (eligibleWidths.isEmpty()) {
            Log.logObject("--> couldn't find a peak. using hard-coded peak width.");
            minimumAcceptableWidth = hertzMinWidth;
        } else {
            // use the median of all the eligible widths
            Collections.sort(eligibleWidths);
            // For an even count this takes the upper of the two middle values; for example, with 4
            // widths it takes index 2.
            int peakCount = (int) Math.floor(eligibleWidths.size()/2.0);  //find the middle of the sorted array
            minimumAcceptableWidth = eligibleWidths.get(peakCount);
        }

        return 2*minimumAcceptableWidth;
    }

    /**
     *
     * @param spectrum      original spectrum
     * @param regions       ranges whose vertical sweeps set the intensity-based limit
     * @return              a noise threshold for determining if a region should be kept or not
     */
    private static final double computeNoiseThreshold(Spectrum2 spectrum, Iterable<IntegerRange> regions) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(regions);
        final double percentNoise = 0.01;
        final double standardDeviations = 20;

        final double[] original = spectrum.getIntensities();
        final List<Double> ranges = Lists.newLinkedList(Iterables.transform(regions, (IntegerRange in) -> {
           return ArrayMath.range(original, in.getLower(), in.getUpper()).length();
        }));

        double noiseThreshold = 0.0;
        if (!ranges.isEmpty()) {
            // The threshold is the larger of 20 noise standard deviations and 1% of the largest
            // vertical sweep of any region.
            final double singleNoiseLevel = PeakMath.estimateNoiseStd(spectrum) * standardDeviations;
            final double intensityNoiseLimit = percentNoise * Doubles.max(Doubles.toArray(ranges));
            noiseThreshold = Math.max(singleNoiseLevel, intensityNoiseLimit);
        }

        return noiseThreshold;
    }

    /**
     * Looks at all of the available discovered regions and returns two (one left and one right) that are most
     * likely to correspond to DSS's peaks.
     *
     * @param spectrum      original spectrum, used mostly for data access
     */
    private static final IntegerRange[] chooseBoundaries(Spectrum2 spectrum,
                                                         List<IntegerRange> left,
                                                         List<IntegerRange> right) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkArgument(spectrum.getPointCount() >= 2);
        Preconditions.checkNotNull(left);
        Preconditions.checkNotNull(right);
        final double outlier = 5;

        // sort the left and right arrays
        List<IntegerRange> sLeft = Lists.newLinkedList(left);
        Collections.sort(sLeft);
        List<IntegerRange> sRight = Lists.newLinkedList(right);
        Collections.sort(sRight);

        Log.logIfFalse(true, "--> Choosing from among these gaps:");
        for (IntegerRange r : Iterables.concat(sLeft, sRight))
            Log.logIfFalse(true, "-->      " + r);

        // no region on one of the sides: return nulls
        IntegerRange[] regions = null;
        if ( sLeft.isEmpty() || sRight.isEmpty()){
            regions= new IntegerRange[] { null, null };
        }

        if (regions == null) {
            assert !sLeft.isEmpty() && !sRight.isEmpty();

            // compute the maximum intensity of each region
            final Function<IntegerRange, Double> intensity = (IntegerRange input) -> {
                final DoubleRange range = ArrayMath.range(spectrum.getIntensities(), input.getLower(), input.getUpper());
                return range.upperValue();
            };
            List<Double> sweepLeft = Lists.newLinkedList(Iterables.transform(sLeft, intensity));
            List<Double> sweepRight = Lists.newLinkedList(Iterables.transform(sRight, intensity));

            // compare each region to the prior one and move on while another region exceeds it by the outlier
            // factor (5x)
            int l = 0;
            // Starting from the leftmost region, this moves to any later region whose maximum is
            // more than 5 times the current one, and repeats until none is; the last region is
            // never chosen here.
            for (int m = 1; m != 0;) {
                m = 0;
                for (int i = l + 1; i < sweepLeft.size() - 1; i++) {
                    double x1 = sweepLeft.get(l);
                    double x2 = sweepLeft.get(i);

                    if (x2 > x1 * outlier) {
                        m = 1;
                        l = i;
                        break;
                    }
                }
            }

            int r = sweepRight.size() - 1;
            // The right side does the same from the rightmost region, moving leftward, and it can
            // reach index 0.
            for (int m = 1; m != 0;) {
                m = 0;
                for (int i = r - 1; i >= 0; i--) {
                    double x1 = sweepRight.get(r);
                    double x2 = sweepRight.get(i);

                    if (x2 > x1 * outlier) {
                        m = 1;
                        r = i;
                        break;
                    }
                }
            }

            regions = new IntegerRange[] { sLeft.get(l), sRight.get(r) };
            assert regions[0] != null && regions[1] != null;
        }

        return regions;
    }
}
