/*
 * Pairs a PPM range with a weight, plus the same range in channel points once setCalibratedRegion
 * has been called.
 */
package bratenia.ccma.fit.ops;

import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

public class WeightedRegion {
	
	// PPM Region
	private DoubleRange region;
	
	// Weight of the region
	private double weight;
	
	// Region calibrated in channel points
	private IntegerRange calibratedRegion = null;

	public WeightedRegion(DoubleRange region, double weight){
		this.region = region;
		this.weight = weight;
		this.calibratedRegion = null;
	}

	public double getWeight() {
		return weight;
	}

	public DoubleRange getRegion() {
		return region;
	}

	/**
	 * Null until calibration, which is also what toString reports as not calibrated.
	 */
	public IntegerRange getCalibratedRegion() {
		return calibratedRegion;
	}

	public void setCalibratedRegion(IntegerRange calibratedRegion) {
		this.calibratedRegion = calibratedRegion;
	}

	@Override
	public String toString() {
		String display = "Region(PPM)= "+this.region.format();
		display+= " weight="+this.weight;
		// Reads the PPM range and weight directly, so a null region throws NullPointerException
		// here.
		display+=  this.calibratedRegion==null?" Region(PTS)= not calibrated" : " Region(PTS)= " + this.calibratedRegion.describe();
		return display;
	}

}
