package bratenia.ccma.model.noise;

import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;

import com.google.common.base.Preconditions;

/**
 * Estimates the noise of a spectrum.
 */
public final class NoiseEstimator {

    private NoiseEstimator() {
    }

    /**
     * @param spectrum the spectrum, a {@link Spectrum2} (the spectrum a cluster is generated on)
     * @param window the number of points of each window
     * @return the noise level per point, as {@link PeakMath#computeResidualArea(Spectrum2, int)}
     *         measures it (the clipped standard deviation of windows outside the water region and
     *         the deleted regions)
     */
    public static double computeResidualArea(Spectrum spectrum, int window) {
        // A zero or negative window is rejected before the spectrum is cast.
        Preconditions.checkArgument(window > 0);
        // A spectrum that is not a Spectrum2 throws ClassCastException here.
        return PeakMath.computeResidualArea((Spectrum2) spectrum, window);
    }
}
