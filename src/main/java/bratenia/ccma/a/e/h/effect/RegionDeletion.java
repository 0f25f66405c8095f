/*
 * Replaces the part of a real spectrum inside a region, given in point positions, with the
 * straight line through the spectrum values at the region's two ends; all other values are copied
 * unchanged. fitLine computes the line into the slope and intercept fields, and spectrumToSpectrum
 * reads them in the same call. FID inputs are converted to a spectrum first, and FID outputs are
 * built from the corrected spectrum.
 */
package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.core.util.SpectrumMath;
import bratenia.utils.Formatting;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

public final class RegionDeletion extends SpectrumEffect {

    //Line through the region's end points that replaces the deleted values.
    private double slope;
    /**
     * fitLine writes these fields on every spectrumToSpectrum call, so they hold the line for the
     * latest spectrum; equals and hashCode do not use them.
     */
    private double intercept;
    private final DoubleRange region;

    public RegionDeletion(DoubleRange region) {
        Preconditions.checkNotNull(region);
        this.region = region;
    }

    public DoubleRange getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof RegionDeletion other) {
            equal = region.equals(other.region);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Example: a region from 1.5 to 2.25 gives 1500000 + 2250 = 1502250.
        return (int) (region.lowerValue() * 1E06) + (int) (region.upperValue() * 1000.0);
    }

    @Override
    public String toString() {
        return Formatting.format("[Region Deletion from %.1f to %.1f pts]", new Object[]{region.lowerValue(), region.upperValue()});
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public boolean isIdentity() {
        // A zero-length region leaves the spectrum as it is.
        return region.length() == 0.0;
    }

    @Override
    double[] spectrumToSpectrum(double[] spectrum, boolean inPlace) {
        Preconditions.checkNotNull(spectrum);
        int length = spectrum.length;
        double[] result;
        if (inPlace) {
            result = spectrum;
        } else {
            result = new double[length];
        }
        // Runs before the loop so both end values are read before any element is overwritten,
        // which matters when result is the input array.
        fitLine(region, spectrum);
        for (int i = 0; i < length; i++) {
            if (region.contains(i)) {
                // Example: spectrum[10] = 2 and spectrum[20] = 6 for a region from 10.4 to 20.0
                // give a slope of 4 / 9.6, about 0.417, and an intercept of about -2.333, so index
                // 15 gets about 3.917.
                result[i] = slope * i + intercept;
            } else {
                result[i] = spectrum[i];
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
        // inPlace is not read; the converted spectrum is edited in place, and fidToFid does the
        // same.
        return spectrumToSpectrum(SpectrumMath.toSpectrum(fid), true);
    }

    @Override
    Complex[] fidToFid(Complex[] fid, boolean inPlace) {
        return spectrumToFid(SpectrumMath.toSpectrum(fid), true);
    }

    @Override
    SpectrumEffect.Domain getOutputDomain() {
        return SpectrumEffect.Domain.FREQ;
    }

    private void fitLine(DoubleRange range, double[] spectrum) {
        double start = range.lowerValue();
        double end = range.upperValue();
        DoubleRange bounds = new DoubleRange(0.0, spectrum.length - 1);
        //End points outside the spectrum count as zero.
        double startValue;
        if (bounds.contains(start)) {
            // The end value is read at the nearest index, while the line below uses the unrounded
            // position.
            startValue = spectrum[(int) Math.round(range.lowerValue().doubleValue())];
        } else {
            startValue = 0.0;
        }
        double endValue;
        if (bounds.contains(end)) {
            endValue = spectrum[(int) Math.round(range.upperValue().doubleValue())];
        } else {
            endValue = 0.0;
        }
        if (!Double.isInfinite(start) && !Double.isNaN(start) && !Double.isInfinite(end)
                && !Double.isNaN(end) && !Double.isInfinite(startValue) && !Double.isNaN(startValue) && !Double.isInfinite(endValue)
                && !Double.isNaN(endValue)) {
            // Each end is swapped together with its value, so the slope runs from left to right.
            if (start > end) {
                double swapPosition = start;
                start = end;
                end = swapPosition;
                double swapValue = startValue;
                startValue = endValue;
                endValue = swapValue;
            }
            assert start <= end;
            // A zero-width region gets a flat line at its single end value.
            if (start == end) {
                slope = 0.0;
                intercept = startValue;
            } else {
                slope = (endValue - startValue) / (end - start);
                intercept = endValue - slope * end;
            }
            assert !Double.isInfinite(slope);
            assert !Double.isNaN(slope);
            assert !Double.isInfinite(intercept);
            assert !Double.isNaN(intercept);
            return;
        }
        // NaN or infinite end positions or end values throw IllegalArgumentException.
        throw new IllegalArgumentException();
    }
}
