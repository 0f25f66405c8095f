package bratenia.ccma.fitting.artifacts;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.peak.model.LineView;

/**
 * Stores the fitted concentration in the artifacts: the compound's picked peaks, moved by the
 * offsets its clusters were registered with, are compared with the spectrum, and the least-squares
 * scale of the model heights onto the spectrum values is the concentration, relative to the
 * concentration the compound was drawn with. A scale below the noise level counts as zero.
 */
final class ArtifactCache
{
    private ArtifactCache()
    {
    }

    /**
     * @param artifacts validated and registered artifacts
     */
    static void store(Artifacts artifacts)
    {
        final LineView data = (LineView) artifacts.get(Artifacts.Key.SPECTRUM_FUNCTION);
        final double noise = ((Number) artifacts.get(Artifacts.Key.SPECTRUM_NOISE_STDEV_PTS)).doubleValue();
        // These are all zero unless ArtifactRegistry.register ran on these same artifacts first,
        // so the values would then be read at the unshifted peak positions.
        final double[] offsets = ArtifactRegistry.offsetsOf(artifacts);

        double modelSquares = 0.0;
        double product = 0.0;
        double tallest = 0.0;
        for (int cluster = 0; cluster < artifacts.getClusterCount(); ++cluster) {
            final double[] peaks = PeakPicker.collectPeaks(artifacts,
                    (targets, pos, h, single) -> targets.put(pos, h), cluster);
            final double[] heights = PeakPicker.transformValues(artifacts, peaks);
            for (int i = 0; i < peaks.length; ++i) {
                modelSquares += heights[i] * heights[i];
                product += heights[i] * data.valueAt(peaks[i] + offsets[cluster]);
                tallest = Math.max(tallest, Math.abs(heights[i]));
            }
        }
        // Least squares: the scale s that minimises the sum of (s·h − d)² is Σh·d / Σh². For
        // example, heights 1 and 2 against values 2 and 4 give 10 / 5 = 2. With no peaks the scale
        // is 0 rather than NaN.
        double scale = modelSquares > 0.0 ? product / modelSquares : 0.0;
        // A fit whose tallest fitted peak is below the noise is not distinguishable from none.
        if (scale <= 0.0 || scale * tallest < noise) {
            scale = 0.0;
        }
        artifacts.setConcentration(Concentration.ofMmol(scale, true));
    }
}
