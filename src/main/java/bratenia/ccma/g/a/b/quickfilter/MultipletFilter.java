package bratenia.ccma.g.a.b.quickfilter;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.ui.filter.RowFilter;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.MathArrays;

/**
 * Filter to find compounds whose peak clusters contain the given peak patterns
 * 
 */
public final class MultipletFilter extends RowFilter {

	private final ProfilerWindow spectrum;
	private final ArrayList<ArrayList<Double>> peakGroups;
	/**
	 * Spectrum and tolerance that this filter uses for ppm-to-point conversion.
	 */
	private final Spectrum2 parameters;
	private final int tolerance;
	
	private static boolean logEnabled = true;
	
	/**
	 * Constructor
	 * 
	 * @param spectrumWin
	 */
	MultipletFilter(ProfilerWindow spectrumWin, final String filterText, final ArrayList<ArrayList<Double>> peakGroups) {
		super(filterText);
		Preconditions.checkArgument(spectrumWin != null);
		this.spectrum = spectrumWin;
		parameters = spectrum.getModel().getSpectrum();
		this.peakGroups = peakGroups;
		
		// The tolerance preference in ppm is converted to whole points, truncating toward zero.
		tolerance = (int) (parameters.getPointsPerPPM() * 
				Prefs.getDouble("platform.multiplet.search.tolerance"));
	}
	
	@Override
	public boolean matches(BaseCompound compound) {
		if (compound == null || peakGroups == null) {
			return false;
		}
		return spectrumMatchesPeakGroups(spectrum, compound, peakGroups);
	}

   private boolean spectrumMatchesPeakGroups(final ProfilerWindow spectrum, 
    		final BaseCompound compound, final ArrayList<ArrayList<Double>> peakGroups) {
    	
    	boolean result = false;
    	Compound compoundModel = spectrum.getModel().getCompoundModel().findCompound(compound.getBaseModel());
    	if (compoundModel != null) {
    		if ( peakGroups != null ){
    			result = clusterMatchesAllPeakGroups(compoundModel, peakGroups);
    		}
    	}

    	return result;
    }


	/**
	 * Return true if cluster matches all peak groups (contains at least one
	 * set of peaks in each group; each peak must belong to that cluster).
	 * 
	 * @param compound
	 * @param peakGroups 
	 */
	private boolean clusterMatchesAllPeakGroups(final Compound compound, final ArrayList<ArrayList<Double>> peakGroups) {
		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(peakGroups);
		
		// Every group must be found, each in some cluster, though not necessarily the same
		// cluster.
		boolean	result = true;
		for (final ArrayList<Double> peaks : peakGroups) {
			Log.logIfFalse(logEnabled, StringUtils2.centerWithChar("Looking at " + peaks.toString(), '*'));
			result = result && clusterMatchesPeakGroup(compound, peaks);
		}
		return result;
	}

	/**
	 * Determine if a cluster contains peaks in the specified group of peaks.
	 * The peaks must be within the integration region of the cluster.
	 * 
	 * @param compound
	 * @param peaks
	 */
	private boolean clusterMatchesPeakGroup(final Compound compound, final ArrayList<Double> peaks) {
		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(peaks);
		
		boolean result = false;
		int clusterCount = compound.getClusterCount();
		for (int i = 0; i < clusterCount; i++) {
			Log.logIfFalse(logEnabled, "checking cluster " + i + " of " + compound.getName());
			if (clusterMatchesPeaks(compound, i, peaks)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean clusterMatchesPeaks(final Compound compound, final int clusterIdx, final ArrayList<Double> peaks) {
		boolean result = false;
		
		// exclude peak clusters that don't have enough peaks
		int peakCount = ((PeakClusterSet)compound).getPeakCount(clusterIdx);
		// A cluster with fewer peaks than the pattern cannot contain it.
		if(peakCount < peaks.size()) {
			Log.logIfFalse(logEnabled,compound.getName() + " cluster " + clusterIdx + " does not have " + peaks.size() + " peaks");
			return false;
		}

		// exclude most ghost peak clusters: those whose peaks all add nothing to the line
		if(compound.isCumulativeZero(clusterIdx)) {
			Log.logIfFalse(logEnabled,compound.getName() + " cluster " + clusterIdx + " is a ghost cluster");
			return false;
		}
		
		// take current transforms into account
		double transform = compound.getTransform(clusterIdx).getAmount();
		Log.logIfFalse(logEnabled, "current transform of cluster " + clusterIdx + " = " + transform
				+ " ppm");
		DoubleRange range = ((PageModel)compound).getRange(clusterIdx, true);
		// The range is shifted back by the cluster's transform, so peaks are compared at
		// untransformed positions.
		range = range.shift(-transform, -transform);
    	
		// analyze if automatch peaks contained in this peak cluster
		DoubleRange boundsPPM = compound.getClusterBoundsPPM(clusterIdx);
		double peakPPM = 0.0d;
		for(Double p : peaks){
			peakPPM = p.doubleValue();
			Log.logIfFalse(logEnabled, "analyzing peak at " + peakPPM + " PPM");
			// Every pattern peak must fall inside the cluster bounds.
			if(!boundsPPM.contains(peakPPM)) {
				Log.logIfFalse(logEnabled,compound.getName() + " cluster " + clusterIdx + " does not contain any peaks at " + peakPPM + " PPM");
				return false;
			}
		}
		
		// add'l test for single pattern
		if(peaks.size() == 1) return true;
		
		// Get leftmost(max PPM) and rightmost(min PPM) peak range values so we can 
		// extend the range
		// Note: this code assumes high peak PPM corresponds to low peak positions, 
		// and low peak PPM correspondes to high peak positions.
		double leftmostPeakPPM = range.upperValue();
		double rightmostPeakPPM = range.lowerValue();
		Log.logIfFalse(logEnabled,"leftmostPeakPPM= " + leftmostPeakPPM + " rightmostPeakPPM= " + rightmostPeakPPM);
		
		// leftmostPeak < = = > rightmostPeak in PPM
		// leftmostPeak > = = > rightmostPeak in PTS
		int leftmostPeakPTS = (int)Math.floor(parameters.ppmToPoints(leftmostPeakPPM));
		int rightmostPeakPTS = (int)Math.ceil(parameters.ppmToPoints(rightmostPeakPPM));
		Log.logIfFalse(logEnabled,"leftmostPeakPTS= " + leftmostPeakPTS + " rightmostPeakPTS= " + rightmostPeakPTS);
		
		// extend range to accommodate spectral position
		int mKernelLength = rightmostPeakPTS - leftmostPeakPTS + 1;
		final double[] mask = new double[mKernelLength];
		peakCount = ((PeakClusterSet)compound).getPeakCount(clusterIdx);
		for (int peakIdx = 0; peakIdx < peakCount; peakIdx++) {
			// Peaks are shifted by the same transform as the range so that both sides line up.
			peakPPM = compound.getPeakPPM(clusterIdx, peakIdx) - transform;
			// Find peaks in automatch range in cluster.
			int peakPTS = (int) Math.floor(parameters.ppmToPoints(peakPPM)) - leftmostPeakPTS;
			// Set the mask to 1.0 everywhere there is peak + what ever tolerance is specified.
			IntegerRange mRange = new IntegerRange(peakPTS - tolerance, peakPTS + tolerance);
			// Each peak marks a band of width 2*tolerance+1 points, clipped to the mask. For
			// example, tolerance 2 at index 5 sets indices 3 to 7.
			for(Integer i : (Iterable<Integer>) mRange.intersect(new IntegerRange(0, mKernelLength - 1))) {
				mask[i] = 1.0;
			}
		}
		
		// Set the 'kernel' which is the pattern we want to look for
		
		double leftmostPeakPPMForKernel = Double.NEGATIVE_INFINITY;
		double rightmostPeakPPMForKernel = Double.POSITIVE_INFINITY;
		for(Double p : peaks){
			peakPPM = p.doubleValue();
			leftmostPeakPPMForKernel = peakPPM > leftmostPeakPPMForKernel ? 
											peakPPM : leftmostPeakPPMForKernel;
			rightmostPeakPPMForKernel = peakPPM < rightmostPeakPPMForKernel ? 
											peakPPM : rightmostPeakPPMForKernel;
		}
		
		Log.logIfFalse(logEnabled,"kernel leftmostPeakPPM= " + leftmostPeakPPMForKernel + " rightmostPeakPPM= " + rightmostPeakPPMForKernel);
		
		// leftmostPeak < = = > rightmostPeak in PPM
		// leftmostPeak > = = > rightmostPeak in PTS
		int leftmostKernelPeakPTS = (int)Math.floor(parameters.ppmToPoints(leftmostPeakPPMForKernel)); 
		int rightmostKernelPeakPTS = (int)Math.ceil(parameters.ppmToPoints(rightmostPeakPPMForKernel));
		Log.logIfFalse(logEnabled,"kernel leftmostPeakPTS= " + leftmostKernelPeakPTS + " rightmostPeakPTS= " + rightmostKernelPeakPTS);
		
		int kernelLength = rightmostKernelPeakPTS - leftmostKernelPeakPTS + 1;
		Log.logIfFalse(logEnabled,"kernelLength= " + kernelLength);
		final double[] kernel = new double[kernelLength];
		for (final Double p : peaks) {
			peakPPM = p.doubleValue();
			String str = "positioning " + peakPPM + " PPM";
			
			// Peak points here are not transform-shifted, but only their spacing within the kernel
			// matters.
			int position = (int) Math.floor(parameters.ppmToPoints(peakPPM));
			str += " position PTS= " + position;
			
			position = position - leftmostKernelPeakPTS;
			str += " subtract= " + leftmostKernelPeakPTS + " position= " + position;
			Log.logIfFalse(logEnabled, str);
			
			// The peaks go 'backwards' (i.e. high PPM ->  low positions) 
			//  the pattern needs to go normally so we have to reverse it
			//  in order to have it match the way the peaks move
			position = kernelLength - 1 - position;
			kernel[position] = 1.0d;
		}

		// do the convolution and find the maximum overlap
		double[] convolution = MathArrays.convolve(kernel, mask);
		double max = NumberUtils.max(convolution);
		Log.logIfFalse(logEnabled,"max in convolution= " + max);
		// The maximum equals the peak count only if every pattern peak lands inside a mask band at
		// the same offset. Duplicate peaks were already removed, so each contributes 1.
		if(max == peaks.size()) result= true;
		
		Log.logIfFalse(logEnabled,"returning " + result + " for convolution test");
		return result;
	}

	@Override
	public boolean equals(Object object) {
        return super.equals(object) 
                && this.getClass().equals(object.getClass());
    }

    @Override
    public int hashCode() {
        return super.hashCode() + this.getClass().getName().hashCode();
    }
}
