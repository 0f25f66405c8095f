/*
 * Stores a peak cluster as three index-aligned lists for position, height and width, plus lower
 * and upper limit expressions that default to negative and positive infinity. Every mutator
 * changes all three lists at the same index, so peak i is always (positions[i], heights[i],
 * widths[i]). Null peak values are rejected, and null limits are replaced by the infinite
 * defaults. The copy constructor shares the Expression objects with its source but builds its own
 * lists, so later inserts or removals on one cluster do not affect the other.
 */
package bratenia.ccma.compound;

import bratenia.utils.expression.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * PeakCluster - a peak cluster containing one or more peaks, each described by
 * a position, height and width, together with a lower and an upper limit.
 * 
 */
final class PeakCluster
{
	private Expression lowerLimit = Expression.NEGATIVE_INFINITY;
	private Expression upperLimit = Expression.INFINITY;

	private final List<Expression> heights;
	private final List<Expression> positions;
	private final List<Expression> widths;

	PeakCluster()
	{
		super();

    	// 10 is only the initial capacity; the lists grow as peaks are added.
    	heights = new ArrayList<>(10);
    	positions = new ArrayList<>(10);
    	widths = new ArrayList<>(10);
	}

    PeakCluster(final PeakCluster cluster)
    {
    	this();
    	
    	this.positions.clear();
    	this.heights.clear();
    	this.widths.clear();

    	this.positions.addAll(cluster.positions);
    	this.heights.addAll(cluster.heights);
    	this.widths.addAll(cluster.widths);
    	
    	this.lowerLimit = cluster.lowerLimit;
    	this.upperLimit = cluster.upperLimit;
    }

    public void insert(final int index, final Expression position,
    		final Expression height, final Expression width)
    {
        // All arguments are checked before any list changes, so a null can never leave the lists
        // with different lengths. An index outside 0..size throws from the first add, which is
        // also before anything changes.
        if ( (position == null) || (height == null) || (width == null) )
        	throw new IllegalArgumentException();
        
        positions.add(index, position);
        heights.add(index, height);
        widths.add(index, width);
    	
        assert (heights.size() == positions.size()) &&
    		   (heights.size() == widths.size());
    }
    
    public void remove(final int index)
    {
    	// An invalid index throws from positions.remove before any list is touched, which keeps
    	// the lists aligned.
    	positions.remove(index);
       	heights.remove(index);
    	widths.remove(index);
    }

    public int getPeakCount()
    {
        return positions.size();
    }

    public void setHeight(final int peakIndex, final Expression value)
    {
		if ( value == null )
			throw new IllegalArgumentException();
		
    	// Removing and then adding at the same index replaces the element. The index must be below
    	// the peak count: remove throws for index == size, even though add alone would accept it.
    	heights.remove(peakIndex);
    	heights.add(peakIndex, value);
    }

    public Expression getHeight(final int peakIndex)
    {
    	final Expression val = heights.get(peakIndex);
    	
    	assert val != null;
    	
        return val;
    }

    public void setWidth(final int peakIndex, final Expression value)
    {
		if ( value == null )
			throw new IllegalArgumentException();

    	widths.remove(peakIndex);
    	widths.add(peakIndex, value);
    }

    public Expression getWidth(final int peakIndex)
    {
    	final Expression val = widths.get(peakIndex);
    	
    	assert val != null;
    	
        return val;
    }

    public void setPosition(final int peakIndex, final Expression value)
    {
		if ( value == null )
			throw new IllegalArgumentException();
				
    	positions.remove(peakIndex);
    	positions.add(peakIndex, value);
    }

    public Expression getPosition(final int peakIndex)
    {
    	final Expression val = positions.get(peakIndex);
    	
    	assert val != null;
    	
        return val;
    }

    public Expression getLowerLimit()
	{
		return lowerLimit;
	}

    public void setLowerLimit(final Expression lowerLimit)
	{
		// A null resets the limit to the unbounded default instead of being stored, so
		// getLowerLimit never returns null and equals and hashCode can safely dereference it.
		if ( lowerLimit == null )
			this.lowerLimit = Expression.NEGATIVE_INFINITY;
		else
			this.lowerLimit = lowerLimit;
	}

    public Expression getUpperLimit()
	{
		return upperLimit;
	}

    public void setUpperLimit(final Expression upperLimit)
	{
		// A null restores the positive-infinity default.
		if ( upperLimit == null )
			this.upperLimit = Expression.INFINITY;
		else
			this.upperLimit = upperLimit;
	}

	@Override
	public String toString()
	{
		return "[PeakCluster: " + getPeakCount() + " peaks]";
	}
    
    @Override
    public boolean equals(final Object obj)
    {
        boolean r = false;
        
        if ( obj instanceof PeakCluster ) {
        	final PeakCluster pc = (PeakCluster) obj;

        	// List.equals compares elements in order, so two clusters holding the same peaks in a
        	// different order are not equal.
        	r = lowerLimit.equals(pc.lowerLimit) &&
        		upperLimit.equals(pc.upperLimit) &&
        		heights.equals(pc.heights) &&
        		positions.equals(pc.positions) &&
        		widths.equals(pc.widths);
        }

        return r;
    }

    @Override
    public int hashCode()
    {
    	// the summed hash codes are reduced modulo Integer.MAX_VALUE
        final long hashMax = 0x7fff_ffffL;
        int r;

        r = lowerLimit.hashCode();
        r += upperLimit.hashCode();
        r += heights.hashCode();
        r += positions.hashCode();
        r += widths.hashCode();
        // The int sum may wrap on overflow, and the remainder takes the sign of the dividend. A
        // sum of Integer.MAX_VALUE therefore becomes 0, while negative sums stay negative. Equal
        // clusters still hash alike, because every term comes from a component that equals
        // compares.
        r %= hashMax;
        
        return r;
    }
}
