package bratenia.ccma.analysis.peaks;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 *  This class figures out which of the sites belonging to a peak-based compound match the
 *  spectrum, and scores how well the peaks of a compound match it.
 *
 *  <p>
 *  A site is selected when its model peaks agree closely with the spectrum at the peak
 *  positions and half widths.
 */

public final class PeakSelector
{
//  Methods
//  -------

    /**
     *  Returns the sites whose peaks match the spectrum closely.
     *
     *  @param compound the compound to test.
     *  @param spectrum the spectrum to compare it to.
     *  @return the indexes of the significant sites, empty if there are none.
     */

    public static Set<Integer> selectPeakSites (final Compound compound, final Spectrum2 spectrum)
    {
        Set<Integer> out;
        final Set<Integer> empty = Collections.emptySet();

        // Missing input or a compound not fit by peaks yields an empty set instead of an
        // exception.
        if ((spectrum == null) || (spectrum.getData() == null) || (compound == null) || (compound.getFitStyle() != FitStyle.PEAK_BASED))
        {
            out = empty;
        }
        else
        {
            final PeakListBuilder builder = new PeakListBuilder(compound, spectrum, null, false);

            if (builder.isEmpty())
            {
                out = empty;
            }
            else
            {
                final int totalSites = compound.getSiteCount();
                final LineView profile = new ArrayProfile(spectrum.getData());

                // A tree set keeps the site indexes in ascending order.
                out = Sets.newTreeSet();

                for (int site = 0; site < totalSites; site++)
                {
                    if (isSiteSignificant(site, builder, profile, compound, spectrum))
                    {
                        out.add(site);
                    }
                }

                if (out.isEmpty())
                {
                    // An empty result is replaced by the shared immutable empty set, so callers
                    // must not add to it.
                    out = empty;
                }
            }

            assert out.size() <= compound.getSiteCount();
        }

        assert out != null;
        return out;
    }

    /**
     *  Tells whether the model peaks of the site agree closely with the spectrum.
     *
     *  @param site the site to concentrate on.
     *  @param builder the model intensities of the compound.
     *  @param profile the intensities of the spectrum.
     *  @param compound the compound to analyze.
     *  @param spectrum the spectrum we fit to.
     *  @return true if it is a good fit.
     */

    private static boolean isSiteSignificant (
        final int site, final LineView builder, final LineView profile, final Compound compound, final Spectrum2 spectrum)
    {
        boolean out;

        // The cast requires every compound passed here to be a PeakClusterSet.
        final int peaksInSite = ((PeakClusterSet) compound).getPeakCount(site);
        final double[] ratioXValues = new double[peaksInSite * 3];

        int n = 0;
        double modelIntensity = 0;

        for (int i = 0; i < peaksInSite; i++)
        {
            final double peakPositionPts = spectrum.convert(Unit.PPM, Unit.PTS, compound.getPeakPositionPpm(site, i));
            final double refIntensity = profile.valueAt(peakPositionPts);
            final double thisPeakIntensity = builder.valueAt(peakPositionPts);
            // Three samples per peak are taken: at the centre, and half a width on each side.
            ratioXValues[n++] = Math.abs(refIntensity - thisPeakIntensity);
            // The overlap sum counts the smaller of the two intensities, never below zero.
            modelIntensity += Math.max(0.0, Math.min(thisPeakIntensity, refIntensity));

            final double hwPts = compound.getPeakWidth(site, i) * spectrum.getWidthScale() / 2.0;
            final double thisPeakIntensityHi = builder.valueAt(peakPositionPts + hwPts);
            final double refIntensityHi = profile.valueAt(peakPositionPts + hwPts);
            ratioXValues[n++] = Math.abs(refIntensityHi - thisPeakIntensityHi);
            modelIntensity += Math.max(0.0, Math.min(thisPeakIntensityHi, refIntensityHi));

            final double thisPeakIntensityLo = builder.valueAt(peakPositionPts - hwPts);
            final double refIntensityLo = profile.valueAt(peakPositionPts - hwPts);
            ratioXValues[n++] = Math.abs(refIntensityLo - thisPeakIntensityLo);
            modelIntensity += Math.max(0.0, Math.min(thisPeakIntensityLo, refIntensityLo));
        }

        if ((peaksInSite > 0) && (modelIntensity != 0))
        {
            final double scaleFactor = modelIntensity / ratioXValues.length;
            final double distributionWidth = ArrayMath.stdDev(ratioXValues);
            // The spread of the differences relative to the mean overlap must be below 20 percent;
            // for example a spread of 1 with a mean of 10 gives 0.1 and passes.
            final double coeffVari = distributionWidth / scaleFactor;

            out = (coeffVari < 0.20);
        }
        else
        {
            out = false;
        }

        return out;
    }

    /**
     *  Compares the peaks of the compound with the spectrum, site by site, and returns two
     *  fitting scores.
     *
     *  @param compound to which to compare the spectrum
     *  @param spectrum the spectrum to analyze
     *  @return the largest correlation and the largest overlap over all sites, in percent.
     */

    public static double[] computeFitQuality (final Compound compound, final Spectrum2 spectrum)
    {
        final double[] x = new double[] { 0, 0 };   // Correlation, then overlap

        if (compound == null)
        {
            // A null compound scores zero for both values; a null spectrum is not handled.
            return x;
        }

        final double yAxisFactor = spectrum.getIntensityScale();
        final double xAxisFactor = spectrum.getWidthScale();
        final double[] curve1 = spectrum.getData();
        final double thresh = 1e-05 * yAxisFactor;    // all plausible peaks are at least this tall

        double largestSnr = 0.0;            //  Largest overlap, in percent
        double largestIntensityChi = 0.0;   //  Largest correlation, in percent

        for (int k = 0; k < compound.getSiteCount(); k++)
        {
            final int peaksInSite = ((PeakClusterSet) compound).getPeakCount(k);
            final List<Peak> peakList = new ArrayList<>();

            // Range covering all the peaks of the site
            DoubleRange rawRangeOfInterestPPM = null;

            for (int i = 0; i < peaksInSite; i++)
            {
                final double peakIntensityScaled = compound.getPeakHeight(k, i) * yAxisFactor;

                // Skip peaks too small to matter
                if (peakIntensityScaled < thresh)
                {
                    continue;
                }

                final double peakWidthHz = compound.getPeakWidth(k, i) * xAxisFactor;
                final double adjPos = spectrum.convert(Unit.PPM, Unit.PTS, compound.getPeakPositionPpm(k, i));

                // The range of interest is built around the point position even though it is named
                // in ppm, and is later clipped to point indexes.
                final DoubleRange roiPPMRange = RangeFactory.peakRange(adjPos, peakWidthHz, 0.85);
                rawRangeOfInterestPPM = rawRangeOfInterestPPM == null ? roiPPMRange : rawRangeOfInterestPPM.union(roiPPMRange);

                peakList.add(Peak.createFromHeight(peakIntensityScaled, adjPos, peakWidthHz));
            }

            if (rawRangeOfInterestPPM != null)
            {
                // Keep the range within the spectrum
                final DoubleRange bestRoiPPMRange = rawRangeOfInterestPPM.intersection(new DoubleRange(0.0, spectrum.getSize() - 1));

                // A site whose peaks all lie outside the spectrum is skipped.
                if (bestRoiPPMRange == null)
                {
                    continue;
                }

                for (int i = bestRoiPPMRange.toIntRange().getLower(); i <= bestRoiPPMRange.toIntRange().getUpper(); i++)
                {
                }

                // Render the peaks of the site into a model curve
                final double[] curve2 = new double[spectrum.getSize()];
                final Peak[] peaksArray = peakList.toArray(new Peak[peakList.size()]);

                new Baseline(peaksArray).render(false, new double[][] { curve2 });

                double redChi = 0.0;
                double curve1SumSquares = 0.0;
                double curve2SumSquares = 0.0;
                double weightedSumRegionCurve1 = 0.0;
                double averageRegionCurve1 = 0.0;

                for (int j = bestRoiPPMRange.toIntRange().getLower(); j <= bestRoiPPMRange.toIntRange().getUpper(); j++)
                {
                    // The three sums give the squared normalized correlation; note the
                    // sum-of-squares names are swapped but the product is symmetric.
                    redChi += (curve2[j] * curve1[j]);
                    curve1SumSquares += (curve2[j] * curve2[j]);
                    curve2SumSquares += (curve1[j] * curve1[j]);
                    weightedSumRegionCurve1 += (Math.max(curve2[j], curve1[j]));
                    averageRegionCurve1 += (Math.min(curve2[j], curve1[j]));
                }

                // A site with no model or spectrum energy in range has no defined correlation
                // and does not change the largest one.
                if ((curve1SumSquares > 0) && (curve2SumSquares > 0))
                {
                    largestIntensityChi = Math.max(largestIntensityChi, (redChi * redChi) / curve1SumSquares / curve2SumSquares * 100.0);
                }

                // Overlap of model and spectrum, in percent
                final double currentSnr = 100.0 * (averageRegionCurve1 / weightedSumRegionCurve1);

                largestSnr = Math.max(largestSnr, currentSnr);
            }
        }

        x[0] = largestIntensityChi;
        x[1] = largestSnr;

        return x;
    }
}
