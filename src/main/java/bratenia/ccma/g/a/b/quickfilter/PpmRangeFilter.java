package bratenia.ccma.g.a.b.quickfilter;

import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.ui.filter.RowFilter;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * Text filter implementation for filtering tables of compounds based on 
 * the PPM ranges covered by their peak clusters.
 * 
 * 
 * @see bratenia.ccma.a.b.filter.TextFilter
 */
public final class PpmRangeFilter extends RowFilter {

	private final ProfilerWindow spectrum;
	private final DoubleRange[] ranges;
	
	
	/**
	 * Constructor
	 * 
	 * @param spectrumWin
	 */
	PpmRangeFilter(ProfilerWindow spectrumWin, final String filterText, final DoubleRange []ranges) {
		super(filterText);
		// The window is needed to look up the compound model in matches.
		Preconditions.checkArgument(spectrumWin != null);
		this.spectrum = spectrumWin;
		this.ranges = ranges;
	}
	
	@Override
	public boolean matches(BaseCompound compound) {
		// Null ranges come from text that failed to parse, and such a filter matches no compound.
		if (compound == null || ranges == null) {
			return false;
		}
		return spectrumMatchesRanges(spectrum, compound, ranges);
	}

	/**
	 * Determine whether compound matches ranges
	 * 
	 * @param spectrum
	 * @param compound
	 * @param ranges
	 */
    private static boolean spectrumMatchesRanges(final ProfilerWindow spectrum, 
    		final BaseCompound compound, final DoubleRange []ranges) {
    	
    	boolean result = false;
    	// Compounds absent from the window's compound model never match.
    	Compound compoundModel = spectrum.getModel().getCompoundModel().findCompound(compound.getBaseModel());
    	if (compoundModel != null) {
    		if ( ranges != null ){
    			result = clusterMatchesAllRanges(compoundModel, ranges);
    		}
    	}
    	return result;
    }

	/**
	 * Return true if cluster matches all ranges (contains at least one
	 * peak in each range; each peak must belong to that cluster).
	 * 
	 * @param compound
	 * @param ranges 
	 */
	private static boolean clusterMatchesAllRanges(final Compound compound, final DoubleRange []ranges) {
		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(ranges);
		
		// Every range must hit. An empty range array therefore matches every compound that is
		// found in the model.
		boolean	result = true;
		for (final DoubleRange range : ranges) {
			result = result && clusterMatchesRange(compound, range);
		}
		return result;
	}

	/**
	 * Determine if a cluster contains at least one peak in the specified range.
	 * The peak must be within the integration region of the cluster.
	 * 
	 * @param compound
	 * @param range
	 */
	private static boolean clusterMatchesRange(final Compound compound, final DoubleRange range) {
		Preconditions.checkNotNull(compound);
		Preconditions.checkNotNull(range);
		
		boolean result = false;
		// One cluster overlapping the range is enough.
		int clusterCount = compound.getClusterCount();
		for (int i = 0; i < clusterCount; i++) {
			if (clusterContainsRange(compound, i, range)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Determine if a cluster contains at least one peak in the specified range.
	 * The peak must be within the integration region of the cluster.
	 * Note: this code assumes high peak PPM corresponds to low peak positions, 
	 * and low peak PPM correspondes to high peak position.
	 * 
	 * @param compound
	 * @param clusterIdx
	 * @param range
	 */
	private static boolean clusterContainsRange(final Compound compound, final int clusterIdx, final DoubleRange range) {
		boolean result = false;
		
    	// 1. derive range of cluster PPM
		double maxClusterPPM = Double.NEGATIVE_INFINITY;
		double minClusterPPM = Double.POSITIVE_INFINITY;
		// This cast assumes every Compound here is also a PeakClusterSet.
		int peakCount = ((PeakClusterSet)compound).getPeakCount(clusterIdx);
		for (int peakIdx = 0; peakIdx < peakCount; peakIdx++) {
			double peakPPM = compound.getPeakPPM(clusterIdx, peakIdx);
			maxClusterPPM = peakPPM > maxClusterPPM ? peakPPM : maxClusterPPM;
			minClusterPPM = peakPPM < minClusterPPM ? peakPPM : minClusterPPM;
		}		

		// we need to expand the min / max ranges so that they take into account the size of the widest peak in this compound 
		// and the integration size
		// e.g. if the widest peak has full width of 1 PPM on each side then we need to
		// +1 PPM to the max end of the range and -1 PPM from the min end of the range
		double centerPeakPPM = compound.getClusterCenterPPM(clusterIdx);
		
		DoubleRange bounds = SpectrumUtils.boundedRange(compound, clusterIdx);
		
		// leftPPM and rightPPM are how far the bounded range extends past the cluster center on
		// each side. For example, with center 3.0 and bounds 2.8 to 3.3, leftPPM is 0.3 and
		// rightPPM is 0.2.
		double leftPPM = bounds.upperValue() - centerPeakPPM;
		double rightPPM = centerPeakPPM - bounds.lowerValue();

		// The peak span is widened by those amounts. The arguments are passed high end first.
		DoubleRange clusterRange = new DoubleRange(maxClusterPPM + leftPPM, minClusterPPM - rightPPM);
		
		if (clusterRange.overlaps((Range) range)) {
			result = true;
		}

		return result;
	}

	@Override
	public boolean equals(Object object) {
        // Filters of different classes are never equal even when their text matches. A null object
        // is only safe if the parent's equals returns false for null.
        return super.equals(object) 
                && this.getClass().equals(object.getClass());
    }

    @Override
    public int hashCode() {
        // The class name is mixed in so that the hash stays consistent with equals.
        return super.hashCode() + this.getClass().getName().hashCode();
    }
}
