package bratenia.ccma.adjust.command;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.tasks.ConfirmColumnToggleTask;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Changes the peak concentration.
 */
public final class ConcentrationCommand extends EditCommandBase {

    // The project under edit
    private final ProfilerWindow project;

    /** A copy of the list of compounds whose state we are manipulating. */
    private final Map<Compound, Concentration> targets = Maps.newHashMap();

    // The handler we use to make the change
    private final MetaProfile handler;

    /** State to restore on undo. */
    private final Map<Compound, Concentration> previous = Maps.newHashMap();

    /** Whether we are selection region based, false if we are creating for a sidecard fit */
    private final boolean regionBased;

    /** Whether we are allowed to merge, used for additions */
    private final boolean noMerge;

    /** Whether we want to not call profiling  */
    private final boolean skipProfiling;

    /**
     * Builds an additive concentration command.
     * 
     * @param profilerWindow the project
     * @param compound the compound to update 
     * @param delta the additive delta for the concentration
     * @param noMerge true to disable merging with other concentration adjustments (not needed for restoring states).
     * @return a new undoable command
     */
    public static ConcentrationCommand createScaled(
            ProfilerWindow profilerWindow,
            Compound compound,
            double delta,
            boolean noMerge) {
        OverlaySettings model = profilerWindow.getModel();
        bratenia.ccma.compound.Compound mapEntry = model.getCompoundModel().getEntry(compound);
        checkNotNull(mapEntry);
        Concentration currentConcentration = model.getMetaProfile().getValue(compound);
        double baseline = 0;
        // A zero concentration keeps the baseline at 0, so delta becomes the target value directly
        // without building any peaks.
        if (!currentConcentration.isZero()) {
            // Works on a copy so that setting the concentration below does not change the cached
            // compound entry.
            bratenia.ccma.compound.Compound tempCompound = new bratenia.ccma.compound.Compound(mapEntry);
            Set<CellIndex> cellIndexes = null;
            Set<ClusterKey> clusters = new HashSet<>(model.getSelectedClusters());
            // With no selected clusters, the hovered cluster stands in; with neither, cellIndexes
            // stays null and the whole compound is used.
            if (clusters.isEmpty()) {
                ClusterKey cluster = model.getHoveredCluster();
                if (cluster != null) {
                    clusters.add(cluster);
                }
            }
            if (!clusters.isEmpty()) {
                cellIndexes = Sets.newHashSet();
                for (ClusterKey cluster : clusters) {
                    int clusterIndex = cluster.getIndex();
                    // Every peak in each chosen cluster is included; cell index (c, i) addresses
                    // peak i of cluster c.
                    int size = ((PeakClusterSet) tempCompound).getPeakCount(clusterIndex);
                    for (int ii = 0; ii < size; ii++) {
                        cellIndexes.add(new CellIndex(clusterIndex, ii));
                    }
                }
            }
            tempCompound.setConcentration(currentConcentration);
            Baseline peakListBuilder = new PeakListBuilder(tempCompound, cellIndexes, profilerWindow);
            baseline = peakListBuilder.getBaseline();
        }
        // Only the y values matter to the range fit; x is NaN, so the delta is applied relative to
        // the current baseline height. For example, baseline 0.4 and delta 0.1 give p2.y = 0.5.
        Point2D p1 = new Point2D(Double.NaN, baseline);
        Point2D p2 = new Point2D(Double.NaN, baseline + delta);
        return createInRange(profilerWindow, compound, p1, p2, noMerge);
    }

    /**
     * Builds a concentration change command for the given compound over the specified range.
     * 
     * @param profilerWindow The project under edit.
     * @param compound The compound to update.
     * @param p1 One corner of the region to use for fitting.
     * @param p2 The other corner of the region.
     * @param noMerge true to disable merging with other concentration adjustments (not needed for restoring states).
     * @return A command to set the concentration.
     */
    public static ConcentrationCommand createInRange(
            ProfilerWindow profilerWindow,
            Compound compound,
            Point2D p1,
            Point2D p2,
            boolean noMerge) {

        bratenia.ccma.compound.Compound mapEntry = profilerWindow.getModel().getCompoundModel().getEntry(compound);
        checkNotNull(mapEntry);

        Concentration newConc = computeConcentration(profilerWindow, mapEntry, p1, p2);
        return createForConcentration(profilerWindow, compound, newConc, noMerge);
    }

    private static Concentration computeConcentration(ProfilerWindow profilerWindow, bratenia.ccma.compound.Compound mapEntry, Point2D p1, Point2D p2) {

        checkNotNull(profilerWindow);
        checkNotNull(mapEntry);
        
        double newValue;
        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        // Built from the live entry with null cells, so the whole compound is used at its current
        // concentration.
        Baseline peakList = new PeakListBuilder(mapEntry, null, profilerWindow);

        // Do we not have a baseline?

        if (peakList.getBaseline() <= 0.0) {

            // Yes, so determine the value as if we had the upper-limit concentration
            bratenia.ccma.compound.Compound clonedMapEntry = new bratenia.ccma.compound.Compound(mapEntry);
            double newConcVal = Concentration.RANGE.upperValue();
            clonedMapEntry.setConcentration(Concentration.ofMmol(newConcVal));
            Baseline clonedPeakList = new PeakListBuilder(clonedMapEntry, null, profilerWindow);
            double targetRatio = heightScale(clonedPeakList, p1, p2);
            // The result is linear in the ratio; for example, an upper limit of 100 and a ratio of
            // 0.25 give 25 mmol.
            double targetArea = newConcVal * targetRatio;
            newValue = targetArea;
        } else {
            
            // No.  So use the simple baseline relationship
            Compound key = mapEntry.getKey();
            double fraction = heightRatio(peakList, p1, p2);
            // The fraction scales the current value; for example, 2 mmol at fraction 1.5 becomes 3
            // mmol.
            double targetArea = metaProfile.getValue(key).getValue() * fraction;
            newValue = targetArea;
        }

        return Concentration.ofMmol(newValue);
    }

    /**
     * Creates a command that sets a compound to the given concentration.
     * 
     * @param profilerWindow The windows under edit.
     * @param compound The compound to adjust
     * @param value The value to set
     * @param noMerge true to disable merging with other concentration adjustments (not needed for restoring states).
     * @return A command to set this value on the compound.
     */
    public static ConcentrationCommand createForConcentration(
            ProfilerWindow profilerWindow,
            Compound compound,
            Concentration value,
            boolean noMerge) {
        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        // A single-compound command is never region based or solo, and it always skips profiling.
        ConcentrationCommand command = new ConcentrationCommand(profilerWindow, metaProfile, compound, value, false, noMerge, false, true);
        if (value.isUndefined()) {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustConcUndoClearMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustConcRedoClearMenuName$));
        } else {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustConcUndoAdjustMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustConcRedoAdjustMenuName$));
        }
        return command;
    }

    /**
     * Creates a command to set the concentration.
     * 
     * @param profilerWindow The windows under edit.
     * @return A command to set this value on the compound.
     */
    public static ConcentrationCommand createForSelection(ProfilerWindow profilerWindow) {

        OverlaySettings model = profilerWindow.getModel();
        CompoundCache compoundModel = model.getCompoundModel();
        MetaProfile metaProfile = model.getMetaProfile();
        checkNotNull(metaProfile);
        Map<Compound, Concentration> targetMap = Maps.newHashMap();
        for (Compound compound : model.getSelectedCompounds()) {
            // Each selected compound takes its cached state, so an empty selection gives an empty
            // map, which run() then treats as skipped.
            targetMap.put(compound, compoundModel.getState(compound));
        }
        ConcentrationCommand command = new ConcentrationCommand(
                profilerWindow, 
                metaProfile, 
                targetMap, 
                false, // Not region based
                true, // no merge
                false,  // this is not solo
                targetMap.size() <= 1);  // skip profiling if <= 1 value 
        final boolean plural = targetMap.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcUndoAdjustMenuName$, plural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcRedoAdjustMenuName$, plural));
        return command;
    }

    /**
     * Creates a command to set the concentration.
     * 
     * @param profilerWindow The windows under edit.
     * @param scaleValue The value to scale the concentration
     * @return A command to set this value on the compound.
     */
    public static ConcentrationCommand createScaleAll(ProfilerWindow profilerWindow, double scaleValue) {

        // Validation of parameters
        checkArgument(scaleValue >= 0);
        // A NaN would pass the >= 0 check as false anyway, but infinity would not, so both are
        // rejected explicitly.
        checkArgument(!Double.isNaN(scaleValue));
        checkArgument(!Double.isInfinite(scaleValue));

        OverlaySettings model = profilerWindow.getModel();
        MetaProfile metaProfile = model.getMetaProfile();
        checkNotNull(metaProfile);

        Map<Compound, Concentration> targetMap = buildScaledMap(metaProfile, model.getSelectedCompounds(), scaleValue);
        final boolean plural = targetMap.size() > 1;
        // Merging is disabled; profiling is skipped only when there is at most one target.
        ConcentrationCommand command = new ConcentrationCommand(profilerWindow, metaProfile, targetMap, false, true, false, !plural);
        
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcUndoScaleMenuName$, plural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcRedoScaleMenuName$, plural));
        return command;
    }

    /**
     * Builds the scaled concentrations for the given compounds.
     * 
     * @param metaProfile The metaprofile to manipulate.
     * @param compounds The compounds to set the value.
     * @param scaleValue The value to scale the current concentrations
     * @return map of compounds to their scaled concentrations
     */
    public static Map<Compound, Concentration>  buildScaledMap(MetaProfile metaProfile, Set<Compound> compounds, double scaleValue) {

        // Validation of parameters
        checkNotNull(metaProfile);
        checkNotNull(compounds);
        checkArgument(scaleValue >= 0);

        Map<Compound, Concentration> targetMap = Maps.newHashMap();
        for (Compound compound : compounds) {
            Concentration oldConc = metaProfile.getValue(compound);
            // Undefined values are left out of the map entirely, so the command does not touch
            // them at all.
            if (oldConc.isUndefined()) {
                // Because scaling Undefined is meaningless and would make it finite - skip
            } else {
                // Scaling by 0 sets the value to zero rather than undefined.
                Concentration newConc = Concentration.ofMmol(oldConc.getValue() * scaleValue);
                targetMap.put(compound, newConc);
            }
        }
        return targetMap;
    }

    /**
     * Creates the command to adjust the concentration of a compound.
     * 
     * @param profilerWindow The window under edit.
     * @param metaProfile The metaProfile we are updating
     * @param targetMap A map of compounds to updated concentrations
     * @param regionBased Whether to perform only a region based fit (true), or set all concentrations on the compound (false)
     * @param noMerge whether the command should merge with others
     * @param solo true if this command is available for user undo
     * @param skipProfiling Whether we want to defer profiling until later
     */
    private ConcentrationCommand(
            ProfilerWindow profilerWindow,
            MetaProfile metaProfile,
            Map<Compound, Concentration> targetMap,
            boolean regionBased,
            boolean noMerge,
            boolean solo,
            boolean skipProfiling) {
        super(true, true, solo);
        checkNotNull(profilerWindow);
        checkNotNull(targetMap);
        this.project = profilerWindow;
        this.regionBased = regionBased;
        this.noMerge = noMerge;
        this.skipProfiling = skipProfiling;
        // The entries are copied, so later changes to the caller's map do not affect this command.
        targets.putAll(targetMap);
        handler = metaProfile;

    }

    /**
     * Creates the command to adjust the concentration of a compound.
     * 
     * @param profilerWindow The window under edit.
     * @param metaProfile The metaProfile we are updating
     * @param compound The compound to manipulate
     * @param value The concentration to assign to the entire compound
     * @param regionBased Whether to perform only a region based fit (true), or set all concentrations on the compound (false)
     * @param noMerge whether the command should merge with others
     * @param solo true if this command is available for user undo
     * @param skipProfiling Whether we want to defer profiling until later
     */
    private ConcentrationCommand(
            ProfilerWindow profilerWindow,
            MetaProfile metaProfile,
            final Compound compound,
            final Concentration value,
            boolean regionBased,
            boolean noMerge,
            boolean solo,
            boolean skipProfiling) {
        this(profilerWindow,
                metaProfile,
                new HashMap<Compound, Concentration>() { { put (compound, value); } },
                regionBased,
                noMerge,
                solo,
                skipProfiling);
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);

        // Get the target document
        OverlaySettings model = project.getModel();
        MetaProfile metaProfile = handler;
        checkNotNull(metaProfile);

        String currentTag = getClass().getName();
        try {
            
            // A blocked command is marked skipped and changes nothing, but the finally block still
            // runs.
            if (needsProfilerRestriction(project, targets.keySet())) {
                setCancelled(true);
            } else {
                if (!skipProfiling) {
                    // The tag is the class name, so the unsuppress in finally matches this call
                    // even if the fit throws.
                    metaProfile.setSuppressed(currentTag, true);
                }
                if (regionBased) {
                    applyRegionFit();
                } else {
                    applyPointwise();
                }
            }
        } finally {
            // Must mirror the guard on the suppress call, or an unmatched unsuppress would be
            // issued.
            if (!skipProfiling) {
                metaProfile.setSuppressed(currentTag, false);
            }
        }

        if (!isCancelled()) {
            model.markChanged(true);

            // The areas introduction applies only to single-compound, region-based fits.
            if (targets.size() == 1) {
                Compound compound = Iterables.getFirst(targets.keySet(), null);
                if (compound != null) {
                    bratenia.ccma.compound.Compound cpd = project.getModel().getCompoundModel().getEntry(compound);
                    if (cpd != null && cpd.getMethod() == FitStyle.REGION_BASED) {

                        // Only unchained commands introduce areas
                        if (!isChained()) {
                            introduceAreas(project);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks to see if the current window needs profiler-restricted mode to modify the provided compounds.
     * 
     * @param window The window under edit
     * @param compounds The compounds that would be manipulated.
     * @return true iff the given window is an unlicensed document with too many compounds to support the number of targets.
     */
    public static boolean needsProfilerRestriction(final ProfilerWindow window, Set<Compound> compounds) {

        // Validation of parameters
        checkNotNull(window);
        checkNotNull(compounds);

        // Check to see if we need to block this command.
        FxThread.assertThread(true);
        boolean block = false;
        if (Activation.getInstance().isProfilerRestrictedFitting()) {

            MetaProfile profile = window.getModel().getMetaProfile();
            // Only compounds that do not yet have a value count toward the limit; adjusting
            // compounds that already have one is never blocked.
            Set<Compound> newValues = ImmutableSet.copyOf(compounds.stream().filter(compound -> !profile.getAllValues().containsKey(compound)).iterator());
            // The restriction allows at most 3 valued compounds; for example, 2 existing plus 2
            // new gives 4 and is blocked.
            block = !newValues.isEmpty() && ((profile.getAllValues().size() + newValues.size()) > 3);
            if (block) {
                // Someone has to tell the user that they can't
                window.getModel().setSelectedCompounds(null);
                window.schedule(new BackgroundTask(false,false) {
                    @Override
                    public void run() {
                        UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(window.getStage(), LicenseFeature.PROFILER_RESTRICTED_FITTING);
                    }
                });
            }
        }
        return block;
    }

    /**
     * Applies the command as a region-based fit
     */
    private void applyRegionFit() {
        FxThread.assertThread(true);

        // Get the handler we will fit against
        MetaProfile localHandler = handler;
        assert (localHandler != null);
        assert (targets != null);

        // special case: nothing to do
        previous.putAll(localHandler.getAllValues());
        // The command is skipped only when there are no existing values and no targets.
        if (previous.isEmpty() && targets.isEmpty()) {
            setCancelled(true);
        } else {
            // Visits the targets without any effect
            targets.forEach((compound, concentration) -> {
            });

            // Apply the update
            localHandler.applyConcs(targets);
        }
    }

    /**
     * Applies the command as a pointwise fit over the compound
     */
    private void applyPointwise() {
        FxThread.assertThread(true);

        // Get the handler we will fit against
        MetaProfile localHandler = handler;
        assert (localHandler != null);

        // special case: nothing to do
        if (targets.isEmpty()) {
            setCancelled(true);
        } else {
            // Record the previous values of the targets; locked compounds are left unchanged
            for (Compound key : targets.keySet()) {
                Concentration entry = localHandler.getValue(key);
                // The previous value is recorded even for locked compounds, so undo restores an
                // unchanged value for them.
                previous.put(key, entry);

                // Apply the update
                Concentration conc = targets.get(key);
                Annotations annotations = localHandler.getAnnotations(key);
                // Locked compounds are skipped silently; the command is not marked skipped because
                // of them.
                if (!annotations.isLocked()) {
                    localHandler.setValue(key, conc);
                }
            }
        }
    }
    @Override
    public boolean mergeWith(Command command) {
        boolean absorbed = false;
        // Only the incoming command's noMerge flag is checked; this command's own flag is not
        // consulted.
        if ((command instanceof ConcentrationCommand) && !(((ConcentrationCommand)command).noMerge)) {
            ConcentrationCommand cmd = (ConcentrationCommand) command;
            // Values already in previous are overwritten by the other command's entries for the
            // same compounds.
            previous.putAll(cmd.previous);
            absorbed = true;
        }
        return absorbed;
    }

    @Override
    public Command createInverse() {
        // The copy targets the previous values, so running it restores the earlier state.
        ConcentrationCommand command = new ConcentrationCommand(project, handler, previous, regionBased, noMerge, !isChained(), skipProfiling);
        command.setUndoName(getUndoName());
        command.setRedoName(getRedoName());
        return command;
    }

    /**
     * Initiates the workflow to explore areas if the installation is unlicensed
     * or the user hasn't already been introduced to it.
     * 
     * @param profilerWindow The profilerWindow under flow.
     */
    public static void introduceAreas(ProfilerWindow profilerWindow) {
        checkArgument(profilerWindow != null);
        boolean introductory = Activation.getInstance().isUnlicensed();
        // Unlicensed installs are prompted every time; licensed ones only until the preference has
        // been cleared once.
        if (introductory || Prefs.getBoolean("profiler.introduce.areas")) {
            Prefs.setBoolean("profiler.introduce.areas", false);
            profilerWindow.schedule(new ConfirmColumnToggleTask(profilerWindow, ComparisonColumn.AREA));
        }
    }
}
