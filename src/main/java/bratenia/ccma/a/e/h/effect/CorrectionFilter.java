package bratenia.ccma.a.e.h.effect;

import bratenia.utils.math.Complex;

/**
 * Base class for corrections applied to NMR data.
 */
public abstract class CorrectionFilter
{
    /**
     * The domain a filter expects its input spectrum or FID to be in.
     */
    public enum Domain
    {
        TIME, FREQ;
    }
    
    /**
     * The four apply variants cover every pairing of real or complex input with real or complex
     * output. When inPlace is true, an implementation may overwrite and return the given array.
     */
    abstract Complex[] applyComplexToComplex(Complex[] inputSignal, boolean inPlace);
    
    abstract double[] applyComplexToReal(Complex[] inputSignal, boolean inPlace);
    
    abstract Complex[] applyRealToComplex(double[] inputSignal, boolean inPlace);
    
    abstract double[] applyRealToReal(double[] inputSignal, boolean inPlace);
    
    abstract Domain getDomain();
    
    /**
     * Whether the filter leaves the data unchanged; the converter skips such filters and the tools
     * use it to tell an unchanged filter.
     * 
     * @return if applying the filter changes nothing
     */
    public abstract boolean isTimeDomain();
    
    /**
     * Generate a human-readable description of this correction.
     * 
     * @return  a simple description explaining the details of this correction
     */
    public abstract String describe();

    /**
     * Whether applying this filter leaves the data unchanged; a history does not record such
     * filters. This is the same test as {@link #isTimeDomain()}.
     */
    public boolean isIdentity() {
        return isTimeDomain();
    }
    
    /**
     * Returns true if and only if the other object is an equivalent correction.
     */
    @Override
    public abstract boolean equals(Object that);

    /**
     * Returns a hash code consistent with equals.
     */
    @Override
    public abstract int hashCode();
}
