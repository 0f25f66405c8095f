package bratenia.utils.range;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Class representing a range over Integers. This class is designed for you to
 * use as a normal container class, i.e., no mutators! To make this as efficient
 * as possible, we also don't provide a defensive copy on the outputs -- so
 * don't mess with it!
 */

public final class IntegerRange extends IntegralRange<IntegerRange, Integer> {

    // Pieces of the range. Can be negative.
    private final Integer lower, upper;

    /**
     * Walks every value from start to end inclusive, one at a time. The constructor rejects start
     * greater than end, so an iterator always yields at least one value.
     */
    private class IntegerRangeIterator implements Iterator {
        private final int last;
        private long next;

        public IntegerRangeIterator(int start, int end) {
            if (start > end) {
                throw new IllegalArgumentException();
            }
            next = start;
            last = end;
        }

        @Override
        public boolean hasNext() {
            // Inclusive bound: a range [3, 3] yields exactly one value.
            return next <= last;
        }

        /**
         * Returns the current value and then moves on, so the first call returns start.
         */
        public Integer advance() {
            return (int) next++;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object next() {
            return advance();
        }
    }

    /**
     * A range from {@link Integer#MIN_VALUE} to {@link Integer#MAX_VALUE}
     **/
    public static final IntegerRange MAXIMUM_RANGE = new IntegerRange(Integer.MAX_VALUE, Integer.MIN_VALUE);

    /** Construct this range with a given upper and lower number. */
    public IntegerRange(Integer lowerValue, Integer upperValue) {

        // Null endpoints are rejected before unboxing, which would otherwise throw a
        // NullPointerException in the comparison below.
        if ((lowerValue == null) || (upperValue == null))
            throw new IllegalArgumentException("null param recieved");

        // make sure lower <= upper:
        if (lowerValue <= upperValue) {
            lower = lowerValue;
            upper = upperValue;
        }
        else {
            // the params were backwards!
            lower = upperValue;
            upper = lowerValue;
        }
    }

    /** Construct this range with a given upper and lower number. */
    public IntegerRange(int lowerValue, int upperValue) {
        // Boxes and delegates, so the null check and the endpoint swap live in one place.
        this(Integer.valueOf(lowerValue), Integer.valueOf(upperValue));
    }

    /** Returns the smallest range which includes this range and the given one. */
    public IntegerRange hull(IntegerRange other) {
        // Reuses hullOfAll; a null other leaves a one-element list, so the result equals this
        // range.
        List l = Lists.newLinkedList();
        l.add(this);

        if (other != null) {
            l.add(other);
        }

        return hullOfAll(l);
    }

    /** Returns the intersection of this range and the given one, or null if they don't meet. */
    public IntegerRange intersect(IntegerRange other) {
        // Reuses intersectAll; a null other gives back this range, and disjoint ranges give null.
        List l = Lists.newLinkedList();
        l.add(this);

        if (other != null) {
            l.add(other);
        }

        return intersectAll(l);
    }

    /** @see #intersect(IntegerRange) */
    public IntegerRange intersection(IntegerRange other) {
        return intersect(other);
    }

    /** @return the number of values in the range; see {@link #sizeInt()} */
    public int getSize() {
        return sizeInt();
    }

    /** @see #getSize() */
    public int getLength() {
        return sizeInt();
    }

    public Integer getLower() {

        // The constructor orders the endpoints, so this holds for every instance.
        assert (lower <= upper) : "Lower: " + lower + " Upper: " + upper;

        return lower;
    }

    public Integer getUpper() {

        assert (lower <= upper) : "Lower: " + lower + " Upper: " + upper;

        return upper;
    }

    /**
     * Find the closest endpoint to a value.
     * 
     * @param value
     *            a double in range (-INF,INF)
     * @return the Endpoint closest (in absolute distance) to value
     * @throws IllegalArgumentException
     *             iff {@code value} is {@link Double#NaN}.
     */
    public Integer nearestEndpoint(double value) {

        // 1. sort out the odd cases
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("NaN is not a legal parameter");
        }

        // Infinities are handled before the distance arithmetic below, where infinite differences
        // would compare equal.
        if (value == Double.POSITIVE_INFINITY) {
            return upper;
        }

        if (value == Double.NEGATIVE_INFINITY) {
            return lower;
        }

        // 2. Take reasonable defaults, i.e., if we're equidistant, which one
        // do we take?
        assert !Double.isInfinite(value) : "value was infinite!";

        // Inside the range, the endpoint with the smaller distance wins, and ties go to upper. For
        // example, in [0, 4] the value 2 returns 4 and 1.9 returns 0.
        if (contains(value)) {
            // 2.a inside -> closest to an endpoint!
            assert (value - lower >= 0);
            assert (upper - value >= 0);

            if (value - lower < upper - value) {
                return lower;
            }
            else {
                // we're equidistant: take the upper endpoint
                return upper;
            }
        }
        else {
            // 2.b outside -> closest to an endpoint!

            if (value <= lower) {
                // Outside the range, value is below lower or above upper, so the near side is the
                // answer.
                return lower; // take the lower
            }
            else {
                return upper; // take the upper
            }
        }
    }

    /**
     * This method clamps a value to a range. We use this to guarantee a number
     * fits in a range.
     * 
     * @param value
     *            a number in range (-INF,INF)
     * @return A number in the range, closest to the supplied value.
     */
    public Integer clamp(double value) {
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("NaN is not a legal parameter");
        }

        // Below lower gives lower, and above upper gives upper. Inside, the cast truncates toward
        // zero, so 2.7 gives 2 and -2.7 gives -2; both stay inside the range because the endpoints
        // are integers.
        if (value < lower) {
            return lower;
        }
        else if (value > upper) {
            return upper;
        }
        else {
            return (int) value;
        }
    }

    /**
     * A range which is constructed by moving each endpoint of this range.
     * 
     * @param lowerDelta
     *            - amount to move the lower endpoint.
     * @param upperDelta
     *            - amount to move the upper endpoint.
     * @return a new range with the shifted endpoints.
     */
    public IntegerRange shift(Integer lowerDelta, Integer upperDelta) {
        // A null delta means that endpoint does not move.
        if (lowerDelta == null) {
            lowerDelta = 0;
        }

        if (upperDelta == null) {
            upperDelta = 0;
        }

        // The sum is int arithmetic, so it can wrap near the Integer limits. If the shifted
        // endpoints cross, the constructor swaps them back into order.
        return new IntegerRange(getLower() + lowerDelta, getUpper() + upperDelta);
    }

    /**
     * A range which is constructed by moving each endpoint of this range.
     * 
     * @param lowerDelta
     *            - amount to move the lower endpoint.
     * @param upperDelta
     *            - amount to move the upper endpoint.
     * @return a new range with the shifted endpoints.
     */
    public IntegerRange shift(int lowerDelta, int upperDelta) {
        return shift(Integer.valueOf(lowerDelta), Integer.valueOf(upperDelta));
    }

    @Override
    public String toString() {
        return "[ RangeI: " + describe() + " ]";
    }

    public String describe() {

        // special case for the maximum range!
        if (this.equals(MAXIMUM_RANGE)) {
            return "[ MAXIMUM RANGE ]";
        }

        return "[ " + lower + ", " + upper + " ]";
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof IntegerRange) {
            IntegerRange other = (IntegerRange) o;

            boolean lowersEq = other.lower.equals(lower);
            boolean uppersEq = other.upper.equals(upper);

            result = (lowersEq && uppersEq);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals. [1, 2] and [2, 1] cannot both exist, because endpoints
        // are always ordered.
        return lower.hashCode() + upper.hashCode();
    }

    /**
     * Iterate over the Integer range in an Integer manner.
     */
    @Override
    public Iterator<Integer> iterator() {
        // Iterating steps through every integer, so the cost grows with the range's length;
        // MAXIMUM_RANGE yields about 2^32 values.
        return new IntegerRangeIterator(lower, upper);
    }

    /**
     * Returns a range which is the "hull" of the given ranges, i.e., the
     * smallest range which includes all of them.
     * 
     * @param c
     *            an Iterable containing IntegerRange objects
     * @return a range with [a,b] s.t. a = min lower, b = max upper.
     */
    public static IntegerRange hullOfAll(Iterable<IntegerRange> c) {
        // 1. sort out a nil param
        IntegerRange result = null;

        // A null iterable gives null, not an exception.
        if (c != null) {
            result = hullOfAll(c.iterator());
        }

        return result;
    }

    /**
     * Returns a range which is the "hull" of the given ranges, i.e., the
     * smallest range which includes all of them.
     * 
     * @param i
     *            an Iterator containing IntegerRange objects
     * @return a range with [a,b] s.t. a = min lower, b = max upper.
     */
    public static IntegerRange hullOfAll(Iterator<IntegerRange> i) {
        // 1. sort out the nil case!
        IntegerRange result = null;

        // An empty or null iterator gives null. Otherwise the result spans the smallest lower to
        // the largest upper; for example, [1, 3] and [5, 8] give [1, 8].
        if ((i != null) && i.hasNext()) {
            // 2. Grab each element, and test its high and low -- build up.
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;

            while (i.hasNext()) {
                IntegerRange curr = i.next();

                int rangeLower = curr.getLower();
                int rangeUpper = curr.getUpper();

                if (rangeLower < min) {
                    min = rangeLower;
                }

                if (rangeUpper > max) {
                    max = rangeUpper;
                }
            }

            // lower cannot be MAX
            // upper cannot be MIN
            assert ((min != Integer.MAX_VALUE) && (max != Integer.MIN_VALUE));

            // After at least one element, min is at most the upper of that same element, which is
            // at most max, so the constructor never needs to swap.
            result = new IntegerRange(min, max);
        }

        return result;
    }

    /**
     * Returns a range which is the "hull" of the given ranges, i.e., the
     * smallest range which includes all of them.
     * 
     * @param ranges
     *            an array containing IntegerRange objects
     * @return a range with [a,b] s.t. a = min lower, b = max upper.
     */
    public static IntegerRange hullOf(IntegerRange... ranges) {
        if (ranges == null) {
            return hullOfAll((Collection) null);
        }
        else {
            return hullOfAll(Arrays.asList(ranges));
        }
    }

    /**
     * Returns a range which is the intersection of the given ranges
     * 
     * @param c
     *            an Iterable containing IntegerRange objects
     * @return a range with [a,b] s.t. a = greatest lower, b = smallest upper.
     */
    public static IntegerRange intersectAll(Iterable<IntegerRange> c) {
        // 1. sort out a nil param
        IntegerRange result = null;

        if (c != null) {
            result = intersectAll(c.iterator());
        }

        return result;
    }

    /**
     * Returns a range which is the intersection of the given ranges
     * 
     * @param i
     *            an Iterator containing IntegerRange objects
     * @return a range with [a,b] s.t. a = greatest lower, b = smallest upper.
     */
    public static IntegerRange intersectAll(Iterator<IntegerRange> i) {
        // 1. sort out a nil param
        IntegerRange result = null;

        // The intersection runs from the greatest lower to the smallest upper; for example, [1, 5]
        // and [3, 9] give [3, 5]. Ranges that only touch, such as [1, 3] and [3, 6], give [3, 3].
        if ((i != null) && i.hasNext()) {
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;

            while (i.hasNext()) {
                IntegerRange curr = i.next();

                int rangeLower = curr.getLower();
                int rangeUpper = curr.getUpper();

                if (rangeLower > max) {
                    max = rangeLower;
                }

                if (rangeUpper < min) {
                    min = rangeUpper;
                }
            }

            // test that an actual intersection has occurred.
            if (max > min) {
                // no intersection is possible!
            }
            else {
                result = new IntegerRange(max, min);
            }
        }

        return result;
    }

    /**
     * Merge a collection irreducible Range objects.
     * 
     * @param c
     *            the Ranges to merge.
     * @return a collection of Ranges, the union of which forms the collection
     *         of input Ranges. No two ranges in the output overlap.
     */
    public static Collection<IntegerRange> merge(Iterable<IntegerRange> c) {
        if (c == null) {
            return Lists.newArrayList();
        }
        else {
            return merge(c.iterator());
        }
    }

    /**
     * Merge a collection irreducible Range objects.
     * 
     * @param i
     *            the Ranges to merge.
     * @return a collection of Ranges, the union of which forms the collection
     *         of input Ranges. No two ranges in the output overlap.
     */
    public static Collection<IntegerRange> merge(Iterator<IntegerRange> i) {
        // A copy is made so that sorting and merging never touch the caller's data.
        List l = Lists.newArrayList();

        if (i != null) {
            Iterators.addAll(l, i);
        }

        // sort it in order.
        Collections.sort(l);

        // go through the list, and merge stuff together:
        for (int i1 = 0; i1 < (l.size() - 1); i1++) {
            IntegerRange r1 = (IntegerRange) l.get(i1);
            IntegerRange r2 = (IntegerRange) l.get(i1 + 1);

            // see if they match up!
            if (r1.overlaps(r2)) {
                // combine them, remove the next, and decrement the counter!
                l.set(i1, IntegerRange.hullOfAll(java.util.Arrays.asList(r1, r2)));
                l.remove(i1 + 1);
                // The index steps back so the merged range is compared again with its new
                // neighbour; this lets one wide range absorb several that follow it.
                i1--;
            }
        }

        return l;
    }

    /**
     * Compute the difference of this range and the given range. Note that
     * contrary to some conventions, the difference between an open and closed
     * endpoint is negligible.
     * 
     * @param r
     *            the range to subtract.
     * @return a collection of Ranges l1, l2 s.t. l1, l2 and r partition the
     *         interval defined by [this.lower, this.upper].
     */
    public Collection<IntegerRange> subtract(IntegerRange r) {
        // result will be a list of one or two ranges!
        List q = Lists.newArrayList();

        final int thisUpper = getUpper();
        int currLower;

        // a. Special cases: we get nil OR we get the whole range OR we don't
        // overlap at all!
        if (r == null) {
            // A null range removes nothing, so the result is just this range.
            return Arrays.asList(this);
        }
        else if (r.encloses(this)) {
            // If r covers this range entirely, nothing is left.
            return Collections.emptyList();
        }
        else if (!overlaps(r)) {
            return Arrays.asList(this);
        }

        // default state: we're NOT collecting (i.e., we're at the start!)
        boolean collecting = false;
        currLower = getLower(); // default

        // This scans every integer of this range, so the cost grows with its length, not with the
        // number of pieces. Gaps outside r are gathered as runs; for example, [0, 9] minus [3, 5]
        // gives [0, 2] and [6, 9].
        for (Integer value : (Iterable<Integer>) this) {
            int i = value.intValue();
            boolean containsResult = r.contains(i);
            if (containsResult) {
                // if we're collecting, we HAD NOT been in the range...

                if (collecting) {
                    // STOP collecting, and add the range!
                    collecting = false;

                    // The run ends at the value just before the first value that is inside r.
                    q.add(new IntegerRange(currLower, (i - 1)));
                }
                else {
                    // we're not collecting, so we're still contained! don't do
                    // anything
                }
            }
            else {
                // we're no longer contained, stop collecting IF we started.
                // if we were not collecting, we're at the start of the range!
                if (collecting) {
                    // don't do anything -> we're still collecting!
                }
                else {
                    // START collecting, and set the current position.
                    collecting = true;
                    currLower = i;
                }
            }
        }

        if (collecting) {
            // A run still open at the end extends to this range's upper endpoint.
            q.add(new IntegerRange(currLower, thisUpper));
        }

        return q;
    }

    /**
     * Subtract one collection of ranges from another.
     * 
     * @param lIn
     *            the ranges to subtract from.
     * @param rangesIn
     *            the ranges to subtract.
     * @return the parts of {@code lIn} that remain.
     */
    public static ArrayList<IntegerRange> subtractAll(final List<IntegerRange> lIn, final List<IntegerRange> rangesIn) {
        // The working list is a copy, so lIn is never changed.
        ArrayList l = new ArrayList(lIn);

        // for each range to subtract -
        for (IntegerRange r : rangesIn) {
            // subtract it from each element of the list, adding the leftovers
            // back in.

            // Note that the collection is changing while we are iterating over
            // it. So, we have it as a List (so that it supports the
            // ListIterator interface) and we traverse the list reverse (which
            // also allows addition!)
            ListIterator i = l.listIterator(l.size());

            while (i.hasPrevious()) {
                IntegerRange curr = (IntegerRange) i.previous();

                if (curr == null) {
                    // do nothing!
                }
                else {
                    // Are we touching?
                    if (r.intersect(curr) != null) {
                        // remove the element we're working on:
                        i.remove();

                        // it needs to be replaced with subtract, so come in
                        // one-by-one.
                        curr.subtract(r).forEach((range) -> {
                            i.add(range);
                        });
                    }
                    else {
                        // do nothing!
                    }
                }
            }
        }

        return l;
    }


    @Override
    public Integer closestEndpoint(double d) {
        return nearestEndpoint(d);
    }

    @Override
    public Integer upperBound() {
        return getUpper();
    }

    @Override
    public Integer lowerBound() {
        return getLower();
    }
}
