/*
 * Fits compound models to a spectrum and collects the results as Artifacts keyed by each
 * compound's base model. fit handles one compound and branches on its fit style. prepareArtifacts
 * supplies the shared starting data, including per-cluster shift estimates in points. fitAll fits
 * a set of compounds in batches. Before each batch it scores every remaining compound with a trial
 * fit on a copy and orders the scores with FitScore, then fits the best-ordered ones for real.
 * When more than one compound is fitted, each result with a nonzero concentration is filled back
 * into the spectrum's value array, so the order of fitting matters.
 */
package bratenia.ccma.fitting.artifacts;

import bratenia.ccma.adjust.command.PeakAligner;
import bratenia.ccma.analysis.peaks.PhaseLimitCalculator;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class AutoFitter
//===========================
{

    /**
     * Produces artifacts for one compound. A compound with no peaks gets empty artifacts. A
     * region-based compound gets a phase-limit concentration and per-cluster factors. A peak-based
     * compound is optionally aligned first, then its artifacts are validated, logged and either
     * registered and cached or given its locked concentration.
     */
    public static Artifacts fit(Compound model, Spectrum2 spectrum, boolean transformOptimised) //----
    {
        // The locked flag and value of the concentration are read before it is cleared.
        final boolean fixed = model.getConcentration().isLocked();
        final double fixedC = model.getConcentrationValue();
        // The caller's compound loses its concentration here, whichever branch runs below.
        model.setConcentration(null);
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getValues());
        Preconditions.checkNotNull(model);
        Artifacts artifacts;
        // With zero peaks the artifacts are returned without validation, registration, logging or
        // finish.
        if (model.getTotalPeakCount() == 0) {
            artifacts = new Artifacts(model.getName(), 0);
        } else if (model.getMethod() == FitStyle.REGION_BASED) {
            artifacts = prepareArtifacts(model, spectrum); // find initial guesses for transforms
            try {
                // The phase limit is calculated while the model is temporarily peak-based, and the
                // finally block restores region-based even if the calculation throws.
                model.setMethod(FitStyle.PEAK_BASED);
                Concentration aconc = PhaseLimitCalculator.calculatePhaseLimit(spectrum, model);
                // A locked concentration keeps its value, e.g. locked 1.5 becomes ofMmol(1.5,
                // true, true); otherwise a zero result is replaced by 0.01 mmol and any other
                // result is used as calculated.
                artifacts.setConcentration(fixed ? Concentration.ofMmol(fixedC, true, true)
                        : aconc.isZero() ? Concentration.ofMmol(0.01) : aconc);
            } finally {
                model.setMethod(FitStyle.REGION_BASED);
            }
            double[] trans = (double[]) artifacts.get(Artifacts.Key.IDEAL_TRANSFORMS_PTS);
            // Each cluster's factor comes from the ideal transform, in points, that
            // prepareArtifacts computed for that cluster index.
            model.forEachCluster(cluster -> artifacts.setFactor(cluster, Factor.of(trans[cluster], spectrum)));
            artifacts.finish();
        } else {
            // Alignment seeds a fresh MetaProfile with one factor per cluster from the initial
            // transforms, solves it with PeakAligner and installs the solution as the model's
            // assignments before the artifacts are prepared again below.
            if (transformOptimised) {
                model.setSpectrum(spectrum);
                double[] transforms = (double[]) prepareArtifacts(model, spectrum).get(Artifacts.Key.IDEAL_TRANSFORMS_PTS);
                MetaProfile theseAssignments = new MetaProfile();
                ClusterKey[] selClusters = new ClusterKey[model.getClusterCount()];
                for (int clust=0; clust<model.getClusterCount(); ++clust) {
                    selClusters[clust] = new ClusterKey(model.getBaseModel(), clust);
                    theseAssignments.setFactor(selClusters[clust], Factor.of(transforms[clust], spectrum));
                }
                PeakAligner pa = new PeakAligner(spectrum, theseAssignments, model, selClusters);
                model.setAssignments(pa.solve());
            }
            artifacts = prepareArtifacts(model, spectrum); // find initial guesses for transforms
            ArtifactValidator.validate(artifacts);
            // Fixed models are not registered or cached; their concentration is built from the
            // concentration value read at the start.
            if (!fixed) {
                ArtifactRegistry.register(artifacts);
                ArtifactCache.store(artifacts);
            } else {
                artifacts.setConcentration(Concentration.ofMmol(fixedC, true, true));
            }
            ArtifactLog.record(artifacts);
            artifacts.finish();
        }
        return artifacts;
    }

    /**
     * Stores a copy of the compound, the spectrum, an array profile of its values and its noise
     * estimate, then records per-cluster transforms. Each transform is the cluster centre with the
     * current assignments minus the centre without them, converted from ppm to points and negated.
     * The caller's model is left with its spectrum set and its assignments cleared.
     */
    private static Artifacts prepareArtifacts(Compound model, Spectrum2 spectrum)
    //------------------------------------------------------------------------------------------------
    {
        Preconditions.checkArgument(spectrum != null);
        Preconditions.checkArgument(spectrum.getValues() != null);
        Preconditions.checkArgument(model != null);
        Preconditions.checkArgument(model.getTotalPeakCount() > 0);

        Artifacts artifacts = new Artifacts(model.getName(), model.getClusterCount());
        Step step = new Step("Preparing Artifacts Step");
        artifacts.addStep(step);

        // The stored copy is made before the spectrum is set and the assignments are cleared, so
        // it keeps the model's state as passed in.
        artifacts.put(Artifacts.Key.COMPOUND, new Compound(model));
        artifacts.put(Artifacts.Key.SPECTRUM, spectrum);
        artifacts.put(Artifacts.Key.SPECTRUM_FUNCTION, new ArrayProfile(spectrum.getValues()));
        artifacts.put(Artifacts.Key.SPECTRUM_NOISE_STDEV_PTS, PeakMath.estimateNoiseStd(spectrum));

        model.setSpectrum(spectrum);

        double[] initialTransforms = new double[model.getClusterCount()];
        for (int cl=0; cl<initialTransforms.length; ++cl) {
            initialTransforms[cl] = model.getCentre(cl);
        }
        model.setAssignments(null); // remove assignments so transforms are unskewed
        for (int cl=0; cl<initialTransforms.length; ++cl) {
            // E.g. a centre of 3.02 ppm with assignments and 3.00 ppm without leaves 0.02 ppm; if
            // convertShift maps that to 10 points, the stored transform is -10.
            initialTransforms[cl] -= model.getCentre(cl);
            initialTransforms[cl] = -1*spectrum.convertShift(Unit.PPM, Unit.PTS, initialTransforms[cl]);
        }
        artifacts.put(Artifacts.Key.IDEAL_TRANSFORMS_PTS, initialTransforms);
        step.finish();
        return artifacts;
    }

    /**
     * Fits every non-null compound and maps each base model to its artifacts. A null listener or
     * cancel check is replaced by a no-op default, and a cancellation at any point returns an
     * empty map instead of partial results.
     */
    public static Map<bratenia.ccma.compound.Compound, Artifacts> fitAll(
            Set<? extends Compound> compounds, Spectrum2 spectrum, ProgressListener ph, CancelCheck ck) //----------------------------------------------------------------------------------
    {
        Preconditions.checkNotNull(compounds);
        ph = ph==null? ProgressListener.NONE : ph;
        ck = ck==null? CancelCheck.NEVER : ck;
        ph.setProgress(0.0);
        double count = compounds.size();
        double progress = 0;
        boolean fillLibs = false;
        Map<bratenia.ccma.compound.Compound, Artifacts> artifacts = new HashMap<>();
        if (fillLibs) {
            final SortedMap<FitScore, Compound> sortedForScore = new TreeMap<>();

            for (Compound nc : compounds) {
                if (nc == null) {
                    continue;
                }
                FitScore sc = new FitScore(nc.getBaseModel(), 0, 0, 0.0);
                if (nc.getMethod() == FitStyle.PEAK_BASED) {
                    Compound copy = new Compound(nc);
                    sc = scoreFit(copy, spectrum, AutoFitter.fit(copy, spectrum, false));
                }
                sortedForScore.put(sc, nc);
                progress = progress + 1.0;
                ph.setProgress(progress/count);
                if (ck.isCancelled()) {
                    break;
                }
            }

            if (ck.isCancelled()) {
                return Collections.emptyMap(); // cancellation yields no results
            }

            final Iterator<Map.Entry<FitScore, Compound>> sorted =
                    sortedForScore.entrySet().iterator();

            // now that we have scored the fits, finalise them
            while (sorted.hasNext()) {
                Compound nc = sorted.next().getValue();

                Log.logObject("\t autoFitting "+nc.getUuid().toString()+" "+nc.getName());

                Artifacts theseArts = AutoFitter.fit(nc, spectrum, false);
                artifacts.put(nc.getBaseModel(), theseArts);
                Concentration conc = theseArts.getConcentration();

                if ((compounds.size() > 1) && (conc != null) && !conc.isZero()) {
                    PeakListBuilder pb = buildPeakSet(nc, spectrum, theseArts);
                    double[] modelSpectrum = spectrum.getValues();
                    pb.fill(true,new double[][] {modelSpectrum});
                }

                progress = progress + 1.0;
                ph.setProgress(progress/count);

                if (ck.isCancelled()) {
                    break;
                }

            }
        } else {
            // copies holds the compounds still waiting for a real fit; nulls are dropped here.
            Set<Compound> copies = new HashSet<Compound>();
            for (Compound model : compounds) {
                if (model == null) continue;
                copies.add(model);
            }
            // fit in batches, re-scoring the remaining compounds before each batch
            int maxCalls = (int)Math.ceil(copies.size()/30.0);
            while (!copies.isEmpty() && !ck.isCancelled()) {
                // Scoring fits every remaining peak-based compound, so each batch costs one fit per
                // such compound; the others get an empty score and are fitted last. Two equal scores
                // throw, since the merge function does not allow duplicate keys.
                final Map<FitScore, Compound> sortedForScore =
                        copies.parallelStream()
                        .collect(
                                Collectors.toMap(rm -> scoreCompound(rm, spectrum),
                                rm -> rm,
                                (x,y) -> {throw new RuntimeException(String.format("Duplicate key for values %s and %s", x, y));},
                                TreeMap::new)
                                );
                // stop once none are left to fit
                if (sortedForScore.isEmpty()) {
                    break;
                }
                // The TreeMap iterates in FitScore order, which puts the compound with the most
                // factored peaks first.
                int fitCalls = 0;
                final Iterator<Map.Entry<FitScore, Compound>> refineSorted =
                        sortedForScore.entrySet().iterator();

                if (ck.isCancelled()) {
                    break;
                }

                // now that we have scored the fits, finalise them
                while (refineSorted.hasNext() && fitCalls<maxCalls) {
                    Compound nc = refineSorted.next().getValue();
                    // The real fit runs on the caller's compound, not a copy, so its concentration
                    // and assignments are changed by fit.
                    Artifacts theseArts = AutoFitter.fit(nc, spectrum, false);
                    artifacts.put(nc.getBaseModel(), theseArts);

                    Concentration conc = theseArts.getConcentration();

					// With a single compound there is nothing left to score against, so its model
					// is not filled into the spectrum values.
					if ((compounds.size() > 1) && (conc != null) && !conc.isZero()) { 
                    	PeakListBuilder pb = buildPeakSet(nc, spectrum, theseArts);
						double[] modelSpectrum = spectrum.getValues();
						pb.fill(true,new double[][] {modelSpectrum});
                    }

                    progress = progress + 1.0;
                    ph.setProgress(progress/count);

                    // A cancel here leaves the compound in copies, and the outer loop condition
                    // then stops further batches.
                    if (ck.isCancelled()) {
                        break;
                    }
                    // A compound is removed only after it is fitted.
                    copies.removeIf(o -> o.getBaseModel().equals(nc.getBaseModel()));
                    ++fitCalls;
                }
            }
        }

        return ck.isCancelled() ? Collections.emptyMap() : artifacts;
    }

    /**
     * Applies the fitted concentration and each available cluster factor to the compound. It
     * counts the peaks in clusters that received a factor and sums their areas from width and
     * height. Without a nonzero concentration both totals stay 0, but the total peak count is
     * still recorded.
     */
    private static FitScore scoreFit(
            Compound newCompound, Spectrum2 spectrum, Artifacts theseArts)   //--------------------------
    {
        int peaksWithFactors = 0;
        double fitScore = 0;
        Preconditions.checkArgument(newCompound != null);
        Preconditions.checkArgument(spectrum != null);
        Preconditions.checkArgument(theseArts != null);
        Concentration compoConc = theseArts.getConcentration();
        if (compoConc != null && !compoConc.isZero()) {
            newCompound.setSpectrum(spectrum);
            newCompound.setConcentration(compoConc);
            for (int cluster=0; cluster<newCompound.getClusterCount(); ++cluster) {
                Factor compoFactor = theseArts.getFactor(cluster);
                if (compoFactor != null) {
                    newCompound.setClusterFactor(cluster, compoFactor);
                    for (int peak=0; peak<((PeakClusterSet)newCompound).getPeakCount(cluster); ++peak) {
                        peaksWithFactors++;
                        fitScore += RangeFactory.area(newCompound.widthValue(cluster, peak), newCompound.heightValue(cluster, peak));
                    }
                }
            }
        }
        return new FitScore(newCompound.getBaseModel(), newCompound.getTotalPeakCount(), peaksWithFactors, fitScore);
    }

    /**
     * Applies the fitted concentration and factors the same way as scoreFit and collects a cell
     * for every peak of each factored cluster; without a nonzero concentration the cell set passed
     * to the builder is empty.
     */
    private static PeakListBuilder buildPeakSet(
            Compound newCompound, Spectrum2 spectrum, Artifacts theseArts)   // ---------------------------
    {
        Preconditions.checkArgument(newCompound != null);
        Preconditions.checkArgument(spectrum != null);
        Preconditions.checkArgument(theseArts != null);
        Concentration compoConc = theseArts.getConcentration();
        Set<CellIndex> spectCells = new HashSet<CellIndex>();
        if (compoConc != null && !compoConc.isZero()) {
            newCompound.setSpectrum(spectrum);
            newCompound.setConcentration(compoConc);
            for (int cluster=0; cluster<newCompound.getClusterCount(); ++cluster) {
                Factor compoFactor = theseArts.getFactor(cluster);
                if (compoFactor != null) {
                    newCompound.setClusterFactor(cluster, compoFactor);
                    for (int peak=0; peak<((PeakClusterSet)newCompound).getPeakCount(cluster); ++peak) {
                        spectCells.add(new CellIndex(cluster, peak));
                    }
                }
            }
        }
        return new PeakListBuilder(newCompound, spectrum, spectCells, true);
    }

    /**
     * Only peak-based compounds get a trial fit, on a copy so the original is untouched. Other
     * compounds get a zero score with no peaks, which orders them after any compound that has
     * factored peaks.
     */
    private static FitScore scoreCompound(final Compound newCompound, final Spectrum2 spect)   // ---------------------------------------------
    {
        FitScore sc = new FitScore(newCompound.getBaseModel(), 0, 0, 0.0);
        if (newCompound.getMethod() == FitStyle.PEAK_BASED) {
            final Compound copy = new Compound(newCompound);
            sc = scoreFit(copy, spect, AutoFitter.fit(copy, spect, false));
        }
        return sc;
    }

    /**
     * Orders trial fits best first, so ascending iteration of a TreeMap meets the most promising
     * compound first.
     */
    private static class FitScore implements Comparable
    {

        public FitScore(bratenia.ccma.compound.Compound comp, int totalPeaks, int goodPeaks, double score)
        //----------------------------------------------------------------------------------------
        {
            Preconditions.checkArgument(comp != null);
            Preconditions.checkArgument(goodPeaks >= 0);
            Preconditions.checkArgument(totalPeaks >= 0);
            this.totalPeaks = totalPeaks;
            this.peakCount = goodPeaks;
            this.score = score;
            this.compound = comp;
        }

        /**
         * The first nonzero difference decides: more factored peaks, then larger area sum, then
         * more total peaks, then the compound key. A positive difference maps to -1, e.g. 5
         * factored peaks against 3 gives 2 and so sorts this score first.
         */
        public int compareFit(FitScore sc2)
        //--------------------------------------------------
        {
            double comp = this.peakCount - sc2.peakCount; // the more peaks fit the better
            comp = comp == 0 ? this.score-sc2.score : comp; // lowest score the worse
            comp = comp == 0 ? this.totalPeaks - sc2.totalPeaks : comp;
            comp = comp == 0 ? this.compound.compareKey(sc2.compound) : comp;
            return comp > 0 ? -1 : comp < 0 ? 1 : 0;
        }

        /**
         * Two scores are equal only when every field matches, the same fields compareFit compares.
         */
        @Override
        public boolean equals(Object o)
        //-----------------------------
        {
            boolean same = false;
            if (o instanceof FitScore) {
                FitScore sc = (FitScore)o;
                same = this.peakCount == sc.peakCount &&
                       this.score == sc.score &&
                       this.totalPeaks == sc.totalPeaks &&
                       this.compound.equals(sc.compound);
            }
            return same;
        }

        @Override
        public int hashCode()
        //-------------------
        {
            // Built from the same fields equals compares, so equal scores share a hash code; the
            // score is cast to int before it is multiplied by 1000.
            return this.compound.hashCode() + this.totalPeaks + this.peakCount*13 + (int)this.score*1000;
        }

        @Override
        public String toString()
        //----------------------
        {
            // The area sum is cut, not rounded, to three decimals, e.g. 1.23456 becomes 1234 /
            // 1000.0 = 1.234.
            return "[FitScore for "+compound.getName()+": fit "+peakCount+"/"+totalPeaks+" peaks, " +
                    (((int)(score*1000))/1000.0)+" sa]";
        }

        @Override
        public int compareTo(Object o)
        //----------------------------
        {
            return compareFit((FitScore)o);
        }

        public final int totalPeaks;
        public final int peakCount;
        public final double score;
        public final bratenia.ccma.compound.Compound compound;
    }
}
