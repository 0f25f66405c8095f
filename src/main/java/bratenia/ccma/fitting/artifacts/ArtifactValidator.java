package bratenia.ccma.fitting.artifacts;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.peak.model.LineView;

/**
 * Checks that the artifacts prepared for a peak-based auto-fit hold everything the fit reads:
 * the compound, the spectrum and its line, a finite noise level and one finite ideal shift per
 * cluster.
 */
final class ArtifactValidator
{
    private ArtifactValidator()
    {
    }

    /**
     * @param artifacts the prepared artifacts
     * @throws IllegalStateException naming the first value that is missing or invalid
     */
    static void validate(Artifacts artifacts)
    {
        // Register and store cast these values without further checks, so each one must have its
        // expected type here. The checks run in order, and only the first failure is named.
        require(artifacts.get(Artifacts.Key.COMPOUND) instanceof Compound, artifacts, "compound");
        require(artifacts.get(Artifacts.Key.SPECTRUM) instanceof Spectrum2, artifacts, "spectrum");
        require(artifacts.get(Artifacts.Key.SPECTRUM_FUNCTION) instanceof LineView, artifacts, "spectrum line");
        final Object noise = artifacts.get(Artifacts.Key.SPECTRUM_NOISE_STDEV_PTS);
        // NaN is rejected because a comparison with NaN is always false, so a NaN noise level
        // would never zero a scale in ArtifactCache. A noise level of zero is allowed.
        require(noise instanceof Number && Double.isFinite(((Number) noise).doubleValue())
                && ((Number) noise).doubleValue() >= 0, artifacts, "noise level");
        final Object shifts = artifacts.get(Artifacts.Key.IDEAL_TRANSFORMS_PTS);
        // There must be exactly one shift per cluster, because register reads ideal[cluster] for
        // every cluster.
        require(shifts instanceof double[] && ((double[]) shifts).length == artifacts.getClusterCount(),
                artifacts, "ideal shifts");
        // This loop is reached only when shifts is a double[], since require throws otherwise.
        for (double shift : (double[]) shifts) {
            require(Double.isFinite(shift), artifacts, "ideal shifts");
        }
    }

    private static void require(boolean condition, Artifacts artifacts, String what)
    {
        if (!condition) {
            throw new IllegalStateException("auto-fit of " + artifacts.getName() + ": missing or invalid " + what);
        }
    }
}
