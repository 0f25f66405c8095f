/*
 * Holds a zero-order and first-order phase correction, with an optional pivot. It applies the
 * correction by Fourier-transforming a FID into real and imaginary arrays and passing them, with
 * this instance, to SpectrumMath.applyPhase. Instances never change; normalized and fromPivoted
 * return new instances with an adjusted zero-order phase. Spectrum inputs are converted to a FID
 * first and FID outputs are rebuilt from the phased spectrum, so every path runs through
 * fidToSpectrum.
 */
package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.core.util.SpectrumMath;
import bratenia.utils.Formatting;
import bratenia.utils.math.Complex;

import com.google.common.base.Preconditions;

public final class Phasing extends SpectrumEffect {

    //Phase angles in radians.
    private final double zeroOrder;
    private final double firstOrder;
    /**
     * When false, the constructors force pivot to 0.0, so equals and hashCode see no leftover
     * pivot value.
     */
    private final boolean pivoted;
    private final double pivot;

    public Phasing() {
        zeroOrder = 0.0;
        firstOrder = 0.0;
        pivoted = false;
        pivot = 0.0;
    }

    /**
     * NaN or infinite angles throw IllegalArgumentException, and the result is unpivoted.
     */
    public Phasing(double zeroOrder, double firstOrder) {
        Preconditions.checkArgument(!Double.isInfinite(zeroOrder));
        Preconditions.checkArgument(!Double.isNaN(zeroOrder));
        Preconditions.checkArgument(!Double.isInfinite(firstOrder));
        Preconditions.checkArgument(!Double.isNaN(firstOrder));
        this.zeroOrder = zeroOrder;
        this.firstOrder = firstOrder;
        pivoted = false;
        pivot = 0.0;
    }

    public Phasing(double zeroOrder, double firstOrder, boolean pivoted, double pivot) {
        Preconditions.checkArgument(!Double.isInfinite(zeroOrder));
        Preconditions.checkArgument(!Double.isNaN(zeroOrder));
        Preconditions.checkArgument(!Double.isInfinite(firstOrder));
        Preconditions.checkArgument(!Double.isNaN(firstOrder));
        Preconditions.checkArgument(!Double.isInfinite(pivot));
        Preconditions.checkArgument(!Double.isNaN(pivot));
        this.zeroOrder = zeroOrder;
        this.firstOrder = firstOrder;
        this.pivoted = pivoted;
        if (pivoted) {
            this.pivot = pivot;
        } else {
            this.pivot = 0.0;
        }
    }

    public double getZeroOrder() {
        return zeroOrder;
    }

    public double getFirstOrder() {
        return firstOrder;
    }

    public double getZeroOrderDegrees() {
        // Example: pi/2 radians gives 90.0.
        return getZeroOrder() * 180.0 / 3.141592653589793;
    }

    public double getFirstOrderDegrees() {
        return getFirstOrder() * 180.0 / 3.141592653589793;
    }

    /** Zero-order phase in radians, under the name the FID helpers use. */
    public double getPhase0() {
        return getZeroOrder();
    }

    /** First-order phase in radians, under the name the FID helpers use. */
    public double getPhase1() {
        return getFirstOrder();
    }

    public double getPhase1Degrees() {
        return getFirstOrderDegrees();
    }

    public boolean isPivoted() {
        return pivoted;
    }

    public double getPivot() {
        return pivot;
    }

    //Moves the pivot's contribution into the zero-order phase.
    public static Phasing fromPivoted(Phasing phasing, double size) {
        // Example: zero order 1.0, first order 0.5, pivot 256 and size 1024 give 1.0 - 768 * 0.5 /
        // 1024 = 0.625. A size of 0 gives an infinite or NaN angle, which the constructor rejects.
        double adjustedZeroOrder = phasing.getZeroOrder() - (size - phasing.getPivot()) * phasing.getFirstOrder() / size;
        return new Phasing(adjustedZeroOrder, phasing.getFirstOrder());
    }

    //Wraps the zero-order phase into [-pi, pi].
    public Phasing normalized() {
        double angle = getZeroOrder();
        double twoPi = 6.283185307179586;
        // Each pass moves the angle one full turn toward zero, and exactly plus or minus pi is
        // left as it is. Example: 7.0 becomes about 0.717 and -4.0 becomes about 2.283.
        while (Math.abs(angle) > 3.141592653589793) {
            if (angle < 0.0) {
                angle += 6.283185307179586;
                continue;
            }
            angle -= 6.283185307179586;
        }
        // Returns the same instance when no wrapping was needed.
        if (angle == getZeroOrder()) {
            return this;
        }
        return new Phasing(angle, getFirstOrder(), pivoted, pivot);
    }

    @Override
    public boolean isIdentity() {
        boolean identity = false;
        // The pivot is not consulted, so a pivoted phasing with both angles at 0.0 is also an
        // identity.
        if (zeroOrder == 0.0 && firstOrder == 0.0) {
            identity = true;
        }
        return identity;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Phasing other) {
            if (zeroOrder == other.getZeroOrder() && firstOrder == other.getFirstOrder() && pivoted == other.pivoted && pivot == other.getPivot()) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (zeroOrder * 1E07) + (int) (firstOrder * 10.0) + (pivoted ? 3 : 7) + (int) (pivot * 3.0);
    }

    @Override
    double[] spectrumToSpectrum(double[] spectrum, boolean inPlace) {
        // inPlace is ignored here and in fidToSpectrum, which writes into arrays it creates.
        return fidToSpectrum(SpectrumMath.toFid(spectrum), true);
    }

    @Override
    Complex[] spectrumToFid(double[] spectrum, boolean inPlace) {
        return fidToFid(SpectrumMath.toFid(spectrum), true);
    }

    @Override
    double[] fidToSpectrum(Complex[] fid, boolean inPlace) {
        if (fid == null) {
            throw new IllegalArgumentException();
        }
        int length = fid.length;
        double[] real = new double[length];
        double[] imaginary = new double[length];
        // The real and imaginary arrays, sized to the FID, go to the transform and then, with this
        // phasing, to applyPhase, which fills phased.
        SpectrumMath.fourierTransform(fid, false, real, imaginary);
        double[] phased = new double[length];
        SpectrumMath.applyPhase(this, real, imaginary, phased);
        return phased;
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
    public String toString() {
        return Formatting.format("[Phasing of %.2f\u00b0 and %.2f\u00b0]", new Object[]{Double.valueOf(getZeroOrderDegrees()), Double.valueOf(getFirstOrderDegrees())});
    }

    @Override
    public String getDescription() {
        return toString();
    }
}
