/*
 * Builds a starting peak list for peak-picking inside a point range of a spectrum. PeakFinder
 * proposes peaks, PeakFitter refines them in repeated fits, and filterByIntensity drops weak peaks
 * between passes. A peak counts as weak when its amplitude times its squared width is below a
 * cutoff derived from the spectrum's residual area. Each call creates its own finder and fitter,
 * so nothing is kept between calls, and progress is split over the steps by sub-monitors.
 */
package bratenia.ccma.clustering;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.peak.model.Peak;
import bratenia.utils.StringUtils2;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Uses a PeakFinder object to generate some peaks that are then
 * refined to create a starting point for peak-picking.
 */
final class ClusterGenerator {

    public ClusterGenerator() {}


    /**
     * Requires non-null spectrum and data and a null points list; monitor and listener are also
     * used without null checks. Returns an empty list when cancellation is seen before fitting or
     * after the second fit, and otherwise the peaks that survive the last filter. The sub-monitors
     * take 0.1 for finding and 0.3 per fit, so progress only adds up to 1.0 when the third pass
     * runs; the final setProgress(1.0) covers the other cases.
     */
    public List<Peak> generateClusters(Spectrum2 spectrum, double[] data, DoubleRange range, List<Peak> points, CancelCheck monitor, ProgressListener listener)
    {
        if (spectrum == null || data == null) {
            throw new IllegalArgumentException();
        } else if (points != null) {
            throw new IllegalArgumentException("Generating clusters doesn't touch any existing peaks");
        }
        
        Log.logObject("std width " + spectrum.getStandardWidth());
        Log.logObject(StringUtils2.centerWithDashes(" STARTING CLUSTER GENERATION "));
        

        PeakFinder finder = new PeakFinder();
        
        List<Peak> toReturn = Lists.newArrayList();
            
        // Despite its name this acts as a lower cutoff: filterByIntensity keeps only peaks whose
        // score is at or above it.
        double maxIntensity = 15d * PeakMath.computeResidualArea(spectrum, 1024);
        Log.logObject("noise alt= " + PeakMath.estimateNoiseStd(spectrum));
        
        if (monitor.isCancelled()) {
            toReturn = Lists.newArrayList();
        } else {
            PeakFitter peakFitter = new PeakFitter(false);
            // Example: a width scale of 2 and a standard width of 10 give a multiplier of 10 * 5 *
            // 2 / 10 = 10.
            peakFitter.setWidthMultiplier(10 * 5d * spectrum.getWidthScale() / spectrum.getStandardWidth());

            // Generate the starting (coarse) basis set based on peak finding with simple shapes
            List<Peak> newPoints = finder.findPeaks(spectrum, data, range, null, monitor, new SubProgressMonitor(listener, 0.1));

            peakFitter.setMaxIterations(2500);

            // refine twice, pruning the weak points in between
            List<Peak> refinedPoints = peakFitter.fitPeaks(spectrum, data, range,
                    filterByIntensity(peakFitter.fitPeaks(spectrum, data, range, newPoints, monitor, new SubProgressMonitor(listener, 0.3)), maxIntensity),
                    monitor, new SubProgressMonitor(listener, 0.3));

            // prune the weak points
            List<Peak> filteredPoints = filterByIntensity(refinedPoints, maxIntensity);
            
            if (!monitor.isCancelled() && refinedPoints != null) {
                // Equal sizes mean the filter removed nothing, so the list is already final;
                // otherwise the survivors are fitted once more and filtered again.
                if (refinedPoints.size() != filteredPoints.size()) {
                    Log.logObject("eliminated some peaks - doing a third pass");
                    List<Peak> thirdPassPoints = peakFitter.fitPeaks(spectrum, data, range, filteredPoints, monitor, new SubProgressMonitor(listener, 0.3));
                    if (!monitor.isCancelled() && thirdPassPoints != null) {
                        toReturn.addAll(filterByIntensity(thirdPassPoints, maxIntensity));
                    }
                } else {
                    toReturn.addAll(filteredPoints);
                }
            }
        }

        if (toReturn != null && !monitor.isCancelled()) {
            Log.logFormat("Created cluster with %d peaks.\n", new Object[]{toReturn.size()});
        }
        Log.logObject(StringUtils2.centerWithDashes(null));
        
        listener.setProgress(1.0);
        return toReturn;
    }
    

    private final List<Peak> filterByIntensity(final List<Peak> peaks, double maxIntensity) {
        Log.logObject("maxIntensity in filtering method is " + maxIntensity);
        if (peaks == null) {
            return null;
        }
        List<Peak> toReturn = Lists.newArrayList();
        for (Peak peak : peaks) {
            // Example: amplitude 3 and width 2 score 3 * 2 * 2 = 12, so the peak is kept when the
            // cutoff is 12 or less.
            if (peak.amplitude * peak.width * peak.width >= maxIntensity) {
                toReturn.add(peak);
            }
        }
        return toReturn;
    }
}
