package bratenia.ccma.core.util;

import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.math.Complex;

/**
 * Conversions between real spectra and complex FIDs used by the spectrum effects. The work is done
 * by {@link FidUtils}; this class names the steps as the effects see them.
 */
public final class SpectrumMath {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SpectrumMath() {
    }

    /**
     * Builds the complex FID whose transform is the given real spectrum. The spectrum is not
     * changed.
     */
    public static Complex[] toFid(double[] spectrum) {
        // toSpectrum goes the other way, from an FID back to a real spectrum.
        return FidUtils.fidFromSignal(spectrum);
    }

    /**
     * Transforms an FID to its real spectrum with the default phasing. The FID is not changed.
     */
    public static double[] toSpectrum(Complex[] fid) {
        // Always uses the default phasing; applyPhase takes an explicit Phasing instead.
        return FidUtils.rotatePhase(fid);
    }

    /**
     * Transforms an FID into the real and imaginary parts of its spectrum. With inPlace true the
     * FID array itself is transformed; otherwise it is left as it is.
     */
    public static void fourierTransform(Complex[] fid, boolean inPlace, double[] real, double[] imaginary) {
        // real and imaginary receive the result; with inPlace false the same FID can be
        // transformed again later.
        FidUtils.splitComplex(fid, inPlace, real, imaginary);
    }

    /**
     * Writes to phased the real spectrum that the phasing gives from the real and imaginary parts.
     * The phases are about the origin also when the phasing is pivoted: the pivot only marks where
     * the Phasing tool keeps the phase, as its preview (PhaseCurve) draws it.
     */
    public static void applyPhase(Phasing phasing, double[] real, double[] imaginary, double[] phased) {
        FidUtils.applyPhaseRamp(phasing, real, imaginary, phased);
    }

    /**
     * Broadens the lines of the spectrum by an exponential decay of the FID, in place.
     *
     * @param fid the FID, changed in place
     * @param sweepWidth the spectral width in Hz
     * @param broadening the added line width in Hz
     */
    public static void applyLineBroadening(Complex[] fid, double sweepWidth, double broadening) {
        // Changes fid itself, so copy it first if the undecayed FID is still needed.
        FidUtils.applyDecay(fid, sweepWidth, broadening);
    }
}
