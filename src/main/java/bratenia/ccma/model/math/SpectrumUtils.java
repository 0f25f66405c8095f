package bratenia.ccma.model.math;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.ModelParams;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Static helpers that read and rewrite Compound peak and cluster expressions against a Spectrum2;
 * the class is never instantiated.
 */
public final class SpectrumUtils {
    private SpectrumUtils() {
        // Throwing here also blocks instantiation through reflection, not just from outside the
        // class.
        throw new UnsupportedOperationException();
    }

    /**
     * One shared formatter writes every number that is spliced into expression text, so all
     * generated expressions format numbers the same way.
     */
    private static final NumberFormatter formatter = new NumberFormatter(10, 10);
    
    /**
     * Returns true iff the specified cluster of the {@link Compound} has at least one peak
     * and every peak's position expression uses the variable "ph".
     * 
     * @param  compound Compound containing the cluster to test
     * @param  clusterIndex Index of the cluster to test
     * @return {@code true} If the cluster has peaks and every one of them uses "ph" in its position
     * @throws NullPointerException if the {@code compound} argument is {@code null}
     */
    public static boolean hasPhaseOnly(Compound compound, int clusterIndex)
    {
        Preconditions.checkNotNull(compound);
        // A cluster with no peaks yields false rather than a vacuous true.
        boolean onlyPhase = true;
        
        int numPeaks = compound.getPeakCount(clusterIndex);
        if (numPeaks == 0) {
            onlyPhase = false;
        } else {
            for (int i = 0; i < numPeaks; i++) {
                // The first peak whose position lacks "ph" decides the result, so the rest are not
                // checked.
                if (!compound.getPosition(clusterIndex, i).usesVariable("ph")) {
                    onlyPhase = false;
                    break;
                }
            }
        }
        
        return onlyPhase;
    }
    
    /**
     * Returns the cell location whose position is closest to {@code position}.  Returns null
     * if the closest peak lies farther than {@code tolerance} from {@code position}.
     * 
     * @param  compound            Compound to test against
     * @param  position            The position to test
     * @param  tolerance           Tolerance about {@code position}, in the same units as the position
     * @param  includedLocations   Limit the test to this set of locations, or set to null to test all locations
     * @return A CellIndex indicating the location of the nearest cell, or null if there are no cells near the position.
     */
    public static CellIndex nearestPoint(Compound compound, double position, double tolerance, Set<CellIndex> includedLocations)
    {
        // checkArgument throws IllegalArgumentException here, unlike the NullPointerException from
        // checkNotNull elsewhere in this class.
        Preconditions.checkArgument(compound != null);
        
        int numClusters = compound.getClusterCount();
        // A null set means every peak in every cluster; a given set is only read, never modified.
        Set<CellIndex> locations = includedLocations;
        if (locations == null) {
            // build set of every peak location
            locations = Sets.newHashSet();
            for (int i = 0; i < numClusters; i++) {
                int numPeaks = compound.getPeakCount(i);
                for (int j = 0; j < numPeaks; j++) {
                    locations.add(new CellIndex(i, j));
                }
            }
        }

        CellIndex bestMatch = null;
        // Starting at MAX_VALUE lets any finite error win; on a tie the cell met first in the
        // set's iteration order is kept, and a NaN error never replaces the match.
        double bestError = Double.MAX_VALUE;
        for (CellIndex cell : locations) {
            double error = Math.abs(position - compound.positionValue(cell.getClusterIndex(), cell.getPeakIndex()));
            if (error < bestError) {
                bestError = error;
                bestMatch = cell;
            }
        }
        
        // The tolerance is applied only to the single nearest cell, so a nearest cell outside it
        // gives null even if the set has no other candidate; an empty set also gives null.
        if (bestMatch != null && bestError > tolerance) {
            bestMatch = null;
        }
        
        return bestMatch;
    }    

    /**
     * Returns the range of the specified cluster; if either end of the range is infinite, it is
     * replaced by the cluster center plus or minus the minimum transform half-window.
     * 
     * @param compound   Compound containing the cluster of interest
     * @param clusterIndex Index of the cluster of interest
     * @return the range of the cluster, with finite ends
     */
    public static DoubleRange boundedRange(Compound compound, int clusterIndex)
    {
        DoubleRange result = compound.getRange(clusterIndex);
        
        // A range with two finite ends is returned as fetched.
        if (result.isInfinite()) {
            double center = compound.getCenter(clusterIndex);
            DoubleRange rawRange = compound.getRange(clusterIndex);
            
            // Only an infinite end is replaced, so a range with infinite upper end and center 3.0
            // gets an upper end of 3.0 + XFORM_HALFWINDOW_MIN while its finite lower end is kept.
            double high = rawRange.upperValue().isInfinite() ?
                    center + Ranges.XFORM_HALFWINDOW_MIN : rawRange.upperValue().doubleValue();
            double low = rawRange.lowerValue().isInfinite() ?
                    center - Ranges.XFORM_HALFWINDOW_MIN : rawRange.lowerValue().doubleValue();
            result =  new DoubleRange(high, low);
        }
        
        return result;
    }
    
    /**
     * Rewrites every peak's width and height as constant expressions derived from the spectrum.
     * A ModelException is rethrown unchecked, and peaks already rewritten before it stay
     * rewritten.
     */
    public static void regenerateExpressions(Spectrum2 spectrum, Compound compound)
    {
        if (spectrum == null || compound == null) {
            throw new IllegalArgumentException();
        }
        
        // create a dummy compound inheriting the specified spectrum,
        // which we need as the parameter list to evaluate expressions
        Compound dummyCompound = new Compound();
        dummyCompound.setSpectrum(spectrum);
        ModelParams params = dummyCompound.getParams();

        for (int idx = 0; idx < compound.getClusterCount(); idx++) {
            for (int idx2 = 0; idx2 < compound.getPeakCount(idx); idx2++) {
                try {
                    Expression widthExpn = compound.getWidth(idx, idx2);
                    Expression centerExpn = compound.getHeight(idx, idx2);
                    
                    // evaluate both expressions using the dummy compound
                    double newWidth = Ranges.RANGE_0_01_1000.clamp(widthExpn.evaluate(params));
                    double newCenter = Ranges.RANGE_0_5000.clamp(centerExpn.evaluate(params));
                    
                    // generate the new expressions and set the actual compound to use them
                    Expression newWidthExpn = regeneratedExpression(spectrum, newWidth);
                    // The height expression is built from the same clamped width as the width
                    // expression.
                    Expression newCenterExpn = sensitivityExpression(spectrum, newCenter, newWidth);
                    compound.setWidth(idx, idx2, newWidthExpn);
                    compound.setHeight(idx, idx2, newCenterExpn);
                } catch (ModelException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Out-of-range widths are clamped to RANGE_0_01_1000 rather than rejected; only a null
     * spectrum throws.
     */
    public static Expression regeneratedExpression(Spectrum2 spectrum, double width)
    {
        if (spectrum == null) {
            throw new IllegalArgumentException();
        }
        
        // The warning is a quoted literal at the head of the expression text, followed by a blank
        // line before the formula.
        String expression = "'** WARNING: this expression will be automatically regenerated! **'\n\n" +
                formatPhaseExpression(spectrum, Ranges.RANGE_0_01_1000.clamp(width));
        return Expression.parse(expression);
    }

    /**
     * Throws for a width outside RANGE_0_01_1000; public callers clamp first so this never fires
     * through them.
     */
    private static String formatPhaseExpression(Spectrum2 spectrum, double width)
    {
        if (spectrum == null || !Ranges.RANGE_0_01_1000.contains(width)) {
            throw new IllegalArgumentException();
        }
        // A width of exactly 1.0 makes the leading term zero, so the expression evaluates to 1
        // whatever pphz and ppsw are.
        double peakSize_Hz = spectrum.rescale(Unit.PTS, Unit.HZ, spectrum.getPpsw()) * ((width - 1.0));
        return formatter.format(peakSize_Hz) + "*pphz/ppsw+1";
    }
    
    /**
     * Both arguments are clamped before use; the result is center times width divided by the phase
     * expression for that width.
     */
    public static Expression sensitivityExpression(Spectrum2 spectrum, double center, double width)
    {
        if (spectrum == null) {
            throw new IllegalArgumentException();
        }
        
        // The width is clamped here so the later formatPhaseExpression call accepts it.
        width = Ranges.RANGE_0_01_1000.clamp(width);
        center = Ranges.RANGE_0_5000.clamp(center);

        String expression = "'** WARNING: this expression will be automatically regenerated! **'\n\n" +
                formatter.format(center * width) + "/(" + formatPhaseExpression(spectrum, width) + ")";
        return Expression.parse(expression);
    }
    
    /**
     * Creates a Peak summarizing a collection of cells.  A single cell is copied exactly.
     * Otherwise the heights are combined into one height, the position is the midpoint
     * of the cell positions, and the width is the common width if all cells share it,
     * or 0.0 otherwise.
     * 
     * @param  compound Compound containing the cells
     * @param  spectrum Spectrum object
     * @param  cells the collection of cells
     * @return the resulting Peak object
     */
    public static Peak computeSummary(Compound compound, Spectrum2 spectrum, Collection<CellIndex> cells)
    {
        // An empty collection is rejected as well, since no summary can be formed from zero cells.
        if (compound == null || spectrum == null || cells == null || cells.isEmpty()) {
            throw new IllegalArgumentException();
        }
        
        // Special case: a single cell is copied exactly.
        double[] paramValues = new double[3];
        // The loop body runs exactly once for a single cell.
        if (cells.size() == 1) {
            for (CellIndex cell : cells) {
                paramValues[0] = compound.heightValue(cell);
                paramValues[1] = compound.positionValue(cell);
                paramValues[2] = compound.widthValue(cell);
            }
        } else {
            double lowPosition = Double.POSITIVE_INFINITY;
            double highPosition = Double.NEGATIVE_INFINITY;
            // NEGATIVE_INFINITY marks "no width seen yet", so it must not be a real width value.
            double width = Double.NEGATIVE_INFINITY;
            boolean equalWidths = true;
            Peak[] peaks = new Peak[cells.size()];
            int i = 0;
            
            // convert each peak to points, and track the position span and
            // whether all widths are equal
            for (CellIndex cell : cells) {
                double position = compound.positionValue(cell);
                lowPosition = Math.min(lowPosition, position);
                highPosition = Math.max(highPosition, position);
                double w = compound.widthValue(cell);
                if (width == Double.NEGATIVE_INFINITY) {
                    width = w;
                } else if (width != w) {
                    equalWidths = false;
                }
                // The Baseline works in points, so height, position and width are converted before
                // the cells are combined and the height is converted back to SI afterwards.
                peaks[i] = Peak.of(spectrum.rescale(UnitSystem.SI, UnitSystem.PTS,
                        compound.heightValue(cell)), spectrum.convert(Unit.PPM, Unit.PTS,
                        compound.positionValue(cell)), spectrum.getPpsw() * compound.widthValue(cell));
                i++;
            }
            
            assert (i == cells.size());
            Baseline baseline = new Baseline(peaks);
            double heightPts = baseline.getBaseline();
            paramValues[0] = spectrum.convert(UnitSystem.PTS, UnitSystem.SI, heightPts);
            // This is the midpoint of the extreme positions, not their mean: positions 1.0, 1.2
            // and 2.0 give 1.5.
            paramValues[1] = (lowPosition + highPosition) / 2.0; // midpoint
            // 0.0 signals that the cells did not share one width.
            paramValues[2] = (equalWidths) ? width: 0.0;
        }

        return Peak.of(paramValues[0], paramValues[1], paramValues[2]);
    }

    /**
     * A Map of key-value pairs in which the key is a {@link CellIndex}, and the value is
     * the weight of the assigned {@link CellIndex}.
     */
    public static class WeightMap extends HashMap<CellIndex, Double> {
        /**
         * Private, so instances come only from normalizedWeights.
         */
        private WeightMap()
        {
            super();
        }
        
        /**
         * Returns true iff each of the cells in this map is also in the specified
         * Compound.
         * 
         * @param compound the Compound to test
         * @return true iff each of the cells in the WeightMap is also in the Compound
         * @throws IllegalArgumentException if compound is null
         */
        public boolean allKeysMatch(Compound compound) {
            if (compound == null) {
                throw new IllegalArgumentException();
            }
            
            // An empty map returns true.
            for (CellIndex cell : this.keySet()) {
                if (!compound.hasPeak(cell)) {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    /**
     * Returns a map giving the relative weight of each of the given cells.  Each cell's weight
     * is its height divided by the greatest positive height, so the tallest cell gets 1.0 and
     * cells with negative heights get negative weights.  If no height is positive, every cell
     * gets a weight of 1.0.
     * 
     * @param compound the Compound containing the cells
     * @param locations the cells for which weights are to be computed
     * @return a map in which each key is a {@link CellIndex}, and the value is a Double of the
     * weight of this cell.
     */
    public static WeightMap normalizedWeights(Compound compound, Collection<CellIndex> locations)
    {
        // A null compound or null locations fails in the loop below; an empty collection gives an
        // empty map.
        WeightMap weights = new WeightMap();
        
        // Compute the highest height in this selection     
        double tallest = 0.0;
        for (CellIndex cell : locations) {
            double height = compound.heightValue(cell);
            if (height > tallest) {
                tallest = height;
            }
        }
        
        // Compute weight values.
        for (CellIndex cell : locations) {
            double height = compound.heightValue(cell);
            // When no height is positive every cell gets 1.0. Otherwise heights 2, 4 and -1 give
            // weights 0.5, 1.0 and -0.25.
            if (tallest == 0) {
                weights.put(cell, 1.0);
            } else {
                weights.put(cell, height / tallest);
            }
        }
        
        return weights;
    }
    
    /**
     * Returns the set of keys for the clusters of {@code compound}.  Clusters may be matched
     * with indexes by calling {@link ClusterKey#getIndex()} on the key object.
     * 
     * @param  compound Compound whose clusters are to be listed, may be null
     * @return A set with one key per cluster, or an empty set if {@code compound} is null
     */
    public static Set<ClusterKey> distinctChannels(Compound compound)
    {
        // A set, so clusters sharing an equal key collapse to a single entry.
        Set<ClusterKey> channelKeys = new HashSet<ClusterKey>();
        
        if (compound != null) {
            compound.forEachCluster((index) -> {
                channelKeys.add(compound.clusterKeyAt(index));
            });
        }
        
        return channelKeys;
    }
    
    /**
     * Returns a list of groups of cluster (channel) indexes into the given {@link Compound}, indicating
     * potentially-overlapping clusters.
     * <p>
     * The overlaps are computed from the cluster ranges, not from the actual peak models.
     * 
     * @param compound  Compound to test
     * @param channelKeys collection of {@link ClusterKey}s where each {@link ClusterKey#getIndex()}
     * value is an index in the range [0..numClusters).  If {@code channelKeys} is null, every cluster
     * in the compound is tested.
     * @param keepFactors if false, each cluster's factor is temporarily set to unity while its
     * range is computed
     * @return A list of groups of cluster indexes for clusters that are potentially overlapping.
     */
    public static List<List<Integer>> findOverlapGroups(Compound compound, Collection<ClusterKey> channelKeys, boolean keepFactors)
    {
        Preconditions.checkNotNull(compound);
        
        // first, gather up a list of ranges for each of the clusters, then
        // compare every cluster against every other cluster by testing
        // for overlap, and log each instance into a set[2] of indexes that overlap
        // placing all the sets into a list;
        DoubleRange[] ranges = new DoubleRange[compound.getClusterCount()];
        
        // compute a list of channels to process as an iterable.  If {@code channelKeys}
        // is null then compute this list internally with a call to distinctChannels,
        // otherwise just use {@code channelKeys}:
        Iterable<ClusterKey> clusters = (channelKeys == null) ? distinctChannels(compound) : channelKeys;
        for (ClusterKey key : clusters) {
            int index = key.getIndex();
            // The factor is saved before it is overridden so it can be restored once the range is
            // taken.
            double factor = compound.getFactor(index);
            
            if (!keepFactors) {
                compound.setFactor(index, Factor.UNITY);
            }
            
            // With keepFactors false the range reflects a unity factor; the original factor is
            // restored right after.
            ranges[index] = compound.getRange(index, false);
            if (ranges[index].isInfinite()) {
                // An infinite range becomes a single point at index*10000, so cluster 2 becomes
                // [20000, 20000].
                ranges[index] = new DoubleRange(index*10000, index*10000);
            }
            
            if (!keepFactors) {
                compound.setFactor(index, Factor.of(factor));
            }
        }

        // Each overlapping pair is found from both sides, giving two equal sets; the merge below
        // folds them together because they intersect.
        List<Set<Integer>> overlapGroups = Lists.newLinkedList();       
        for (ClusterKey clusterRef : clusters) {
            int cluster1 = clusterRef.getIndex();
            for (ClusterKey key2 : clusters) {
                int cluster2 = key2.getIndex();
                if (cluster1 != cluster2 && ranges[cluster1].overlaps(ranges[cluster2])) {
                    overlapGroups.add(Sets.newHashSet(cluster1, cluster2));
                }
            }
        }
        
        // merge sets resulting from chains of overlap: for example,
        // if A overlaps B and B overlaps C then the sets {A, B}, {B, C} are
        // joined to form a single set {A, B, C}.
        for (int i = 0; i < overlapGroups.size(); i++) {
            for (int j = i + 1; j < overlapGroups.size(); j++) {
                Set<Integer> overlap = Sets.intersection(overlapGroups.get(i), overlapGroups.get(j));
                if (!overlap.isEmpty()) {
                    // Sets.union returns a live view of both sets, so repeated merges nest views
                    // rather than copying elements.
                    Set<Integer> joined = Sets.union(overlapGroups.get(i), overlapGroups.get(j));
                    overlapGroups.set(i, joined);
                    overlapGroups.remove(j--);
                }
            }
        }
        
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        overlapGroups.forEach((grouped) -> {
            // Each group is copied into a plain list; element order follows the set's
            // iteration order.
            List<Integer> list = new ArrayList<Integer>(grouped);
            result.add(list);
        });
        
        return result;
    }
    
    /**
     * Returns the largest value computed by a {@link PeakOverlapTracker} for the specified
     * {@link Compound}, divided by the residual area of the reference spectrum.
     * 
     * @param compound Compound to test
     * @param ref Reference spectrum
     * @return Ratio of the largest value to the residual area
     */
    public static Double peakToReferenceRatio(Compound compound, Spectrum2 ref)
    {
        // A new tracker is built on every call, so nothing is shared between calls.
        PeakOverlapTracker tracker = new PeakOverlapTracker(ref, true);
        Set<Compound> compounds = Set.of(compound);
        tracker.getChangedProfiles(compounds);
        // The residual area is computed over 128 points.
        int numPoints = 128;
        // If the tracker yields no values, getMax returns NEGATIVE_INFINITY, which then passes
        // through the division.
        double maxHeight = Arrays.stream(tracker.getValues()).summaryStatistics().getMax();
        double residualArea = PeakMath.computeResidualArea(ref, numPoints);
        // A zero residual area gives an infinite or NaN ratio rather than an exception.
        return maxHeight / residualArea;
    }
    
    /**
     * Computes the average position of the peaks with positive height in the specified cluster,
     * weighted by height times width, with the cluster's factor temporarily set to unity.
     * 
     * @param compound Compound containing the clusterIndex of interest
     * @param clusterIndex Index of the cluster of interest
     * @return the weighted average position of the peaks in the cluster, or the
     *  center of the cluster if the total weight is not positive.
     */
    public static double weightedAverageShift(Compound compound, int clusterIndex) {
        double totalArea = 0.0, weightedAverage = 0.0;
        // Concentration and factor are saved first and restored after the loop, so the compound is
        // left as it was on return.
        Concentration oldConc = Concentration.ofMmol(compound.getConcentrationValue());
        Factor oldFactor = Factor.of(compound.getFactor(clusterIndex), false);

        compound.setConcentration(compound.getConcentration());
        compound.setFactor(clusterIndex, Factor.UNITY);
        for (int i = 0; i < compound.getPeakCount(clusterIndex); i++) {
            double height = compound.heightValue(clusterIndex, i);
            double area = compound.widthValue(clusterIndex, i);
            double position = compound.positionValue(clusterIndex, i);
            
            // Peaks with zero or negative height add no weight.
            if (height > 0) {
                totalArea += height * area;
                weightedAverage += height * area * position;
            }
        }
        compound.setConcentration(oldConc);
        compound.setFactor(clusterIndex, oldFactor);
        
        // Heights 2 and 1, widths 1 and 2, positions 3.0 and 4.0 give weights 2 and 2 and an
        // average of 3.5.
        if (totalArea > 0) {
            weightedAverage /= totalArea;
        } else {
            weightedAverage = compound.getCenter(clusterIndex);
        }
        
        return weightedAverage;
    }

    /**
     * Simulates the peaks of the specified Compound at {@code freqMhz} frequency: each peak is
     * moved relative to the weighted average position of its cluster by the ratio of the old
     * to the new frequency, and the cluster expressions are shifted by the resulting change in
     * the cluster center.  The compound then gets a new uuid and a note about the simulation.
     * 
     * @param compound Compound object to be modified
     * @param freqMhz new frequency in MHz that we want to simulate
     */
    public static void simulateAtFrequency(Compound compound, double freqMhz)
    {
        double oldFreq = compound.getSpectrumFrequency();
        // Going from 400 to 600 MHz gives a scale of about 0.667; a peak 0.3 above the average
        // moves to 0.2 above it, a delta of -0.1.
        double scaleFactor = oldFreq / freqMhz;
        for (int i = 0; i < compound.getClusterCount(); i++) {
            // The average is taken before any peak in this cluster is changed, so every peak
            // scales about the same point.
            double avgPos = weightedAverageShift(compound, i);
            // The center is read before the peaks change, so the later delta measures only this
            // cluster's shift.
            double oldCenter = compound.getCenter(i);
            for (int j = 0; j < compound.getPeakCount(i); j++) {
                double pos = compound.positionValue(i, j);
                // scale the peak's offset from the average position and compute the change
                double delta = (avgPos + ((pos - avgPos) * scaleFactor)) - pos;
                
                // adjust the peak by this much by adding delta to the existing expression
                Expression heightExpn = compound.getPosition(i, j);
                // The delta is appended to the expression text, so each call lengthens the
                // expression instead of replacing it.
                heightExpn = Expression.parse(heightExpn.toString() + " + " + Double.toString(delta));
                compound.setPosition(i, j, heightExpn);
            }
            
            // shift both cluster expressions by the change in the cluster center
            double delta = compound.getCenter(i) - oldCenter;
            Expression centerExpn = compound.getCenterExpn(i);
            centerExpn = Expression.parse(centerExpn.toString() + " + " + Double.toString(delta));
            compound.setCenterExpn(i, centerExpn);
            Expression widthExpn = compound.getWidthExpn(i);
            widthExpn = Expression.parse(widthExpn.toString() + " + " + Double.toString(delta));
            compound.setWidthExpn(i, widthExpn);            
        }
        
        // change the spectrum frequency
        compound.setPeakWidth(freqMhz);
        
        // the compound has changed, so it gets a new UUID
        compound.setUuid(UUID.randomUUID());
        
        // mark the compound as simulated by prepending to the notes
        String freqStr = Double.toString(oldFreq);
        String freqMhzStr = Double.toString(freqMhz);
        String simulatedNote = "Automatically simulated at " + freqMhzStr + " MHz from an experimental spectrum at " + freqStr + "MHz"; 
        compound.setNotes(simulatedNote + "\n" + compound.getNotes());
    }
    
    /**
     * Loads the compounds of the given profile and builds, for each of them, a copy whose
     * cluster bound expressions are widened around each cluster center.
     * 
     * @param spectrum Spectrum2 object used for the loaded compounds
     * @param profile The profile whose compounds are loaded
     * @param concErrorPasses offset subtracted from and added to each cluster center
     * @param formula String containing the formula for the new compounds
     * @param author String set as the author of the new compounds
     * @return the set of new compounds
     */
    public static Set<Compound> buildTransformWindows(Spectrum2 spectrum, MetaProfile profile, double concErrorPasses, String formula, String author) {
        Set<Compound> result = new HashSet<>();
        List<Compound> loadedProfiles = new ArrayList<>();
        LibraryDatabase ldb = LibraryDatabase.getInstance();
        // Concentrations that fail to load are skipped.
        profile.forEachConc((conc) -> {
            Compound profileToLoad = ldb.loadCompound(conc);
            if(profileToLoad != null) {
                profileToLoad.setSpectrum(spectrum);
                profileToLoad.setMetaProfile(profile);
                loadedProfiles.add(profileToLoad);
            }
        });
        
        // Only these three parameters are available when the source cluster expressions are
        // evaluated below.
        Map<String, Number> parameters = Maps.newTreeMap();
        parameters.put("ph", spectrum.getAcquisitionPh().getValue());
        parameters.put("phdelta", spectrum.getAcquisitionPhUncertainty());
        parameters.put("minxform", 0);
        
        // create a new Compound that is identical to the source Compound except that peak expressions
        // are replaced by constant values and the cluster bounds by expressions around the center,
        // then place every new Compound into the result set
        for (Compound inputCompound : loadedProfiles) {
            // The new compound is a copy detached from the profile.
            Compound outputCompound = new Compound(inputCompound);
            outputCompound.setMetaProfile(null);

            for (int clusterIdx = 0; clusterIdx < inputCompound.getClusterCount(); clusterIdx++) {
                double start = inputCompound.getCenter(clusterIdx),
                       end = inputCompound.getCenter(clusterIdx);
                
                for (int peakIdx = 0; peakIdx < inputCompound.getPeakCount(clusterIdx); peakIdx++) {
                    // Each position becomes a constant taken from the source peak's position value.
                    outputCompound.setPosition(clusterIdx, peakIdx, Expression.fromNumber(Double.valueOf(
                            inputCompound.positionValue(clusterIdx, peakIdx))));
                }

                try {
                    // The evaluated value is discarded; evaluation only serves as a check, and a
                    // ModelException leaves that bound unchanged and is logged.
                    inputCompound.getCenterExpn(clusterIdx).evaluate(parameters);
                    outputCompound.setCenterExpn(clusterIdx,
                        Expression.parse(
                            "min("
                            + String.valueOf(start) + "-minxform," 
                            + String.valueOf(start-concErrorPasses) + ")"));
                } catch (ModelException ex) {
                    Log.logObjectWithThrowable("error with getTransformWindowLowerExpnPPM", ex);
                }

                try {
                    inputCompound.getWidthExpn(clusterIdx).evaluate(parameters);
                    outputCompound.setWidthExpn(clusterIdx,
                        Expression.parse(
                            "max("
                            + String.valueOf(end) + "+minxform," 
                            + String.valueOf(end+concErrorPasses) + ")"));
                } catch (ModelException ex) {
                    Log.logObjectWithThrowable("error with getTransformWindowUpperExpnPPM", ex);
                }
                
            }
            // the new compound is distinct from its source, so it gets a new UUID
            outputCompound.setUuid(UUID.randomUUID());
            outputCompound.setFormula(formula);
            outputCompound.setNotes(author);
            result.add(outputCompound);
        }
        
        return result;
    }
}
