/*
 * Picks peak positions, in points, from a compound model held in Artifacts and evaluates the model
 * profile at given positions. collectPeaks lets a PeakSink choose candidate positions from the
 * model's cluster peaks, re-reads each candidate's height from the rendered profile, and keeps the
 * candidates above a tenth of the tallest that are not too close to one already kept. RegionSpan
 * turns a sorted position array into an index range over all of it or over its left or right part.
 */
package bratenia.ccma.fitting.artifacts;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

final class PeakPicker
//====================
{

    enum RegionSpan
    //=============
    {
        FULL,
        LEFT,
        RIGHT;

        /**
         * Positions must be ascending. LEFT covers indices up to the last position at or below two
         * thirds of the span and RIGHT covers indices from the last position at or below one third
         * of it; e.g. {0, 3, 6, 9} gives LEFT [0, 2] and RIGHT [1, 3], and a single position gives
         * [0, 0].
         */
        public final IntegerRange span(double[] pos)
        //------------------------------------
        {
            Preconditions.checkArgument(pos.length > 0);
            Preconditions.checkArgument(pos[0] <= pos[pos.length-1]);
            double span = pos[pos.length-1] - pos[0];
            IntegerRange range;
            if (this != RegionSpan.FULL && pos.length >= 2) {
                if (this == RegionSpan.LEFT) {
                    int right = 0;
                    double extent = pos[0] + span*2/3;
                    for (int c=0; c<pos.length; ++c) {
                        if (pos[c] > extent) {
                            break;
                        }
                        right = c;
                    }
                    range = new IntegerRange(0, right);
                } else {
                    int left = 0;
                    double extent = pos[0] + span/3;
                    for (int c=0; c<pos.length; ++c) {
                        if (pos[c] > extent) {
                            break;
                        }
                        left = c;
                    }
                    range = new IntegerRange(left, pos.length-1);
                }
            } else {
                range = new IntegerRange(0,pos.length-1);
            }
            return range;
        }
    }

    /**
     * Receives each model peak with its position in points, its scaled height and whether its
     * cluster has only one peak, and decides which positions go into the map; the heights it
     * stores are overwritten with profile values afterwards.
     */
    interface PeakSink
    {

        void addPeak(Map<Double,Double> targets, double pos, double h, boolean singlePeak);
    }

    final static double[] collectPeaks(Artifacts arts, PeakSink sink, Integer... clusters)   // ---------------------------
    {
        Preconditions.checkNotNull(arts);
        Preconditions.checkNotNull(sink);
        Compound compound = (Compound) arts.get(Artifacts.Key.COMPOUND);
        Spectrum2 spectrum = (Spectrum2) arts.get(Artifacts.Key.SPECTRUM);
        LineView profile = new PeakListBuilder(compound, spectrum, (Set<CellIndex>)null, false);
        // Now find the positions of the peaks only at a reasonable height
        SortedMap<Double, Double> targets = Maps.newTreeMap();

        for (int cluster : clusters) {
            Preconditions.checkArgument(compound.hasCluster(cluster));
            final int numPeaks = ((PeakClusterSet)compound).getPeakCount(cluster);
            for (int peak=0; peak<numPeaks; ++peak) {
                sink.addPeak(targets,
                        spectrum.convert(Unit.PPM, Unit.PTS, compound.positionValue(cluster, peak)),
                        spectrum.getIntensityScale()*compound.heightValue(cluster, peak),
                        numPeaks == 1);
            }
        }
        // Each candidate's value is replaced by the rendered profile height at that position, so
        // the threshold below is based on the profile rather than the sink's heights.
        double maxHeight = Double.NEGATIVE_INFINITY;
        for (double pos : targets.keySet()) {
            double h = profile.valueAt(pos);
            targets.put(pos, h);
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        // With no candidates, maxHeight stays negative infinity and the threshold falls to 0, so
        // an empty array is returned.
        double minHeight = Double.isInfinite(maxHeight) ? 0 : maxHeight*0.1;
        // Peaks closer than 0.07 Hz (in points: getWidthScale, not the height factor getIntensityScale) count as one.
        double minDiff = spectrum.getWidthScale()*0.07;
        // last moves only when a peak is kept, so a candidate dropped for low height does not
        // block a neighbour; e.g. with minDiff 2, positions 100, 101.5 and 104 keep 100 and 104.
        double last = -10000000;
        List<Double> goodPeaks = new ArrayList<Double>(targets.size());
        for (double pos : targets.keySet()) {
            if (Math.abs(last - pos) <= minDiff) {
                continue;
            }
            if (targets.get(pos) > minHeight) {
                goodPeaks.add(pos);
                last = pos;
            }
        }
        final int size = goodPeaks.size();
        double[] peaks = new double[size];
        for (int ii=0; ii<size; ++ii) {
            peaks[ii] = goodPeaks.get(ii);
        }
        return peaks;
    }

    /**
     * Evaluates the compound's rendered profile, built the same way as in collectPeaks, at each
     * position and returns the values in the same order; a null array or null artifacts throws
     * IllegalArgumentException.
     */
    final static double[] transformValues(Artifacts arts, double[] pos)
    //---------------------------------------------------------------------------------------
    {
        if (pos == null || arts == null) {
            throw new IllegalArgumentException();
        }
        Compound compound = (Compound) arts.get(Artifacts.Key.COMPOUND);
        Spectrum2 spectrum = (Spectrum2) arts.get(Artifacts.Key.SPECTRUM);
        LineView profile = new PeakListBuilder(compound, spectrum, (Set<CellIndex>)null, false);
        double[] vals = new double[pos.length];
        for (int ii=0; ii<pos.length; ++ii) {
            vals[ii] = profile.valueAt(pos[ii]);
        }
        return vals;
    }
}
