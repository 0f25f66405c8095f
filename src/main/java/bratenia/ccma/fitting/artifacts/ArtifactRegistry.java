package bratenia.ccma.fitting.artifacts;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.LineView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registers the peaks of a compound against the spectrum: for each cluster it searches, around
 * the cluster's ideal shift, the offset at which the compound's picked peaks best match the
 * spectrum (the largest sum of model height times spectrum value), and sets the cluster's factor
 * to the shift found. The offsets found are kept for the concentration fit of {@link ArtifactCache}.
 */
final class ArtifactRegistry
{
    /** Half width of the searched offsets, in ppm, for a cluster whose transform window is unbounded. */
    private static final double SEARCH_PPM = 0.005;

    /** Offsets are searched in steps of this many points. */
    private static final double STEP_PTS = 0.25;

    /** Offsets, in points, found for each registered set of artifacts. */
    private static final Map<Artifacts, double[]> offsets = new WeakHashMap<>();

    private ArtifactRegistry()
    {
    }

    /**
     * Aligns every cluster and sets its factor.
     *
     * @param artifacts validated artifacts
     */
    static void register(Artifacts artifacts)
    {
        final Spectrum2 spectrum = (Spectrum2) artifacts.get(Artifacts.Key.SPECTRUM);
        final LineView data = (LineView) artifacts.get(Artifacts.Key.SPECTRUM_FUNCTION);
        final double[] ideal = (double[]) artifacts.get(Artifacts.Key.IDEAL_TRANSFORMS_PTS);
        final Compound compound = (Compound) artifacts.get(Artifacts.Key.COMPOUND);
        // The fit cleared the model's concentration: its copy is drawn at 1 mM, the unit of the scale ArtifactCache fits.
        compound.setConcentration(Concentration.ofMmol(1.0));

        final double[] found = new double[artifacts.getClusterCount()];
        for (int cluster = 0; cluster < found.length; ++cluster) {
            final double[] peaks = PeakPicker.collectPeaks(artifacts,
                    (targets, pos, h, single) -> targets.put(pos, h), cluster);
            if (peaks.length == 0) {
                // Nothing to align: the cluster keeps its ideal shift.
                artifacts.setFactor(cluster, Factor.of(ideal[cluster], spectrum));
                continue;
            }
            final double[] heights = PeakPicker.transformValues(artifacts, peaks);
            // The search reaches as far as the cluster's transform window lets it move.
            final double window = Math.max(Math.abs(compound.getTransformRange(cluster).lowerValue()), Math.abs(compound.getTransformRange(cluster).upperValue()));
            // The window is in ppm and is converted to points, with a reach of at least one point.
            // An unbounded window falls back to SEARCH_PPM.
            final double reach = Math.max(1.0, Math.abs(spectrum.convertShift(Unit.PPM, Unit.PTS, Double.isFinite(window) ? window : SEARCH_PPM)));
            double best = 0.0;
            // Starting at negative infinity makes the first offset win even when every score is
            // negative.
            double bestScore = Double.NEGATIVE_INFINITY;
            // Offsets run from -reach in quarter-point steps. For example, a reach of 1 tries the
            // 9 offsets −1, −0.75, …, 1.
            for (double offset = -reach; offset <= reach; offset += STEP_PTS) {
                double score = 0.0;
                for (int i = 0; i < peaks.length; ++i) {
                    score += heights[i] * data.valueAt(peaks[i] + offset);
                }
                // Ties go to the smaller offset, so a flat spectrum keeps the ideal shift.
                if (score > bestScore || (score == bestScore && Math.abs(offset) < Math.abs(best))) {
                    bestScore = score;
                    best = offset;
                }
            }
            found[cluster] = best;
            // The factor is the ideal shift plus the offset found, both in points.
            artifacts.setFactor(cluster, Factor.of(ideal[cluster] + best, spectrum));
        }
        synchronized (offsets) {
            // Keys are held weakly, so entries go away with their artifacts. Artifacts does not
            // override equals, so lookup is by identity. Access is synchronized because
            // WeakHashMap is not thread-safe.
            offsets.put(artifacts, found);
        }
    }

    /**
     * @param artifacts registered artifacts
     * @return the offset in points found for each cluster, all zero if the artifacts were not
     *         registered
     */
    static double[] offsetsOf(Artifacts artifacts)
    {
        synchronized (offsets) {
            final double[] found = offsets.get(artifacts);
            // A copy is returned so callers cannot change the stored offsets. Unregistered
            // artifacts get zeros, one per cluster.
            return found == null ? new double[artifacts.getClusterCount()] : found.clone();
        }
    }
}
