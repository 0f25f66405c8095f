package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.math.Complex;
import bratenia.utils.math.FastFourierTransform;

import com.google.common.base.Preconditions;

/**
 * Frequency-domain correction that deconvolves a reference region of the spectrum against a synthetic peak,
 * optionally with a pair of sideband peaks.
 */
public final class ShimCorrection extends CorrectionFilter
{
    /** The location of the primary shim correction. */
    private final double position;
    /** The half-width, in freq. domain points, of the reference region around the position. */
    private final double minPosition;
    /** The amplitude of the primary synthetic peak. */
    private final double amplitude;
    /** The width of the synthetic peaks, in freq. domain points. */
    private final double peakWidth;
    /** Whether sideband peaks are added to the synthetic signal. */
    private final boolean sidebands;
    /** The distance, in points, of the sideband peaks from the primary position. */
    private final double offset;
    /** The ratio of the sideband amplitude to the primary amplitude. */
    private final double sidebandRatio;
    /** The mode of performing the correction (1 or 2). */
    private final int mode;
    
    
    /**
     * Default constructor.
     */
    public ShimCorrection() { this(1.0, 1.0, 1.0, 10.0, false, 1.0, 1.0, 1); }
    
    /**
     * Constructor.
     * 
     * @param   position the location of the primary shim correction, freq. domain points
     * @param   amplitude the amplitude of the primary shim peak
     * @param   peakWidth the width of the shim peaks, freq. domain points
     * @param   minPosition the half-width of the reference region, freq. domain points
     * @param   sidebands whether the sidebands are added
     * @param   sidebandOffset the distance of the sidebands from the primary shim location, freq. domain points
     * @param   sidebandRatio the ratio of the sideband amplitude to the primary shim amplitude
     * @param   mode the mode of correction (1 or 2; Integer.MAX_VALUE selects 2)
     */
    public ShimCorrection(final double position, final double amplitude, final double peakWidth,
                          final double minPosition, final boolean sidebands, final double sidebandOffset,
                          final double sidebandRatio, int mode)
    {
        // Integer.MAX_VALUE is accepted as an alias and becomes mode 2 before validation, so
        // callers may pass it as "the higher mode".
        if (mode == Integer.MAX_VALUE) { mode = 2; }
        
        Preconditions.checkArgument(isValidMode(mode));
        Preconditions.checkArgument(!Double.isNaN(position));
        Preconditions.checkArgument(!Double.isInfinite(position));
        Preconditions.checkArgument(!Double.isNaN(minPosition));
        Preconditions.checkArgument(!Double.isInfinite(minPosition));
        // The reference region's half-width must be strictly larger than the sideband offset. This
        // keeps both sideband centres inside the region that mode 2 keeps. With a zero offset, any
        // positive range passes.
        Preconditions.checkArgument(minPosition > sidebandOffset);
        Preconditions.checkArgument(!Double.isNaN(amplitude));
        Preconditions.checkArgument(!Double.isInfinite(amplitude));
        // Amplitude and width must be strictly positive. The sideband offset and ratio may be
        // zero, so a zero ratio gives sidebands of zero amplitude.
        Preconditions.checkArgument(amplitude > 0.0);
        Preconditions.checkArgument(!Double.isNaN(peakWidth));
        Preconditions.checkArgument(!Double.isInfinite(peakWidth));
        Preconditions.checkArgument(peakWidth > 0.0);
        Preconditions.checkArgument(!Double.isNaN(sidebandOffset));
        Preconditions.checkArgument(!Double.isInfinite(sidebandOffset));
        Preconditions.checkArgument(sidebandOffset >= 0.0);
        Preconditions.checkArgument(!Double.isNaN(sidebandRatio));
        Preconditions.checkArgument(!Double.isInfinite(sidebandRatio));
        Preconditions.checkArgument(sidebandRatio >= 0.0);
        
        this.position = position;
        this.minPosition = minPosition;
        this.amplitude = amplitude;
        this.peakWidth = peakWidth;
        this.sidebands = sidebands;
        this.offset = sidebandOffset;
        this.sidebandRatio = sidebandRatio;
        this.mode = mode;
    }

    
    /**
     * Returns the freq. domain position of the primary shim correction's location.
     * 
     * @return  the freq. domain position
     */
    public double getPosition() { return position; }
    
    /**
     * Returns a new, identical filter with a different position.
     * 
     * @param   newPosition the new freq. domain position for the primary shim correction
     * @return  a new, identical shim correction with a different position, or this one if unchanged
     */
    public ShimCorrection setPosition(final double newPosition)
    {
        // Every setter follows the same rule. It returns this instance when the value is equal
        // under ==, and otherwise builds a new object through the validating constructor. An
        // illegal value therefore throws IllegalArgumentException instead of producing a bad
        // filter.
        ShimCorrection newFilter = this;
        if (getPosition() != newPosition) {
            newFilter = new ShimCorrection(newPosition, getAmplitude(), getPeakWidth(), getRange(),
                                           hasSidebands(), getOffset(), getSidebandRatio(), getMode());
        }
        return newFilter;
    }
    
    /**
     * Returns the amplitude of the primary shim peak.
     * 
     * @return  the primary peak's amplitude
     */
    public double getAmplitude() { return amplitude; }
    
    /**
     * Sets the amplitude of the primary shim peak.
     * 
     * @param   newAmplitude the new amplitude for the primary peak
     * @return  a new, identical filter with a different amplitude, or this one if unchanged
     */
    public ShimCorrection setAmplitude(final double newAmplitude)
    {
        ShimCorrection newFilter = this;
        if (getAmplitude() != newAmplitude) {
            newFilter = new ShimCorrection(getPosition(), newAmplitude, getPeakWidth(), getRange(),
                                           hasSidebands(), getOffset(), getSidebandRatio(), getMode());
        }
        return newFilter;
    }
    
    /**
     * Returns the width of the primary+sideband shim peaks, in freq. domain points.
     * 
     * @return  the width of the primary+sideband peaks
     */
    public double getPeakWidth() { return peakWidth; }
    
    /**
     * Sets the width of the primary+sideband peaks.
     * 
     * @param   newPeakWidth the new width for the shim peaks
     * @return  a new, identical filter with a different width, or this one if unchanged
     */
    public ShimCorrection setPeakWidth(final double newPeakWidth)
    {
        ShimCorrection newFilter = this;
        if (getPeakWidth() != newPeakWidth) {
            newFilter = new ShimCorrection(getPosition(), getAmplitude(), newPeakWidth, getRange(),
                                           hasSidebands(), getOffset(), getSidebandRatio(), getMode());
        }
        return newFilter;
    }

    /**
     * Returns the half-width of the reference region around the primary shim position.
     * 
     * @return the range, freq. domain points
     */
    public double getRange() { return minPosition; }
    
    /**
     * Sets the half-width of the reference region around the primary shim position.
     * 
     * @param   newRange the new range, freq. domain points
     * @return  a new, identical filter with a different range, or this one if unchanged
     */
    public ShimCorrection setRange(final double newRange)
    {
        ShimCorrection newFilter = this;
        if (getRange() != newRange) {
            newFilter = new ShimCorrection(getPosition(), getAmplitude(), getPeakWidth(), newRange,
                                           hasSidebands(), getOffset(), getSidebandRatio(), getMode());
        }
        return newFilter;
    }

    /**
     * Returns the distance of the sideband peaks from the primary shim position.
     * 
     * @return the sideband offset, freq. domain points
     */
    public double getOffset() { return offset; }

    /**
     * Returns the sideband amplitude ratio.
     * 
     * @return the sideband to primary shim amplitude ratio
     */
    public double getSidebandRatio() { return sidebandRatio; }
    
    /**
     * Returns the absolute amplitude of the sideband peaks.
     * 
     * @return absolute amplitude of the sideband peak
     */
    public double getSidebandAmplitude() { assert amplitude * sidebandRatio >= 0.0; return amplitude * sidebandRatio; }

    /**
     * Returns whether the sideband peaks are added to the synthetic signal.
     * 
     * @return whether the sideband peaks are active
     */
    public boolean hasSidebands() { return sidebands; }
    
    /** Turns the sidebands on or off, returning this filter if unchanged. */
    public ShimCorrection setSidebands(final boolean newSidebands)
    {
        ShimCorrection newFilter = this;
        if (hasSidebands() != newSidebands) {
            newFilter = new ShimCorrection(getPosition(), getAmplitude(), getPeakWidth(), getRange(),
                                           newSidebands, getOffset(), getSidebandRatio(), getMode());
        }
        return newFilter;
    }
    
    /**
     * Returns the mode of correction.
     * 
     * @return the mode of the correction (1 or 2)
     */
    public int getMode() { return mode; }
    
    @Override
    public boolean isTimeDomain() { return false; }
    
    /**
     * Fields are compared with ==, so a NaN field would never equal itself. The constructor
     * rejects NaN, which keeps equals reflexive.
     */
    @Override  // overridden
    public boolean equals(final Object o)
    {
        boolean result = false;
        
        if (o instanceof ShimCorrection) {
            ShimCorrection other = (ShimCorrection) o;
            result = (position == other.getPosition())
                     && (minPosition == other.getRange())
                     && (amplitude == other.getAmplitude())
                     && (peakWidth == other.getPeakWidth())
                     && (sidebands == other.hasSidebands())
                     && (offset == other.getOffset())
                     && (sidebandRatio == other.getSidebandRatio())
                     && (mode == other.getMode());
        }
        
        return result;
    }
    
    /**
     * Each weighted double is truncated to int before summing. Values that are equal under equals
     * always hash alike, while nearby values such as 1.0 and 1.1 may collide.
     */
    @Override  // overridden
    public int hashCode() { return mode + (int) (3.0 * position) + (int) (5.0 * minPosition)
                                   + (int) (7.0 * amplitude) + (int) (11.0 * peakWidth)
                                   + ((sidebands) ? 13 : 0)
                                   + (int) (17.0 * offset) + (int) (19.0 * sidebandRatio);
                          }

    
    @Override
    public String toString()
    {
        return StringUtils2.format("[Shim Correction at %.1f pts, peak width %.1f pts]",
                                    new Object[] { getPosition(), getPeakWidth() });
    }
    
    /**
     * Generate a human-readable description of this correction.
     * 
     * @return  a simple description explaining the details of this correction
     */
    @Override
    public String describe() { return toString(); }

    @Override
    double[] applyRealToReal(final double[] signal, final boolean inPlace)
    {
        if(signal == null)
            throw new IllegalArgumentException();
        
        // When inPlace is true, the caller's array is passed on and will hold the result.
        // Otherwise the copy made here is the only array written.
        double[] output = signal;
        if(!inPlace)
        {
            output = new double[signal.length];
            System.arraycopy(signal, 0, output, 0, signal.length);
        }
        
        output = applyCorrection(output, inPlace);
        return output;
    }
    
    @Override
    Complex[] applyRealToComplex(final double[] fid, final boolean inPlace)
    {
        // Converting back to complex goes through FidUtils.fidFromSignal on the corrected real
        // spectrum.
        double[] output = applyRealToReal(fid, inPlace);
        return FidUtils.fidFromSignal(output);
    }
    
    @Override
    double[] applyComplexToReal(final Complex[] fid, final boolean inPlace)
    {
        // Complex input is first reduced to real data by FidUtils.rotatePhase. The result is a new
        // array, so the rest of the pipeline can work in place without touching the caller's
        // Complex[].
        final double[] phasedFid = FidUtils.rotatePhase(fid);
        
        return applyRealToReal(phasedFid, true);
    }
    
    @Override
    Complex[] applyComplexToComplex(final Complex[] fid, final boolean inPlace)
    {
        final double[] phasedFid = FidUtils.rotatePhase(fid);
        
        return applyRealToComplex(phasedFid, true);
    }


    @Override
    Domain getDomain()
    {
        return Domain.FREQ;
    }
    
    /**
     * Apply the correction to a frequency-domain spectrum.
     * 
     * @param   data the spectrum to correct
     * @param   inPlace whether the given array may be overwritten with the result
     * @return  the corrected spectrum
     */
    private double[] applyCorrection(double[] data, final boolean inPlace)
    {
        Preconditions.checkNotNull(data);

        // Assemble the baseline parameters
        final double lPos = getPosition();
        final double lAmp = getAmplitude();
        final double lRange = getRange();
        final double lW  = getPeakWidth();
        final boolean lSides = hasSidebands();
        final double lLeft  = lPos - getOffset();
        final double lRight = lPos + getOffset();
        
        // Blank out the regions outside of +-range
        double[] output = new double[data.length];
        // Indices are compared against the unrounded bounds. For example, position 100.5 with
        // range 10 keeps points 91 to 110. If the window lies entirely outside the array, every
        // point is zeroed.
        for(int i = 0; i < output.length; i++)
            if(i < (lPos - lRange) || i > (lPos + lRange))
                output[i] = 0.0;
            else
                output[i] = data[i];
        
        // Complex form of the measured reference region
        final Complex[] tempAnalyticCorrection = FidUtils.toAnalyticFid(output, true);
        // Synthetic primary peak
        final Peak[] peaks = new Peak[1];
        // The single-element peaks array is reused for the primary and both sidebands. Each
        // Baseline is built and sampled before the next Peak.create overwrites slot 0.
        peaks[0] = Peak.create(lAmp, lPos, lW);
        final Baseline lPrimBase = new Baseline(peaks);
        
        for(int i = 0; i < data.length; i++)
            output[i] = lPrimBase.valueAt(i);
        
        // Add in sideband peaks
        if(lSides)
        {
            // Both sidebands share one amplitude, amplitude * sidebandRatio, and use the same
            // width as the primary. For example, amplitude 2 and ratio 0.25 give sidebands of 0.5
            // at position ± offset.
            final double prim = getSidebandAmplitude();
           
            peaks[0] = Peak.create(prim, lLeft, lW);
            final Baseline lLSideBase = new Baseline(peaks);
            for(int i = 0; i < output.length; i++)
                output[i] += lLSideBase.valueAt(i);
            
            peaks[0] = Peak.create(prim, lRight, lW);
            final Baseline lRSideBase = new Baseline(peaks);
            for(int i = 0; i < output.length; i++)
                output[i] += lRSideBase.valueAt(i);
        }
        
        // Outside mode 1, limit the synthetic signal to the reference range as well
        if(getMode() != 1)
            for(int i = 0; i < output.length; i++)
                if(i < (lPos - lRange) || i > (lPos + lRange))
                    output[i] = 0.0;
        
        // Complex form of the synthetic reference
        Complex[] tempCorrection = FidUtils.toAnalyticFid(output, true);

        Complex[] RI = null;
        // The data is copied only here, after both references are built. The earlier loops read
        // data while output was a separate array, so they are unaffected either way.
        if(!inPlace) {
            double[] signal = data;
            data = new double[signal.length];
            System.arraycopy(signal, 0, data, 0, data.length);
        }
        RI = FidUtils.toAnalyticFid(data, true);
        
        // Take the data and both references into the time domain
        FastFourierTransform.inverse(RI);
        // The inverse transforms run in place on each array. The reference arrays are not used
        // again in the frequency domain.
        FastFourierTransform.inverse(tempAnalyticCorrection);
        FastFourierTransform.inverse(tempCorrection);
        
        assert !FidUtils.isIllFormed(tempCorrection) && !FidUtils.isIllFormed(tempAnalyticCorrection) &&
                !FidUtils.isIllFormed(RI);
        
        
        // Scale the data by synthetic / measured reference; where the measured reference is zero the data passes through
        final Complex[] spectrum = new Complex[data.length];
        
        // Time-domain deconvolution: each point is scaled by synthetic / measured. Where the
        // measured reference is exactly 0 + 0i, the division is skipped and the data point passes
        // through unchanged, avoiding a divide by zero. Tiny nonzero values are still divided.
        for(int cnt = 0; cnt < data.length; cnt++) {
            if (tempAnalyticCorrection[cnt].getReal() == 0.0 && tempAnalyticCorrection[cnt].getImaginary() == 0.0) {
                spectrum[cnt] = RI[cnt];
            } else {
                spectrum[cnt] = tempCorrection[cnt].divide(tempAnalyticCorrection[cnt]).multiply(RI[cnt]);
            }
        }
        // Only the real part of the transformed result is kept. It is written into data, which is
        // either the caller's array (in place) or the private copy.
        FastFourierTransform.forward(spectrum);

        // Assign what we have to output.
        output = data;

        // Send us back the deconvolved signal
        for(int i = 0; i < output.length; i++)
            output[i] = spectrum[i].getReal();
        
        return output;
    }
    
    /**
     * Tests whether the given correction mode is valid (1 or 2).
     * 
     * @param   mode the correction mode to validate
     * @return  whether the mode of the correction is valid
     */
    public static final boolean isValidMode(final int mode)
    {
        boolean result = false;
        switch (mode) {
            // Only modes 1 and 2 are valid. Integer.MAX_VALUE is mapped to 2 by the constructor,
            // not here, so this method rejects it.
            case 2:
            case 1:
                result = true;
                break;
        }
        return result;
    }
}
