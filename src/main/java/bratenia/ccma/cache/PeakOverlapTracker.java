package bratenia.ccma.cache;

import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.PeakKey;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * PeakOverlapTracker accumulates the signal of peak-based and region-based
 * compounds for a spectrum.
 * <p>
 * Peak-based compounds contribute their scaled peaks. Region-based compounds
 * contribute bins whose values are the spectrum signal less the baseline
 * within each region; where regions of the same compound overlap, the part
 * covered by preceding regions is zeroed.
 * <p>
 * A score can be computed for the overall model or for a single compound,
 * with or without limiting it to a range of interest.
 */
public final class PeakOverlapTracker {

    /** Whether computations run on integrated data. */
    private final boolean integrated;

    /** The spectrum being tracked. */
    private Spectrum profile;

    /** The current array of signal values for current compounds. */
    private double[] currentValues;

    /** The current array of signal baseline values for current compounds. */
    private double[] baselineValues;

    /** Flag indicating whether scores are computed. */
    private boolean enabled = true;

    /** Map of compounds to their peak keys. */
    private final Multimap<Compound, PeakKey> peaksByProfile =
            HashMultimap.create();

    /** Map of compounds to their region keys. */
    private final Multimap<Compound, ClusterKey> regionsByProfile =
            HashMultimap.create();

    /** Map of peak keys to peaks. */
    private final Map<PeakKey, Peak> binsByPeak = Maps.newHashMap();

    /** Map of region keys to region bins. */
    private final Map<ClusterKey, Bin> binByRegion =
            Maps.newHashMap();

    /** Map of region keys to other region keys they intersect. */
    private final Multimap<ClusterKey, ClusterKey> overlaps =
            HashMultimap.create();


    /**
     * Constructor.
     *
     * @param spectrum  The spectrum.
     * @param integr  Flag indicating whether computations run on
     *                integrated data.
     */
    public PeakOverlapTracker(Spectrum spectrum, boolean integr) {

        // The spectrum may be null here; resetProfile then leaves zero-length arrays, and every
        // apply method becomes a no-op.
        integrated = integr;
        resetProfile(spectrum);

    } // end constructor(Spectrum, boolean)


    /**
     * Constructor.
     * <p>
     * This constructor builds a peak overlap tracker from the library
     * compounds of the metaprofile whose concentrations are neither zero
     * nor missing.
     * <strong>Note:</strong> This is a blocking call.
     *
     * @param spectrum  The spectrum.
     * @param profile  The metaprofile.
     * @param integr  Flag indicating whether computations run on
     *                integrated data.
     */
    public PeakOverlapTracker(Spectrum       spectrum,
                              MetaProfile    profile,
                              boolean        integr) {

        // Unlike the other constructor, this one needs a spectrum with data, because it computes
        // overlaps straight away.
        Preconditions.checkArgument(profile != null);
        Preconditions.checkArgument(spectrum != null);
        Preconditions.checkArgument(spectrum.getData() != null);

        integrated = integr;
        resetProfile(spectrum);

        //collect relevant library compounds
        FxThread.assertThread(false);

        LibraryDatabase db = LibraryDatabase.getInstance();
        LinkedList<LoadedCompound> profiles = new LinkedList<>();
        profile.forEachCompound((key, conc) -> {

            // Zero and missing concentrations contribute no signal, so those compounds are never
            // loaded or tracked.
            if (!conc.isZero() && !conc.isMissing() && db.contains(key)) {

                LoadedCompound loaded = db.load(key);

                // A compound that fails to load is skipped without error.
                if (loaded != null) {

                    // The loaded profile is bound to this spectrum and metaprofile before its peak
                    // positions are converted from ppm to points.
                    loaded.setSpectrum(spectrum);
                    loaded.setMetaProfile(profile);
                    profiles.add(loaded);
                }
            }
        });

        //compute all the peak overlaps
        getChangedProfiles(profiles);

    } // end constructor(Spectrum, MetaProfile, boolean)


    /**
     * Replace the peaks and regions of the given compounds with ones freshly
     * computed from their profiles. This method is not thread safe since it
     * manipulates internal state.
     *
     * @param profiles  The profiles.
     * @return  A non-{@code null} set of changed compounds (possibly with no
     * elements).
     */
    public Set<Compound> getChangedProfiles(Iterable<? extends Compound> profiles) {

        // The method returns an empty set, with no state changed, when there is no spectrum data
        // or no profiles.
        Set<Compound> changed = Collections.emptySet();

        if (profile != null &&
            profile.getData() != null &&
            profiles != null) {

            HashMap<PeakKey, Peak>   peaks = new HashMap<>();
            HashMap<ClusterKey, Bin> regions = new HashMap<>();

            //collect all relevant peaks and regions from the compounds
            profiles.forEach(profile -> {

                Compound key = profile.getCompound();

                // Every key already held for the compound is first queued as a null (removal)
                // entry; keys that are rebuilt below overwrite it. Keys that no longer exist stay
                // null and are removed, so the update replaces the compound's old set instead of
                // adding to it.
                if (peaksByProfile.containsKey(key)) {

                    peaksByProfile.get(key).forEach(p -> peaks.put(p, null));
                }

                if (regionsByProfile.containsKey(key)) {

                    regionsByProfile.get(key).forEach(r -> regions.put(r, null));
                }

                int n = profile.getClusterCount();

                for (int i = 0; i < n; i++) {

                    // A profile is either peak-based or region-based; any other fit style
                    // contributes nothing but still has its old keys removed.
                    if (profile.getFitStyle() == FitStyle.PEAK_BASED) {

                        PeakClusterSet peakProfile = (PeakClusterSet)profile;
                        int l = peakProfile.getPeakCount(i);

                        for (int j = 0; j < l; j++) {

                            // Heights and widths are scaled by the spectrum's scale factors;
                            // positions are converted from ppm to data points so that peaks index
                            // the value arrays directly.
                            double h = profile.getPeakHeight(i, j) * this.profile.getHeightScale();
                            double p = this.profile.convert(Unit.PPM, Unit.PTS, profile.getPeakPosition(i, j));
                            double w = profile.getPeakWidth(i, j) * this.profile.getWidthScale();

                            Peak pk = (integrated) ? Peak.createIntegrated(h, p, w)
                                                   : Peak.create(h, p, w);
                            PeakKey pkky = new PeakKey(key, i, j);
                            peaks.put(pkky, pk);
                        }

                    } else if (profile.getFitStyle() == FitStyle.REGION_BASED) {

                        // The region's ppm range is converted to points; Bin.forRange may return
                        // null for an empty or unbounded range, and that null then acts as a
                        // removal.
                        DoubleRange r = this.profile.convert(Unit.PPM, Unit.PTS,
                                                                 ((PageModel)profile).getRange(i, true));
                        ClusterKey rkky = new ClusterKey(key, i);
                        regions.put(rkky, Bin.forRange(r));
                    }
                }
            });

            //apply all changes and collect the changed compounds
            Set<Compound> peakChanges = applyPeaks(peaks);
            // Peaks are applied before regions, so region bins are computed against a baseline
            // that already holds the new peaks.
            Set<Compound> binChanges  = applyRegions(regions);

            ImmutableSet.Builder<Compound> b = ImmutableSet.builder();
            // The builder drops compounds reported by both the peak and the region updates.
            b.addAll(Iterables.concat(peakChanges, binChanges));
            changed = b.build();
        }

        return changed;

    } // end method getChangedProfiles(Iterable)


    /**
     * Replace the peaks and regions of the given compounds, skipping clusters
     * whose key is in the excludedBins set. See
     * {@link #getChangedProfiles(Iterable)} for more info.
     *
     * @param profiles  The profiles.
     * @param excludedBins The set of ClusterKeys corresponding to bins to be spared
     * @return  A non-{@code null} set of changed compounds (possibly with no
     * elements).
     */
    public Set<Compound> getChangedProfilesExcluding(Iterable<LoadedCompound> profiles, Set<ClusterKey> excludedBins) {

        Set<Compound> changed = Collections.emptySet();

        if (profile != null &&
                profile.getData() != null &&
                profiles != null) {

            HashMap<PeakKey, Peak>   peaks = new HashMap<>();
            HashMap<ClusterKey, Bin> regions = new HashMap<>();

            //collect all relevant peaks and regions from the compounds
            profiles.forEach(profile -> {

                Compound key = profile.getCompound();

                if (peaksByProfile.containsKey(key)) {

                    peaksByProfile.get(key).forEach(p -> peaks.put(p, null));
                }

                if (regionsByProfile.containsKey(key)) {

                    regionsByProfile.get(key).forEach(r -> regions.put(r, null));
                }

                int n = profile.getClusterCount();

                for (int i = 0; i < n; i++) {

                    // An excluded cluster is not rebuilt, and its old keys queued as null above
                    // are dropped again, so the excluded bin is kept as it is.
                    if (excludedBins.contains(new ClusterKey(profile.getCompound(), i))) {
                        regions.remove(new ClusterKey(key, i));
                        if (profile.getFitStyle() == FitStyle.PEAK_BASED) {
                            for (int j = 0; j < ((PeakClusterSet)profile).getPeakCount(i); j++) {
                                peaks.remove(new PeakKey(key, i, j));
                            }
                        }
                        continue;
                    }

                    if (profile.getFitStyle() == FitStyle.PEAK_BASED) {

                        PeakClusterSet peakProfile = (PeakClusterSet)profile;
                        int l = peakProfile.getPeakCount(i);

                        for (int j = 0; j < l; j++) {

                            double h = profile.getPeakHeight(i, j) * this.profile.getHeightScale();
                            double p = this.profile.convert(Unit.PPM, Unit.PTS, profile.getPeakPosition(i, j));
                            double w = profile.getPeakWidth(i, j) * this.profile.getWidthScale();

                            Peak pk = (integrated) ? Peak.createIntegrated(h, p, w)
                                    : Peak.create(h, p, w);
                            PeakKey pkky = new PeakKey(key, i, j);
                            peaks.put(pkky, pk);
                        }

                    } else if (profile.getFitStyle() == FitStyle.REGION_BASED) {

                        DoubleRange r = this.profile.convert(Unit.PPM, Unit.PTS,
                                ((PageModel)profile).getRange(i, true));
                        ClusterKey rkky = new ClusterKey(key, i);
                        regions.put(rkky, Bin.forRange(r));
                    }
                }
            });

            //apply all changes and collect the changed compounds
            Set<Compound> peakChanges = applyPeaks(peaks);
            Set<Compound> binChanges  = applyRegions(regions);

            ImmutableSet.Builder<Compound> b = ImmutableSet.builder();
            b.addAll(Iterables.concat(peakChanges, binChanges));
            changed = b.build();
        }

        return changed;

    }


    /**
     * Remove all peaks and regions of the given compounds.
     *
     * @param profiles  The compounds.
     * @return  A non-{@code null} set of changed compounds (possibly with no
     * elements).
     */
    public Set<Compound> getChangedProfilesFor(Set<Compound> profiles) {

        Set<Compound> changed = Collections.emptySet();

        if (profile != null &&
            profile.getData() != null &&
            profiles != null) {

            HashMap<PeakKey, Peak>   peaks = new HashMap<>();
            HashMap<ClusterKey, Bin> regions = new HashMap<>();

            //collect all relevant peaks and regions from the compounds
            profiles.forEach(key -> {

                // Only removal entries are queued, so every peak and region of these compounds is
                // dropped.
                if (peaksByProfile.containsKey(key)) {

                    peaksByProfile.get(key).forEach(p -> peaks.put(p, null));
                }

                if (regionsByProfile.containsKey(key)) {

                    regionsByProfile.get(key).forEach(r -> regions.put(r, null));
                }
            });

            //apply all changes and collect the changed compounds
            Set<Compound> peakChanges = applyPeaks(peaks);
            Set<Compound> binChanges  = applyRegions(regions);

            ImmutableSet.Builder<Compound> b = ImmutableSet.builder();
            b.addAll(Iterables.concat(peakChanges, binChanges));
            changed = b.build();
        }

        return changed;

    } // end method getChangedProfilesFor(Set)


    /**
     * Clear the data in this overlap tracker and reset it with the given spectrum.
     *
     * @param spectrum  The spectrum to load.
     * @return  A non-{@code null} set of the compounds tracked before the reset.
     */
    public Set<Compound> resetProfile(Spectrum spectrum) {

        ImmutableSet.Builder<Compound> allChanged =
                ImmutableSet.builder();
        // The compound key sets are read before the maps are cleared below, so the result reports
        // what was tracked before the reset.
        Iterable<Compound> p =  peaksByProfile.keySet();
        Iterable<Compound> r = regionsByProfile.keySet();

        allChanged.addAll(Iterables.concat(p, r));

        if (spectrum != null &&
            spectrum.getData() != null) {

            profile = spectrum;
            int l = spectrum.getData().length;

            // The arrays are reused when their length matches the new data and are reallocated
            // otherwise; either way they start at zero.
            if (currentValues == null ||
                currentValues.length != l) {

                baselineValues = new double[l];
                currentValues = new double[l];

            } else {

                Arrays.fill(baselineValues, 0);
                Arrays.fill(currentValues , 0);
            }

        } else {

            // With no spectrum the tracker is inert, but getValues still returns a non-null empty
            // array.
            profile = null;
            baselineValues = new double[0];
            currentValues = new double[0];
        }

        //clear all bins
        binsByPeak.clear();
        binByRegion.clear();
        peaksByProfile.clear();
        regionsByProfile.clear();
        overlaps.clear();

        return allChanged.build();

    } // end method resetProfile(Spectrum)


    /**
     * Insert the given peaks into the bins and update the peak profile signal.
     *
     * @param peaks  The set of peaks to add.
     * @return  A non-{@code null} set of changed compounds (possibly with no
     * elements).
     */
    public Set<Compound> applyPeaks(Map<PeakKey, Peak> peaks) {

        Set<Compound> changed = Collections.emptySet();

        if (profile != null &&
            profile.getData() != null &&
            peaks != null &&
            !peaks.isEmpty()) {

            List<Peak> removed = new LinkedList<>();
            List<Peak> inserted = new LinkedList<>();
            peaks.forEach((key, value) -> {

                // Null keys are skipped; a null value means remove and a non-null value means
                // insert or replace.
                if (key != null) {

                    Peak existing = binsByPeak.get(key);

                    if (value == null) { //remove

                        binsByPeak.remove(key);
                        peaksByProfile.remove(key.getCluster(), key);

                    } else {

                        binsByPeak.put(key, value);
                        peaksByProfile.put(key.getCluster(), key);
                    }

                    // A replaced peak is queued for removal as well as insertion, so its old
                    // contribution is subtracted before the new one is added.
                    if (existing != null) {

                        removed.add(existing);
                    }

                    if (value != null) {

                        inserted.add(value);
                    }
                }
            });

            // Removals are applied before insertions, so a replaced peak is never counted twice in
            // the baseline and current values.
            if (!removed.isEmpty()) {

                Peak[] rpks = removed.toArray(new Peak[removed.size()]);
                Baseline lnr = new Baseline(rpks);
                lnr.apply(true, baselineValues, currentValues);
            }

            if (!inserted.isEmpty()) {

                Peak[] ipks = inserted.toArray(new Peak[inserted.size()]);
                Baseline lnr = new Baseline(ipks);
                lnr.apply(false, baselineValues, currentValues);
            }

            //get all the peaks that changed and look for applied regions in them
            Set<PeakKey> aPks = peaks.keySet();
            // A changed compound is reported even when its peak had no effect on the arrays.
            Set<Compound> cmp = Sets.newHashSet(
                    aPks.stream().map(k -> k.getCluster()).iterator());

            // Peaks change the baseline, so region bins under an affected range must be
            // recomputed, because their values are the signal less that baseline.
            if (!binByRegion.isEmpty()) {

                //find the overall impacted ranges
                Stream<DoubleRange> iRanges = removed.stream().map(k -> k.range);
                Stream<DoubleRange> aRanges = inserted.stream().map(k -> k.range);
                Iterator<DoubleRange> iRangeIt = Stream.concat(iRanges, aRanges)
                                                       .filter(Objects::nonNull)
                                                       .iterator();
                // The ranges of both old and new peaks are merged, so bins under a peak that moved
                // away are refreshed too.
                Collection<DoubleRange> ranges = DoubleRange.merge(iRangeIt);

                //determine any bins that intersect the peak ranges
                Map<ClusterKey, Bin> alts = new HashMap<>();
                ranges.forEach(r -> {

                    binByRegion.forEach((k, b) -> {

                        if (r.overlaps((Range) b.range)) {

                            // A fresh empty bin over the same integer range is created for each
                            // hit; applyRegions then subtracts the old bin and fills the new one.
                            alts.put(k, Bin.forIntRange(b.range));
                        }
                    });
                });

                //update all region bins impacted and add to changed
                if (!alts.isEmpty()) {

                    Set<Compound> changedRegions = applyRegions(alts);
                    cmp.addAll(changedRegions);
                }
            }

            changed = Collections.unmodifiableSet(cmp);
        }

        return changed;

    } // end method applyPeaks(Map)


    /**
     * Insert the given regional bins into the bins and update the peak profile signal.
     *
     * @param regions  The set of regions to add.
     * @return  A non-{@code null} set of changed compounds (possibly with no
     * elements).
     */
    public Set<Compound> applyRegions(Map<ClusterKey, Bin> regions) {

        Set<Compound> changed = Collections.emptySet();

        if (profile != null &&
            profile.getData() != null &&
            regions != null &&
            !regions.isEmpty()) {

            double[] signal = profile.getData();

            regions.forEach((key, value) -> {

                if (key != null) {

                    Bin oldBin = binByRegion.get(key);
                    Compound cpd = key.getCluster();
                    List<ClusterKey> changedBins = new LinkedList<>();

                    if (value == null) { //remove

                        binByRegion.remove(key);
                        Collection<ClusterKey> p = regionsByProfile.get(cpd);

                        p.forEach((k) -> {

                            // The non-short-circuit | makes both directions of the symmetric
                            // overlap relation get removed.
                            boolean overlapRemoved = overlaps.remove(key, k) |
                                                     overlaps.remove(k, key);

                            // Neighbours that lost an overlap are recomputed, because the region
                            // they were zeroed under has gone.
                            if (overlapRemoved && !(k.equals(key))) {

                                changedBins.add(k);
                            }
                        });
                        regionsByProfile.remove(cpd, key);

                        assert (!overlaps.containsKey(key));

                    } else {

                        binByRegion.put(key, value);
                        Collection<ClusterKey> p = regionsByProfile.get(cpd);

                        // The key was put into binByRegion above, so the lookup for each sibling,
                        // including the key itself, finds a bin.
                        p.forEach((k) -> {

                            Bin other = binByRegion.get(k);

                            // Overlaps are only tracked between regions of the same compound;
                            // regions of different compounds add up in the current values.
                            if (other.range.overlaps((Range) value.range)) {

                                if (!(k.equals(key))) {

                                    overlaps.put(key, k);
                                    overlaps.put(k, key);
                                    changedBins.add(k);
                                }

                            } else {

                                boolean overlapRemoved = overlaps.remove(key, k) |
                                                         overlaps.remove(k, key);

                                if (overlapRemoved && !(k.equals(key))) {

                                    changedBins.add(k);
                                }
                            }
                        });

                        regionsByProfile.put(cpd, key);
                    }

                    //ensure no overlaps with self
                    assert (!changedBins.contains(key));

                    //update the changed bin's signal values
                    if (oldBin != null) {

                        // The old bin's contribution is subtracted before the new values are
                        // computed, so the shared current values array never holds both.
                        oldBin.subtractFrom(currentValues);
                    }

                    if (value != null) {

                        // The new bin is computed with the part under preceding overlapping bins
                        // zeroed, so overlapping signal is counted once.
                        SortedSet<Bin> aOlaps = getOverlaps(key);
                        value.updateFrom(signal, baselineValues, aOlaps);
                        value.addTo(currentValues);
                    }

                    //update the regions which overlap with the changed region
                    changedBins.forEach(k -> {

                        Bin b = binByRegion.get(k);
                        b.subtractFrom(currentValues);
                        SortedSet<Bin> ovlps = getOverlaps(k);
                        b.updateFrom(signal, baselineValues, ovlps);
                        b.addTo(currentValues);
                    });
                }
            });

            Set<ClusterKey> rKeys = regions.keySet();
            // The result lists every compound in the request, including those whose regions were
            // only removed.
            changed = Collections.unmodifiableSet(
                rKeys.stream().map(k -> k.getCluster()).collect(Collectors.toSet()));
        }

        return changed;

    } // end method applyRegions(Map)


    /**
     * Flag indicating whether scores are computed.
     *
     * @param e  The state to set.
     */
    public void setEnabled(boolean e) {

        enabled = e;

    } // end method setEnabled(boolean)


    /**
     * Get all known overlapping ranges for a given key.
     *
     * @param key  The key.
     * @return  A non-{@code null} collection.
     */
    private SortedSet<Bin> getOverlaps(ClusterKey key) {

        SortedSet<Bin> o = Collections.emptySortedSet();

        if (overlaps.containsKey(key)) {

            // The TreeSet orders the bins by start and then by ID, which is the order updateFrom
            // uses to decide which bins precede a given bin.
            SortedSet<Bin> found = new TreeSet<>();
            Collection<ClusterKey> ol = overlaps.get(key);
            ol.stream()
              .map(k -> binByRegion.get(k))
              .forEach(b -> {found.add(b);});

            assert (!found.contains(binByRegion.get(key)));
            o = found;
        }

        return o;

    } // end method getOverlaps(ClusterKey)


    /**
     * Get the profile's current values.
     *
     * @return  A reference to the current values array.
     */
    public double[] getValues() {

        // The live array is returned, not a copy, so it changes with every later apply call.
        return currentValues;

    } // end method getValues()


    /**
     * Compute the score for the current overlay within the given range.
     * The score is the integral of the current values within the range,
     * normalized by the spectrum.
     *
     * @param rngs  The range to consider or {@code null} to score
     * everything.
     * @return  The score or {@link CompoundResult#DISABLED} if scoring is
     * disabled.
     * @see #getScoreFor(DoubleRange, Compound)
     */
    public CompoundResult getScore(DoubleRange rngs) {

        // The score is divided by the spectrum's normalization; profile must be non-null here,
        // because a null spectrum makes this throw.
        CompoundResult s = (enabled) ?
              CompoundResult.of(PeakMath.integrateOverRange(currentValues, rngs)
                                      / profile.getNormalization())
              : CompoundResult.DISABLED;

        return s;

    } // end method getScore(DoubleRange)


    /**
     * Compute the score for the given compound within the given range,
     * normalized by the spectrum.
     *
     * @param rngs  The range to consider or {@code null} to score
     * everything.
     * @param cmp  The compound to consider.
     * @return  The score for the given compound, {@link CompoundResult#UNDEFINED}
     * if the compound is not tracked, or {@link CompoundResult#DISABLED} if
     * scoring is disabled.
     * @see #getScore(DoubleRange)
     */
    public CompoundResult getScoreFor(   DoubleRange rngs,
                                            Compound       cmp) {

        CompoundResult s = CompoundResult.UNDEFINED;

        if (!enabled) {

            s = CompoundResult.DISABLED;

        } else {

            // Peak-based tracking takes precedence; a compound's regions are only scored when it
            // has no peaks.
            if (peaksByProfile.containsKey(cmp)) {

                Collection<PeakKey> peaks = peaksByProfile.get(cmp);
                Stream<Double> scores = peaks.stream().map(k -> {

                    Double sc = Double.valueOf(0);
                    Peak pk = binsByPeak.get(k);

                    // A null range, or one that is infinite at both ends, is scored with the
                    // peak's full area; anything else uses the area clipped to the range.
                    if (rngs == null || (Double.isInfinite(rngs.lowerValue())
                         && Double.isInfinite(rngs.upperValue()))) {

                        sc = RangeFactory.peakArea(pk.height, pk.width);

                    } else {

                        sc = RangeFactory.peakArea(pk.height,
                                                                pk.position,
                                                                pk.width,
                                                                rngs.lowerValue(),
                                                                rngs.upperValue());
                    }

                    return sc;

                });
                s = CompoundResult.of(
                    scores.mapToDouble(sc -> sc).sum() / profile.getNormalization());

            } else if (regionsByProfile.containsKey(cmp)) {

                Collection<ClusterKey> regions = regionsByProfile.get(cmp);
                Stream<Double> scores = regions.stream().map(k -> {

                    Bin b = binByRegion.get(k);
                    // Region scores use the stored bin values, which already exclude the baseline
                    // and any overlap with preceding regions.
                    return b.overlapScore(rngs);
                });
                s = CompoundResult.of(
                    scores.mapToDouble(sc -> sc).sum() / profile.getNormalization());
            }
        }

        return s;

    } // end method getScoreFor(DoubleRange, Compound)


    /**
     * Bin wraps a range of values over an integral domain. The range's
     * values indicate relative contribution.
     */
    public static class Bin
    implements Comparable {

        /** Counter for IDs associated with bins. */
        private static final AtomicInteger idCounter = new AtomicInteger(0);

        /** The range of the contained values. */
        final IntegerRange range;

        /** The values being wrapped. */
        private final double[] values;

        /** The bin ID. */
        private final int id;


        /**
         * Factory method for converting a range to a bin and initializing
         * it.
         *
         * @param rng  The range or {@code null}.
         * @return  A non-{@code null} bin on success, {@code null} otherwise.
         */
        public static Bin forRange(DoubleRange rng) {

            Bin b = null;

            if (rng != null &&
                !rng.isEmpty() &&
                !rng.isInfinite()) {

                double lwr = rng.lowerValue();
                double upr = rng.upperValue();
                // The bin spans from the floor of the lower end to the ceiling of the upper end;
                // for example 10.2 to 12.7 gives 13 - 10 + 1 = 4 values.
                int l = (int)Math.ceil(upr) - (int)Math.floor(lwr) + 1;
                double[] vl = new double[l];

                // The constructor floors the lower end again, so the bin's range starts at 10 in
                // the example above.
                b = new Bin(vl, lwr);
            }

            return b;

        } // end method forRange(DoubleRange)


        /**
         * Factory method for converting an integer range to a bin
         * and initializing it.
         *
         * @param rng  The range or {@code null}.
         * @return  A non-{@code null} bin on success, {@code null} otherwise.
         */
        public static Bin forIntRange(IntegerRange rng) {

            Bin b = null;

            if (rng != null &&
                    !rng.isEmpty() &&
                    !rng.isInfinite()) {

                int lwr = rng.getLower();
                int upr = rng.getUpper();
                int l = upr - lwr + 1;
                double[] vl = new double[l];

                // This only copies the integer range; the values start at zero until updateFrom
                // fills them.
                b = new Bin(vl, lwr);
            }

            return b;

        } // end method forIntRange(IntegerRange)


        /**
         * Constructor.
         *
         * @param vls  The values to wrap.
         * @param pnt  The point the values correspond to.
         */
        private Bin(double[] vls, double pnt) {

            super();
            Preconditions.checkArgument(vls != null);
            Preconditions.checkArgument(vls.length > 0);

            values = vls;

            int spnt = (int)Math.floor(pnt);
            range = new IntegerRange(spnt, spnt + vls.length - 1);
            // The ID is unique per bin and breaks ties between bins with equal starts, so distinct
            // bins are never equal in a sorted set.
            id = idCounter.getAndIncrement();

        } // end constructor(double[], double)


        /**
         * Update the signal array using this bin's signal values.
         *
         * @param target  The signal array.
         */
        protected void addTo(double[] target) {

            // Both ends are clamped to the target, and values are indexed from the clamped lower
            // end, not from the bin's own start.
            int l = Math.max(0, Math.min(target.length - 1, range.getLower()));
            int h = Math.max(0, Math.min(target.length - 1, range.getUpper()));

            for (int i = l; i <= h; i++) {

                target[i] += values[i - l];
            }

        } // end method addTo(double[])


        /**
         * Recompute this bin's values from the signal less the baseline and
         * zero the part covered by preceding overlapping bins.
         *
         * @param signal  The signal.
         * @param baseline  The signal baseline.
         * @param collect  The collection of (other) overlapping bins; ignored
         * if {@code null} or empty.
         */
        protected void updateFrom(double[]             signal,
                                  double[]             baseline,
                                  SortedSet<Bin> collect) {

            int bl = Math.max(0, Math.min(signal.length - 1, range.getLower()));
            int bh = Math.max(0, Math.min(signal.length - 1, range.getUpper()));

            for (int i = bl; i <= bh; i++) {

                // Negative residuals are clamped to zero, so a bin never contributes negative
                // signal.
                values[i - bl] = Math.max(0, signal[i] - baseline[i]);
            }

            if (collect != null && !collect.isEmpty()) {

                // Only the bins before this one in range order are counted; their hull is the span
                // already covered.
                IntegerRange hl = IntegerRange.hullOfAll(
                        collect.headSet(this).stream().map(b -> b.range).iterator());

                if (hl != null) {

                    // The zeroed span is the part of that hull that falls inside this bin's
                    // clamped range.
                    int ml = Math.max(bl, Math.min(bh, hl.getLower()));
                    int mu = Math.max(ml, Math.min(bh, hl.getUpper()));

                    for (int i = ml; i <= mu; i++) {

                        values[i - ml] = 0;
                    }
                }
            }

        } // end method updateFrom(double[], double[], SortedSet<Bin>)


        /**
         * Update the signal array by subtracting this bin's signal values.
         *
         * @param target  The signal array.
         */
        protected void subtractFrom(double[] target) {

            int l = Math.max(0, Math.min(target.length - 1, range.getLower()));
            int h = Math.max(0, Math.min(target.length - 1, range.getUpper()));

            for (int i = l; i <= h; i++) {

                target[i] -= values[i - l];
            }

        } // end method subtractFrom(double[])


        /**
         * Compute this bin's score within the given range.
         *
         * @param rng  The range to consider or {@code null} to consider everything.
         * @return  The integral of the values within the range.
         */
        protected double overlapScore(DoubleRange rng) {

            //compute an offset range for the residual calculation
            DoubleRange rngOffset =
                    (rng == null) ? DoubleRange.INFINITE
                                  : new DoubleRange(
                                            rng.lowerValue() - range.getLower(),
                                            rng.upperValue() - range.getLower());
            return
                 PeakMath.integrateOverRange(values, rngOffset);

        } // end method overlapScore(DoubleRange)


        /**
         * Determine whether this bin overlaps the given range.
         *
         * @param target  The range to check.
         * @return  {@code true} if this bin overlaps the target, {@code false}
         * otherwise or if the target is {@code null}.
         */
        public boolean overlaps(DoubleRange target) {

            return target == null ? false : target.overlaps((Range) range);

        } // end method overlaps(DoubleRange)


        /**
         * Compare by starting range.
         *
         * @param b  The bin being compared to this bin.
         * @return  A negative, zero or positive value as this bin starts before,
         * at or after the given bin; equal starts are ordered by bin ID.
         */
        public int compareByRange(Bin b) {

            // Both lower bounds are plain ints from data point indices, so the subtraction is
            // assumed not to overflow.
            int c = range.getLower() - b.range.getLower();

            return (c == 0) ? id - b.id
                            : c;

        } // end method compareByRange(Bin)


        @Override
        public int compareTo(Object o) {

            return compareByRange((Bin)o);

        } // end method compareTo(Object)

    } // end class PeakOverlapTracker.Bin

} // end class PeakOverlapTracker
