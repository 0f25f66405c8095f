/*
 * PhaseRegion pairs a ppm range with a lambda value and, when built with a spectrum, the matching
 * point range. parseRegions builds a list of these from a colon-separated string of
 * "lower,upper,lambda" entries, clipping each range to the spectrum's values first.
 */
package bratenia.ccma.analysis.peaks;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import java.util.ArrayList;
import java.util.List;

public class PhaseRegion {
	private DoubleRange region;
	private double lambda;
	private IntegerRange regionPts = null;
	
	public PhaseRegion(Spectrum2 spectrum, DoubleRange region, double lambda){
		this.region = region;
		this.lambda = lambda;
	    // The ppm bounds are converted to point indices in this spectrum, so the result only
	    // applies to spectra with the same axis.
	    regionPts = PeakMath.toRange(region, Unit.PPM, Unit.PTS, spectrum).toIntRange();
	
	}
	
	public PhaseRegion(DoubleRange region, double lambda){
		this.region = region;
		this.lambda = lambda;
		// Without a spectrum, getRegionPts returns null.
		regionPts = null;
	
	}
	
	public double getLambda(){
		return lambda;
	}
	
	public DoubleRange getRegion(){
		return region;
	}
	
	public IntegerRange getRegionPts(){
		return regionPts;
	}
	
	@Override
	public String toString(){
		return "Region(PPM)= "+region.format()+"Region(PTS)= "+(regionPts == null ? "null" : regionPts.describe())+" lambda= "+lambda;
	}
	
	public static List<PhaseRegion> parseRegions(Spectrum2 spectrum, String str){
		List<PhaseRegion> regions = new ArrayList<PhaseRegion>();
		// For example, "1.0,2.0,0.5:3.0,4.0,1.0" gives two regions when both overlap the spectrum;
		// an entry with fewer than three numbers throws ArrayIndexOutOfBoundsException.
		String[] stringArr  = str.split(":");
		
		for(int i =0; i< stringArr.length; i++){
			String[] substr = stringArr[i].split(",");

			double lower = Double.valueOf(substr[0]);
			double upper = Double.valueOf(substr[1]);
			double lam= Double.valueOf(substr[2]);
			
			DoubleRange region = new DoubleRange(lower, upper);
			region = region.intersection(PeakMath.getValueRange(spectrum)); //remove the portion at the edge not in range or reject.
			if (region == null)continue; //out of the spectrum range, skip
			regions.add(new PhaseRegion(spectrum, region, lam));
		}
		return regions;
	}

}
