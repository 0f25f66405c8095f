package bratenia.ccma.analysis.peaks;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.SortedSet;

/**
 *  This class implements the algorithms to compute automatic concentration limits for a profiling
 *  spectrum.
 *
 *  <p>
 *  Only peak-based compounds get a limit.
 */

public final class PhaseLimitCalculator
{
    /**
     * The excluded ranges are shared static state reset on every call, so calls are serialised on
     * the class.
     */
    private static Collection<DoubleRange> excludedRanges;

    /**
     *  The only public method
     *
     *  @param profilingSpectrum the spectrum used to obtain the signal levels
     *  @param sourceCompound a (peak-based) compound to be fit to the spectrum
     *  @return the concentration limit, or an undefined concentration if there is none
     */

    public static final synchronized Concentration calculatePhaseLimit (final Spectrum2 profilingSpectrum, final Compound sourceCompound)
    {
        // Must not run on the FX thread.
        FxThread.assertThread(false);

        Preconditions.checkNotNull(sourceCompound);
        Preconditions.checkNotNull(profilingSpectrum);

        excludedRanges = PeakMath.getPeakRanges(profilingSpectrum);
        Concentration out = Concentration.UNDEFINED;

        if (sourceCompound.getFitStyle() != FitStyle.PEAK_BASED)
        {
            return out;
        }

        final Compound compound = new Compound(sourceCompound);
        compound.setConcentration(compound.getConcentration());

        final PeakListBuilder builder = new PeakListBuilder(compound, profilingSpectrum, null, false);
        final double maxMSignalLevel = maxSignalLevel(profilingSpectrum, compound, builder);
        double tentativeConcMmol = Double.POSITIVE_INFINITY;

        for (int i = 0, n = compound.getSiteCount(); i < n; i++)
        {
            final double siteLimit = computeSiteLimit(profilingSpectrum, compound, builder, i, maxMSignalLevel);

            // One site that cannot be computed makes the whole compound undefined.
            if (siteLimit == -1)
            {
                tentativeConcMmol = -1;
                break;
            }

            // The compound limit is the smallest finite, non-negative site limit.
            if ((siteLimit != Double.POSITIVE_INFINITY) && (siteLimit >= 0) && (siteLimit < tentativeConcMmol))
            {
                tentativeConcMmol = siteLimit;
            }
        }

        if ((tentativeConcMmol != -1) && !Double.isInfinite(tentativeConcMmol) && (tentativeConcMmol >= 0))
        {
            out = Concentration.ofMmol(tentativeConcMmol);
        }

        return out;
    }

    /**
     *  Computes the limit of one site: the largest scale of the site's peaks that the spectrum
     *  can hold at any shift within the site's range, times the compound's concentration.
     *
     *  @param spectrum the profiling spectrum
     *  @param compound the compound
     *  @param builder as a parameter to avoid recalculating it twice
     *  @param site the site to perform the calculation upon
     *  @param maxSignalLevel one percent of the largest model intensity of the compound
     *  @return the limit, -1 if it cannot be computed, or positive infinity if the site sets no limit.
     */

    private static double computeSiteLimit (
        final Spectrum2 spectrum, final Compound compound, final PeakListBuilder builder, final int site, final double maxSignalLevel)
    {
        if ((spectrum == null) || (compound == null) || (builder == null) || (site >= compound.getSiteCount()))
        {
            throw new IllegalArgumentException();
        }

        // Keep only the peaks of the site whose model intensity is above the given level
        final SortedSet<Double> factoredSortedPeaksPPM = Sets.newTreeSet();
        final int peaksInSite = ((PeakClusterSet) compound).getPeakCount(site);

        for (int i = 0; i < peaksInSite; i++)
        {
            final double factoredPeakPPM = compound.getPeakPositionPpm(site, i);
            final double adjPPM = spectrum.convert(Unit.PPM, Unit.PTS, factoredPeakPPM);

            // Peaks at or below one percent of the compound's strongest model intensity are
            // ignored.
            if (builder.valueAt(adjPPM) > maxSignalLevel)
            {
                factoredSortedPeaksPPM.add(adjPPM);
            }
        }

        final int relPeakCnt = factoredSortedPeaksPPM.size();
        final int[] sortedIntPeaksXX = new int[relPeakCnt]; // The peak x positions in data points
        final double[] sortedPeakIntensities = new double[relPeakCnt]; // The peak intensities as profiled
        int goodPeakCnt = 0;

        for (final double curPeakPPM : factoredSortedPeaksPPM)
        {
            sortedIntPeaksXX[goodPeakCnt] = (int) Math.round(curPeakPPM);
            // The counter is incremented in the index, so goodPeakCnt - 1 refers to the slot just
            // filled.
            sortedPeakIntensities[goodPeakCnt++] = builder.valueAt(sortedIntPeaksXX[goodPeakCnt - 1]);
        }

        final DoubleRange siteWidthRangePPM = SpectrumUtils.boundedRange(compound, site);

        // Sites overlapping an excluded region set no limit
        boolean foundExcludedArea = false;

        for (final DoubleRange r : excludedRanges)
        {
            // A site touching an excluded region sets no limit.
            if (r.overlaps((Range) siteWidthRangePPM))
            {
                foundExcludedArea = true;
                break;
            }
        }

        if (foundExcludedArea)
        {
            return Double.POSITIVE_INFINITY;
        }

        // Now we shift the search range to PTS, where the rest of the algorithm works
        DoubleRange searchRangePTS =
            new DoubleRange(
                spectrum.convert(Unit.PPM, Unit.PTS, siteWidthRangePPM.upperValue().doubleValue()),
                spectrum.convert(Unit.PPM, Unit.PTS, siteWidthRangePPM.lowerValue().doubleValue()));

        // A search range wider than the spectrum cannot be scanned, so the site is marked
        // uncomputable.
        if (searchRangePTS.length() > spectrum.getSize())
        {
            searchRangePTS = DoubleRange.INFINITE;
        }

        double siteLimit = -1;

        if (searchRangePTS.isInfinite())
        {
            siteLimit = -1;
        }
        else

        if (sortedIntPeaksXX.length == 0)
        {
            siteLimit = Double.POSITIVE_INFINITY;
        }
        else
        {
            final double[] signal = spectrum.getData();
            final IntegerRange spectrumRangePTS = new IntegerRange(0, signal.length - 1);
            final double siteCenterPPM = spectrum.convert(Unit.PPM, Unit.PTS, compound.getSiteCenterPpm(site));
            final int siteCenterPTS = (int) Math.round(searchRangePTS.lowerValue().doubleValue() - siteCenterPPM);
            final int rightShiftDelta = (int) Math.round(searchRangePTS.upperValue().doubleValue() - siteCenterPPM);

            // Lowest signal value within the search range, at most 0
            double sigMin = 0;
            int i = spectrumRangePTS.clamp(searchRangePTS.lowerValue().intValue());
            int endIdx = spectrumRangePTS.clamp(searchRangePTS.upperValue().intValue()); // endIdx is exclusive
            int jRSq = 0;
            double phasedBasLvlAtChkIdx = 0.0;
            double heightAboveSigMin = 0.0;

            while (i < endIdx)
            {
                if (signal[i] < sigMin)
                {
                    sigMin = signal[i];
                }

                i++;
            }

            // For each shift of the site, the smallest ratio of signal to model intensity over its
            // peaks bounds the scale; the largest of these bounds is kept.
            for (int leftShiftDeltaX = siteCenterPTS; leftShiftDeltaX <= rightShiftDelta; leftShiftDeltaX++)
            {
                double lowestRMSVal = Double.POSITIVE_INFINITY;
                double lowestRMSAchievable;

                for (int j = 0; j < sortedIntPeaksXX.length; j++)
                {
                    jRSq = sortedIntPeaksXX[j] + leftShiftDeltaX; // Shifted peak location

                    if ((spectrumRangePTS.contains(jRSq)) && (sortedPeakIntensities[j] > 0))
                    {
                        phasedBasLvlAtChkIdx = signal[jRSq];
                        heightAboveSigMin = phasedBasLvlAtChkIdx - sigMin;

                        // The scale allowed by one peak is its height above sigMin over its model
                        // intensity; for example 6 over 2 gives 3.
                        lowestRMSAchievable = Math.max(heightAboveSigMin, 0) / sortedPeakIntensities[j];

                        if (lowestRMSAchievable < lowestRMSVal)
                        {
                            lowestRMSVal = lowestRMSAchievable;
                        }
                    }
                }

                // The best shift keeps the largest of the per-shift minima.
                if ((!Double.isInfinite(lowestRMSVal)) && (lowestRMSVal > siteLimit))
                {
                    siteLimit = lowestRMSVal;
                }
            }
        }

        if (siteLimit == -1)
        {
            return -1;
        }
        else

        if (siteLimit == Double.POSITIVE_INFINITY)
        {
            return Double.POSITIVE_INFINITY;
        }
        else
        {
            final Concentration editorCsc = compound.getConcentration();

            // A zero concentration would make the limit zero regardless of the scale, so it counts
            // as uncomputable.
            if (editorCsc.isZero())
            {
                return -1;
            }
            else
            {
                return (editorCsc.getValue() * siteLimit);
            }
        }
    }

    /**
     *  Returns one percent of the largest model intensity over all peaks of the compound.
     *
     *  @param spectrum the spectrum, to convert the peak positions
     *  @param compound the compound whose peaks are examined
     *  @param builder as a means to obtain the model intensities
     *  @return one percent of the largest intensity, or 0 if the compound has no peaks.
     */ 

    private static double maxSignalLevel (final Spectrum2 spectrum, final Compound compound, final PeakListBuilder builder)
    {
        double bestEstimateMmol = Double.NEGATIVE_INFINITY;
        final double percentageOfMaxLevel = 0.01;

        for (int site = 0; site < compound.getSiteCount(); site++)
        {
            for (int peakNo = 0; peakNo < ((PeakClusterSet) compound).getPeakCount(site); peakNo++)
            {
                final double peakXFactored = compound.getPeakPositionPpm(site, peakNo);
                final double molarLevel = builder.valueAt(spectrum.convert(Unit.PPM, Unit.PTS, peakXFactored));

                if (molarLevel > bestEstimateMmol)
                {
                    bestEstimateMmol = molarLevel;
                }
            }
        }

        // With no peaks the level is 0, so every peak with positive intensity passes the filter.
        return Double.isInfinite(bestEstimateMmol) ? 0 : (bestEstimateMmol * percentageOfMaxLevel);
    }
}
