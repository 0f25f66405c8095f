package bratenia.utils.range;

import java.util.Iterator;

/**
 * Class representing a range over Long values. This class is designed for you
 * to use as a normal container class, i.e., no mutators! To make this as
 * efficient as possible, we also don't provide a defensive copy on the outputs
 * -- so don't mess with it!
 * 
 * The values are limited to (-2^55) to (2^55 - 1),
 * {@link LongRange#MIN_LIMIT} to {@link LongRange#MAX_LIMIT}.
 */

public final class LongRange extends IntegralRange {

    // Pieces of the range. Can be negative.
    private final Long lower, upper;


    /**
     * Both limits are exact in double, so the casts are exact: 2^55 - 1 and -2^55.
     */
    public static final long MAX_LIMIT = (long)Math.pow(2,55) - 1;
    public static final long MIN_LIMIT = -1 * (long)Math.pow(2,55);

    /**
     * Walks every value from start to end inclusive. The constructor rejects start greater than
     * end.
     */
    private class LongRangeIterator implements Iterator {
        private final long last;
        private long next;

        public LongRangeIterator(long start, long end) {
            if (start > end) {
                throw new IllegalArgumentException();
            }
            next = start;
            last = end;
        }

        @Override
        public boolean hasNext() {
            return next <= last;
        }

        public Long advance() {
            return next++;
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
     * A range from {@link LongRange#MIN_LIMIT} to {@link LongRange#MAX_LIMIT}
     **/
    public static final LongRange MAXIMUM_RANGE = new LongRange(MAX_LIMIT, MIN_LIMIT);

    /** Construct this range with a given upper and lower number. */
    public LongRange(Long lowerValue, Long upperValue) {

        if ((lowerValue == null) || (upperValue == null))
            throw new IllegalArgumentException("null param recieved");

        // make sure lower <= upper:
        if (lowerValue <= upperValue) {
            lower = lowerValue;
            upper = upperValue;
        } else {
            // the params were backwards!
            lower = upperValue;
            upper = lowerValue;
        }

        // The check runs after the swap, so it tests the ordered endpoints; anything outside ±2^55
        // is rejected.
        if ((lower >= MIN_LIMIT) && (upper <= MAX_LIMIT)) {
            return;
        }

        throw new IllegalArgumentException("You can't have Long objects larger than the MAXIMUM_RANGE");
    }

    /** Construct this range with a given upper and lower number. */
    public LongRange(long lowerValue, long upperValue) {
        this(Long.valueOf(lowerValue), Long.valueOf(upperValue));
    }

    public Long getLower() {

        assert (lower <= upper) : "Lower: " + lower + " Upper: " + upper;

        return lower;
    }

    public Long getUpper() {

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
    public Long nearestEndpoint(double value) {

        // 1. sort out the odd cases
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException("NaN is not a legal parameter");
        }

        if (value == Double.POSITIVE_INFINITY) {
            return upper;
        }

        if (value == Double.NEGATIVE_INFINITY) {
            return lower;
        }

        // 2. Take reasonable defaults, i.e., if we're equidistant, which one
        // do we take?
        assert !Double.isInfinite(value) : "value was infinite!";

        // Inside the range, ties go to upper; for example, in [0, 4] the value 2 gives 4. The
        // range is limited to 2^55 so that endpoints stay near the magnitudes where double can
        // still represent them.
        if (contains(value)) {
            // 2.a inside -> closest to an endpoint!
            assert (value - lower >= 0);
            assert (upper - value >= 0);

            if (value - lower < upper - value) {
                return lower;
            } else {
                // we're equidistant: take the upper endpoint
                return upper;
            }
        } else {
            // 2.b outside -> closest to an endpoint!

            if (value <= lower) {
                return lower; // take the lower
            } else {
                return upper; // take the upper
            }
        }
    }

    @Override
    public String toString() {
        return "[ RangeL: " + describe() + " ]";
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

        if (o instanceof LongRange) {
            LongRange other = (LongRange) o;

            boolean lowersEq = other.lower.equals(lower);
            boolean uppersEq = other.upper.equals(upper);

            result = (lowersEq && uppersEq);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return lower.hashCode() + upper.hashCode();
    }

    /**
     * Iterate over the Long range.
     */
    @Override
    public Iterator<Long> iterator() {
        // Iterating steps through every long in the range one by one.
        return new LongRangeIterator(lower, upper);
    }


    @Override
    public Number closestEndpoint(double d) {
        return nearestEndpoint(d);
    }

    @Override
    public Number upperBound() {
        return getUpper();
    }

    @Override
    public Number lowerBound() {
        return getLower();
    }
}
