package bratenia.utils.range;

import java.math.BigInteger;

public abstract class IntegralRange<C extends Range<C, N>, N extends Number> 
		extends Range<C, N>
		implements Iterable<N>
{		
	/**
	 * Returns the exact number of values represented bythis Range as an
	 * unbounded integer.
	 */
	public BigInteger exactSize()
	{
		return BigInteger.valueOf(lowerBound().longValue())
				.subtract(BigInteger.valueOf(upperBound().longValue()))
				.abs()
				.add(BigInteger.ONE);
	}
	/**
	 * Returns the number of values represented by this Range.
	 */
	public long size()
	{
		// The long arithmetic can overflow for bounds far apart, which exactSize avoids by using
		// BigInteger. For example, [2, 5] gives 4.
		return  upperBound().longValue() - lowerBound().longValue() + 1;				
	}
	
	/**
	 * Returns the number of values represented by this Range as an integer (int)
	 */
	public int sizeInt()
	{
		// Bounds are truncated to int before subtracting, so this count is only meaningful when
		// both bounds and the difference fit in an int.
		return upperBound().intValue() - lowerBound().intValue() + 1;
	}

	
	/**
	 * Similar to contains, except value is a long.
	 */	
	public boolean containsValue(long other)
	{
		long lowerBound = lowerBound().longValue();
		long upperBound = upperBound().longValue();
		assert lowerBound <= upperBound  : "LOW: " + lowerBound + " HIGH: " + upperBound;
		// Inclusive on both ends; each duplicated operand is the same test, so this reduces to
		// lower <= other <= upper.
		return 	(other >= lowerBound ||
					other >= lowerBound) &&
					(other <= upperBound ||
					other <= upperBound);
	}	
}
