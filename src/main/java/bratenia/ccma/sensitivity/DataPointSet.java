package bratenia.ccma.sensitivity;

import bratenia.ccma.experiment.PhValue;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Keeps at most one value per pH; two parallel lists stay equal in length and in order.
 */
final class DataPointSet {
	/*
	 * Data point set are used to store user specified data points
	 */
	private final List<PhValue> points;  // in order added
	private final List<PhValuePoint> entries;  // in the same order as points

	public DataPointSet() {
		this.points = Lists.newLinkedList();
		this.entries = Lists.newLinkedList();
	}
	
	public void add(final PhValuePoint pvp) {
		if (pvp == null) {
			throw new IllegalArgumentException();
		}

		final PhValue point = pvp.getPoint();
		int index = points.indexOf(point);
		if (index == -1) {
			points.add(point);
			entries.add(pvp);
		} else {
			// replace the entry for a pH value that is already present
			points.remove(index);
			points.add(index, point);
			entries.remove(index);
			entries.add(index, pvp);
		}
		assert points.size() == entries.size();
	}
	
	public void add(final PhValue point, final Double value) {
		if (point == null || value == null) {
			throw new IllegalArgumentException();
		}
		// NaN or infinite values are rejected by PhValuePoint.
		add(new PhValuePoint(point, value));
	}
	
	public PhValue getPoint(final int index) {
		assert points.get(index).equals(entries.get(index).getPoint());
		
		return points.get(index);
	}
	
	public Double getValue(final int index) {
		return entries.get(index).getValue();
	}
	
	public int size() {
		assert points.size() == entries.size();
		
		return points.size();
	}
}
