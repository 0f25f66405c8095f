package bratenia.utils.range;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class 
DoubleRange extends FloatingRange 
{
	private final Double lower;
	private final Double upper;
	
	public static final DoubleRange INFINITE = 
				new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

	
	/**
	 * Bounds given in either order are swapped, so lower <= upper always holds after construction.
	 * Null or NaN bounds throw.
	 */
	public DoubleRange(Double l, Double u)
	{
		if(l==null || u==null)
		{
			throw new IllegalArgumentException("null param recieved");
		}
		else if(Double.isNaN(l.doubleValue())||Double.isNaN(u.doubleValue()))
		{
			throw new IllegalArgumentException("Ranges cannot include NaN as endpoints");
		}
		else if(l<=u)
		{
			lower = l;
			upper = u;
		}
		else
		{
			lower = u;
			upper = l;
		}
	}
	public DoubleRange(double l, double u)
	{
		this(Double.valueOf(l), Double.valueOf(u));
	}
	
	
	public Double lowerValue()
	{
		assert lower<=upper :"Lower: "+ lower + " Upper: " + upper; 
		return lower;
	}
	public Double upperValue()
	{
		assert lower<=upper :"Lower: "+ lower + " Upper: " + upper; 		
		return upper;
	}	

	/** The distance between the two endpoints. */
	public double length()
	{
		return upper - lower;
	}
	
	public Double nearestEndpoint(double value)
	{
		final Double result;
		if(Double.isNaN(value))
		{
			throw new IllegalArgumentException("NaN is not a legal parameter");
		}
		else if(value == lower)
		{
			result = lower;
		}
		else if(value == upper)
		{
			result = upper;
		}
		//Just in case we are looking for the closest endpoint of an infinite 	
		//range, we should always return the FINITE endpoint:
		else if(lower == Double.NEGATIVE_INFINITY)
		{
			result = upper;
		}
		else if(upper  == Double.POSITIVE_INFINITY)
		{
			result = lower;
		}
		else if(value == Double.POSITIVE_INFINITY)
		{
			result = upper;
		}
		else if(value== Double.NEGATIVE_INFINITY)
		{
			result = lower;
		}
		else
		{
			
			assert !Double.isInfinite(value) : "value was infinite!"; 
			assert !lower.isInfinite() : "lower_ was infinite!"; 
			assert !upper.isInfinite() : "upper_ was infinite!";

			if(contains(value))
			{
				assert((value - lower) >= 0);
				assert((upper - value) >= 0);
				
				// On an exact tie the upper endpoint wins. For example, in [0, 2] the value 1
				// returns 2.
				result = (value - lower) < (upper-value) ? lower:upper;
			}
			else
			{
				// Values outside the range snap to the endpoint on their own side.
				result = value<=lower ? lower:upper;
			}
		}
				
		return result;
	}
	
	
	// NOTE: these dont modify original
	
	public DoubleRange union(DoubleRange other)
	{	
		// A null other leaves just this range, so union and intersection then return an equal
		// range.
		List<DoubleRange> temp = Lists.newLinkedList();
		temp.add(this);
		if(other != null)
		{
			temp.add(other);
		}			
		return hullOfIterable(temp);
	}
	
	public DoubleRange intersection(DoubleRange other)
	{
		List<DoubleRange> temp = Lists.newLinkedList();
		temp.add(this);
		if(other != null)
		{
			temp.add(other);
		}			
		return intersectionOfIterable(temp);
	}
	
	/**
	 * Clamp a value into range ... The result will the value with the 
	 * lowest proximity to it that is INSIDE the range.
	 * 'NaN is not a legal value.'
	 */
	public Double clamp(double d)
	{
		Double result;
		if(Double.isNaN(d))
		{
			throw new IllegalArgumentException("NaN is not a legal parameter");
		}
		else if(d < lower)
		{
			result = lower;
		}
		else if(d > upper)
		{
			result = upper;
		}
		else
		{
			result = d;			
		}
		
		return result;
	}

	
	/**
	 * Null or NaN shifts count as 0.0. A shift that crosses the bounds is reordered by the
	 * constructor rather than rejected.
	 */
	public DoubleRange shift(Double dLo, Double dHi)
	{
		if(dLo == null ||dLo.isNaN())
		{
			dLo = 0.0;
		}
		if(dHi==null ||dHi.isNaN())
		{
			dHi = 0.0;
		}
		return new DoubleRange(lower.doubleValue() + dLo, upper.doubleValue() + dHi);
	}

	public DoubleRange shift(double dLo, double dHi)
	{
		return shift(Double.valueOf(dLo), Double.valueOf(dHi));
	}

	/** @see #shift(double, double) */
	public DoubleRange widen(double dLo, double dHi)
	{
		return shift(dLo, dHi);
	}

	/** @see #intersection(DoubleRange) */
	public DoubleRange intersect(Double lo, Double hi)
	{
		return intersection(new DoubleRange(lo, hi));
	}

	/** @see #clamp(double) */
	public double clampToRange(double d)
	{
		return clamp(d);
	}

	/** @return whether the other range lies inside this one; see {@link #encloses(Range)} */
	public boolean isValidRange(DoubleRange other)
	{
		return encloses(other);
	}

	/** @see #lowerValue() */
	public Double getStart()
	{
		return lowerValue();
	}

	/** @see #upperValue() */
	public Double getEnd()
	{
		return upperValue();
	}


	public String toString()
	{			
		return "[ RangeD: " + format() + " ]";
	}
	
	public DoubleRange scale(Double scalar)
	{
		// Unboxing a null scalar throws NullPointerException before the NaN check runs. A negative
		// scalar swaps the ends through the constructor.
		if(Double.isNaN(scalar))
		{
			throw new IllegalArgumentException("NaN is not a legal parameter");
		}
		else
		{
			return new DoubleRange(lower * scalar, upper*scalar);
		}
	}
	
	public DoubleRange scale(double scalar)
	{
		return scale(Double.valueOf(scalar));
	}
	
	public String format()
	{
		// Only the exact range of negative to positive infinity prints as infinite; a
		// half-infinite range prints its values.
		return equals(INFINITE)?"[ INFINITE RANGE ]":
					 "[ " + lower + ", " + upper + " ]";
	}
	
	public String formatRounded()
	{
		return equals(INFINITE)?"[ INFINITE RANGE ]":
			"[ " + String.format("%.2f", lower) + ", " + 
						 String.format("%.2f", upper) + " ]";
	}
	
	
	//Allows us to not have to cast everything as 
	//a DoubleRange to use hullOf or intersectionOf
	public static DoubleRange hullOfIterable(Iterable<DoubleRange> ranges)
	{
		DoubleRange result = null;
		if(ranges != null)
		{
			result = hullOfIterator(ranges.iterator());
		}
		return result;
	}
	
	public static DoubleRange hullOfIterator(Iterator<DoubleRange> iterator)
	{
		DoubleRange result = null;
		
		if(iterator != null && iterator.hasNext())
		{
			double currentMin = Double.POSITIVE_INFINITY;
			double currentMax = Double.NEGATIVE_INFINITY;
			
			while(iterator.hasNext())
			{
				DoubleRange r = iterator.next();				
				double rLower = r.lowerValue().doubleValue();
				double rHigher = r.upperValue().doubleValue();
				
				if(rLower < currentMin)
				{
					currentMin = rLower;		
				}
				if(rHigher > currentMax)
				{
					currentMax = rHigher;
				}
			}
			assert (currentMin != Double.POSITIVE_INFINITY && 
					    currentMax != Double.NEGATIVE_INFINITY);
			
			result = new DoubleRange(currentMin, currentMax);
		}
		
		return result;
	}
	public static DoubleRange hullOf(DoubleRange... ranges)
	{
		if(ranges == null)
		{
			return hullOfIterable((Collection<DoubleRange>)null);
		}
		else
		{
			return hullOfIterable(Arrays.asList(ranges));
		}
	}
	
	/**
	 * This method attempts to find the intersection between the set of ranges and 
	 * returns the result encoded as a DoubleRange.
	 * @param ranges Collection of ranges
	 * @return The intersection of the ranges - null if there is no intersection.
	 */
	public static DoubleRange intersectionOfIterable(Iterable<DoubleRange> ranges)
	{
		DoubleRange result = null;
		
		if(ranges != null)
		{
			result = intersectionOfIterator(ranges.iterator());
		}
		
		return result;
		
	}
	public static DoubleRange intersectionOfIterator(Iterator<DoubleRange> iterator)
	{
		DoubleRange result = null;
		
		if(iterator != null && iterator.hasNext())
		{
			double curMax = Double.NEGATIVE_INFINITY;
			double curMin = Double.POSITIVE_INFINITY;
			
			//get the highest of the lower bounds, and the lowest of the upper bounds:
			while(iterator.hasNext())
			{
				DoubleRange x = iterator.next();
				double lowerBound = x.lowerValue();
				double upperBound = x.upperValue();
				
				
				if(lowerBound > curMax)
				{
					curMax = lowerBound; 
				}
				
				if(upperBound < curMin)
				{
					curMin = upperBound;
				}
			}
			// Equal values give a point range; a crossed pair means the ranges are disjoint, so
			// the result is null.
			if(curMax <= curMin)
			{
				result = new DoubleRange(curMax, curMin);
			}
		}
		
		return result;
	}
	/**
	 * Given this collection of DoubleRanges, merge any that are overlapping.
	 * 
	 * It is guaranteed that no overlaps/intersections will exist in the ranges
	 * after this operation.
	 */
	public static Collection<DoubleRange> merge(Iterable<DoubleRange> ranges)
	{
		if(ranges == null)
		{
			return Lists.newArrayList();
		}
		else
		{
			return merge(ranges.iterator());
		}
	}
	public static Collection<DoubleRange> merge(Iterator<DoubleRange> iterator)
	{
		List<DoubleRange> result = Lists.newArrayList();
		
		if(iterator != null)
		{
			Iterators.addAll(result, iterator);
		}
		
		// Sorting by lower bound means each range can only overlap its successor or a range merged
		// into it. The i-- re-checks the merged range against the next one.
		Collections.sort(result);
		
		for(int i = 0; i < result.size()-1; i++)
		{
			DoubleRange A = result.get(i);
			DoubleRange B = result.get(i+1);
			
			// overlaps() is inclusive, so ranges that touch, like [0, 1] and [1, 2], merge into
			// [0, 2].
			if(A.overlaps(B))
			{
				result.set(i, hullOfIterable(Arrays.asList(A, B)));
				result.remove(i+1);
				i--;
			}
		}
		
		return result;
	}

	@Override
	public Number closestEndpoint(double d)
	{
		return nearestEndpoint(d);
	}

	@Override
	public Number upperBound()
	{
		return upperValue();
	}

	@Override
	public Number lowerBound()
	{
		return lowerValue();
	}
}
