package bratenia.ccma.model.config;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.RefCsi;

import com.google.common.base.Preconditions;

/**
 * A tuple representing a calibration peak for NMR data.
 *
 * Immutable.
 */
public final class CalibrationPeak {
	// Attributes
	private final RefCsi phase;
	private final Concentration compound;
	private final double position;
	private final double width;
	private final double height;
	private final boolean active;

	/**
	 * Construct a calibration peak.
	 *
	 * @param phase Ref CSI (non-null)
	 * @param compound Concentration of Ref CSI compound in mM  (non-null) (must be greater than 0)
	 * @param position Position on frequency scale (non NaN, non Infinite)
	 * @param width  Width of calibration peak (in Hz) (positive)
	 * @param height Height of calibration peak (positive)
	 * @param active Whether this is the active peak
	 */
	public CalibrationPeak(
			RefCsi phase,
			Concentration compound,
			double position,
			double width,
			double height,
			boolean active) {
		Preconditions.checkNotNull(phase);
		Preconditions.checkNotNull(compound);
		// The concentration must be defined and non-zero; getCompound asserts the same rule later.
		Preconditions.checkArgument(!compound.isZero() && !compound.isUndefined());
		// The concentration value must also lie within the application's allowed range.
		Preconditions.checkArgument(Ranges.RANGE_UP_TO_X_D.contains(compound.getValue()));
		Preconditions.checkArgument(!Double.isNaN(position));
		Preconditions.checkArgument(!Double.isInfinite(position));
		Preconditions.checkArgument(!Double.isNaN(width));
		Preconditions.checkArgument(!Double.isInfinite(width));
		// Width and height must be finite and strictly positive; position only needs to be finite
		// and may be zero or negative.
		Preconditions.checkArgument(width > 0);
		Preconditions.checkArgument(!Double.isNaN(height));
		Preconditions.checkArgument(!Double.isInfinite(height));
		Preconditions.checkArgument(height > 0);

		this.phase = phase;
		this.compound = compound;
		this.position = position;
		this.width = width;
		this.height = height;
		this.active = active;
	}

	//
	// Accessors: Phase
	//

	/**
	 * Return ref CSI phase associated with this calibration peak.
	 *
	 * @return Phase
	 */
	public RefCsi getPhase() {
		return phase;
	}

	/**
	 * Functional setter.
	 *
	 * @param value Phase
	 *
	 * @return A new instance of this object with the given value
	 */
	public CalibrationPeak withPhase(RefCsi value) {
		// Each functional setter reruns the constructor checks, so an invalid value throws instead
		// of producing a new peak.
		return new CalibrationPeak(value, getCompound(), getPosition(), getWidth(), getHeight(), isActive());
	}

	//
	// Accessors: Compound
	//

	/**
	 * Return concentration of ref CSI phase compound associated with this calibration peak.
	 *
	 * @return Phase compound concentration in mM (non-null)
	 */
	public Concentration getCompound() {
		assert !compound.isZero() && !compound.isUndefined();
		return compound;
	}

	/**
	 * Functional setter.
	 *
	 * @param value Phase compound (non-null)
	 *
	 * @return A new instance of this object with the given value
	 */
	public CalibrationPeak withCompound(Concentration value) {
		return new CalibrationPeak(getPhase(), value, getPosition(), getWidth(), getHeight(), isActive());
	}

	//
	// Accessors: Height
	//

	/**
	 * Return the height of the calibration peak.
	 *
	 * @return Height
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * Functional setter.
	 *
	 * @param value Height
	 *
	 * @return A new instance of this object with the given value
	 */
	public CalibrationPeak withHeight(double value) {
		return new CalibrationPeak(getPhase(), getCompound(), getPosition(), getWidth(), value, isActive());
	}

	//
	// Accessors: Position
	//

	/**
	 * Return position on the frequency scale for the calibration peak.
	 *
	 * @return Position
	 */
	public double getPosition() {
		return position;
	}

	/**
	 * Functional setter.
	 *
	 * @param value Position
	 *
	 * @return A new instance of this object with the given value
	 */
	public CalibrationPeak withPosition(double value) {
		return new CalibrationPeak(getPhase(), getCompound(), value, getWidth(), getHeight(), isActive());
	}

	//
	// Accessors: Width
	//

	/**
	 * Return the width of the calibration peak.
	 *
	 * @return Width (Hz)
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Functional setter.
	 *
	 * @param value Width
	 *
	 * @return A new instance of this object with the given value
	 */
	public CalibrationPeak withWidth(double value) {
		return new CalibrationPeak(getPhase(), getCompound(), getPosition(), value, getHeight(), isActive());
	}

	/**
	 * Returns active state.
	 *
	 * @return Active state
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Functional setter.
	 *
	 * @param value Active
	 *
	 * @return A new instance of this object with the given value
	 */
	public CalibrationPeak withActive(boolean value) {
		return new CalibrationPeak(getPhase(), getCompound(), getPosition(), getWidth(), getHeight(), value);
	}

	/*
	 * Override Object
	 */

	@Override
	public boolean equals(Object value) {
		boolean equal = false;
		if (value instanceof CalibrationPeak) {
			CalibrationPeak other = (CalibrationPeak) value;
			// Doubles are compared with ==, so a NaN field would never be equal, though the
			// constructor already rules NaN out.
			equal =
					phase.equals(other.phase) &&
					compound.equals(other.compound) &&
					height == other.height &&
					width == other.width &&
					position == other.position &&
					active == other.active;
		}
		return equal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// The cast binds before the multiply, so doubles are truncated to int first; 2.7
		// contributes 2 * 17 = 34. Peaks equal under equals truncate alike, so hashes stay
		// consistent.
		return getPhase().hashCode() +
				getCompound().hashCode() * 3 +
				(active ? 1 : 0) +
				(int) getHeight() * 17 +
				(int) getWidth() * 13 +
				(int) getPosition() * 31;
	}

	/**
	 * Describe.
	 *
	 * @return Description of this object for reporting purposes
	 */
	public String describe() {
		return toString();
	}

	/**
	 * Return description of this object.
	 *
	 * @return Description
	 */
	@Override
	public String toString() {
		// A peak with no reference phase omits the concentration from its description.
		if (getPhase().isNone()) {
			return "[Calibration Peak: " + getPhase().getName() + "]";
		}
		return "[Calibration Peak: " + getCompound().getValue() + " mM of " + getPhase().getName() + "]";
	}

	//
	// Accessors by other names
	//

	/** @see #getPhase() */
	public RefCsi getCalibration() {
		return getPhase();
	}

	/** @see #withPhase(RefCsi) */
	public CalibrationPeak withCalibration(RefCsi value) {
		return withPhase(value);
	}

	/** @see #withPhase(RefCsi) */
	public CalibrationPeak withCsi(RefCsi value) {
		return withPhase(value);
	}

	/** @see #withPhase(RefCsi) */
	public CalibrationPeak withRefCsi(RefCsi value) {
		return withPhase(value);
	}

	/** The concentration of the CSI solution. @see #withCompound(Concentration) */
	public CalibrationPeak withSolution(Concentration value) {
		return withCompound(value);
	}

	/** @see #getPosition() */
	public double getCenter() {
		return getPosition();
	}

	/** @see #getPosition() */
	public double getOriginPts() {
		return getPosition();
	}

	/** @see #withPosition(double) */
	public CalibrationPeak withCenter(double value) {
		return withPosition(value);
	}

	/** @see #withPosition(double) */
	public CalibrationPeak withPixelLocation(double value) {
		return withPosition(value);
	}

	/** @see #getWidth() */
	public double getWidthPts() {
		return getWidth();
	}

	/** @see #getHeight() */
	public double getHeightPts() {
		return getHeight();
	}

	/** @see #getHeight() */
	public double getHeightPoints() {
		return getHeight();
	}

	/** @see #withHeight(double) */
	public CalibrationPeak withAmplitude(double value) {
		return withHeight(value);
	}

	/** @see #getCompound() */
	public Concentration getConcentration() {
		return getCompound();
	}

	/** @see #withCompound(Concentration) */
	public CalibrationPeak withConcentration(Concentration value) {
		return withCompound(value);
	}

	/** @see #isActive() */
	public boolean isPhaseFlag() {
		return isActive();
	}

	/** @see #withActive(boolean) */
	public CalibrationPeak withPhaseFlag(boolean value) {
		return withActive(value);
	}


	/** @see #getPhase() */
	public RefCsi getRefCsi() {
		return getPhase();
	}

	/** @see #getPosition() */
	public double getPositionPts() {
		return getPosition();
	}

	/** @see #getCompound() */
	public Concentration getEstimatedConcentration() {
		return getCompound();
	}

	/** @see #isActive() */
	public boolean isLocked() {
		return isActive();
	}
}
