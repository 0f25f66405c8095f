package bratenia.ccma.fit.ops;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Settings for the concentration linear fit: inclusion and exclusion regions in PPM, per-region
 * weights, binning resolution, over-fit penalty, and whether concentrations are upper bounded. The
 * arrays are held as given, so callers that keep a reference share them.
 */
public class ConcLinearFitSettings {

    
    private int resolution;
    private double penaltyFactor;
    private DoubleRange[] exclusionRegions;
    private DoubleRange[] inclusionRegions;
    private WeightedRegion[] regionWeights;
    private boolean upperBounded;
    private double potConcMultiplier;
    
    public ConcLinearFitSettings(DoubleRange[] inclusionRegions, DoubleRange[] exclusionRegions, WeightedRegion[] weightedRegions, int resolution, double penalty, boolean upperBounded, double potConcMultiplier) {
        super();
        this.resolution = resolution;
        this.penaltyFactor = penalty;
        this.exclusionRegions = exclusionRegions;
        this.inclusionRegions = inclusionRegions;
        this.regionWeights = weightedRegions;
        this.upperBounded = upperBounded;
        this.potConcMultiplier = potConcMultiplier;
    }

    /**
     * Builds a second settings object with its own region arrays. The array elements are still the
     * same DoubleRange and WeightedRegion objects as in the source.
     */
    public static ConcLinearFitSettings copyOf(ConcLinearFitSettings other) {
        if (other == null) {
            throw new IllegalArgumentException();
        }
        double arePenaltyFactor = other.getPenaltyFactor();
        int resolutionPts = other.getResolution();
        // ArrayUtils.addAll with a null second array returns a clone of the first, so later array
        // changes do not reach the source.
        DoubleRange[] areExcRegions = ArrayUtils.addAll(other.getExclusionRegions(), (DoubleRange[]) null);
        DoubleRange[] areIncRegions = ArrayUtils.addAll(other.getInclusionRegions(), (DoubleRange[]) null);
        WeightedRegion[] areWeights = ArrayUtils.addAll(other.getRegionWeights(), (WeightedRegion[]) null);
        boolean areIsUpperBounded = other.isUpperBounded();
        double arePotConcMultiplier = other.getPotConcMultiplier();
        ConcLinearFitSettings answer = new ConcLinearFitSettings(
                areIncRegions, 
                areExcRegions,
                areWeights,
                resolutionPts,
                arePenaltyFactor,
                areIsUpperBounded,
                arePotConcMultiplier
        );
        return answer;
    }
    
    
    public int getResolution() {
        return resolution;
    }


    public double getPenaltyFactor() {
        return penaltyFactor;
    }


    public DoubleRange[] getExclusionRegions() {
        return exclusionRegions;
    }


    public DoubleRange[] getInclusionRegions() {
        return inclusionRegions;
    }


    public void setResolution(int resolution) {
        this.resolution = resolution;
    }


    public void setPenaltyFactor(double penaltyFactor) {
        this.penaltyFactor = penaltyFactor;
    }


    public void setExclusionRegions(DoubleRange[] exclusionRegions) {
        this.exclusionRegions = exclusionRegions;
    }


    public void setInclusionRegions(DoubleRange[] inclusionRegions) {
        this.inclusionRegions = inclusionRegions;
    }



    public boolean isUpperBounded() {
        return upperBounded;
    }

    public WeightedRegion[] getRegionWeights() {
        return regionWeights;
    }

    public void setRegionWeights(WeightedRegion[] regionWeights) {
        this.regionWeights = regionWeights;
    }

    public void setUpperBounded(boolean upperBounded) {
        this.upperBounded = upperBounded;
    }

    public double getPotConcMultiplier() {
        return potConcMultiplier;
    }

    public void setPotConcMultiplier(double potConcMultiplier) {
        this.potConcMultiplier = potConcMultiplier;
    }

    /**
     * Every region array must be non-null here, or the loops below throw a NullPointerException.
     * Each entry is followed by a comma, including the last one.
     */

    /* Names under which the fitting setup step of the batch wizards edits these settings. */

    /** @return the bin size, in points, the spectrum is reduced to for the fit */
    public int getBinSize() { return getResolution(); }
    public void setBinSize(Integer binSize) { setResolution(binSize); }
    public double getPenalty() { return getPenaltyFactor(); }
    public void setPenalty(Double penalty) { setPenaltyFactor(penalty); }
    public double getPotConcValue() { return getPotConcMultiplier(); }
    public void setPotConcValue(Double value) { setPotConcMultiplier(value); }
    public WeightedRegion[] getWeightRegions() { return getRegionWeights(); }
    public void setWeightRegions(WeightedRegion[] weights) { setRegionWeights(weights); }
    /** @return true if the concentrations are bounded by the potential concentration line */
    public boolean isUsingPotConcLine() { return isUpperBounded(); }
    public void setUsingPotConcLine(boolean use) { setUpperBounded(use); }

    @Override
    public String toString() {
        String incStr = "";
        String excStr = "";
        String weightStr = "";
        for (DoubleRange r : this.inclusionRegions) {
            incStr += r.format() + ",";
        }
        
        for (DoubleRange r: this.exclusionRegions) {
            excStr += r.format() +  ",";
        }
        
        for (WeightedRegion r: this.regionWeights) {
            weightStr += r.toString() + ",";
        }
        
        
       
        return "inclusionRegions = " + incStr + "\n" +
                "exclusionRegions_= " + excStr + "\n" +
                "regionweights= " + weightStr + "\n" +
                "penaltyFactor = " + penaltyFactor + " resolutionPts= " + resolution + "\n" +
                "isUpperBounded= " + upperBounded + "\n" +
                "potConcMultipler= " + potConcMultiplier + "\n";
        
    }
    
    
    /**
     * Builds settings from the stored preferences for this spectrum. The spectrum's whole point
     * range is included, and its peak ranges plus the user's excluded regions are excluded.
     */
    public static ConcLinearFitSettings fromProfilerConfig(Spectrum2 spectrum) {
        
        // choose the whole spectral range, but in PPM units
        DoubleRange ptsRange = new DoubleRange(0, spectrum.getSize()); 
        // Point 0 to getSize() is converted to PPM so that all regions share one unit. Later they
        // are converted back to points.
        DoubleRange ppmRange = PeakMath.toRange(ptsRange, Unit.PTS, Unit.PPM, spectrum);
        DoubleRange[] incRegions = new DoubleRange[]{ppmRange}; // inclusion uses the whole range in PPM values
        
        // reload preferences, before any of them is read
        bratenia.ccma.application.prefs.Prefs.reload();

        // prepare exclusion regions
        Collection<DoubleRange> excList = PeakMath.getPeakRanges(spectrum);
        // add the user's extra exclusion regions
        String excRegionsString = bratenia.ccma.application.prefs.Prefs.getString("profiler.conclinearfit.excludedregions");
        DoubleRange[] userExtraExclusions = StringUtils2.tokenize(excRegionsString);
        
        for (DoubleRange r: userExtraExclusions) {
            // Adds to the collection returned by getPeakRanges, so that collection has to be
            // modifiable.
            excList.add(r);
        }
        DoubleRange[] excRegions = excList.stream().toArray(DoubleRange[]::new);
        
        
        // regions weights
        String areWeightRegionsString = bratenia.ccma.application.prefs.Prefs.getString("profiler.conclinearfit.regionweights");
        WeightedRegion[] areWeightedRegions = StringUtils2.tokenizeAll(areWeightRegionsString);
        
                
        int resolutionPts = bratenia.ccma.application.prefs.Prefs.getInt("profiler.conclinearfit.resolution");
        double arePenaltyFactor = bratenia.ccma.application.prefs.Prefs.getDouble("profiler.conclinearfit.penalty");
        // The preference stores "unconstrained", so the stored value is negated here.
        boolean areIsUpperBounded = ! bratenia.ccma.application.prefs.Prefs.getBoolean("profiler.conclinearfit.unconstrained");
        double arePotConcMultiplier = bratenia.ccma.application.prefs.Prefs.getDouble("profiler.conclinearfit.potconcmultiplier");
        
        ConcLinearFitSettings answer = new ConcLinearFitSettings(
                incRegions, 
                excRegions,
                areWeightedRegions,
                resolutionPts,
                arePenaltyFactor,
                areIsUpperBounded,
                arePotConcMultiplier
        );
        

        return answer;
    }

    /**
     * The new regions are placed ahead of the existing ones. A null on either side is handled by
     * ArrayUtils.addAll.
     */
    public void addExclusionRegions(DoubleRange[] userAddedRegions) {
        exclusionRegions = ArrayUtils.addAll(userAddedRegions, exclusionRegions);    
    }
    
    public void addExclusionRegionList(Collection<DoubleRange> ranges) {
        DoubleRange[] userRanges = ranges.stream().toArray(DoubleRange[]::new);
        addExclusionRegions(userRanges);
    }



}
