/*
 * Pairs a pH value with a finite number, rejecting null, NaN or infinite input in the constructor.
 */
package bratenia.ccma.sensitivity;

import bratenia.ccma.experiment.PhValue;

class PhValuePoint {
	private final PhValue point;
	private final Double value;
	
	public PhValuePoint(final PhValue p, final Double v) {
		if (p == null || v == null || Double.isNaN(v) || Double.isInfinite(v)) {
			throw new IllegalArgumentException();
		}
		this.point = p;
		this.value = v;
	}

	public PhValue getPoint() { return point; }
	public Double getValue() { return value; }
}
