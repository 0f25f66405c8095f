/*
 * Adds tolerance-based checks and length measures for ranges with fractional endpoints, reading
 * both bounds through the subclass's lowerBound and upperBound as doubles. The delta methods widen
 * each end by a non-negative finite delta before comparing. containsRangeWithDelta and
 * overlapsWithDelta are built on containsWithDelta. equalsWithDelta compares each pair of
 * endpoints separately.
 */
package bratenia.utils.range;

import java.math.BigDecimal;

public abstract class FloatingRange<C extends Range<C, N>, N extends Number> 
		extends Range<C, N> 
{
	public BigDecimal exactLength()
	{
		if(isInfinite())
		{
			throw new ArithmeticException("Can't get length of infinite range");
		}
		else
		{
			// Each double is converted to BigDecimal exactly, so the difference carries no
			// rounding; abs makes the operand order irrelevant.
			BigDecimal lower_ = new BigDecimal(lowerBound().doubleValue());
			BigDecimal upper_ = new BigDecimal(upperBound().doubleValue());
			
			return lower_.subtract(upper_).abs();
		}
	}

	public double length()
	{
		// Any infinite endpoint returns positive infinity instead of doing infinite subtraction.
		if(isInfinite())
		{
			return Double.POSITIVE_INFINITY;
		}
		else
		{
			return upperBound().doubleValue() - lowerBound().doubleValue();
		}
	}
	
	public boolean containsWithDelta(double value, double delta)
	{
		boolean result = false;
		
		if(Double.isNaN(value))
		{
			throw new IllegalArgumentException("Cannot check for NaN in a range");
		}
		else if(Double.isNaN(delta) || Double.isInfinite(delta) || delta < 0.0)
		{
			throw new IllegalArgumentException("Invalid delta value");
		}
		else
		{
			double lowerBound = lowerBound().doubleValue();
			double upperBound = upperBound().doubleValue();
			assert lowerBound <= upperBound  : "LOW: " + lowerBound + " HIGH: " + upperBound;
			// Since delta is never negative here, this accepts value when value plus delta reaches
			// lower and value minus delta stays at or below upper. For example, [1, 3] with delta
			// 0.5 accepts 3.4, because 3.4 - 0.5 = 2.9 <= 3.
			result = 	
					value - delta >= lowerBound ||
					value + delta >= lowerBound;
			
			result = result && ( 
							value - delta <= upperBound ||
							value + delta <= upperBound );
		}
		
		
		return result;
	}
	
					

	public boolean containsRangeWithDelta(Range<?, ?> other, 
			double delta)
	{
		boolean result = false;
		
		if(other == null)
		{
			throw new IllegalArgumentException("received null parameter");
		}
		else
		{
			result = containsWithDelta(other.lowerBound().doubleValue(), delta) &&
					 containsWithDelta(other.upperBound().doubleValue(), delta);			
		}
		
		return result;
	}

	public boolean overlapsWithDelta(Range<?, ?> other, double delta)
	{
		boolean result= false;
		
		if(other == null)
		{
			throw new IllegalArgumentException("received null parameter");
		}
		else
		{
			// The delta widens only this range when testing the other range's endpoints.
			result = containsWithDelta(other.lowerBound().doubleValue(), delta) 	||
						 containsWithDelta(other.upperBound().doubleValue(), delta);
			
			
			// The reverse test uses plain contains on the other range, with no delta. It catches
			// the case where this range lies wholly inside the other.
			result = 	result		 	 									 		||
								other.contains(lowerBound().doubleValue())			||
								other.contains(upperBound().doubleValue());
		}

		return result;
	}
	
	public boolean equalsWithDelta(Range<?, ?> other,
			double delta)
	{
		boolean result = false;
		
		if(Double.isNaN(delta) || Double.isInfinite(delta) || delta < 0.0)
		{
			throw new IllegalArgumentException("Invalid delta value");
		}
		else if(other == null)
		{
			result = false;
		}
		else
		{
			double otherLower = other.lowerBound().doubleValue();
			double myLower = lowerBound().doubleValue();	
			double otherUpper = other.upperBound().doubleValue();
			double myUpper = upperBound().doubleValue();
			

			boolean lowerFit = false;
			boolean upperFit = false;
		
			// An infinite endpoint must match exactly, since subtracting infinities gives infinity
			// or NaN rather than a usable distance. For example, delta 0.1 accepts finite lowers
			// 1.0 and 1.05.
			if(Double.isInfinite(otherLower) || Double.isInfinite(myLower))
			{
				lowerFit = (otherLower == myLower);
			}
			else
			{
				lowerFit = (delta >= Math.abs(otherLower -myLower));
			}
			
			if(Double.isInfinite(otherUpper) || Double.isInfinite(myUpper))
			{
				upperFit = otherUpper == myUpper;
			}
			else
			{
				upperFit = (delta >= Math.abs(otherUpper - myUpper));
			}
			
			result = lowerFit && upperFit;
		}
		
		return result;
	}
}
