package bratenia.ccma.experiment;

/**
 * An immutable result computed for a compound (such as an area or an amount), or a marker that
 * no value is available.
 */
public final class CompoundResult implements Comparable<CompoundResult> {

    /** The result could not be computed. */
    public static final CompoundResult UNDEFINED = new CompoundResult(Double.NaN, "undefined");

    /** The result is zero. */
    public static final CompoundResult ZERO = new CompoundResult(0.0, null);

    /** The computation is switched off. */
    public static final CompoundResult DISABLED = new CompoundResult(Double.NaN, "disabled");

    /** There is nothing to compute the result from. */
    public static final CompoundResult EMPTY = new CompoundResult(Double.NaN, "empty");

    /** The result used where no data is available. */
    public static final CompoundResult DEFAULT = UNDEFINED;

    private final double value;

    /** For the markers: what they stand for; null for values. */
    private final String marker;

    private CompoundResult(double value, String marker) {
        this.value = value;
        this.marker = marker;
    }

    /**
     * @param value computed value
     * @return a result holding the value; {@link #UNDEFINED} if the value is not finite
     */
    public static CompoundResult of(double value) {
        // Any NaN or infinity collapses to UNDEFINED, so of never yields DISABLED or EMPTY.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return UNDEFINED;
        }
        // Because -0.0 == 0.0 holds, negative zero also maps to ZERO. This matters because equals
        // uses Double.compare, which tells the two apart.
        return (value == 0.0) ? ZERO : new CompoundResult(value, null);
    }

    /**
     * @return the value; NaN for the markers
     */
    public double getValue() {
        return value;
    }

    /**
     * @return true if this result holds a value
     */
    public boolean isDefined() {
        return marker == null;
    }

    /** @see #getValue() */
    public double getArea() {
        return value;
    }

    /**
     * @return true if this result holds no value
     */
    public boolean isEmpty() {
        return marker != null;
    }

    @Override
    public int compareTo(CompoundResult that) {
        // Every marker holds NaN, which Double.compare puts after every value and treats as equal
        // to NaN, so markers sort last in no set order among themselves.
        return Double.compare(value, that.value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundResult)) {
            return false;
        }
        final CompoundResult that = (CompoundResult) o;
        // Markers are equal by name and values by Double.compare; a value never equals a marker.
        return (marker == null) ? (that.marker == null && Double.compare(value, that.value) == 0) : marker.equals(that.marker);
    }

    @Override
    public int hashCode() {
        return (marker == null) ? Double.hashCode(value) : marker.hashCode();
    }

    @Override
    public String toString() {
        return (marker == null) ? Double.toString(value) : marker;
    }
}
