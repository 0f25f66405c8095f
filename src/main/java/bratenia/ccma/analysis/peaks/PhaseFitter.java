package bratenia.ccma.analysis.peaks;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.StandardWidthCalculator;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.clustering.PeakClusters;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.Collections;
import java.util.List;

/**
 * Static helpers for locating the CSI reference signal; every position, amplitude and width result
 * is a three-element array of amplitude, position and width, in that order.
 */
public final class PhaseFitter
{
    /**
     * Ranges are built with the upper bound first here, as in the other two, so positiveRange
     * covers positions of 9.95 and above and negativeRange covers 0.06 and below.
     */
    private static final DoubleRange positiveRange = new DoubleRange(Double.POSITIVE_INFINITY, 9.95);
    private static final DoubleRange negativeRange = new DoubleRange(.06, Double.NEGATIVE_INFINITY);
    /**
     * Acceptable CSI width in Hz, scaled to points by the spectrum before use; for example at 2
     * points per Hz it becomes 0.4 to 16 points.
     */
    private static final DoubleRange tolerableRange = new DoubleRange(.2, 8);

    /**
     *  Returns true if the position of the reference lies in one of the accepted ranges and the
     *  reference is not flagged as invalid.
     *
     *  @param phase the phase to test.
     *  @return true if it can be fit, false otherwise.
     */

    public static final boolean isPhaseUsable (final RefCsi phase)
    {
        Preconditions.checkNotNull(phase);
        // Both tests use the position at the default pH, so a reference that is usable at another
        // pH is still rejected here.
        final boolean inPositive = positiveRange.contains(phase.getPosition(PhValue.DEFAULT));
        final boolean inNegative = negativeRange.contains(phase.getPosition(PhValue.DEFAULT));

        return 
            (inPositive || inNegative)
            &&
            !phase.isUndefined()
            ;
    }

    /**
     *  Locates the CSI signal in the spectrum.
     *
     *  If the reference of the spectrum is usable, the spectrum is scanned for candidates around
     *  the given hint, or around the current calibration when none is found. Otherwise the CSI
     *  is located by a least squares fit.
     *
     *  @param spectrum the spectrum to analyze.
     *  @param zeroHzHint a double value to be used as a start hint.
     *  @return amplitude, position and width of the CSI, or null if nothing suitable was found.
     */

    public static final double[] fitPhaseWithHint (final Spectrum2 spectrum, final double zeroHzHint)
    {
        double[] value = null;

        // The candidate scan needs the reference position to tell whether the first or last
        // candidate is wanted, so it only runs when that position falls in one of the two accepted
        // ranges.
        if (isPhaseUsable(spectrum.getCsiInfo().getRefCsi()))
        {
            value = findBestCandidate(spectrum, zeroHzHint);

            if (value != null)
            {
                // Each component is clamped on its own: amplitude to the float range, position to
                // the allowed ppm range converted to points, and width to the Hz width range
                // converted to points.
                value[0] = Ranges.FLOAT_RANGE.clamp(value[0]);
                value[1] = spectrum.convertRange(Unit.PPM, Unit.PTS, Ranges.ALIAS_P).clamp(value[1]);
                final double hzLow = spectrum.convertSpan(Unit.HZ, Unit.PTS, Ranges.HZ_WIDTH_RANGE.lowerValue().doubleValue());
                final double hzHigh = spectrum.convertSpan(Unit.HZ, Unit.PTS, Ranges.HZ_WIDTH_RANGE.upperValue().doubleValue());
                value[2] = new DoubleRange(hzLow, hzHigh).clamp(value[2]);
            }
            else
            {
                // If we didn't find a CSI peak with 0 Hz, try with the current calibration.
                final double altZeroHzHint = spectrum.convert(Unit.HZ, Unit.PTS, 0.0);

                // A calibration of exactly 0 is taken to mean no calibration, so no second scan is
                // tried and null is returned.
                if (altZeroHzHint != 0)
                {
                    // logIfFalse is called with false, so these messages are always logged.
                    Log.logIfFalse(false, "could not find the CSI, trying with the current calibration");
                    Log.logIfFalse(false, "altZeroHzHint " + altZeroHzHint);

                    value = findBestCandidate(spectrum, altZeroHzHint);
                
                    if (value != null)
                    {
                        Log.logIfFalse(false, "........ success !");
                        value[0] = Ranges.FLOAT_RANGE.clamp(value[0]);
                        value[1] = spectrum.convertRange(Unit.PPM, Unit.PTS, Ranges.ALIAS_P).clamp(value[1]);
                        final double hzLow = spectrum.convertSpan(Unit.HZ, Unit.PTS, Ranges.HZ_WIDTH_RANGE.lowerValue().doubleValue());
                        final double hzHigh = spectrum.convertSpan(Unit.HZ, Unit.PTS, Ranges.HZ_WIDTH_RANGE.upperValue().doubleValue());
                        value[2] = new DoubleRange(hzLow, hzHigh).clamp(value[2]);
                    }
                }
            }
        }
        else
        {
            //  Without a usable reference, locate the CSI by least squares fitting.
            Log.logIfFalse(false, "optimization with Least Squares");
            // A null guess makes the refinement start from the current CSI position with a width
            // of 1.5 Hz.
            final double[] initialGuess = null;

            // fitPhaseRefined throws if the CSI is locked and returns null if refinement fails on
            // the first pass.
            value = fitPhaseRefined(spectrum, initialGuess);
            if (value == null)
            {
                return null;
            }

            Log.logIfFalse(false, "least square fiiting ended up with aPts=" + value[0] + " cPts=" +
                value[1] + " wPts= " + value[2]);

            //  Each CSI signal should be at least 3.5 times larger than residuals noise
            final double minPhaseSignalValue = 3.5 * PeakMath.computeResidualArea(spectrum, 512);
            // Widths are compared in points, so the Hz range is scaled by points per Hz.
            final DoubleRange tentativeWRangePts = PhaseFitter.tolerableRange.scale(spectrum.getPtsPerHz());

            // A fit is rejected unless its amplitude exceeds both zero and 3.5 times the residual
            // area, and its width lies in the tolerable range.
            if ((value[0] <= minPhaseSignalValue) || (value[0] <= 0) || !tentativeWRangePts.contains(value[2]))
            {
                value = null;
            }
        }

        return value;
    }

    /**
     *  Fit the peak shape.
     *
     *  @param spectrum the target spectrum to fit
     *  @param initialGuess an optional separate fitting start position, unused if null.
     *  @return amplitude, position and width of the fitted peak, or null if the first
     *  refinement fails. This is not guaranteed to be correctly calibrated.
     */ 

    public static final double[] fitPhaseRefined (final Spectrum2 spectrum, final double[] initialGuess)
    {
        final double[] out = new double[3];

        // A locked CSI must not be refitted; callers are expected to check the lock first.
        if (spectrum.getCsiInfo().isLocked())
        {
            throw new IllegalStateException();
        }

        //  Use the initial guess, if any, otherwise the current CSI position
        
        final double centerPts = (initialGuess == null) ? spectrum.getCsiInfo().getPositionPts() : initialGuess[1];
        // The fitting zone spans 4 Hz each side of the centre; at 2 points per Hz that is 16
        // points in total.
        final double zoneSizePts = 4 * spectrum.getPtsPerHz();
        final double lowPts = centerPts - zoneSizePts;
        final double highPts = centerPts + zoneSizePts;

        final DoubleRange tentativeFittingRangePts = new DoubleRange(lowPts, highPts);
        Log.logIfFalse(false, "tentativeFittingRangePts " + tentativeFittingRangePts.toString());

        final DoubleRange tentativeFittingRangePPM =
            PeakMath.toRange(tentativeFittingRangePts, Unit.PTS, Unit.PPM, spectrum);

        Log.logObject("tentativeFittingRangePPM " + tentativeFittingRangePPM.toString());

        final double fullSpectrumPPMLo = spectrum.toPpm(0.0);
        final double fullSpectrumPPMHi = spectrum.toPpm(spectrum.getSize() - 1);
        final DoubleRange fullSpectrumRangePPM = new DoubleRange(fullSpectrumPPMLo, fullSpectrumPPMHi);
        
        Log.logIfFalse(false, "fullSpectrumRangePPM =" + fullSpectrumRangePPM.toString());

        // Determine the exact range over which to fit
        final DoubleRange fitRangePPM = fullSpectrumRangePPM.intersection(tentativeFittingRangePPM);

        Log.logIfFalse(false, "fitRangePpm =" + fitRangePPM.toString());

        // The refinement works on a copy so the spectrum's own data is never modified here.
        final double[] signal = spectrum.getData().clone();

        // For initializing the clusterList we place a single peak within the peak fitting range
        final List<Peak> clusterList = Lists.newArrayList();
        double aVal = 0.0d;

        for (final int n : PeakMath.toRange(fitRangePPM, Unit.PPM, Unit.PTS, spectrum).toIntRange())
        {
            aVal = Math.max(aVal, signal[n]);
        }

        // With a guess, its amplitude is used when it is larger than the highest point in the
        // range.
        aVal = (initialGuess == null) ? aVal : Math.max(aVal, initialGuess[0]);
   
        clusterList.add(
            (initialGuess == null)

            ? Peak.create(aVal, centerPts, 1.5 * spectrum.getPtsPerHz())
            : Peak.create(aVal, centerPts, initialGuess[2])
                );

        boolean continueLooping = true;

        List<Peak> lastGoodList = Lists.newArrayList();

        // At most 14 refinement passes; the loop stops early once refinement returns null.
        for (int loopCnt = 1; continueLooping && loopCnt < 15; loopCnt++)
        {
            Log.logIfFalse(false, "======================== loop = " + loopCnt + " ===================");

            // When refinement returns null, the previous result is kept and the loop stops.
            final List<Peak> refinedList =
                PeakClusters.refineClusters(
                    spectrum, signal, fitRangePPM, clusterList, null, null);

            continueLooping = refinedList == null ? false : true;

            // Update the clusterList with the result of the last refinement
            if (refinedList != null)
            {
                lastGoodList = refinedList;
                clusterList.clear();
                clusterList.addAll(refinedList);
            }
        }

        // No pass succeeded, so there is no fit to report.
        if (lastGoodList.isEmpty())
        {
            return null;
        }

        // Only the first peak of the refined list is reported.
        out[0] = lastGoodList.get(0).amplitude;
        out[1] = lastGoodList.get(0).position;
        out[2] = lastGoodList.get(0).width;

        return out;
    }

//  Private Methods
//  ---------------

    /**
     *  Scans the spectrum for candidates to be a reference phase signal.
     *
     *  @return the selected peak, or null if none was found.
     */

    private static final double[] findBestCandidate (final Spectrum2 spectrum, final double zeroHzHint)
    {
        final double reference = 4.78;                // PPM of the reference phase signal
        final double candidateRegion = 0.32;    // PPM band around reference to search for candidates
        final double targetRange = 0.20;    // The reference peak's aVal is within this fraction of target range
        final double nStd = 40.0;    // The reference peak's aVal is at least nStd * noiseStd

        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData());

        // The sign of the reference position decides the search side and which candidate wins.
        final double pH = spectrum.getCsiInfo().getRefCsi().getPosition(PhValue.DEFAULT);
        final boolean positive = positiveRange.contains(pH);

        assert positive || negativeRange.contains(pH);

        final double k1 = spectrum.getFrequency();
        final double g1 = spectrum.getSweepWidth();
        final double[] signal = spectrum.getData();
        final double[] y = new double[signal.length];

        System.arraycopy(signal, 0, y, 0, y.length);

        // y is never null here, so yLen always equals the data length.
        final int yLen = y == null ? 0 : y.length;
        final double zeroLocPts;

        // A NaN or infinite hint makes the zero location come from the reference ppm and the
        // middle of the spectrum.
        if (Double.isNaN(zeroHzHint) || Double.isInfinite(zeroHzHint))
        {
            zeroLocPts = StandardWidthCalculator.computeLinear(reference, yLen / 2, yLen, g1, k1);
            Log.logIfFalse(false, "zeroHzHint not passed, zeroLocPts= " + zeroLocPts + "\n");
        }
        else
        {
            zeroLocPts = zeroHzHint;
            Log.logIfFalse(false, "zeroHzHint passed, zeroLocPts= " + zeroLocPts + "\n");
        }

        DoubleRange tentativeReferencePhaseRegionPPM;

        if (positive)
        {
            // The search region is the accepted range widened by 0.32 ppm toward the other side.
            tentativeReferencePhaseRegionPPM = positiveRange.shift(-candidateRegion, 0);
        }
        else
        {
            tentativeReferencePhaseRegionPPM = negativeRange.shift(0, candidateRegion);
        }

        // Points per ppm is data length divided by sweep width in Hz, times the spectrometer
        // frequency in MHz.
        final double ptsPerPPM = (y.length / g1) * k1;

        // Points run opposite to ppm, so the upper ppm bound gives the lower index; the lower
        // index is kept at 2 or more.
        final int minSearchZoneIdx =
            (int) Math.max(2, zeroLocPts - (tentativeReferencePhaseRegionPPM.upperValue().doubleValue() * ptsPerPPM));

        final int maxSearchZoneIdx =
            (int) Math.min(y.length - 1, zeroLocPts - (tentativeReferencePhaseRegionPPM.lowerValue().doubleValue() * ptsPerPPM));

        final IntegerRange scanRangePts =
            Range.intersectionOf(new IntegerRange(minSearchZoneIdx, maxSearchZoneIdx),
            new IntegerRange(0, y.length - 1)).toIntRange();

        Log.logIfFalse(false, "scanRangePts is= " + scanRangePts);

        double summation = 0;
        double ySmallest = y[scanRangePts.getLower()];
        double yLargest = ySmallest;

        Log.logIfFalse(false, "scan range is " + scanRangePts.describe());

        // The upper end of the scan range is excluded from the sum but included in the length used
        // for the average.
        for (int idx = scanRangePts.getLower(); idx < scanRangePts.getUpper(); idx++)
        {
            summation += y[idx];
            ySmallest = Math.min(ySmallest, y[idx]);
            yLargest = Math.max(yLargest, y[idx]);
        }

        final double average = summation / scanRangePts.getLength();

        // If the minimum lies further from the mean than the maximum, the data is negated so that
        // the peaks point upward.
        if (Math.abs(ySmallest - average) > (yLargest - average))
        {
            // The signal is inverted
            Log.logIfFalse(false, "upside down");

            for (int i = 0; i < y.length; i++)
            {
                y[i] *= -1;
            }
        }
        else
        {
            Log.logIfFalse(false, "upright");
        }

        final double yLargestInRegion =
            ArrayMath.rangeBetween(y, scanRangePts.getLower(), scanRangePts.getUpper()).upperValue();

        // Locate peaks that are high enough to be potential reference signals. The noise is gauged
        // at the end away from the reference: estimateNoiseStd reads the last 20% of the points,
        // where an upfield reference lies, and its own line would count as noise there.
        Spectrum2 noiseSource = spectrum;
        if (!positive)
        {
            noiseSource = new Spectrum2(spectrum);
            noiseSource.setFrequencyData(Doubles.toArray(Lists.reverse(Doubles.asList(signal))));
        }
        final double snr = PeakMath.estimateNoiseStd(noiseSource);
        // A candidate must exceed both 40 noise deviations and 20 percent of the largest value in
        // the region.
        final List<double[]> peaks =
            PeakMath.findProminentPeaksInRange(
                y, g1, k1, zeroLocPts, tentativeReferencePhaseRegionPPM, 20, Math.max(nStd * snr, targetRange * yLargestInRegion), true, true);

        // Sort the peaks according to their position
        Collections.sort(peaks, (left, right) -> (int) left[1] - (int) right[1]);
        double[] selectedCP = null;

        if (!peaks.isEmpty())
        {
            // A positive reference takes the lowest-indexed candidate; a negative one takes the
            // highest.
            if (positive)
            {
                selectedCP = peaks.get(0);
            }
            else
            {
                selectedCP = peaks.get(peaks.size() - 1);
            }
        }

        return selectedCP;
    }

    /**
     *  Gauge noise level in spectrum signal.
     */

    private static double estimateNoiseLevel (final Spectrum2 spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData());

        final double excludeHz = 100;
        double out = 1.0;

        final double[] X = spectrum.getData().clone();
        // About 100 Hz each side of the centre is zeroed so that the signal near 0 Hz does not set
        // the level.
        final int excludeRadPts = (int) (spectrum.getPtsPerHz() * excludeHz);
        final int centerIdx = X.length / 2;
        final IntegerRange validRangePts = spectrum.getIndexRange();
        final int startIdx = validRangePts.clamp(centerIdx - excludeRadPts);
        final int endIdx = validRangePts.clamp(centerIdx + excludeRadPts);

        // Clear the signal around 0 Hz
        for (int i = startIdx; i < endIdx; i++)
        {
            X[i] = 0;
        }

        final DoubleRange range = ArrayMath.range(X);

        // The largest positive value wins; otherwise the magnitude of the most negative is used;
        // an all-zero copy gives 1.0.
        if (range.upperValue() > 0)
        {
            out = range.upperValue();
        }
        else

        if (range.lowerValue() < 0)
        {
            out = Math.abs(range.lowerValue());
        }

        return out;
    }

    /**
     *  Estimate the position of the CSI in the spectrum.
     *
     *  @param spectrum the target spectrum.
     *  @param scaleByConcentration whether the initial amplitude is derived from the estimated CSI
     *  concentration instead of the noise level.
     *  @return amplitude, position and width of the estimate.
     */

    public static final double[] initialEstimate (final Spectrum2 spectrum, final boolean scaleByConcentration)
    {
        double[] out;

        final double reference = 4.78;      // PPM of the reference CSI signal

        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData());

        final RefCsi refCsi = spectrum.getCsiInfo().getRefCsi();
        final PhValue pH = PhValue.DEFAULT;
        final double k1 = spectrum.getFrequency();
        final Concentration newEstimatedCsiConc = spectrum.getCsiInfo().getEstimatedConcentration();
        final double newPhasePpm = reference - refCsi.getPosition(pH);
        // The position counts from the middle of the spectrum, offset by the reference ppm minus
        // the CSI position.
        final double newPhasePts = spectrum.getSize() / 2.0 + (newPhasePpm * spectrum.getPtsPerPpm());
        final double newWidthHz = 1.0 * spectrum.getPtsPerHz()
            * refCsi.widthAt(pH, k1);
        final double newWidthPts = newWidthHz;
        double initialAVal = 0;
        final double noiseLevel = estimateNoiseLevel(spectrum);

        if (scaleByConcentration)
        {
            assert noiseLevel > 0;
            // The power of 100 is half the decimal order of the noise, rounded down; a noise of
            // 1e5 gives exp 2 and a factor of 1e4.
            final int exp = (int) Math.floor(Math.log10(noiseLevel) / 2.0);

            initialAVal = Math.pow(100, exp) * refCsi.getIntensity(pH, k1, newEstimatedCsiConc);
        }
        else
        {
            // Without concentration scaling the start amplitude is a tenth of the noise level.
            initialAVal = noiseLevel * 0.10;
        }

        out = new double[] { initialAVal, newPhasePts, newWidthPts };
        return out;
    }
}
