package bratenia.ccma.i.c.coupling;

import bratenia.utils.StringUtils2;

/**
 * Represents a split of this spin that does not involve a coupling to another spin.
 * <p>
 * This class is immutable and threadsafe.
 */
public final class JSplit
    implements JModifierDialog.JModifier
{
    /**
     * The number of hertz that this spin is split.
     */
    private double jValue;

    /**
     * The number of splits; may range from 1-10.
     */
    private int splitFactor;

    /**
     * Constructs fresh instance.
     * @param jValue the j-value for this spin's split; may not be NaN or less than -200
     * @param splitFactor the number of times that the spin is split; may range 1-10
     * @throws IllegalArgumentException if the jValue is NaN or less than -200
     * @throws IllegalArgumentException if the splitFactor is less than 1 or greater than 10
     */
    public JSplit(double jValue, int splitFactor)
    {
        // Same j-value rule as JCoupling, so either modifier accepts the same input from the
        // shared j-value field.
        if (Double.isNaN(jValue) || (jValue < -200))
            throw new IllegalArgumentException("invalid jValue");
        
        // 1 to 10 matches the ten entries the dialog offers in its split-factor box.
        if ((splitFactor < 1) || (splitFactor > 10))
            throw new IllegalArgumentException("invalid split factor");
        
        this.jValue = jValue;
        this.splitFactor = splitFactor;
    }

    /**
     * Returns the j-value that this Split modifier represents.
     * @return the j-value; never NaN
     */
    public double getJValue()
    {
        return jValue;
    }

    /**
     * Returns the numbers of times that this spin is split.
     * @return a value (1-10) indicating the number of times the spin is split
     */
    public int getSplitFactor()
    {
        return splitFactor;
    }

    /**
     * Returns a string representation of this instance.
     * @return a non-<code>null</code> String
     */
    @Override
    public String toString()
    {
        return StringUtils2.format(
            "JSplit [ j-Value (Hz) = %.2f, Split Factor %d ]", jValue, splitFactor);
    }
    
    /**
     * Returns a hash code for this instance.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        
        long result = 1;
        
        // Hashes the exact bits that equals compares, so equal splits always hash alike.
        result = prime * result + Double.doubleToLongBits(jValue);
        
        result = prime * result + splitFactor;

        // Same fold as JCoupling; a negative long sum yields a negative hash code.
        return (int) (result % Integer.MAX_VALUE);
    }
    
    /**
     * Indicates whether some other object is "equal to" this one.
     * @param object the reference object with which to compare
     * 
     * @return <code>true<code> if this object is the same as the obj
     * argument; <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result;
        
        if (this == object) //identity check
            result = true;
        
        else if (null == object) //null check
            result = false;
        
        else if (getClass() != object.getClass()) //type check and cast
            result = false;
        
        else 
        {
            final JSplit other = JSplit.class.cast(object);
            // Bitwise comparison keeps equals consistent with hashCode, so 0.0 and -0.0 count as
            // different.
            result = (Double.doubleToLongBits(jValue) == Double.doubleToLongBits(other.jValue) &&
                      splitFactor == other.splitFactor);
        }
        
        return result;
    }
}
