/*
 * Reverses the order of a real spectrum's values. FID inputs are converted to a spectrum first,
 * and FID outputs are built from the reversed spectrum. It is never an identity, every instance
 * equals every other, and all share one hash.
 */
package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.core.util.SpectrumMath;
import bratenia.utils.math.Complex;

public final class ReverseSpectrum extends SpectrumEffect {

    @Override
    double[] spectrumToSpectrum(double[] spectrum, boolean inPlace) {
        int length = spectrum.length;
        double[] result = spectrum;
        if (!inPlace) {
            result = new double[length];
            for (int i = 0; i < length; i++) {
                result[i] = spectrum[length - 1 - i];
            }
        } else {
            // Swaps pairs from both ends toward the middle, and with an odd length the centre
            // stays put. Example: length 5 gives half = 2, so 0 swaps with 4 and 1 with 3.
            int half = length / 2;
            for (int i = 0; i < half; i++) {
                double swap = result[i];
                result[i] = result[length - 1 - i];
                result[length - 1 - i] = swap;
            }
        }
        return result;
    }

    @Override
    Complex[] spectrumToFid(double[] spectrum, boolean inPlace) {
        return SpectrumMath.toFid(spectrumToSpectrum(spectrum, inPlace));
    }

    @Override
    double[] fidToSpectrum(Complex[] fid, boolean inPlace) {
        // inPlace is not read; the converted spectrum is reversed in place.
        return spectrumToSpectrum(SpectrumMath.toSpectrum(fid), true);
    }

    @Override
    Complex[] fidToFid(Complex[] fid, boolean inPlace) {
        return SpectrumMath.toFid(fidToSpectrum(fid, inPlace));
    }

    @Override
    SpectrumEffect.Domain getOutputDomain() {
        return SpectrumEffect.Domain.FREQ;
    }

    @Override
    public boolean isIdentity() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Has no state, so any two instances are equal, and hashCode returns a constant to match.
        if (o instanceof ReverseSpectrum) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 6537892;
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public String toString() {
        return "[Reverse Spectrum]";
    }
}
