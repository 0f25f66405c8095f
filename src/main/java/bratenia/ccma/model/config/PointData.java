package bratenia.ccma.model.config;

import java.util.Arrays;

import bratenia.utils.math.Complex;

/**
 * A container for point data. Either holds the points themselves, or only the number of points.
 */
public class PointData {
	// Attributes
	private final int size;
	private final Complex[] points;

	/**
	 * Construct an instance of this object with the given points as it's internal points.
	 *
	 * @param points Points (non-null) (non-empty)
	 *
	 * @throws IllegalArgumentException If parameter is null, or empty
	 */
	public static PointData fromPoints(Complex[] points) {
		if (points == null || points.length == 0) {
			throw new IllegalArgumentException();
		}
		return new PointData(points);
	}

	/**
	 * Construct an instance of this object that indicates that its points are present, but not know yet.
	 *
	 * @param size Number of points (positive)
	 *
	 * @throws IllegalArgumentException If 'size' parameter is not positive
	 */
	public static PointData ofSize(int size) {
		if (size <= 0) {
			throw new IllegalArgumentException();
		}
		return new PointData(size);
	}

	/**
	 * Constructor.
	 *
	 * @param size Points size
	 */
	private PointData(int size) {
		points = null;
		this.size = size;
	}

	/**
	 * Constructor.
	 *
	 * @param points Points
	 */
	private PointData(Complex[] points) {
		this.points = points;
		// -1 marks that the size comes from the points array; getSize never returns it.
		this.size = -1;
	}

	//
	// Accessors
	//

	/**
	 * Returns the number of points.
	 *
	 * @return Length
	 */
	public int getSize() {
		if (points == null) {
			return size;
		}
		return points.length;
	}

	/**
	 * Return copy of data points with exact original values. If only the size is known, the points are all zero.
	 *
	 * @return A copy of the points
	 */
	public Complex[] getPoints() {
		if (points == null) {
			// Only the size is known, so an array of that many zero points is produced; each call
			// builds a new array.
			Complex[] pts = new Complex[size];
			for (int i=0; i < pts.length; i++) {
				pts[i] = Complex.ZERO;
			}
			return pts;
		}
		return points.clone();
	}

	//
	// Overrides
	//

	@Override
	public boolean equals(Object value) {
		if (value == this) { // short-circuit equality check
			return true;
		} else if (value instanceof PointData) {
			PointData other = (PointData) value;
			if (points == null && other.points == null && size == other.size) {
				return true;
			} else if (points != null && other.points != null && Arrays.equals(points, other.points)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hash is derived from the same data that equals compares.
		if (points == null) {
			return size;
		}
		return Arrays.hashCode(points);
	}
}
