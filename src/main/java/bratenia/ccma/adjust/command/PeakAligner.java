package bratenia.ccma.adjust.command;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fits the shifts of overlapping clusters by brute-force search: each floating cluster's cached
 * profile is placed at trial shifts, and the combination whose summed mixture best correlates with
 * the spectrum is written into the working profile.
 */
public class PeakAligner {

    // operational variables
    final Compound model;
    final Spectrum2 dataSet;
    /**
     * Key of the compound being fitted; every cluster key built in this class pairs it with a
     * cluster index.
     */
    final Compound sampleKey;
    /**
     * Clusters that may float during the fit, in the order given, with excluded clusters already
     * removed.
     */
    final ClusterKey[] candidates;

    // tolerance and misc constants
    final double epsilon = 0.0001;
    /**
     * Intensity below which a peak is ignored, equal to epsilon times the spectrum's intensity
     * scale.
     */
    final double threshold;
    final double scale;
    /**
     * Sample concentration in mmol read at construction; solve writes it back after searching at a
     * fixed concentration.
     */
    final double baseline;

    // search state
    double bestScore;
    /**
     * One rendered profile per cluster, each as long as the spectrum and indexed by point.
     */
    double[][] profiles;
    /**
     * Scratch sum of the profiles at their trial shifts; it is zeroed before each group is
     * searched, and every add is undone after its trial.
     */
    double[] mixture;
    boolean[] fixed;
    DoubleRange[] peakRanges;
    IntegerRange[] windows;
    /**
     * Copy of the spectrum data that trial mixtures are scored against.
     */
    double[] targets;
    /**
     * Squared spectrum values; their sum over the scored ranges forms one factor of the score's
     * denominator.
     */
    double[] variances;

    // shift limits
    IntegerRange[] limits;
    /**
     * Shift range first derived from the cluster's limits; narrowed limits are always kept inside
     * it.
     */
    IntegerRange[] baseLimits;

    // profile variables
    MetaProfile state;

    // maximum number of shift combinations per search
    int maxIterations = 20000;


    /**
     * The compound is given the spectrum and profile before anything is read from it, because
     * cluster lookups and the key depend on that context.
     */
    public PeakAligner (Spectrum2 input, MetaProfile profile, Compound model, ClusterKey[] clusterKeys) {

        // establish spectral context
        model.setSpectrum (input);
        model.setProfile (profile);
        this.model = model;
        this.sampleKey = model.getKey ();

        // filter out all contributing clusters excluded from fit
        List<ClusterKey> filteredKeys = new ArrayList<> ();
        for (ClusterKey clusterKey : clusterKeys) {
            int clusterI = clusterKey.getIndex ();
            // Fixed (excluded) clusters never float; solve treats them as fixed at their current shift.
            if (!this.model.isFixed (clusterI)) {
                filteredKeys.add (clusterKey);
            }
        }
        this.candidates = filteredKeys.toArray (new ClusterKey[filteredKeys.size ()]);

        this.dataSet = input;
        this.state = new MetaProfile ();
        // Works on a separate profile holding only this compound's concentration and settings, so
        // the search does not change the caller's profile.
        this.state.setConcentration (sampleKey, profile.getConcentration (sampleKey));
        this.state.setMode (sampleKey, profile.getMode (sampleKey));

        // set the thresholds
        this.threshold = epsilon * dataSet.getIntensityScale ();

        // allocate memory tables now that we know how many clusters we are working with
        int nFit = this.model.getClusterCount ();
        // The tables are sized by the full cluster count, not by the candidates, because they are
        // indexed by cluster index.
        this.profiles = new double[nFit][dataSet.getPointCount ()];
        this.mixture = new double[dataSet.getPointCount ()];
        this.scale = dataSet.getPointsPerPpm ();
        this.fixed = new boolean[nFit];
        this.peakRanges = new DoubleRange[nFit];
        this.windows = new IntegerRange[nFit];
        this.limits = new IntegerRange[nFit];
        this.baseLimits = new IntegerRange[nFit];
        this.baseline = state.getConcentration (sampleKey).getValue ();

        this.targets = dataSet.getData ().clone ();
        this.variances = dataSet.getData ().clone ();
        // Squares each copied value in place, which leaves the targets unchanged.
        for (int i = 0; i < variances.length; i++) {
            this.variances[i] *= variances[i];
        }

    }

    /**
     * Searches shifts for every candidate cluster and returns the working profile with the best
     * shifts found and the original concentration restored.
     */
    public MetaProfile solve () {

        // enable snapping and use a fixed sample concentration
        this.state.setFlag ("snapper", true);
        // Holds the concentration at 3.0 during the search so that the rendered heights do not
        // depend on the sample's own concentration.
        this.state.setConcentration (sampleKey, Concentration.create (3.0, false));

        // initialize to fixed = true for all clusters
        for (int clusterI = 0; clusterI < model.getClusterCount (); clusterI++) {
            fixed[clusterI] = true;
        }
        // now tag the candidates
        for (ClusterKey clusterKey : candidates) {
            // Only candidates may float; every other cluster takes part in a group at its current
            // shift.
            fixed[clusterKey.getIndex ()] = false;
        }

        // loop over candidate clusters to obtain basic extents and profile data
        for (ClusterKey clusterKey : candidates) {

            int clusterI = clusterKey.getIndex ();

            // Kept so that a cluster without usable peaks gets its original factor back.
            double origRatio = state.getFactor (clusterKey).getRatio ();

            // reset the factor to derive the shift limits of the cluster
            this.state.setFactor (clusterKey, Factor.DEFAULT);
            model.setProfile (state);
            double firstUpper = Math.ceil (scale * (model.getCentre (clusterI) - model.getWindow (clusterI).upperValue ()));
            double firstLower = Math.floor (scale * (model.getCentre (clusterI) - model.getWindow (clusterI).lowerValue ()));
            limits[clusterI] = new DoubleRange (firstUpper, firstLower).toIntRange ();
            baseLimits[clusterI] = (new DoubleRange (firstUpper, firstLower)).toIntRange ();

            // scan peaks in cluster to derive extents
            DoubleRange allExtents = null;
            List<Peak> peaks = new ArrayList<> ();
            for (int peakI = 0; peakI < dataSet.getPointCount (); peakI++) {
                mixture[peakI] = 0.0;
            }
            // The compound is assumed to be a PeakClusterSet here; the cast throws if it is not.
            for (int peakI = 0; peakI < ((PeakClusterSet) model).getPeakCount (clusterI); peakI++) {
                // only consider peaks above the threshold
                double height = model.getPeakHeight (clusterI, peakI) * dataSet.getIntensityScale ();
                if (height < threshold) {
                    continue;
                }
                // create a Peak object out of this peak
                double peakWidth = model.getPeakWidth (clusterI, peakI) * dataSet.getWidthScale ();
                double peakCentre = dataSet.convert (Unit.PPM, Unit.PTS, model.getPeakPosition (clusterI, peakI));
                // extent of the peak
                DoubleRange peakExtent = RangeFactory.fromPeak (peakCentre, peakWidth, 0.95);

                // keep track of peak extents
                if (allExtents == null) {
                    allExtents = peakExtent;
                } else {
                    allExtents = allExtents.union (peakExtent);
                }

                peaks.add (Peak.create (height, peakCentre, peakWidth));
            }
            // The cluster has no peak above the threshold, so it is left out of the search.
            if (allExtents == null) {
                // no peaks: fix the cluster and restore its ratio
                fixed[clusterI] = true;
                this.state.setFactor (clusterKey, Factor.ofRatio (origRatio));
                continue;
            }

            windows[clusterI] = allExtents.toIntRange ();
            peakRanges[clusterI] = null;

            // generate profile
            Peak[] poolPeak = peaks.toArray (new Peak[peaks.size ()]);
            Baseline baseline = new Baseline (poolPeak);
            // Renders the cluster's peaks into the cleared mixture, which is then copied as the
            // cached profile.
            baseline.render (false, new double[][]{mixture});

            // cache profile
            for (int peakI = 0; peakI < dataSet.getPointCount (); peakI++ ) {
                profiles[clusterI][peakI] = mixture[peakI];
            }

            // set possible bounds for shifting
            double centre = model.getCentre (clusterI);
            double leftBound = -(model.getWindow (clusterI).upperValue () - centre) * scale;
            double rightBound = (centre - model.getWindow (clusterI).lowerValue ()) * scale;
            // The extent widened by the allowed shift in both directions gives every point the
            // cluster could cover, which is what the overlap test uses.
            peakRanges[clusterI] = allExtents.shift (leftBound, rightBound);
        }

        // reset the mixture
        for (int peakI = 0; peakI < dataSet.getPointCount (); peakI++) {
            mixture[peakI] = 0.0;
        }

        // now test for pairwise overlap of all the clusters
        for (int listClusterI = 0; listClusterI < candidates.length; listClusterI++) {

            ClusterKey clusterKey = candidates[listClusterI];
            int clusterI = clusterKey.getIndex ();

            // check if this is fixed first, as there is no point in any
            // pair tests if this is not going to be floating
            if (fixed[clusterI]) {
                continue;
            }

            // create a set of cluster index
            int nFloats = 1;
            List<Integer> overlaps = new ArrayList<> ();
            overlaps.add (clusterI);
            DoubleRange overlapRange = peakRanges[clusterI];
            for (ClusterKey inner : candidates) {

                // skip this cluster
                if (inner == clusterKey) {
                    continue;
                }
                int innerClusterI = inner.getIndex ();
                // no peak data, no overlap
                if (peakRanges[innerClusterI] == null) {
                    continue;
                }
                // ignore clusters whose extents do not overlap the group
                if(!overlapRange.overlaps (peakRanges[innerClusterI])) {
                    continue;
                }

                // pairs with overlapping peaks are sussed out here
                DoubleRange pairOverlap = peakRanges[clusterI].intersection (peakRanges[innerClusterI]);
                if (pairOverlap == null) {
                    continue;
                }
                // Overlaps shorter than 75 points are treated as independent and are not grouped.
                if (pairOverlap.length () < 75.0) {
                    // not enough overlap
                    continue;
                }
                overlaps.add (innerClusterI);

                // update floaters
                if (!fixed[innerClusterI]) {
                    nFloats++;
                }

                // extend the group range
                overlapRange = overlapRange.union (peakRanges[innerClusterI]);

                // stop collecting once three floating clusters are grouped
                if (nFloats == 3) {
                    break;
                }
            }

            // sort cluster indices
            Collections.sort (overlaps);
            // reset the mixture
            for (int peakI = 0; peakI < dataSet.getPointCount (); peakI++) {
                mixture[peakI] = 0.0;
            }

            // fit the assembly
            int fitResult = fitCombination (overlaps);

            // A step of 1 is an exhaustive search, so the result is final and no retry is needed.
            if (fitResult == 1) {

                if (nFloats <= 2) {
                    // fix all clusters of the group
                    for (int overI : overlaps) {
                        fixed[overI] = true;
                    }
                    continue;
                }

                // with three floating clusters, fix only this cluster
                fixed[clusterI] = true;
                continue;
            }

            // narrow the search limits around the best shifts for the next round
            for (int clusterOver : overlaps) {
                if (!fixed[clusterOver]) {
                    ClusterKey overlapCluster = new ClusterKey (sampleKey, clusterOver);
                    limits[clusterOver]= new DoubleRange (state.getFactor (overlapCluster).getPoints (dataSet) - fitResult,
                            state.getFactor (overlapCluster).getPoints (dataSet) + fitResult).toIntRange ();
                    // keep within the original limits
                    limits[clusterOver] = limits[clusterOver].intersection (baseLimits[clusterOver]);
                }
            }
            // retry this cluster
            listClusterI--;
        }

        // Restores the sample concentration and clears the snapping flag that was set for the
        // search.
        this.state.setConcentration (sampleKey, Concentration.ofMmol (this.baseline));
        this.state.setFlag ("snapper", false);
        return this.state;
    }


    /**
     * Grows the search step until the number of combinations is at most maxIterations, then
     * searches every combination in the group.
     */
    public int fitCombination (List<Integer> overlaps) {

        // search limits for the floaters
        List<IntegerRange> ranges = new ArrayList<> ();
        for (Integer clusterI: overlaps) {
            double lower = 0.0;
            double upper = 0.0;
            ClusterKey overlapCluster = new ClusterKey (sampleKey, clusterI);
            // A fixed member contributes a single shift, namely its current one.
            if (fixed[clusterI]) {
                lower = state.getFactor (overlapCluster).getPoints (dataSet);
                upper = lower;
            } else {
                lower = limits[clusterI].getLower ();
                upper = limits[clusterI].getUpper ();
            }
            ranges.add ((new DoubleRange (lower, upper)).toIntRange ());
        }

        int shift = 0;
        double combos = 1.0;
        do {
            shift++;
            combos = 1.0;
            for (int overI = 0; overI < ranges.size (); overI++) {
                int overlapI = overlaps.get (overI);
                if (fixed[overlapI]) {
                    continue;
                }
                int range = ranges.get (overI).getSize ();
                // Integer division happens before the cast. For example, ranges of 300 and 200 at
                // step 1 give 60000 combinations; at step 2 they give 150×100 = 15000, which is
                // under 20000, so the step becomes 2.
                combos *= (double) (range / shift);
            }

        } while (combos > maxIterations);

        // initialize assignment array and best score
        int[] bestShifts = new int[overlaps.size ()];
        // Any positive score beats the starting value of 0, so the first valid combination is
        // always recorded.
        bestScore = 0.00;

        // begin recursive search with current peak composition
        int depth = 0;
        searchAssignments (depth, bestShifts, overlaps, ranges, shift);

        return shift;
    }


    /**
     * Depth-first enumeration over the shifts of each group member. The mixture holds the profiles
     * placed at the shallower depths, and each addition is undone before the next shift is tried.
     */
    public void searchAssignments (int depth, int[] bestShifts, List<Integer> overlaps, List<IntegerRange> ranges, int shift) {

        int clusterI = overlaps.get (depth);
        double peakSum = 0.0;
        double peakVar = 0.0;
        double denSqrSum = 0.0;
        double denVarSum = 0.0;

        for (int assignPos = ranges.get (depth).getLower (); assignPos <= ranges.get (depth).getUpper (); assignPos += shift) {
            bestShifts[depth] = assignPos;

            // augment mixture with assignment
            for (int prof = windows[clusterI].getLower (); prof <= windows[clusterI].getUpper (); prof ++) {
                // The window plus the shift must stay within the spectrum bounds, or the array
                // access throws.
                mixture[assignPos+prof] += profiles[clusterI][prof];
            }

            if (depth == overlaps.size () - 1) {
               // evaluate combination
                List<IntegerRange> shiftRanges = new ArrayList<> ();
                for (int i = 0; i < overlaps.size (); i++) {
                    int shiftedClusterI = overlaps.get (i);
                    // Every window is shifted by the deepest member's assignPos, not by the
                    // member's own shift.
                    shiftRanges.add (i, windows[shiftedClusterI].shift (assignPos, assignPos));
                }
                Collections.sort (shiftRanges);
                // merge shifted ranges
                int rangeI = 0;
                // Merges overlapping sorted ranges so that no point is counted twice in the score.
                while (rangeI < shiftRanges.size()-1) {
                    IntegerRange rangeA = shiftRanges.get (rangeI);
                    IntegerRange rangeB = shiftRanges.get (rangeI+1);
                    if (rangeA.overlaps (rangeB)) {
                        shiftRanges.remove (rangeI);
                        shiftRanges.remove (rangeI);
                        shiftRanges.add (rangeI, rangeA.hull (rangeB));
                    } else {
                        rangeI++;
                    }
                }
                // score the mixture over the merged ranges
                IntegerRange[] mergedRanges = shiftRanges.toArray (new IntegerRange[shiftRanges.size ()]);
                peakSum = 0.0;
                peakVar = 0.0;
                denSqrSum = 0.0;
                denVarSum = 0.0;
                for (IntegerRange range : mergedRanges) {
                    for (int peakI = range.getLower (); peakI <= range.getUpper (); peakI++) {
                        peakSum += (mixture[peakI] * targets[peakI]);
                        peakVar += variances[peakI];
                        denSqrSum += Math.pow (mixture[peakI], 2.0);
                    }
                }
                // Squared correlation between the mixture and the data: (Σmt)² / (Σt²·Σm²). It is
                // NaN when either sum is zero, and NaN never beats the best score.
                double mixtureScore = ((peakSum * peakSum) / (peakVar * denSqrSum));
                if (mixtureScore > bestScore) {
                    // best mixture so far
                    bestScore = mixtureScore;

                    // record best shifts
                    int overlapPos = 0;
                    for (Integer clusterIx : overlaps) {
                        int floaterI = clusterIx;
                        ClusterKey floaterKey = new ClusterKey (sampleKey, floaterI);
                        // Writes every member's shift, fixed members included, into the working
                        // profile as the best so far.
                        state.setFactor (floaterKey, Factor.ofShift (bestShifts[overlapPos], dataSet, true));
                        overlapPos++;
                    }
                }
            } else {
                searchAssignments (depth+1, bestShifts, overlaps, ranges, shift);
            }

            // remove assignment from mixture
            for (int prof = windows[clusterI].getLower (); prof <= windows[clusterI].getUpper (); prof ++) {
                mixture[assignPos+prof] -= profiles[clusterI][prof];
            }
        }
    }


}
