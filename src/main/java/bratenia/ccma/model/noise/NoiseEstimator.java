package bratenia.ccma.model.noise;

import bratenia.ccma.model.config.Spectrum;

import com.google.common.base.Preconditions;

/**
 * Estimates the noise of a spectrum from the end of its processed data, where no peaks are
 * expected.
 */
public final class NoiseEstimator {

    private NoiseEstimator() {
    }

    /**
     * @param spectrum the spectrum
     * @param window the number of points, at the end of the data, to measure
     * @return the area (sum of absolute values) of the data in the window; 0 without data
     */
    public static double computeResidualArea(Spectrum spectrum, int window) {
        Preconditions.checkArgument(window > 0);
        final double[] data = spectrum.getFrequencyData();
        if (data == null) {
            return 0.0;
        }
        double area = 0.0;
        for (int i = Math.max(0, data.length - window); i < data.length; i++) {
            area += Math.abs(data[i]);
        }
        return area;
    }
}
