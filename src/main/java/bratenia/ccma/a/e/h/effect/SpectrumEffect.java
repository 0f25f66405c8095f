package bratenia.ccma.a.e.h.effect;

import bratenia.utils.math.Complex;

/**
 * Base class of the effects that a spectrum's history records. Each effect states the domain its
 * result is in and converts between spectra (real frequency data) and FIDs (complex time data) in
 * the four pairings. The apply variants of {@link CorrectionFilter} map onto these conversions.
 */
public abstract class SpectrumEffect extends CorrectionFilter {

    /**
     * The four conversions; when inPlace is true, an implementation may overwrite and return the
     * given array.
     */
    abstract double[] spectrumToSpectrum(double[] spectrum, boolean inPlace);

    abstract Complex[] spectrumToFid(double[] spectrum, boolean inPlace);

    abstract double[] fidToSpectrum(Complex[] fid, boolean inPlace);

    abstract Complex[] fidToFid(Complex[] fid, boolean inPlace);

    /**
     * The domain of the data this effect hands on to the next one.
     */
    abstract Domain getOutputDomain();

    /**
     * Whether applying this effect leaves the data unchanged; such effects are not recorded.
     */
    @Override
    public abstract boolean isIdentity();

    /**
     * A short human-readable description of the effect and its settings.
     */
    public abstract String getDescription();

    /**
     * Complex data is a FID and real data a spectrum, so each apply variant maps onto the
     * conversion with the same input and output. These are final, so subclasses change behaviour
     * only through the four conversions.
     */
    @Override
    final Complex[] applyComplexToComplex(Complex[] inputSignal, boolean inPlace) {
        return fidToFid(inputSignal, inPlace);
    }

    @Override
    final double[] applyComplexToReal(Complex[] inputSignal, boolean inPlace) {
        return fidToSpectrum(inputSignal, inPlace);
    }

    @Override
    final Complex[] applyRealToComplex(double[] inputSignal, boolean inPlace) {
        return spectrumToFid(inputSignal, inPlace);
    }

    @Override
    final double[] applyRealToReal(double[] inputSignal, boolean inPlace) {
        return spectrumToSpectrum(inputSignal, inPlace);
    }

    @Override
    final Domain getDomain() {
        // CorrectionFilter's domain is taken as the output domain, the one the data is in after
        // this effect.
        return getOutputDomain();
    }

    /**
     * The callers of this test (the converter, which skips such effects, and the tools, which
     * disable their reset or assert on it) use it for an effect that changes nothing, so it
     * answers as {@link #isIdentity()}.
     */
    @Override
    public boolean isTimeDomain() {
        return isIdentity();
    }

    @Override
    public String describe() {
        // Gives the same text as getDescription.
        return getDescription();
    }
}
