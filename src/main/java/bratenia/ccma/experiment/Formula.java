package bratenia.ccma.experiment;

import bratenia.utils.range.DoubleRange;

/**
 * The molecular weight (molar mass, g/mol) of a compound. An empty formula has no known weight.
 */
public final class Formula implements Comparable<Formula> {

    /** The range of molar masses that may be entered. */
    public static final DoubleRange RANGE = new DoubleRange(0.0001, 100000.0);

    /** A formula without a known weight. */
    public static final Formula EMPTY = new Formula();

    /** The formula of a compound that is not known. */
    public static final Formula UNKNOWN = new Formula();

    /** The formula given to a weight that could not be read. */
    public static final Formula INVALID = new Formula();

    /** The formula used where none is given. */
    public static final Formula DEFAULT = EMPTY;

    /** The formula that stands for an unknown weight when sorting. */
    public static final Formula UNKNOWN_WEIGHT = UNKNOWN;

    /** Molar mass in g/mol, or NaN when not known. */
    private final double molarMass;

    /**
     * Every formula made here has a NaN mass, so EMPTY, UNKNOWN and INVALID are equal under equals
     * and hashCode; only isUnknown, which tests identity, tells them apart.
     */
    private Formula() {
        this.molarMass = Double.NaN;
    }

    /**
     * @param molarMass molar mass in g/mol, within {@link #RANGE}
     */
    public Formula(double molarMass) {
        if (!RANGE.contains(molarMass)) {
            throw new IllegalArgumentException("molar mass out of range: " + molarMass);
        }
        this.molarMass = molarMass;
    }

    /**
     * @return true if this formula has no known weight
     */
    public boolean isEmpty() {
        return Double.isNaN(molarMass);
    }

    /**
     * @return true if this is the formula of a compound that is not known
     */
    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    /** @see #getMolarMass() */
    public double getValue() {
        return molarMass;
    }

    /**
     * @return the molar mass in g/mol, NaN when not known
     */
    public double getMolarMass() {
        return molarMass;
    }

    @Override
    public int compareTo(Formula that) {
        // Double.compare puts NaN above every number, so formulas without a weight sort after all
        // weighed ones and compare as equal among themselves.
        return Double.compare(molarMass, that.molarMass);
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare is used rather than ==, so NaN equals NaN and the contract with hashCode
        // holds.
        return (o instanceof Formula) && Double.compare(molarMass, ((Formula) o).molarMass) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(molarMass);
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : Double.toString(molarMass);
    }
}
