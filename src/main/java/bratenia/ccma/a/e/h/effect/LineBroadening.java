/*
 * Applies line broadening to FID data through SpectrumMath.applyLineBroadening, using a broadening
 * value and a sweep width, and reports TIME as its output domain. Spectrum inputs are converted to
 * a FID first and spectrum outputs converted back, so every path runs through fidToFid.
 */
package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.core.util.SpectrumMath;
import bratenia.utils.math.Complex;

public final class LineBroadening extends SpectrumEffect {

    private final double broadening;
    private final double sweepWidth;

    public LineBroadening(double broadening, double sweepWidth) {
        // A zero sweep width is rejected. The broadening may be any value, and 0.0 makes the
        // effect an identity.
        if (sweepWidth == 0.0) {
            throw new IllegalArgumentException();
        }
        this.broadening = broadening;
        this.sweepWidth = sweepWidth;
    }

    public double getBroadening() {
        return broadening;
    }

    @Override
    public boolean isIdentity() {
        if (broadening == 0.0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (o instanceof LineBroadening other) {
            if (sweepWidth != other.sweepWidth) {
                equal = false;
            } else if (broadening != other.broadening) {
                equal = false;
            }
        } else {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Example: sweepWidth 5000.7 and broadening 0.5 give 5000 + 500000 = 505000. Equal
        // instances have equal fields and so equal hashes.
        return (int) sweepWidth + (int) (broadening * 1E06);
    }

    @Override
    double[] spectrumToSpectrum(double[] spectrum, boolean inPlace) {
        // inPlace is ignored here and in spectrumToFid; the converted FID is broadened in place.
        return fidToSpectrum(SpectrumMath.toFid(spectrum), true);
    }

    @Override
    Complex[] spectrumToFid(double[] spectrum, boolean inPlace) {
        return fidToFid(SpectrumMath.toFid(spectrum), true);
    }

    @Override
    double[] fidToSpectrum(Complex[] fid, boolean inPlace) {
        return SpectrumMath.toSpectrum(fidToFid(fid, inPlace));
    }

    @Override
    Complex[] fidToFid(Complex[] fid, boolean inPlace) {
        if (fid == null) {
            throw new IllegalArgumentException();
        }
        Complex[] result;
        if (inPlace) {
            result = fid;
        } else {
            // Only the array is new; the Complex elements are shared with the input.
            result = new Complex[fid.length];
            for (int i = 0; i < fid.length; i++) {
                result[i] = fid[i];
            }
        }
        // result is either the caller's array or a new array of the same references, as inPlace
        // chose.
        SpectrumMath.applyLineBroadening(result, sweepWidth, broadening);
        return result;
    }

    @Override
    SpectrumEffect.Domain getOutputDomain() {
        return SpectrumEffect.Domain.TIME;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public String getDescription() {
        return "[Line Broadening: " + getBroadening() + " hz]";
    }
}
