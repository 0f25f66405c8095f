package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.CouplingOffsetData;
import bratenia.ccma.experiment.Unit;

/**
 * All peak objects (deriving from this interface) provide encapsulation when manipulating a data object's set of state data.
 * This encapsulation allows for generic methods to operate on peak regardless of the peak instance type and/or behavior
 */
public interface Peak {
	/**
	 * Retrieves the multiplet (cluster) this peak belongs to
	 * @return Spectrum instance
	 */
	Spectrum getCluster();

	/**
	 * Retrieves this peak's index ID
	 * @return an integer value >= 0
	 */
	int getIndex();

	/**
	 * Sets the peak's index ID
	 * @param index an integer value >= 0
	 * @throws IllegalArgumentException relates to a bad index (&lt; 0)
	 */
	void setIndex(int index);

	/**
	 * Sets the coupling whose center is given by a value in the specified units. The center of the coupling is always stored
	 * in Hz units and will be converted from the given units into Hz.
	 * @param couplingCenter a double coupling center value
	 * @param unit the Unit object corresponding to the units supplied by couplingCenter (see Unit for specifics)
	 */
	public void setCouplingCenter(double couplingCenter, Unit unit);

	/**
	 * Retrieves the coupling center value, including the center offset, in the appropriate Unit type
	 * @param unit the Unit object corresponding to the units to be used during the conversion of the center value
	 * @return a double value
	 * @see Unit
	 */
	public double getCouplingCenter(Unit unit);

	/**
	 * Retrieves a coupling offset value in the appropriate Unit type
	 * @param unit the Unit object corresponding to the units to be used during the conversion of the center value
	 * @return a double value
	 * @see Unit
	 */
	public double getCenterOffset(Unit unit);

	/**
	 * Sets the coupling offset center for this peak. The center offset is always stored in Hz, thus it is always converted
	 * from the given units
	 * @param newCenter a double coupling offset value
	 * @param unit the Unit object that is associated with the parameter value
	 */
	public void setCenterOffset(double newCenter, Unit unit);

	/**
	 * Retrieves the coupling offset height
	 * @return a double height in SI units
	 */
	public double getHeightOffset();

	/**
	 * Sets the offset height for this coupling. The offset is added to the multiplet's height, giving the <i>real</i>
	 * height of the peak.
	 * @param newValue a double offset value
	 */
	public void setHeightOffset(double newValue);

	/**
	 * Retrieves the height of the peak in SI units
	 * @return a double value
	 */
	public double getHeight();

	/**
	 * Retrieves the width offset value in SW units
	 * @return a double value
	 */
	public double getWidthOffset();

	/**
	 * Sets the offset width for this coupling. The offset is added to the multiplet's width, giving the <i>real</i>
	 * width of the peak.
	 * @param newValue a double offset value
	 */
	public void setWidthOffset(double newValue);

	/**
	 * Retrieves the width of the peak in SW units
	 * @return a double value
	 */
	public double getWidth();

	/**
	 * Computes the volume by multiplying the height times the width for the given peak
	 * @return a double value
	 */
	public double getVolume();

	/**
	 * Retrieves a copy of the contents from the data object's internal peak-related data.
	 * @return a new object instance
	 */
	public CouplingOffsetData copyState();
}
