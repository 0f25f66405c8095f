/*
 * Abstract base for numeric ranges: subclasses supply the two endpoints and closestEndpoint, and
 * every test here reads those endpoints as doubles. The tests cover containment, enclosure,
 * overlap, midpoint, point and infinity checks. Ordering compares lower bounds first, then upper
 * bounds, and compareTo delegates to that ordering. The static hullOf and intersectionOf fold any
 * mix of range types into a new DoubleRange, returning null for null or empty input.
 */
package bratenia.utils.range;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/*
 * Base class for all ranges
 */
public abstract class Range<C extends Range<C, N>, N extends Number> implements Comparable
{
	public abstract N lowerBound();
	public abstract N upperBound();
	public abstract N closestEndpoint(double d);
	
	public final boolean isClosestLower(double d)
	{
		// Uses equals on the boxed endpoint, so a point range reports true because both endpoints
		// are equal.
		return closestEndpoint(d).equals(lowerBound());
	}
	public final double midpoint()
	{
		final double upperBound = upperBound().doubleValue();
		final double lowerBound = lowerBound().doubleValue();
		
		final double result;
		
		if(Double.isInfinite(lowerBound) || Double.isInfinite(upperBound))
		{
			//can't return a midpoint between infinity and anything
			result = Double.NaN;
		}
		else
		{
			// For example, [2, 6] gives 2 + 4 / 2 = 4.
			result = lowerBound + ((upperBound-lowerBound) / 2.0);
		}
			
		return result;
	}	
	
	/**
	 * NaN is not a legal value. 
	 */
	public final boolean contains(double other)
	{
		if(Double.isNaN(other))
		{
			throw new IllegalArgumentException("Cannot check for NaN in a range");
		}
		else
		{
			double lowerBound = lowerBound().doubleValue();
			double upperBound = upperBound().doubleValue();
			assert lowerBound <= upperBound  : "LOW: " + lowerBound + " HIGH: " + upperBound;
			// Both ends are inclusive, so [1, 3] contains 3. The assertion relies on subclasses
			// keeping lower <= upper.
			return 	(other >= lowerBound ||
						other >= lowerBound) &&
						(other <= upperBound ||
						other <= upperBound);
		}
	}
	
	public final boolean excludes(double other)
	{
		return !contains(other);
	}
	/**
	 * Returns whether this Range ENCLOSES the other Range. 
	 * 
	 * @param other The Range to test against
	 */
	public final boolean encloses(Range<?, ?> other)
	{
		if(other == null)
		{
			throw new IllegalArgumentException("received null parameter");
		}
		else
		{
			// Because contains is inclusive, every range encloses itself.
			return 	contains(other.lowerBound().doubleValue())&&
						contains(other.upperBound().doubleValue());
		}
	}
	
	public final boolean overlaps(Range<?, ?> other)
	{
		if(other == null)
		{
			throw new IllegalArgumentException("received null parameter");
		}
		else
		{
			// Testing in both directions catches a range lying strictly inside the other. Touching
			// endpoints count as overlap, e.g. [1, 2] and [2, 5] share 2. DoubleRange.merge relies
			// on this rule to join adjacent ranges.
			return 	contains(other.lowerBound().doubleValue())		||
						contains(other.upperBound().doubleValue())		|| 
						other.contains(lowerBound().doubleValue())		||
						other.contains(upperBound().doubleValue());
		}
	}
	
	public final boolean isInfinite()
	{
		return Double.isInfinite(lowerBound().doubleValue()) ||
				 Double.isInfinite(upperBound().doubleValue());				
	}
	
	/** @return true when the range spans no length, its two endpoints being equal */
	public final boolean isEmpty()
	{
		// Unlike isPoint, this also returns true when both endpoints are the same infinity.
		return lowerBound().doubleValue() == upperBound().doubleValue();
	}

	public final boolean isPoint()
	{
		return !isInfinite()  && (lowerBound().doubleValue() 
		== upperBound().doubleValue());
	}

	
	public final DoubleRange toDoubleRange()
	{
		// Returns this same instance when it already has the target type, and otherwise builds a
		// new range from the double endpoints.
		if(DoubleRange.class.isInstance(this))
		{
			return DoubleRange.class.cast(this);
		}
		else
		{
			return new DoubleRange( lowerBound().doubleValue(), upperBound().doubleValue());
		}
	}
	
	public final IntegerRange toIntRange()
	{
		if(IntegerRange.class.isInstance(this))
		{
			return IntegerRange.class.cast(this);
		}
		else
		{
			// The casts truncate toward zero, so 1.7 and 4.9 become 1 and 4. Infinite endpoints
			// saturate at Integer.MIN_VALUE or MAX_VALUE, and the long conversion does the same
			// with Long limits.
			return new IntegerRange( (int) lowerBound().doubleValue(), (int) upperBound().doubleValue());
		}
	}
	
	public final LongRange toLongRange()
	{
		if(LongRange.class.isInstance(this))
		{
			return LongRange.class.cast(this);
		}
		else
		{
			return new LongRange( (long) lowerBound().doubleValue(), (long) upperBound().doubleValue() );
		}
	}
	
	public final int compareRange(Range<C, N> other)
	{
		int result = 0;		
		if(other==null)
		{
			// A null argument sorts before any range.
			result = 1;
		}
		else
		{
			double otherLower = other.lowerBound().doubleValue();
			double myLower = lowerBound().doubleValue();	
			double otherUpper = other.upperBound().doubleValue();
			double myUpper = upperBound().doubleValue();
			//NOTE: lowest lower bound wins! lower bound is more important!
			if(myLower < otherLower)
			{
				result = -1;
			}
			else if(myLower > otherLower)
			{
				result = 1;
			}
			else
			{
				// Ties on the lower bound fall to the upper bound, e.g. [1, 5] against [1, 3]
				// returns 1. Collections.sort in DoubleRange.merge uses this order.
				result = (myUpper < otherUpper) ? -1 : 
							(myUpper > otherUpper) ? 1 : 0;			
			}
		}
		
		return result;
	}
	public boolean equals(Object o)
	{
		boolean result = false;
		
		if(o instanceof Range)
		{
			Range<?,?> r = (Range<?,?>) o;
			// Compares boxed endpoints with equals, so a range backed by Integer never equals one
			// backed by Double, even with the same numeric values.
			boolean matches_lower = r.lowerBound().equals(lowerBound());
			boolean matches_upper = r.upperBound().equals(upperBound());
			
			result = matches_lower && matches_upper;
		}	
		return result;
	}
	
	public int hashCode()
	{
		// The sum of the endpoint hashes stays consistent with equals, since equal endpoints give
		// equal hashes.
		return lowerBound().hashCode() + upperBound().hashCode();
	}

	public static DoubleRange hullOf(Iterable<Range<?, ?>> ranges)
	{
		DoubleRange result = null;
		if(ranges != null)
		{
			result = hullOf(ranges.iterator());
		}
		return result;
	}
	
	public static DoubleRange hullOf(Iterator<Range<?, ?>> iterator)
	{
		DoubleRange result = null;
		
		if(iterator != null && iterator.hasNext())
		{
			// The start values are beaten by any finite bound, so the first range fixes both ends.
			// The result also covers gaps, e.g. [1, 3] and [5, 8] give [1, 8].
			double currentMin = Double.POSITIVE_INFINITY;
			double currentMax = Double.NEGATIVE_INFINITY;
			
			while(iterator.hasNext())
			{
				Range<?, ?> r = iterator.next();				
				double rLower = r.lowerBound().doubleValue();
				double rHigher = r.upperBound().doubleValue();
				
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
	public static DoubleRange hullOf(Range<?, ?>... ranges)
	{
		if(ranges == null)
		{
			// A null array goes to the Iterable overload, which returns null.
			return hullOf((Collection<Range<?, ?>>)null);
		}
		else
		{
			return hullOf(Arrays.asList(ranges));
		}
	}
	
	/**
	 * This method attempts to find the intersection between the set of ranges and 
	 * returns the result encoded as a DoubleRange.
	 * @param ranges collection of ranges
	 * @return The intersection of the ranges - null if there is no intersection.
	 */
	public static DoubleRange intersectionOf(Iterable<Range<?, ?>> ranges)
	{
		DoubleRange result = null;
		
		if(ranges != null)
		{
			result = intersectionOf(ranges.iterator());
		}
		
		return result;
		
	}
	public static DoubleRange intersectionOf(Iterator<Range<?, ?>> iterator)
	{
		DoubleRange result = null;
		
		if(iterator != null && iterator.hasNext())
		{
			// For example, [1, 5] and [3, 8] give [3, 5], while [1, 2] and [3, 4] give null.
			// Ranges that touch at one value give a point range.
			double maxLowerBound = Double.NEGATIVE_INFINITY;
			double minUpperBound = Double.POSITIVE_INFINITY;
			
			//get the highest of the lower bounds, and the lowest of the upper bounds:
			while(iterator.hasNext())
			{
				Range<?, ?> x = iterator.next();
				double lowerBound = x.lowerBound().doubleValue();
				double upperBound = x.upperBound().doubleValue();
				
				
				// If maxLowerBound and minUpperBound cross, the ranges share no point and the result stays null.
				if(lowerBound > maxLowerBound)
				{
					maxLowerBound = lowerBound; 
				}
				
				if(upperBound < minUpperBound)
				{
					minUpperBound = upperBound;
				}
			}
			if(maxLowerBound <= minUpperBound)
			{
				result = new DoubleRange(maxLowerBound, minUpperBound);
			}
		}
		
		return result;
	}
	public static DoubleRange intersectionOf(Range<?, ?>... ranges)
	{
		if(ranges == null)
		{
			return intersectionOf((Collection<Range<?, ?>>)null);
		}
		else
		{
			return intersectionOf(Arrays.asList(ranges));
		}
	}
	 
	@Override
	public int compareTo(Object o) 
	{
		// The raw cast means a non-Range argument throws ClassCastException.
		return compareRange((Range)o);
	}
}
