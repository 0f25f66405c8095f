package bratenia.ccma.experiment;

import bratenia.ccma.model.config.Spectrum2;

/**
 * An immutable transform of a peak cluster: the amount, in ppm, by which the cluster is shifted,
 * whether that amount is an estimate, and whether it is fixed (locked) against changes by fits.
 */
public final class Factor {

    /** No shift, neither estimated nor fixed. */
    public static final Factor NONE = new Factor(0.0, false, false);

    /** @see #NONE */
    public static final Factor DEFAULT = NONE;

    /** @see #NONE */
    public static final Factor IDENTITY = NONE;

    /** @see #NONE */
    public static final Factor UNITY = NONE;

    /** @see #NONE */
    public static final Factor UNSET = NONE;

    /** @see #NONE */
    public static final Factor UNDEFINED = NONE;

    /** @see #NONE */
    public static final Factor BASELINE = NONE;

    private final double amount;
    private final boolean estimated;
    private final boolean fixed;

    private Factor(double amount, boolean estimated, boolean fixed) {
        this.amount = amount;
        this.estimated = estimated;
        this.fixed = fixed;
    }

    /**
     * @param amount shift in ppm
     * @param estimated whether the shift is an estimate
     * @param fixed whether the shift is fixed
     * @return the transform
     */
    public static Factor of(double amount, boolean estimated, boolean fixed) {
        // Every all-default request returns the shared NONE. Because -0.0 == 0.0 holds, a negative
        // zero shift with no flags also becomes NONE rather than an object that equals would tell
        // apart.
        if (amount == 0.0 && !estimated && !fixed) {
            return NONE;
        }
        return new Factor(amount, estimated, fixed);
    }

    /**
     * @return a transform that is neither estimated nor fixed
     */
    public static Factor of(double amount) {
        return of(amount, false, false);
    }

    /**
     * @return a transform that is neither estimated nor fixed; {@link #NONE} for null
     */
    public static Factor of(Double amount) {
        // A null amount gives NONE rather than failing.
        return (amount == null) ? NONE : of(amount.doubleValue());
    }

    /**
     * @return a transform that is not estimated, fixed or not
     */
    public static Factor of(double amount, boolean fixed) {
        return of(amount, false, fixed);
    }

    /**
     * @param points shift in data points of the spectrum, which run against the ppm axis (as the
     *        auto-fitter's ideal transforms, -1 times the ppm shift in points)
     * @param spectrum spectrum that gives the point spacing
     * @return a transform that is neither estimated nor fixed
     */
    public static Factor of(double points, Spectrum2 spectrum) {
        // The point shift is negated after conversion, so +3 points gives minus the ppm width of 3
        // points.
        return of(-spectrum.convertWidth(Unit.PTS, Unit.PPM, points));
    }

    /**
     * @param amount shift in ppm
     * @param valueLocked whether the value is locked ({@link #isValueLocked()}), as the snapper
     *        marks the shifts it finds; the transform stays free ({@link #isLocked()})
     * @return the transform
     */
    public static Factor withLock(double amount, boolean valueLocked) {
        // The lock flag is stored as the estimate flag, so isValueLocked and isEstimated both
        // report it.
        return of(amount, valueLocked, false);
    }

    /**
     * @param factor a transform
     * @param fixed whether the copy is fixed
     * @return a copy of the transform, fixed or not as asked
     */
    public static Factor withLock(Factor factor, boolean fixed) {
        // The amount and the estimate flag carry over; only fixed is replaced.
        return of(factor.amount, factor.estimated, fixed);
    }

    /**
     * A fitted transform, as the profile fitter rebuilds its results (with the flag it gives the fitted
     * concentration, estimated): the flag is the second one of {@link #of(double, boolean, boolean)},
     * so the cluster is not locked (fixed) and a later fit or snap may move it.
     */
    public static Factor ofValue(double amount, boolean estimated) {
        // As in withLock(double, boolean), the flag lands in estimated and fixed stays false.
        return of(amount, estimated, false);
    }

    /** @see #of(double) */
    public static Factor valueOf(double amount) {
        return of(amount);
    }

    /** @see #of(double) */
    public static Factor ofRatio(double amount) {
        return of(amount);
    }

    /** @see #of(double, boolean, boolean) */
    public static Factor restore(double amount, boolean estimated, boolean fixed) {
        return of(amount, estimated, fixed);
    }

    /**
     * @param points shift in data points of the spectrum
     * @param spectrum spectrum that gives the point spacing
     * @param fixed whether the shift is fixed
     * @return a transform that is not estimated
     */
    public static Factor ofShift(int points, Spectrum2 spectrum, boolean fixed) {
        // Here the points keep their sign after conversion.
        return of(spectrum.convertWidth(Unit.PTS, Unit.PPM, points), fixed);
    }

    /**
     * @param amount shift in ppm
     * @param offset further shift in ppm, added to the amount
     * @param fixed whether the shift is fixed
     * @return a transform that is not estimated
     */
    public static Factor create(double amount, double offset, boolean fixed) {
        // The offset is simply added, so 1.20 plus 0.05 gives a shift of 1.25 ppm.
        return of(amount + offset, fixed);
    }

    /**
     * @param factor a transform
     * @param negate whether the copy shifts the other way
     * @return a copy of the transform, with its amount negated if asked
     */
    public static Factor copyOf(Factor factor, boolean negate) {
        // Without negation the same instance is returned. Negating NONE gives NONE again, since
        // its amount becomes -0.0.
        return negate ? of(-factor.amount, factor.estimated, factor.fixed) : factor;
    }

    /**
     * @return the shift in ppm
     */
    public double getAmount() {
        return amount;
    }

    /** @see #getAmount() */
    public double getRatio() {
        return getAmount();
    }

    /** @see #getAmount() */
    public double getValue() {
        return amount;
    }

    /**
     * @return the shift in the given unit of the spectrum
     */
    public double convert(Unit unit, Spectrum2 spectrum) {
        return spectrum.convertWidth(Unit.PPM, unit, amount);
    }

    /** @see #convert(Unit, Spectrum2) */
    public double inPoints(Spectrum2 spectrum) {
        return convert(Unit.PTS, spectrum);
    }

    /** @see #convert(Unit, Spectrum2) */
    public double getPoints(Spectrum2 spectrum) {
        return convert(Unit.PTS, spectrum);
    }

    /**
     * @return whether the shift is fixed, as the profile's callers read it (a fit leaves such a cluster
     *         where it is, the cluster navigator shows it locked); see {@link #isFixed()}
     */
    public boolean isZero() {
        return fixed;
    }

    /** @see #isDefault() */
    public boolean isIdentity() {
        return isDefault();
    }

    /**
     * @return whether the shift is an estimate
     */
    public boolean isEstimated() {
        return estimated;
    }

    /** @see #isEstimated() */
    public boolean getKind() {
        return estimated;
    }

    /** @see #isEstimated() */
    public boolean getUnits() {
        return estimated;
    }

    /**
     * @return whether the shift is fixed
     */
    public boolean isFixed() {
        return fixed;
    }

    /** @return whether the value is locked: the flag that {@link #restore(double, boolean, boolean)} takes second ({@link #isEstimated()}) */
    public boolean isValueLocked() {
        return isEstimated();
    }

    /** @see #isFixed() */
    public boolean isLocked() {
        return fixed;
    }

    /** @see #isFixed() */
    public boolean getType() {
        return fixed;
    }

    /**
     * @return whether this is the transform that does nothing
     */
    public boolean isDefault() {
        // This compares by equality, not identity. Since of hands out NONE for every all-default
        // request, the two agree.
        return equals(NONE);
    }

    /** @see #isDefault() */
    public boolean isDummy() {
        return isDefault();
    }

    /** @see #isDefault() */
    public boolean isUndefined() {
        return isDefault();
    }

    /**
     * @return whether this transform does something
     */
    public boolean isActive() {
        return !isDefault();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Factor)) {
            return false;
        }
        final Factor that = (Factor) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode in hashCode.
        return Double.compare(amount, that.amount) == 0 && estimated == that.estimated && fixed == that.fixed;
    }

    @Override
    public int hashCode() {
        // The amount's hash is multiplied by four, then 2 is added for estimated and 1 for fixed,
        // so the four flag combinations of one amount never collide. Overflow only wraps.
        return Double.hashCode(amount) * 4 + (estimated ? 2 : 0) + (fixed ? 1 : 0);
    }

    @Override
    public String toString() {
        // Flags are appended in order, as in "0.5 (estimated) (fixed)".
        return amount + (estimated ? " (estimated)" : "") + (fixed ? " (fixed)" : "");
    }
}
