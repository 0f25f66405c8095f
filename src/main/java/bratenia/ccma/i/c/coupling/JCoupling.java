package bratenia.ccma.i.c.coupling;

import bratenia.utils.StringUtils2;

/**
 * Represents the configuration of j-couplings between this spin and another spin.  It consists of 
 * a j-value, a spin definition index (which specifies which of the other spins this spin is 
 * coupled to) and a split index (which specifies which of the multiplet splits in 
 * the other spin this spin is coupled to).
 * <p>
 * This class is immutable and threadsafe.
 */
public final class JCoupling
    implements JModifierDialog.JModifier
{
    // state
    /**
     * This spin's j-value, which is the number of hertz that it is coupled to the other spin.
     */
    private double jValue;

    /**
     * A pointer to the other spin definition (index) that this spin is coupled to.
     */
    private int spinDefinitionIndex;

    /**
     * The index of the a multiplet split in the other spin that this spin is coupled to.
     */
    private int splitIndex = -1;
    
    /**
     * Constructs fresh instance.
     * @param jValue the j-value for this spin's coupling to the other spin; may not be NaN or less 
     * than -200
     * @param spinDefinitionIndex a pointer to the spin (definition index) in the other spin that
     * this spin is being coupled; may not be negative
     * @param splitIndex a pointer to the split (index) in the other spin that this 
     * spin is being coupled; may not be less than -2
     * @throws IllegalArgumentException if the jValue is NaN or less than -200
     * @throws IllegalArgumentException if the spinDefinitionIndex is negative
     * @throws IllegalArgumentException if the splitIndex is less than -2
     */
    public JCoupling(double jValue, int spinDefinitionIndex, int splitIndex)
    {
        // The lower bound of -200 lets negative couplings through; NaN is refused because NaN
        // never compares equal and would break equals.
        if (Double.isNaN(jValue) || (jValue < -200))
            throw new IllegalArgumentException("invalid jValue");
        
        if (spinDefinitionIndex < 0)
            throw new IllegalArgumentException("invalid spin definition index");
        
        // Besides real split indexes, -1 and -2 are accepted as the dialog's "new split" and
        // "current split" options.
        if (splitIndex < -2)
            throw new IllegalArgumentException("invalid split index");

        this.jValue = jValue;
        this.spinDefinitionIndex = spinDefinitionIndex;
        this.splitIndex = splitIndex;
    }
    /**
     * Returns the j-value.
     * @return the j-value; may not be NaN
     */
    public double getJValue()
    {
        return jValue;
    }
    
    /**
     * Returns the spin definition index of the other spin that this spin is coupled to.
     * @return a pointer to the spin's spin definition index; may not be negative
     */
    public int getSpinDefinitionIndex()
    {
        return spinDefinitionIndex;
    }
    
    /**
     * Returns the split index of the multiplet split in the other spin that this spin is coupled
     * to.
     * @return a pointer to split index in the other spin; may not be less than -2
     */
    public int getSplitIndex()
    {
        return splitIndex;
    }

    /**
     * Returns a string representation of this instance (without leading or trailing whitespace).
     * @return a non-<code>null</code> String
     */
    @Override
    public String toString()
    {
        return StringUtils2.format(
            "JCoupling[ j-Value (Hz) = %.2f, Spin Definition %d, Split Index %d ]", jValue, 
            spinDefinitionIndex, splitIndex);
    }
    
    /**
     * Returns a hash code for this instance.
     * @return a hash code value for this object
     */
    @Override
    public int hashCode()
    {
        // The sum is built in a long so the doubleToLongBits term keeps all 64 bits before the
        // final fold.
        final int prime = 31;
        
        long result = 1;
        
        result = prime * result + Double.doubleToLongBits(jValue);
        
        result = prime * result + spinDefinitionIndex;
        
        result = prime * result + splitIndex;

        // Taking the remainder keeps the value within int range, but a negative long gives a
        // negative result, which hashCode allows.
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
            final JCoupling other = JCoupling.class.cast(object);
            // The doubles are compared by their bits to match hashCode: 0.0 and -0.0 differ here,
            // though they are equal under ==.
            result = (Double.doubleToLongBits(jValue) == Double.doubleToLongBits(other.jValue) &&
                      spinDefinitionIndex == other.spinDefinitionIndex &&
                      splitIndex == other.splitIndex);
        }
        
        return result;
    }
}
