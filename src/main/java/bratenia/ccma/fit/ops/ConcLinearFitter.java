package bratenia.ccma.fit.ops;

import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.PhaseLimitCalculator;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.Stopwatch;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.ejml.data.DMatrixSparseCSC;
import org.ejml.data.DMatrixSparseTriplet;
import org.ejml.ops.DConvertMatrixStruct;

/**
 * Fits compound concentrations to a spectrum. The spectrum, and each compound's line shape, is
 * masked to the kept points, binned, and then solved as a bounded, weighted least-squares problem
 * with OSQP.
 */
public class ConcLinearFitter {

    /**
     * Log.logIfFalse is called with these flags, so logging depends on how that helper reads a
     * true value.
     */
    static boolean debugLogging = true;
    static int osqpIterations = 5;
   
 
    /**
     * Null progress and cancel arguments are replaced with no-op defaults. The settings' region
     * arrays must be non-null, because they are turned into sets.
     */
    public static Map<CompoundKey, Concentration> fitConcentrations(
            Spectrum2 spectrum,
            MetaProfile metaProfile,
            SortedMap<Compound, Set<ClusterKey>> partial,
            ConcLinearFitSettings settings,
            ProgressListener progressSetter,
            CancelCheck cancel) {
        
        CancelCheck cc = cancel != null? cancel : CancelCheck.NEVER;
        ProgressListener progressCheck = progressSetter != null ? progressSetter : ProgressListener.NONE;
        
        
        Log.logIfFalse(debugLogging, "lfp exclusion regions: ");
        for (DoubleRange r : settings.getExclusionRegions()) {
            Log.logIfFalse(debugLogging, r.toString());
        }
          
        return fitFromSets(spectrum, 
                   metaProfile,
                   partial,
                   new HashSet<DoubleRange>(Arrays.asList(settings.getInclusionRegions())),
                   new HashSet<DoubleRange>(Arrays.asList(settings.getExclusionRegions())),
                   new HashSet<WeightedRegion>(Arrays.asList(settings.getRegionWeights())),
                   settings.getResolution(),
                   settings.getPenaltyFactor(),      
                   settings.isUpperBounded(),
                   settings.getPotConcMultiplier(),
                   progressCheck,
                   cc);
    }
    
    /**
     * Keys in the result come from each compound's getClusterCompound. On failure the result holds
     * one entry under a random "ERROR" key, whose value is a code rather than a concentration.
     */
    public static Map<CompoundKey, Concentration> fitFromSets(
            Spectrum2 spectrum,
            MetaProfile metaProfile,
            SortedMap<Compound, Set<ClusterKey>> partial,
            Set<DoubleRange> inclusionRegions, 
            Set<DoubleRange> exclusionRegions,
            Set<WeightedRegion> weightedRegions,
            int resolution,
            double lfPenalty,
            boolean isUpperBoundeded,
            double potConcMultiplier,
            ProgressListener progressCheck,
            CancelCheck cc) { 

        Map<CompoundKey, Concentration> fits = new HashMap<>();

        int size = spectrum.getSize();

        Collection<DoubleRange> mergedRegions = DoubleRange.merge(inclusionRegions);
        Collection<DoubleRange> mergedExclusionRegions = DoubleRange.merge(exclusionRegions);

        // The order of this map fixes the model's column order, the constraint order and the order
        // in which results are read back. All three rely on sorting by UUID.
        SortedMap<Compound, Set<ClusterKey>> simplifiedParticipatingRegionsPPM = new TreeMap<>(  
                new Comparator<Compound>() {
                    public int compareCompounds(Compound a, Compound b) {
                       return a.getUuid().compareTo(b.getUuid());
                   }
                @Override
                public int compare(Compound arg0, Compound arg1) {
                    return compareCompounds(arg0, arg1);
                } 
        });

        for (Map.Entry<Compound, Set<ClusterKey>> entry : partial.entrySet()) {
            Set<ClusterKey> includedRegions = entry.getValue();
            Compound compound = entry.getKey();
            // remove regions from this compound not within global inclusion regions
            includedRegions.removeIf(region -> !isInAnyRegion(compound,region.getIndex(),inclusionRegions));
            Set<ClusterKey> simplifiedRegions = includedRegions; 
            if (simplifiedRegions.size() > 0) {
                simplifiedParticipatingRegionsPPM.put(compound, simplifiedRegions);
            }
        }

        IntegerRange spectrumBounds = new IntegerRange(0, spectrum.getSize()-1);
        // Regions are clipped to valid point indices, so the forEach fills below stay inside the
        // arrays.
        List<IntegerRange> selectedRegionRangePTS = mergedRegions.stream()
                .map(r->toPtsRange(r,spectrum).toIntRange().intersect(spectrumBounds))
                .sorted(Comparator.comparingInt(IntegerRange::getLower))
                .collect(Collectors.toList());

        List<IntegerRange> excludedRegionsPTS = mergedExclusionRegions.stream()
                .map(r->toPtsRange(r, spectrum).toIntRange().intersect(spectrumBounds))
                .sorted(Comparator.comparingInt(IntegerRange::getLower))
                .collect(Collectors.toList());

        Log.logIfFalse(debugLogging, "simplifiedParticipatingRegionsPPM= " + mergedRegions);
        Log.logIfFalse(debugLogging, "selectedRegionRangePTS= " + selectedRegionRangePTS);
        Log.logIfFalse(debugLogging, "");
        Log.logIfFalse(debugLogging, "simplifiedExcludedRegionsPPM= " + mergedExclusionRegions);
        Log.logIfFalse(debugLogging, "excludedRegionsPTS= " + excludedRegionsPTS);
        
        // figure out which points are participating:
        double[] isSelected = new double[size];
        double[] isExcluded = new double[size];
        double[] notExcluded =  new double[size];

        for (IntegerRange r : selectedRegionRangePTS) {
            r.forEach(i -> isSelected[i] = 1.0);
        }

        ArrayMath.fill(isExcluded, 1.0);
        for (IntegerRange r : excludedRegionsPTS) {
            r.forEach(i -> isExcluded[i] = 0.0);
        }

        for (int i = 0; i < size; i++) {
            // A point takes part only if it lies in an inclusion region and in no exclusion
            // region. The value is 1.0 or 0.0.
            notExcluded[i] = isSelected[i]*isExcluded[i];
        }

        // determine global weights, apply region weights
        
        for (WeightedRegion wr: weightedRegions) {
            IntegerRange calibratedRegion =  PeakMath.toRange(wr.getRegion(), Unit.PPM, Unit.PTS, spectrum).toIntRange().intersect(new IntegerRange(0,spectrum.getSize()-1));
            wr.setCalibratedRegion(calibratedRegion);
        }
    
        double[] initialWeight = new double[spectrum.getSize()];
        ArrayMath.fill(initialWeight, 1.0);
                
        // When weighted regions overlap, the one iterated last wins, and set order is not defined.
        for (WeightedRegion wr : weightedRegions) {
            Log.logIfFalse(debugLogging, "setting weight vector " + wr.getCalibratedRegion().describe() + "to " + wr.getWeight());
            wr.getCalibratedRegion().forEach(i -> initialWeight[i] = wr.getWeight());
        }

        // apply exclusion regions, do binning, and normalize the initial weight
        double[] selected = ArrayMath.selectMasked(initialWeight,notExcluded);
        double[] binnedWeights = ArrayMath.resample(selected, resolution);
        // Divides by resolution, which must be positive. For example, with resolution 4 each bin's
        // resampled weight is multiplied by 0.25.
        double factor = 1.0 / resolution;
        ArrayMath.scale(binnedWeights, factor);

        Stopwatch sw = new Stopwatch();
        
        // retrieve actual data
        double [] data = spectrum.getValues().clone();
        // apply exclusion regions
        double[] masked = ArrayMath.selectMasked(data, notExcluded);
        // resample
        double[] binnedMockData;
        // Only resolutions above 1 resample the data. The weight vector above is resampled at any
        // resolution, so with resolution 1 both vectors must come out the same length for the
        // solver.
        if (resolution > 1) {
            binnedMockData = ArrayMath.resample(masked, resolution);
        } else {
            binnedMockData = masked;
        }
        
        int dim1 = binnedMockData.length;

        // scale data by the inverse of the ppm per point spacing
        factor = 1.0 / spectrum.getPpmPerPoint();
        ArrayMath.scale(binnedMockData, factor); // binned
    
 
        double weightedMockData[] = new double[binnedMockData.length];
        System.arraycopy(binnedMockData, 0, weightedMockData, 0, binnedMockData.length);
        
        int dim2 = simplifiedParticipatingRegionsPPM.size();

        // If no compound has a region left, the result is an error entry of 4.0 and no solve is
        // run.
        if (dim2 == 0) {
            fits.put(errorKey(), Concentration.ofMmol(4.0));
            return fits;
        }

        sw.start();

        int compoundCount = 0;
        DMatrixSparseTriplet builder = new DMatrixSparseTriplet().create(dim1, dim2);

        Iterator<Map.Entry<Compound, Set<ClusterKey>>> iter = simplifiedParticipatingRegionsPPM.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Compound, Set<ClusterKey>> entry = iter.next();
            
            double [] lineshape = buildRegionColumn(spectrum, metaProfile, entry.getKey(), entry.getValue());
            double[] binnedLineShape;
            if (resolution > 1) {
                binnedLineShape =  ArrayMath.resample(ArrayMath.selectMasked(lineshape, notExcluded),resolution);
            } else {
                binnedLineShape = ArrayMath.selectMasked(lineshape, notExcluded);
            }
            for (int row = 0; row < binnedLineShape.length; row++) {
                // Only positive values are stored. Zero and negative line-shape values are left
                // out of the sparse model.
                if (binnedLineShape[row] > 0.0) {
                    builder.addItem(row, compoundCount, binnedLineShape[row]);
                }
            }
            compoundCount++;
        }
        Log.logIfFalse(debugLogging, "binned and stored the model in " + sw.getElapsedMillis() + " ms");
        Log.logIfFalse(debugLogging, "the sparse matrix model has dimensions (" + dim1 + ", " + dim2 +")" );
        double nzFrac = ((double) builder.nz_length)/(dim1*dim2)*100.0;
        Log.logIfFalse(debugLogging, "nz model=  " + builder.nz_length + " sparsity percentage= " + nzFrac);
       
        // model - sparse version
        DMatrixSparseCSC model = new DMatrixSparseCSC(dim1, dim2);
        DConvertMatrixStruct.convert(builder, model);
        

        List<DoubleRange> constraints = new ArrayList<>();
        // The lambda's parameters are named the other way round: "value" is the Compound and "key"
        // is its cluster-key set. One constraint is added per column, in column order.
        simplifiedParticipatingRegionsPPM.forEach((value, key) -> {
            
            double upperConstraint = Double.POSITIVE_INFINITY; // unconstrained value
            if (isUpperBoundeded) {
                Concentration k = PhaseLimitCalculator.calculatePhaseLimit(spectrum, value);
                if (k == Concentration.UNDEFINED) {
                    Log.logObject("could not determine potential concentration for " + value.toString());
                    upperConstraint = Double.POSITIVE_INFINITY;
                } else {
                    // The upper bound is the phase limit times the multiplier. For example, a
                    // limit of 2.0 with a multiplier of 1.5 gives 3.0.
                    upperConstraint = potConcMultiplier * k.getValue();
                }
                
            } 
            // detect fixed state:
            if (metaProfile.isFixed(value)) {
                double fixedv = metaProfile.getConcentration(value).getValue();
                constraints.add(new DoubleRange(fixedv, fixedv));
            } else {
                constraints.add(new DoubleRange(0.0, upperConstraint));
            }
        });


        // run the OSQP algorithm:
        sw.start();   
        
        SolverResult result;
        result = OsqpSolver.solveIteratively(model, false, weightedMockData, binnedWeights, constraints, osqpIterations, lfPenalty,  progressCheck, cc);
        
        sw.stop();
        Log.logIfFalse(debugLogging, "fitByQPsparse with OSQP " + sw.getElapsedMillis() + " ms" );
        Log.logIfFalse(debugLogging, "possible error code= " + result.getErrorCode().getLabel());
        
        if (result.getValues() != null) {
            int i = 0;
            double[] values = result.getValues(); 
            // The keySet order is the same order the columns were built in, so values[i] belongs
            // to this compound.
            for (Compound compound : simplifiedParticipatingRegionsPPM.keySet()) {
                fits.put(compound.getClusterCompound(), Concentration.ofMmol(values[i++], true));
            }
        } else {
            if (cc.isCancelled()) {
                Log.logObject("user cancelled the operation");
            }
            // The error code string has to parse as an integer, or parseInt throws.
            fits.put(errorKey(), Concentration.ofMmol(Integer.parseInt(result.getErrorCode().getLabel())));
        }
        
        return fits;
    }
    
    
    /**
     * Builds a compound's line shape at 1 mmol over all spectrum points, using only peaks in the
     * given clusters. The compound's concentration is changed during the build and set back to its
     * saved value afterwards.
     */
    private static double[] buildRegionColumn(Spectrum2 spectrum, MetaProfile meta, Compound value, Set<ClusterKey> regions) {
        
        double [] column = new double[spectrum.getSize()];
        double factor = 1/spectrum.getPpmPerPoint();
        
        Concentration s = meta.getConcentration(value.getClusterCompound());
        
        value.setConcentration(Concentration.ofMmol(1.0));
        Set<CellIndex> peaksInSelectedRegions = new HashSet<>();
        regions.forEach(region -> {
            value.forEachPeak(region.getIndex(), peakIndex -> {
                peaksInSelectedRegions.add(new CellIndex(region.getIndex(), peakIndex));
            });
        });
         
        // make the default line shape
        PeakListBuilder builder = new PeakListBuilder(value, spectrum, peaksInSelectedRegions, true);
        builder.build(false, new double[][] {column});
        
        // scale to match the data's point resolution
        ArrayMath.scale(column, factor);
        value.setConcentration(s);
        return column;
    }
    

    /**
     * Converts a PPM range to points end by end. Depending on the axis direction, the lower end
     * may map to the larger point value.
     */
    public static DoubleRange toPtsRange(DoubleRange r, Spectrum2 spectrum) {
        double lower = r.lowerValue();
        double upper = r.upperValue();
        double l = spectrum.convert(Unit.PPM, Unit.PTS, lower);
        double u = spectrum.convert(Unit.PPM, Unit.PTS, upper);
        return new DoubleRange(l,u);
    }

    /**
     * True if the compound's range for this cluster index overlaps any of the regions. The
     * compound must be a Compound, or the cast throws.
     */
    private static boolean isInAnyRegion(Compound compound, int applicationIndex, Set<DoubleRange> regions) {
        boolean isInRegion = false;
        for (DoubleRange r: regions) {
            DoubleRange applicationRegion = compound.getRange(applicationIndex, true);
            DoubleRange intersection = r.intersection(applicationRegion);
            if (intersection != null) {
                isInRegion = true;
                break;
            }
        }
        return isInRegion;
    }
    
    public static CompoundKey errorKey() {
        return new CompoundKey(UUID.randomUUID(), 1L, "ERROR");
    }


}
